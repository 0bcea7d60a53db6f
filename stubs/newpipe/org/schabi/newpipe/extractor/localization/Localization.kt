/* Stands in for NewPipe Extractor's Localization, ContentCountry and DateWrapper. */
package org.schabi.newpipe.extractor.localization

import java.time.Instant
import java.time.OffsetDateTime

/**
 * An empty country code adds no suffix, unlike NewPipe's.
 */
class Localization(val languageCode: String, val countryCode: String?) {
    val localizationCode: String get() = languageCode + (countryCode?.ifEmpty { null }?.let { "-$it" } ?: "")
}

class ContentCountry(val countryCode: String)

class DateWrapper(offsetDateTime: OffsetDateTime) {
    val instant: Instant = offsetDateTime.toInstant()
}
