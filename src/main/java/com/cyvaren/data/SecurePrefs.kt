/*
 * Stores a pairing id and a Base64 session key in EncryptedSharedPreferences. Every accessor
 * reopens the encrypted file through prefs, and no instance is cached.
 */
package com.cyvaren.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object SecurePrefs {
    private const val FILE = "secure_prefs"
    private const val KEY_PAIR_ID = "pair_id"
    private const val KEY_SESSION = "session_key_b64"

    /**
     * Key names use deterministic AES256-SIV so lookups by name still match, and values use
     * AES256-GCM.
     */
    private fun prefs(ctx: Context): SharedPreferences {
        val master = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        return EncryptedSharedPreferences.create(
            ctx,
            FILE,
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun saveSession(ctx: Context, pairId: String, sessionKeyB64: String) {
        // Both entries go through one editor, so they are committed together; apply writes
        // asynchronously.
        prefs(ctx).edit().putString(KEY_PAIR_ID, pairId).putString(KEY_SESSION, sessionKeyB64).apply()
    }

    /**
     * Returns null until saveSession has run, and again after clear.
     */
    fun pairId(ctx: Context): String? = prefs(ctx).getString(KEY_PAIR_ID, null)
    fun sessionKeyB64(ctx: Context): String? = prefs(ctx).getString(KEY_SESSION, null)
    fun clear(ctx: Context) { prefs(ctx).edit().clear().apply() }
}
