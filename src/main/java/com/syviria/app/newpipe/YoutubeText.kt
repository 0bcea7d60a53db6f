/*
 * Replaces named and numeric HTML character references with the characters they name. Null becomes
 * empty, and a string with no ampersand is returned untouched.
 */
package com.syviria.app.newpipe

/** Decodes the HTML character references left in YouTube text. */
object YoutubeText {

    private val reference = Regex("&(#x[0-9a-fA-F]{1,6}|#[0-9]{1,7}|amp|lt|gt|quot|apos|nbsp);")

    fun plain(s: String?): String = when {
        s == null -> ""
        '&' !in s -> s
        else -> reference.replace(s) { decodeEntity(it) }
    }

    private fun decodeEntity(m: MatchResult): CharSequence = when (val name = m.groupValues[1]) {
        "amp" -> "&"
        "lt" -> "<"
        "gt" -> ">"
        "quot" -> "\""
        "apos" -> "'"
        "nbsp" -> "\u00a0"
        else -> {
            // Example: "#x41" parses as hex and "#65" as decimal, both to 65. The regex caps the
            // digit count, so neither parse can overflow an Int.
            val code = if (name.startsWith("#x")) name.substring(2).toIntOrNull(16)
                       else name.substring(1).toIntOrNull()
            // A code that names no character is left as found.
            if (code == null || code <= 0 || code > 0x10FFFF || code in 0xD800..0xDFFF) {
                m.value
            } else {
                String(Character.toChars(code))
            }
        }
    }
}
