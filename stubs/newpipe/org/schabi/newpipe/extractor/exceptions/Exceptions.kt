/* Stands in for NewPipe Extractor's exceptions, with the real hierarchy. */
package org.schabi.newpipe.extractor.exceptions

/**
 * Unlike NewPipe Extractor's, no constructor here takes only a cause.
 */
open class ExtractionException(message: String?, cause: Throwable? = null) : Exception(message, cause)

open class ParsingException(message: String?, cause: Throwable? = null) : ExtractionException(message, cause)

open class ContentNotAvailableException(message: String?) : ParsingException(message)

class UnsupportedContentInCountryException(message: String?) : ContentNotAvailableException(message)

class ReCaptchaException(message: String?, val url: String) : ExtractionException(message)
