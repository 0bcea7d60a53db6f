/* Stand-in for kotlin.Result.exceptionOrNull on a boxed result: the failure it holds, or null for a value. */
package app.results

object Outcome {
    @JvmStatic
    fun failureOf(result: Any?): Throwable? = (result as? Result<*>)?.exceptionOrNull()
}
