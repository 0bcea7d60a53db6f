/* Stand-in for SteeringManifestTracker's loader callback: client is the tracker. */
package app.steeringload

class SteeringTask(@JvmField val client: Any?)
