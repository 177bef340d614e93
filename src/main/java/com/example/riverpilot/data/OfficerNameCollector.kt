/*
 * Turns each preferences snapshot into the stored voice officer name and emits one string per
 * snapshot.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OfficerNameCollector(private val collector: FlowCollector<String>, private val repository: AppRepository) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset name falls back to the literal "Oficir".
        collector.emit(value[repository.VOICE_OFFICER_NAME_KEY] ?: "Oficir")
    }
}
