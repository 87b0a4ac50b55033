package com.cyvaren.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's settings file (role, relay URL, allowlist), read and written through AppPrefs. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
