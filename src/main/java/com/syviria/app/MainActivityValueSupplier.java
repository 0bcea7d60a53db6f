/*
 * Deferred query on a MainActivity that takes no arguments; invoke returns
 * MainActivity.downloadDirPath for kind 0 and MainActivity.availableBytes for any other kind.
 */
package com.syviria.app;

public final class MainActivityValueSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final MainActivity activity;

    public MainActivityValueSupplier(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Both results come back as Object, so the caller must know the kind in order to cast
        // them.
        switch (this.kind) {
            case 0:
                return MainActivity.downloadDirPath(this.activity);
            default:
                return MainActivity.availableBytes(this.activity);
        }
    }
}
