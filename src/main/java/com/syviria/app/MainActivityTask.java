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

    public MainActivityTask(MethodCall call, MainActivity mainActivity, Result result, int i) {
        this.kind = i;
        this.call = call;
        this.activity = mainActivity;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Result result = this.result;
        MainActivity mainActivity = this.activity;
        MethodCall call = this.call;
        switch (i) {
            case 0:
                MainActivity.readLegacyLibrary(call, mainActivity, result);
                return;
            case 1:
                MainActivity.readLegacyPremium(call, mainActivity, result);
                return;
            default:
                MainActivity.readLegacyYoutube(call, mainActivity, result);
                return;
        }
    }
}
