/*
 * Checked exception with the fixed message "cancelled" and no cause.
 */
package com.syviria.app;

public final class YtdlpCanceled extends Exception {
    public YtdlpCanceled() {
        super("cancelled");
    }
}
