package com.example.riverpilot.ui

import android.util.Log

import com.example.riverpilot.data.LicenseInfo

import kotlinx.coroutines.flow.first

/** Registers the stored FCM token for the license once it has been loaded. */
suspend fun AppViewModel.syncFcmTokenAfterLicenseLoad(cached: LicenseInfo) {
    val pending = repository.fcmTokenFlow.first()
    // With no stored token there is nothing to register.
    if (pending.isBlank()) return
    val ok = repository.registerFcmToken(cached.licenseId, pending)
    // A failed registration is only logged and not retried here.
    Log.d("RiverPilotNetwork",
        "FCM token sync after license load: ${if (ok) "OK" else "failed"}")
}
