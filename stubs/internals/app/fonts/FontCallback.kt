/* Stand-in for androidx.core's ResourcesCompat.FontCallback: onLoaded is onFontRetrieved. */
package app.fonts

import android.graphics.Typeface

fun interface FontCallback { fun onLoaded(typeface: Typeface?) }
