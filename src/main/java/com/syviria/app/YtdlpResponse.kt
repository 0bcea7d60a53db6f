/*
 * Holds one run's exit code plus its output and error text.
 */
package com.syviria.app

class YtdlpResponse(val exitCode: Int, val out: String, val err: String)
