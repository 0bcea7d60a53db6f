/* Stand-in for a wall-clock interface: currentTime in milliseconds. */
package time

interface Clock { fun currentTime(): Long }
