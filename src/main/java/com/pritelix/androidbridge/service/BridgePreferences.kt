/*
 * Loads and saves the bridge connection settings, keeping the base URL and device id in a plain
 * preferences file and the token in an encrypted preferences file. Both load and save go through
 * getSecurePrefs. On failure it wipes the secure file and master key once, retries, and otherwise
 * returns the plain file. In that last case the token is read and written under the same key in
 * the plain file, so load and save still agree.
 */
package com.pritelix.androidbridge.service

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.pritelix.androidbridge.model.BridgeConfig
import java.security.KeyStore
import java.util.Locale

object BridgePreferences {

    private const val PREFS_NAME = "pritelix_bridge_prefs"
    private const val SECURE_PREFS_NAME = "pritelix_secure_prefs"
    /**
     * This equals the default alias MasterKey.Builder uses when none is set, so deleting this
     * entry lets the next build generate a fresh key.
     */
    private const val MASTER_KEY_ALIAS = "_androidx_security_master_key_"
    private const val KEY_BASE_URL = "bridge_base_url"
    private const val KEY_TOKEN = "bridge_token"
    private const val KEY_DEVICE_ID = "device_id"

    fun load(context: Context): BridgeConfig {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val securePrefs = getSecurePrefs(context)

        // The encrypted token is read first; if it is blank or absent, a token still held under
        // the plain key is used instead.
        var token = securePrefs?.getString(KEY_TOKEN, "") ?: ""
        if (token.isBlank()) {
            // Fall back to a token stored in plain prefs
            token = prefs.getString(KEY_TOKEN, "") ?: ""
        }

        return BridgeConfig(
            baseUrl = prefs.getString(KEY_BASE_URL, "") ?: "",
            deviceId = prefs.getString(KEY_DEVICE_ID, defaultDeviceId()) ?: "",
            token = token,
        )
    }

    fun save(context: Context, config: BridgeConfig) {
        // Non-sensitive data in plain prefs
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_BASE_URL, config.normalizedBaseUrl())
            .putString(KEY_DEVICE_ID, config.normalizedDeviceId())
            .remove(KEY_TOKEN) // Remove token from plain prefs
            .apply()

        // Token stored encrypted
        getSecurePrefs(context)
            ?.edit()
            ?.putString(KEY_TOKEN, config.normalizedToken())
            ?.apply()
    }

    /**
     * Returns EncryptedSharedPreferences if available, trying to recover from a
     * corrupted keystore once and falling back to the plain prefs if that fails too.
     */
    private fun getSecurePrefs(context: Context): SharedPreferences? {
        return try {
            createEncryptedPrefs(context)
        } catch (firstError: Exception) {
            Log.w("BridgePreferences", "EncryptedSharedPreferences failed, attempting recovery", firstError)
            try {
                // Clear corrupted prefs
                context.deleteSharedPreferences(SECURE_PREFS_NAME)
                // Remove stale master key using the known alias directly
                try {
                    // The Android keystore must be loaded with a null parameter before its aliases
                    // can be queried.
                    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                    if (keyStore.containsAlias(MASTER_KEY_ALIAS)) {
                        keyStore.deleteEntry(MASTER_KEY_ALIAS)
                        Log.w("BridgePreferences", "Deleted corrupt master key, recreating")
                    }
                } catch (keyErr: Exception) {
                    // A cleanup failure is only logged, and the retry still runs.
                    Log.w("BridgePreferences", "Keystore cleanup failed", keyErr)
                }
                createEncryptedPrefs(context)
            } catch (retryError: Exception) {
                Log.w("BridgePreferences", "EncryptedSharedPreferences recovery failed, falling back to plain prefs", retryError)
                // Last resort: use unencrypted prefs so the app still works
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            }
        }
    }

    private fun createEncryptedPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // AES256_SIV is deterministic, so a preference name always maps to the same stored key and
        // lookups work; values use randomized AES256_GCM.
        return EncryptedSharedPreferences.create(
            context,
            SECURE_PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * For example, manufacturer "Maker" and model "Phone 3" give "android-maker-phone-3": each run
     * of non-alphanumeric characters becomes one dash, and outer dashes are trimmed.
     */
    private fun defaultDeviceId(): String {
        val raw = "android-${Build.MANUFACTURER}-${Build.MODEL}"
        return raw.lowercase(Locale.US)
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
    }
}
