/* Stand-in for androidx.browser's EngagementSignalsCallback (obfuscated s.r_2). */
package s

import android.os.Bundle

interface r_2 {
    fun onGreatestScrollPercentageIncreased(scrollPercentage: Int, extras: Bundle)
}
