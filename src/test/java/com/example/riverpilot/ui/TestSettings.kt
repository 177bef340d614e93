package com.example.riverpilot.ui

import android.os.Looper
import com.example.riverpilot.data.AppRepository
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import stubs.EspDevice

/**
 * Settings persist across tests in one process: each test that creates the view model starts from
 * these, with no licence and the devices on [device], so no stream goes to a built-in address.
 */
fun resetSettings(repo: AppRepository, device: EspDevice): Unit = runBlocking {
    Backend.start()
    repo.clearLicenseCache()
    repo.saveIp(device.address)
    repo.saveSonarIp(device.address)
    repo.saveBatterySource("LOCAL_SSE")
    repo.saveSonarSource("LOCAL_ESP")
    repo.saveLocationSource("PHONE_INTERNAL")
    repo.saveDemoMode(false)
    repo.saveVoiceAssistantEnabled(false)
    repo.saveCriticalDepth(1.2)
}

/** Runs the main looper, where the view model's coroutines resume, until [read] gives a value. */
fun <T> await(read: () -> T?): T {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}
