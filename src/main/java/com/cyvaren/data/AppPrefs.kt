/*
 * Keeps app settings in the context's dataStore: each value has a Flow that follows changes, a
 * suspend "Now" reader that takes its first value, and a suspend setter that returns the updated
 * Preferences.
 */
package com.cyvaren.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object AppPrefs {
    private val ROLE = stringPreferencesKey("role")
    private val RELAY_URL = stringPreferencesKey("relay_url")
    private val ALLOWLIST = stringSetPreferencesKey("allowlist") // package names

    const val DEFAULT_RELAY_URL = "wss://relay.example/ws"

    /**
     * Yields null until a role is set, but after setRole(null) it yields an empty string, because
     * the setter stores "".
     */
    fun roleFlow(ctx: Context): Flow<String?> =
        ctx.dataStore.data.map { it[ROLE] }

    fun relayUrlFlow(ctx: Context): Flow<String> =
        ctx.dataStore.data.map { it[RELAY_URL] ?: DEFAULT_RELAY_URL }

    fun allowlistFlow(ctx: Context): Flow<Set<String>> =
        ctx.dataStore.data.map { it[ALLOWLIST] ?: emptySet() }

    suspend fun roleNow(ctx: Context): String? = roleFlow(ctx).first()
    suspend fun relayUrlNow(ctx: Context): String = relayUrlFlow(ctx).first()
    suspend fun allowlistNow(ctx: Context): Set<String> = allowlistFlow(ctx).first()

    suspend fun setRole(ctx: Context, role: String?): Preferences =
        ctx.dataStore.edit { it[ROLE] = role ?: "" }

    /**
     * Leading and trailing spaces are trimmed before storing, so relayUrlFlow reads the value back
     * without them.
     */
    suspend fun setRelayUrl(ctx: Context, url: String): Preferences =
        ctx.dataStore.edit { it[RELAY_URL] = url.trim() }

    suspend fun toggleAllowed(ctx: Context, pkg: String): Preferences =
        ctx.dataStore.edit { prefs ->
            val set = prefs[ALLOWLIST]?.toMutableSet() ?: mutableSetOf()
            // remove returns false when pkg was absent, so each call flips membership: toggling a
            // on {a} gives {}, and toggling b gives {a, b}. An emptied set is still written back.
            if (!set.remove(pkg)) set.add(pkg)
            prefs[ALLOWLIST] = set
        }
}
