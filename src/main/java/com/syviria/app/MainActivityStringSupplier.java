/*
 * Deferred action on a stored path for a MainActivity; invoke returns the result of
 * MainActivity.publishMedia or MainActivity.deleteFile.
 */
package com.syviria.app;

public final class MainActivityStringSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final MainActivity activity;
    public final String path;

    /**
     * Activity-first argument order fixes kind 0, so invoke calls publishMedia with this path.
     */
    public MainActivityStringSupplier(MainActivity activity, String path) {
        this.kind = 0;
        this.activity = activity;
        this.path = path;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return MainActivity.publishMedia(this.activity, this.path);
            default:
                return MainActivity.deleteFile(this.activity, this.path);
        }
    }

    /**
     * Path-first argument order fixes kind 1, so invoke calls deleteFile; swapping the arguments
     * at a call site changes the action without any error.
     */
    public MainActivityStringSupplier(String path, MainActivity activity) {
        this.kind = 1;
        this.path = path;
        this.activity = activity;
    }
}
