/* Stand-in for datatransport's TransportScheduleCallback. */
package transportapi

fun interface ScheduleCallback { fun onSchedule(error: Exception?) }
