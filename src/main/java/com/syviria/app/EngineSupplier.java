/*
 * Deferred call on a SvidEngine that runs when invoke is called. Kind 0 returns ytdlpCacheDir, 1
 * returns runPrepare's result, and any other kind returns runUpdate's result. The engine is
 * captured at construction, so every invoke works on that same instance.
 */
package com.syviria.app;

public final class EngineSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final SvidEngine engine;

    public EngineSupplier(SvidEngine svidEngine, int i) {
        this.kind = i;
        this.engine = svidEngine;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Object ytdlpCacheDir;
        Object runPrepare;
        Object runUpdate;
        int i = this.kind;
        SvidEngine svidEngine = this.engine;
        switch (i) {
            case 0:
                ytdlpCacheDir = SvidEngine.ytdlpCacheDir(svidEngine);
                return ytdlpCacheDir;
            case 1:
                runPrepare = SvidEngine.runPrepare(svidEngine);
                return runPrepare;
            default:
                runUpdate = SvidEngine.runUpdate(svidEngine);
                return runUpdate;
        }
    }
}
