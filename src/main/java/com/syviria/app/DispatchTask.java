/*
 * Runnable that delivers a stored value to a stored result through one of five static replies,
 * chosen by kind. These are MainActivity.replyLegacyLibrary for 0, replyOffMain for 1,
 * replyLegacyYoutube for 2, SvidEngine.sendSuccess for 3, and NewPipeChannel.sendSuccess for any
 * other value.
 */
package com.syviria.app;

import io.flutter.plugin.common.MethodChannel.Result;
import com.syviria.app.newpipe.NewPipeChannel;

public final class DispatchTask implements Runnable {
    public final int kind;

    public final Result result;
    public final Object value;

    public DispatchTask(Result result, Object value, int kind) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.replyLegacyLibrary(this.result, this.value);
                return;
            case 1:
                MainActivity.replyOffMain(this.result, this.value);
                return;
            case 2:
                MainActivity.replyLegacyYoutube(this.result, this.value);
                return;
            case 3:
                SvidEngine.sendSuccess(this.result, this.value);
                return;
            default:
                NewPipeChannel.sendSuccess(this.result, this.value);
                return;
        }
    }

    /**
     * Differs from the first constructor only in parameter order; the kind is still passed
     * explicitly, so either order builds the same task.
     */
    public DispatchTask(Object value, Result result, int kind) {
        this.kind = kind;
        this.value = value;
        this.result = result;
    }
}
