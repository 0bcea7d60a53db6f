/*
 * Runnable that forwards a stored call and result to one of three MainActivity readers, chosen by
 * kind. Kind 0 uses readLegacyLibrary, 1 uses readLegacyPremium, and any other value uses
 * readLegacyYoutube. The references are captured at construction and passed unchanged, in the
 * order call, activity, result.
 */
package com.syviria.app;

import R4.p_2;
import R4.q_2;

public final class MainActivityTask implements Runnable {
    public final int kind;

    public final q_2 call;

    public final MainActivity activity;

    public final p_2 result;

    public MainActivityTask(q_2 call, MainActivity mainActivity, p_2 result, int i) {
        this.kind = i;
        this.call = call;
        this.activity = mainActivity;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        p_2 result = this.result;
        MainActivity mainActivity = this.activity;
        q_2 call = this.call;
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
