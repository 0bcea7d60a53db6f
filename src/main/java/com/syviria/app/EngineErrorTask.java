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

    public EngineErrorTask(Result result, Throwable error, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SvidEngine.sendFfmpegError(this.result, this.error);
                return;
            default:
                SvidEngine.sendError(this.result, this.error);
                return;
        }
    }
}
