/*
 * Rebuilds LicenseInfo from the JSON cached under LICENSE_CACHE_KEY for each Preferences value,
 * emitting null when the entry is missing or cannot be parsed.
 */
package com.example.riverpilot.data

import androidx.datastore.preferences.core.Preferences
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.FlowCollector

class LicenseInfoMapper<T>(private val downstream: FlowCollector<LicenseInfo?>, private val repository: AppRepository) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        val info = try {
            run build@{
                val json = prefs[repository.LICENSE_CACHE_KEY] ?: return@build null
                val obj = repository.gson.fromJson(json, JsonObject::class.java)
                    ?: return@build null
                // A missing or malformed modules array yields an empty list, and ids that
                // AppModule.fromId maps to null are dropped.
                val modules = try {
                    obj.getAsJsonArray("modules").mapNotNull { el -> AppModule.fromId(el.asString) }
                } catch (_: Exception) { emptyList() }
                val excludedModules = try {
                    obj.getAsJsonArray("excludedModules").mapNotNull { el -> AppModule.fromId(el.asString) }
                } catch (_: Exception) { emptyList() }
                // Blank names are removed, and a missing array or one left empty becomes null, so
                // the default list below applies.
                val peekElements = try {
                    obj.getAsJsonArray("peekElements")
                        ?.map { it.asString }
                        ?.filter { it.isNotBlank() }
                        ?.takeIf { it.isNotEmpty() }
                } catch (_: Exception) { null }
                // Absent string fields default to empty and cachedAt to 0, while cohort and
                // founderSeq stay null, including for explicit JSON nulls.
                LicenseInfo(
                    licenseId = obj.get("licenseId")?.asString ?: "",
                    key = obj.get("key")?.asString ?: "",
                    userName = obj.get("userName")?.asString ?: "",
                    modules = modules,
                    excludedModules = excludedModules,
                    expiresAt = obj.get("expiresAt")?.asString,
                    cachedAt = obj.get("cachedAt")?.asLong ?: 0L,
                    cohort = obj.get("cohort")?.takeIf { !it.isJsonNull }?.asString,
                    founderSeq = obj.get("founderSeq")?.takeIf { !it.isJsonNull }?.asInt,
                    peekElements = peekElements ?: listOf("sog", "avg_speed", "distance"),
                )
            }
        } catch (_: Exception) { null }
        // Any exception while building ends in null being emitted rather than the flow failing.
        downstream.emit(info)
    }
}
