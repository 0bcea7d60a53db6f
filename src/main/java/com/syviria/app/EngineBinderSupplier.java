/*
 * Deferred SvidEngine call that pairs an engine with a stored request and returns the result of
 * runDiscard or runInfo; both calls take the request first.
 */
package com.syviria.app;

import io.flutter.plugin.common.MethodCall;

public final class EngineBinderSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;

    public final MethodCall request;

    public final SvidEngine engine;

    /**
     * Request-first argument order fixes kind 0, so invoke runs runDiscard.
     */
    public EngineBinderSupplier(MethodCall request, SvidEngine engine) {
        this.kind = 0;
        this.request = request;
        this.engine = engine;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return SvidEngine.runDiscard(this.request, this.engine);
            default:
                return SvidEngine.runInfo(this.request, this.engine);
        }
    }

    /**
     * Engine-first argument order fixes kind 1, so invoke runs runInfo; the argument order at a
     * call site therefore picks the action.
     */
    public EngineBinderSupplier(SvidEngine engine, MethodCall request) {
        this.kind = 1;
        this.engine = engine;
        this.request = request;
    }
}
