/*
 * Gathers Premium state left by an earlier install and returns it as one JSON string. read()
 * collects preference values and logs only the key names it found, never the values. secureStore()
 * decrypts a file with a key held in the Android keystore and parses the result as JSON.
 */
package com.syviria.app.brand

import android.content.Context
import android.util.Log
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Reads the Premium records that an earlier app left in local preferences.
 */
object LegacyPremium {
    private const val TAG = "BrandLegacyPremium"
    private const val ALIAS = "vidcombo_pdfconv_secure_store_v1"
    private const val FORMAT = 1
    private const val IV = 12

    private val PREF_STRINGS = listOf(
        "premium_license_key",
        "premium_plan_v2",
        "premium_entitlement_v2",
        "premium_expires_raw_v2",
        "premium_pending_claim_token_v1"
    )
    private val PREF_LONGS = listOf(
        "premium_expires_epoch_v2",
        "premium_cached_at_v2",
        "premium_pending_claim_at_v1",
        "business_download_quota_week_start"
    )

    private fun prefs(context: Context): JSONObject {
        // This is the file name PreferenceManager uses for default preferences. The as? casts skip
        // entries stored under a different type, and blank strings are dropped.
        val sp = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        val all = sp.all
        val out = JSONObject()
        for (k in PREF_STRINGS) {
            val v = all[k] as? String ?: continue
            if (v.isNotBlank()) out.put(k, v)
        }
        for (k in PREF_LONGS) {
            val v = all[k] as? Long ?: continue
            out.put(k, v)
        }
        (all["premium_active_v2"] as? Boolean)?.let { out.put("premium_active_v2", it) }
        (all["business_download_quota_count"] as? Int)?.let { out.put("business_download_quota_count", it) }
        return out
    }

    private fun secureStore(context: Context): JSONObject? {
        val dir = File(context.noBackupFilesDir, "vidcombo")
        val main = File(dir, "premium-secure-v1.bin")
        // A backup copy, when present, is preferred over the main file.
        val source = if (File(main.path + ".bak").isFile) File(main.path + ".bak") else main
        if (!source.isFile) return null

        val data = source.readBytes()
        // Byte 0 is the format and bytes 1 to 12 are the GCM nonce. The rest is ciphertext with a
        // 16-byte tag, so a 40-byte file gives 27 ciphertext and 11 plaintext bytes. Files under
        // 13 bytes return null.
        if (data.size < 1 + IV || data[0] != FORMAT.toByte()) return null

        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A missing key returns null, but a tag mismatch or invalid JSON throws.
        val key = keyStore.getKey(ALIAS, null) as? SecretKey ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data.copyOfRange(1, 1 + IV)))
        val plain = cipher.doFinal(data.copyOfRange(1 + IV, data.size))
        return JSONObject(String(plain, Charsets.UTF_8))
    }

    fun read(context: Context): String? {
        val out = JSONObject()
        // On failure only the exception class name is logged, and the result gets no prefs
        // section.
        runCatching { prefs(context) }
            .onSuccess { if (it.length() > 0) out.put("prefs", it) }
            .onFailure { Log.w(TAG, "earlier preferences not readable: ${it::class.java.simpleName}") }

        Log.i(TAG, "earlier app's premium data: ${out.keys().asSequence().toList()}")
        // Null means nothing was found; otherwise the result has the form {"prefs":{...}}.
        return if (out.length() == 0) null else out.toString()
    }
}
