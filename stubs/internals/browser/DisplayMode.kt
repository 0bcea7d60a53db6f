/* Stand-in for androidx.browser's TrustedWebActivityDisplayMode: its Bundle form. */
package browser

interface DisplayMode { fun createDisplayModeBundle(): android.os.Bundle }
