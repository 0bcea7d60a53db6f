/* Stand-in for an unidentified interface SharedFactory implements without any method of it left. */
package stream

interface StreamSource
