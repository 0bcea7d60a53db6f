/*
 * Stand-in for Sentry's Scope (obfuscated io.sentry.I0_2): the session, transaction, screen,
 * replay id and propagation context one scope holds. Java, because the field c (screen) and the
 * method c (setReplayId) share a name.
 */
package io.sentry;

import java.util.Date;

public final class I0_2 implements K_2 {
    public volatile Session k;
    public final Object m = new Object();
    public volatile Object a;
    public volatile String c;
    public volatile Object q;
    public final SentryOptions j;
    public volatile io.sentry.protocol.t_2 replayId;

    public I0_2(SentryOptions options) {
        j = options;
    }

    /** clearTransaction. */
    public void b() {
        synchronized (m) {
            a = null;
        }
    }

    /** setReplayId. */
    public void c(io.sentry.protocol.t_2 id) {
        replayId = id;
    }

    /** Session; x is its start. */
    public static final class Session {
        public Date x;
    }
}
