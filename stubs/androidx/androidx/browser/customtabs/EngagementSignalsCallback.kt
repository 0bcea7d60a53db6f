/* Stand-in for androidx.browser's EngagementSignalsCallback. */
package androidx.browser.customtabs

import android.os.Bundle

interface EngagementSignalsCallback {
    /**
     * Abstract here; in androidx.browser this method has an empty default body.
     */
    fun onGreatestScrollPercentageIncreased(scrollPercentage: Int, extras: Bundle)
}
