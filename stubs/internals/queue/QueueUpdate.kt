/* Stand-in for MediaSessionLegacyStub's broadcast controller callback: stub is the legacy stub. */
package queue

class QueueUpdate(@JvmField val stub: Any?)
