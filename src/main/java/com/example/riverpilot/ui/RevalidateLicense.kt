package com.example.riverpilot.ui

import android.app.Application
import android.provider.Settings
import android.util.Log

import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.selfhealing.data.CrashHandler

/**
 * Re-validira licencu spremljenu u cache.
 *
 * Što radi:
 * 1. Pita server za svježi status ključa
 * 2. Uspjeh → svježi podaci u cache i stanje, pošalji pending messenger poruke
 * 3. Neuspjeh (null) → zadržava postojeći cache (offline mode)
 *    - upozorenje "Re-validacija pala — server nedostupan, koristim keš"
 */
internal suspend fun AppViewModel.revalidateLicense(cached: LicenseInfo) {
    // ANDROID_ID can come back null, so the literal "unknown" is sent as the device id and the
    // server still receives a non-null value.
    val deviceId = Settings.Secure.getString(
        getApplication<Application>().contentResolver,
        Settings.Secure.ANDROID_ID
    ) ?: "unknown"

    // A null result is read as "server unreachable", so the cached license is kept rather than
    // cleared.
    val fresh = repository.validateLicenseKey(cached.key, deviceId)
    if (fresh != null) {
        // Uspjeh — spremi u cache i ažuriraj stanje da Messenger reagira
        repository.saveLicenseCache(fresh)
        // The fresh info is saved to the cache before the state fields change, so anything
        // reacting to the new state finds the cache already updated.
        _licenseInfo.value = fresh
        _myLicenseKey.value = fresh.key
        _licenseStatus.value = fresh.status
        Log.d("RiverPilotNetwork", "License re-validated OK")

        // Posalji pending messenger poruke — vratili smo se online
        checkMessengerPending()
    } else {
        // Server nedostupan — koristi postojeci cache, ne ruši app
        Log.w("RiverPilotNetwork", "License re-validation failed — using cache")
        // This is logged as a warning, not an error, and the app keeps running on the cached
        // license.
        CrashHandler.logWarning("initLicense", "License re-validacija pala — server nedostupan, koristim keš")
    }
}
