/*
 * Exception carrying only a message, with no extra fields or behavior.
 */
package com.syviria.app.newpipe

class NotAFile(message: String) : Exception(message)
