/*
 * Turns each wanted-state change into one Do action, using four flags: started, reached the
 * foreground, stop deferred, and timed out. Callers report lifecycle events and then act on what
 * update returns. Every method is synchronized, so the flags always change together.
 */
package com.syviria.app;

/**
 * Pure decision logic for background-service foreground promotion.
 */
public final class ServiceGate {
    private boolean started;
    private boolean foreground;
    /**
     * Set when the service should stop but has not reached the foreground yet; foregrounded hands
     * the flag back and clears it.
     */
    private boolean stopWhenForeground;
    /**
     * Blocks only wanted updates, so a not-wanted update can still return STOP; destroyed leaves
     * this flag set, and only appInFront clears it.
     */
    private boolean outOfTime;

    /** What the service should do for the current wanted state. */
    public enum Do {
        START,
        NOTIFY,
        STOP,
        NOTHING,
    }

    /** The app came to the front: clear the timed-out state. */
    public synchronized void appInFront() {
        outOfTime = false;
    }

    /** The service is being destroyed: reset so a later update starts afresh. */
    public synchronized void destroyed() {
        started = false;
        foreground = false;
        stopWhenForeground = false;
    }

    /**
     * Record that the service reached the foreground. Returns whether a stop was deferred
     * until then; clears the deferred flag either way.
     */
    public synchronized boolean foregrounded() {
        foreground = true;
        boolean stop = stopWhenForeground;
        stopWhenForeground = false;
        return stop;
    }

    /** Starting failed: forget it so a later wanted-state update starts again. */
    public synchronized void startFailed() {
        started = false;
    }

    /** The countdown fired: wanted-state updates do nothing until the app is in front again. */
    public synchronized void timedOut() {
        outOfTime = true;
    }

    /** Compute the action for the current wanted state. */
    public synchronized Do update(boolean stillWanted) {
        if (!stillWanted) {
            // Started but not yet in the foreground: defer the stop until it is.
            if (started && !foreground) {
                stopWhenForeground = true;
                return Do.NOTHING;
            }
            // Example: update(true) returns START, foregrounded() returns false, then
            // update(false) returns STOP. Started stays true until destroyed or startFailed, so
            // repeated not-wanted updates keep returning STOP.
            return started ? Do.STOP : Do.NOTHING;
        }
        if (outOfTime) {
            return Do.NOTHING;
        }
        if (!started) {
            started = true;
            stopWhenForeground = false;
            return Do.START;
        }
        stopWhenForeground = false;
        return Do.NOTIFY;
    }
}
