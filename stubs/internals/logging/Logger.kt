/* Stand-in for ReLinker's logger interface: debug(format, args). */
package logging

fun interface Logger { fun debug(format: String, args: Array<Any?>) }
