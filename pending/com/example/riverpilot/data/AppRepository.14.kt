package com.example.riverpilot.data

import android.content.Context
import android.util.Log
import com.example.riverpilot.navigation.data.FavoriteLocation
import com.example.riverpilot.navigation.data.SavedRoute
import com.example.riverpilot.navigation.data.VoyageLog
import com.example.riverpilot.selfhealing.data.CrashHandler
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.UUID

class AppRepository(private val context: Context) {
    private val gson = Gson()
    private val apiClient = OkHttpClient()

    // ===== Udaljeni backup =======================================


    val voyageLogsFlow: Flow<List<VoyageLog>> = voyageLogDao.getAllLogs()
    val savedRoutesFlow: Flow<List<SavedRoute>> = routeDao.getAllSavedRoutes()
    val favoriteLocationsFlow: Flow<List<FavoriteLocation>> = routeDao.getFavoriteLocations()

    suspend fun pushBackup(licenseKey: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val settings = buildSettingsSnapshot()
            val voyages = voyageLogsFlow.first()
            val routes = savedRoutesFlow.first()
            val favorites = favoriteLocationsFlow.first()
            
            // Give every voyage and route a UUID before uploading
            val voyagesWithUuid = voyages.map { log ->
                if (log.uuid.isNullOrBlank()) {
                    log.copy(uuid = UUID.randomUUID().toString())
                } else log
            }
            val routesWithUuid = routes.map { route ->
                if (route.uuid.isNullOrBlank()) {
                    route.copy(uuid = UUID.randomUUID().toString())
                } else route
            }
            
            val payload = mapOf(
                "license_key" to licenseKey,
                "settings_json" to gson.toJson(settings),
                "voyages_json" to gson.toJson(voyagesWithUuid),
                "routes_json" to gson.toJson(routesWithUuid),
                "favorites_json" to gson.toJson(favorites)
            )
            val bodyStr = gson.toJson(payload)
            val body = bodyStr.toByteArray(Charsets.UTF_8).toRequestBody("application/json".toMediaType())
            val apiUrls = listOf(
                "https://api.vessel-sync.example/pb/api/rp/backup/push",
                "http://192.168.1.200:8083/pb/api/rp/backup/push"
            )
            for (baseUrl in apiUrls) {
                try {
                    val request = Request.Builder().url(baseUrl).post(body).build()
                    val response = apiClient.newCall(request).execute()
                    val respStr = response.body?.string() ?: continue
                    response.close()
                    val jsonObj = gson.fromJson(respStr, JsonObject::class.java) ?: continue
                    if (jsonObj.get("ok")?.asBoolean == true) {
                        replaceVoyageLogs(voyagesWithUuid)
                        replaceSavedRoutes(routesWithUuid)
                        saveLastSyncTime(System.currentTimeMillis())
                        return@withContext true
                    }
                } catch (e: Exception) {
                    continue
                }
            }
        } catch (e: Exception) {
            Log.e("RiverPilotNetwork", "pushBackup failed: ${e.message}")
            CrashHandler.logError("pushBackup", "Cloud backup upload pao: ${e.message}", e)
        }
        return@withContext false
    }

    suspend fun checkSettingsUpdatedAt(licenseKey: String): Long = withContext(Dispatchers.IO) {
        checkSettingsUpdatedAtBlock(licenseKey, this@AppRepository)
    }

    suspend fun pullBackup(licenseKey: String): Boolean = withContext(Dispatchers.IO) {
        pullBackupBlock(this@AppRepository, licenseKey)
    }

}
