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

    public DispatchTask(Result result, Object obj, int i) {
        this.kind = i;
        this.result = result;
        this.value = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object obj;
        int i = this.kind;
        Object obj2 = this.value;
        Result result = this.result;
        switch (i) {
            case 0:
                MainActivity.replyLegacyLibrary(result, obj2);
                return;
            case 1:
                obj = obj2;
                MainActivity.replyOffMain(result, obj);
                return;
            case 2:
                MainActivity.replyLegacyYoutube(result, obj2);
                return;
            case 3:
                SvidEngine.sendSuccess(result, obj2);
                return;
            default:
                NewPipeChannel.sendSuccess(result, obj2);
                return;
        }
    }

    /**
     * Differs from the first constructor only in parameter order; the kind is still passed
     * explicitly, so either order builds the same task.
     */
    public DispatchTask(Object obj, Result result, int i) {
        this.kind = i;
        this.value = obj;
        this.result = result;
    }
}
