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
    public MainActivityStringSupplier(MainActivity mainActivity, String str) {
        this.kind = 0;
        this.activity = mainActivity;
        this.path = str;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Object publishMedia;
        Object deleteFile;
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        String str = this.path;
        switch (i) {
            case 0:
                publishMedia = MainActivity.publishMedia(mainActivity, str);
                return publishMedia;
            default:
                deleteFile = MainActivity.deleteFile(mainActivity, str);
                return deleteFile;
        }
    }

    /**
     * Path-first argument order fixes kind 1, so invoke calls deleteFile; swapping the arguments
     * at a call site changes the action without any error.
     */
    public MainActivityStringSupplier(String str, MainActivity mainActivity) {
        this.kind = 1;
        this.path = str;
        this.activity = mainActivity;
    }
}
