/* Stand-in for an unidentified recorder type, only a return type of ServiceHost. */
package stats

class Recorder
