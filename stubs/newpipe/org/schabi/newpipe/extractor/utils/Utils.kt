/*
 * Stands in for the NewPipe Extractor helpers the app's inlined code names KioskLoader (the first
 * page of a list, or an empty one with the error kept on the info) and Messages (string joining).
 */
package org.schabi.newpipe.extractor.utils

import org.schabi.newpipe.extractor.Info
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.ListExtractor

object KioskLoader {
    fun <T : InfoItem> load(info: Info, extractor: ListExtractor<T>): ListExtractor.InfoItemsPage<T> = try {
        extractor.initialPage
    } catch (e: Exception) {
        info.addError(e)
        ListExtractor.InfoItemsPage(emptyList(), null)
    }
}

object Messages {
    fun concat(a: String, b: String) = a + b
}
