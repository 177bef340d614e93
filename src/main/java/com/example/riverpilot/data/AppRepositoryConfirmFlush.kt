/*
 * Posts an empty body to mark a device's log flush done, trying the public server and then the LAN
 * host and stopping at the first 2xx reply; errors are swallowed and nothing is returned.
 */
package com.example.riverpilot.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun AppRepository.confirmFlush(deviceId: String) {
    withContext(Dispatchers.IO) {
        val urls = listOf(
            "https://www.update-server.example/api/log-flush/$deviceId/done",
            "https://${EndpointConfig.LAN_HOST}:8083/api/log-flush/$deviceId/done"
        )
        for (url in urls) {
            try {
                val req = Request.Builder().url(url).post("".toRequestBody()).build()
                val resp = apiClient.newCall(req).execute()
                // The status code stays readable after close, so checking it after closing still
                // works.
                resp.close()
                if (resp.isSuccessful) return@withContext
            } catch (_: Exception) {}
        }
    }
}
