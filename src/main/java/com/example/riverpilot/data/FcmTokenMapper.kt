/*
 * Maps each Preferences value to the entry under repository.FCM_TOKEN_KEY, emitting an empty
 * string when that entry is absent.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FcmTokenMapper<T>(private val downstream: FlowCollector<String>, private val repository: AppRepository) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        downstream.emit(prefs[repository.FCM_TOKEN_KEY] ?: "")
    }
}
