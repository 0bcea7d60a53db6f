/* Stand-in for Sentry's FirstDrawDoneListener: the runnable runs once, at the view's next draw. */
package drawing

import android.view.View
import android.view.ViewTreeObserver
import io.sentry.android.core.BuildInfoProvider

object DrawListeners {
    @JvmStatic
    fun registerForNextDraw(view: View, onDrawDone: Runnable, buildInfo: BuildInfoProvider) {
        val observer = view.viewTreeObserver
        observer.addOnDrawListener(object : ViewTreeObserver.OnDrawListener {
            override fun onDraw() {
                view.post { observer.removeOnDrawListener(this) }
                onDrawDone.run()
            }
        })
    }
}
