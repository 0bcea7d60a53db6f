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
    public EngineBinderSupplier(MethodCall request, SvidEngine svidEngine) {
        this.kind = 0;
        this.request = request;
        this.engine = svidEngine;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Object runInfo;
        Object runDiscard;
        switch (this.kind) {
            case 0:
                runDiscard = SvidEngine.runDiscard(this.request, this.engine);
                return runDiscard;
            default:
                SvidEngine svidEngine = this.engine;
                runInfo = SvidEngine.runInfo(this.request, svidEngine);
                return runInfo;
        }
    }

    /**
     * Engine-first argument order fixes kind 1, so invoke runs runInfo; the argument order at a
     * call site therefore picks the action.
     */
    public EngineBinderSupplier(SvidEngine svidEngine, MethodCall request) {
        this.kind = 1;
        this.engine = svidEngine;
        this.request = request;
    }
}
