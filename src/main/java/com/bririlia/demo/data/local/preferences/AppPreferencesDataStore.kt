package com.bririlia.demo.data.local.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Renaming the file leaves stored preferences unread; one delegate per file.
 */
private val Context.bririLiaDataStore: DataStore<Preferences> by preferencesDataStore(name = "bririlia_preferences")
