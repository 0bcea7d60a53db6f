/*
 * Runnable that forwards a stored call and result to one of three MainActivity readers, chosen by
 * kind. Kind 0 uses readLegacyLibrary, 1 uses readLegacyPremium, and any other value uses
 * readLegacyYoutube. The references are captured at construction and passed unchanged, in the
 * order call, activity, result.
 */
package com.syviria.app;

import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.MethodCall;

public final class MainActivityTask implements Runnable {
    public final int kind;

    public final MethodCall call;

    public final MainActivity activity;

    public final Result result;

    public MainActivityTask(MethodCall call, MainActivity activity, Result result, int kind) {
        this.kind = kind;
        this.call = call;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.readLegacyLibrary(this.call, this.activity, this.result);
                return;
            case 1:
                MainActivity.readLegacyPremium(this.call, this.activity, this.result);
                return;
            default:
                MainActivity.readLegacyYoutube(this.call, this.activity, this.result);
                return;
        }
    }
}
