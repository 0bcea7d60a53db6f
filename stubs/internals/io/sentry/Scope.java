/*
 * Stand-in for Sentry's Scope: the session, transaction, screen, replay id and propagation
 * context one scope holds, and its IWithPropagationContext callback.
 */
package io.sentry;

public final class Scope implements IScope {
    public volatile Session session;
    public final Object transactionLock = new Object();
    public volatile Object transaction;
    public volatile String screen;
    public volatile Object propagationContext;
    public final SentryOptions options;
    public volatile io.sentry.protocol.SentryId replayId;

    public Scope(SentryOptions options) {
        this.options = options;
    }

    public void clearTransaction() {
        synchronized (transactionLock) {
            transaction = null;
        }
    }

    public void setReplayId(io.sentry.protocol.SentryId id) {
        replayId = id;
    }

    /** Takes the scope's new PropagationContext. */
    public interface IWithPropagationContext {
        void accept(PropagationContext propagationContext);
    }
}
