/* Stand-in for datatransport's Priority. */
package app.priority

enum class SendPriority { DEFAULT, HIGHEST }
