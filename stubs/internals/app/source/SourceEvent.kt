/* Stand-in for media3's SeekMap. */
package app.source

interface SourceEvent
