/*
 * Runnable that reports a stored Throwable to a stored result, through SvidEngine.sendFfmpegError
 * when kind is 0 and SvidEngine.sendError for any other kind.
 */
package com.syviria.app;

import io.flutter.plugin.common.MethodChannel.Result;

public final class EngineErrorTask implements Runnable {
    public final int kind;

    public final Result result;

    public final Throwable error;

    public EngineErrorTask(Result result, Throwable th, int i) {
        this.kind = i;
        this.result = result;
        this.error = th;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Throwable th = this.error;
        Result result = this.result;
        switch (i) {
            case 0:
                SvidEngine.sendFfmpegError(result, th);
                return;
            default:
                SvidEngine.sendError(result, th);
                return;
        }
    }
}
