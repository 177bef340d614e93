package com.example.riverpilot.data

import com.example.riverpilot.hydrometeo.data.HmsRepository
import com.example.riverpilot.selfhealing.data.ErrorCollector
import com.example.riverpilot.telemetry.data.BmsRepository
import com.example.riverpilot.telemetry.data.MqttRepository
import com.example.riverpilot.telemetry.data.SonarRepository
import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Owns the shared Gson instance, OkHttp clients and repositories.
 */
class AppContainer {

    /**
     * One Gson instance is shared by every repository built below.
     */
    val gson: Gson = Gson()

    // ── SSE streaming client ──────────────────────────────────────────────────
    // Long-lived push connection for BMS telemetry — zero read timeout required.
    // Sockets are created through BoundSocketFactory.
    val boundSocketFactory: BoundSocketFactory = BoundSocketFactory()
    /**
     * Read and write timeouts of 0 mean no timeout, so an idle stream is never cut off by OkHttp.
     */
    val sseClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .socketFactory(boundSocketFactory)
        .addInterceptor(ErrorCollector.createInterceptor())
        .build()

    // ── General REST client ───────────────────────────────────────────────────
    // Short timeouts for fast failure.
    val apiClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .addInterceptor(ErrorCollector.createInterceptor())
        .build()

    // ── ESP REST client ───────────────────────────────────────────────────────
    // Derived from apiClient (via newBuilder) but creates its sockets through
    // BoundSocketFactory.
    val espApiClient: OkHttpClient = apiClient.newBuilder()
        .socketFactory(boundSocketFactory)
        .build()

    // ── Repositories ──────────────────────────────────────────────────────────
    // BMS streaming uses the dedicated sseClient; ESP calls use espApiClient.
    val bmsRepository: BmsRepository = BmsRepository(gson, sseClient, espApiClient)
    /**
     * The only repository built without an OkHttp client.
     */
    val mqttRepository: MqttRepository = MqttRepository(gson)
    /**
     * Receives bmsRepository, so bmsRepository has to be declared before this line.
     */
    val sonarRepository: SonarRepository = SonarRepository(gson, espApiClient, bmsRepository)
    /**
     * Uses apiClient, so HMS calls use the default socket factory rather than BoundSocketFactory.
     */
    val hmsRepository: HmsRepository = HmsRepository(gson, apiClient)
}
