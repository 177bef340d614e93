package com.example.riverpilot.data

import com.google.gson.JsonObject
import okhttp3.Request

/** Asks each server in turn for the profile bound to [deviceId]; null if none is found. */
internal suspend fun lookupDeviceProfile(
    deviceId: String,
    repository: AppRepository,
): AppRepository.DeviceProfileResult? {
    val urls = listOf(
        "https://www.riverpilot-cloud.example/api/rp/lookup-device?device_id=$deviceId",
        "http://192.168.1.200:8083/api/rp/lookup-device?device_id=$deviceId",
    )
    for (url in urls) {
        try {
            val resp = repository.apiClient.newCall(Request.Builder().url(url).get().build()).execute()
            val body = resp.body?.string() ?: continue
            resp.close()
            val obj = repository.gson.fromJson(body, JsonObject::class.java) ?: continue
            val found = obj.get("found")?.asBoolean ?: false
            if (!found) return null
            return AppRepository.DeviceProfileResult(
                key = obj.get("key")?.asString ?: continue,
                captainName = obj.get("captain_name")?.asString ?: "",
                vesselName = obj.get("vessel_name")?.asString ?: ""
            )
        } catch (e: Exception) {
            // try next server
        }
    }
    return null
}
