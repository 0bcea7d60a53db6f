/*
 * Gathers command-line arguments for a list of URLs. The chained builders record commands and
 * named options, and options() later turns the options into one flat argument list.
 */
package com.syviria.app

class YtdlpRequest(val urls: List<String>) {
    constructor(url: String) : this(listOf(url))

    val commands = mutableListOf<String>()
    private val opts = mutableMapOf<String, MutableList<String?>>()

    fun addCommands(list: List<String>) = apply {
        commands.addAll(list)
    }

    fun addOption(name: String) = apply {
        opts.getOrPut(name) { mutableListOf() }.add(null)
    }

    fun has(name: String): Boolean {
        return opts.containsKey(name)
    }

    /**
     * Names come out in first-insertion order, each repeated once per value: adding -f best, then
     * --x, then -f worst yields -f, best, -f, worst, --x.
     */
    fun options(): List<String> {
        return buildList {
            opts.forEach { entry ->
                entry.value.forEach {
                    add(entry.key)
                    it?.let { v -> add(v) }
                }
            }
        }
    }

    fun addOption(name: String, value: String) = apply {
        opts.getOrPut(name) { mutableListOf() }.add(value)
    }
}
