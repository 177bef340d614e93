package com.example.riverpilot.riverinfo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** DataStore pt keš — fajl pod nazivom "ri_cache". */
private val Context.riDataStore: DataStore<Preferences> by preferencesDataStore(name = "ri_cache")
