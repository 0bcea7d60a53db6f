/* Stand-in for an unidentified library runnable's owner: its handler takes a list. */
package app.batch

class BatchJob(@JvmField val handler: Handler) {
    fun interface Handler { fun handle(items: ArrayList<*>?) }
}
