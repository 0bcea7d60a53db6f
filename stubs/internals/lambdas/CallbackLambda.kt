/* Stand-in for the webview plugin's default Pigeon callback (reply -> Unit): it ignores the result. */
package lambdas

class CallbackLambda(@JvmField val kind: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) {}
}
