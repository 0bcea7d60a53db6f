/*
 * Deferred call on a SvidEngine that runs when invoke is called. Kind 0 returns ytdlpCacheDir, 1
 * returns runPrepare's result, and any other kind returns runUpdate's result. The engine is
 * captured at construction, so every invoke works on that same instance.
 */
package com.syviria.app;

public final class EngineSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final SvidEngine engine;

    public EngineSupplier(SvidEngine engine, int kind) {
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SvidEngine.ytdlpCacheDir(this.engine);
            case 1:
                return SvidEngine.runPrepare(this.engine);
            default:
                return SvidEngine.runUpdate(this.engine);
        }
    }
}
