/*
 * Deferred query on a MainActivity that takes no arguments; invoke returns
 * MainActivity.downloadDirPath for kind 0 and MainActivity.availableBytes for any other kind.
 */
package com.syviria.app;

public final class MainActivityValueSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityValueSupplier(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Object downloadDirPath;
        Object availableBytes;
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        // Both results come back as Object, so the caller must know the kind in order to cast
        // them.
        switch (i) {
            case 0:
                downloadDirPath = MainActivity.downloadDirPath(mainActivity);
                return downloadDirPath;
            default:
                availableBytes = MainActivity.availableBytes(mainActivity);
                return availableBytes;
        }
    }
}
