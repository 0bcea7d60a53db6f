/*
 * Stand-in for Crashlytics' MetaDataStore: writes a session's user id, keys (internal or not) and
 * rollouts as JSON files in the session's folder.
 */
package persistence

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class MetadataStore(private val root: File) {
    fun writeUserId(sessionId: String, userId: String) =
        write(sessionId, "user-data", JSONObject().put("userId", userId).toString())

    fun writeKeys(sessionId: String, keys: Map<*, *>, isInternal: Boolean) =
        write(sessionId, if (isInternal) "internal-keys" else "keys", JSONObject(keys).toString())

    fun writeRollouts(sessionId: String, rollouts: List<*>) =
        write(sessionId, "rollouts-state", JSONArray(rollouts).toString())

    private fun write(sessionId: String, name: String, text: String) {
        val dir = File(root, sessionId).apply { mkdirs() }
        File(dir, name).writeText(text)
    }
}
