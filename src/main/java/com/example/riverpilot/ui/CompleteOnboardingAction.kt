/*
 * Saves the setup wizard's answers, copies them into view-model state and the voice assistant,
 * marks onboarding done, then uploads the profile. Blank strings and non-positive numbers are
 * skipped locally, so values stored earlier remain, but the server sync receives every argument
 * exactly as given.
 */
package com.example.riverpilot.ui

import android.provider.Settings

/**
 * Called after the setup wizard completes.
 * Saves all onboarding values and syncs profile to the server.
 */
suspend fun AppViewModel.completeOnboarding(
    captainName: String,
    vesselName: String,
    vesselReg: String,
    boatLengthM: Double,
    enginePowerKw: Int,
    wakeWord: String,
    officerName: String,
    voiceEnabled: Boolean,
) {
    // --- Local persistence ---
    if (captainName.isNotBlank()) { _captainName.value = captainName; repository.saveCaptainName(captainName) }
    if (vesselName.isNotBlank()) { _vesselName.value = vesselName; repository.saveVesselName(vesselName) }
    if (vesselReg.isNotBlank()) repository.saveVesselReg(vesselReg)
    // Zero or negative values leave state, assistant and storage untouched, so 0.0 keeps the old
    // length.
    if (boatLengthM > 0) { _boatLengthM.value = boatLengthM; voiceAssistant.boatLengthM = boatLengthM; repository.saveBoatLength(boatLengthM) }
    if (enginePowerKw > 0) { _enginePowerKw.value = enginePowerKw; voiceAssistant.enginePowerKw = enginePowerKw; repository.saveEnginePower(enginePowerKw) }
    if (wakeWord.isNotBlank()) { _voiceWakeWord.value = wakeWord; voiceAssistant.wakeWord = wakeWord; repository.saveVoiceWakeWord(wakeWord) }
    // The stored greeting is rebuilt from the officer name, so it changes only when a new name is
    // given.
    if (officerName.isNotBlank()) { _voiceOfficerName.value = officerName; voiceAssistant.officerName = officerName; repository.saveVoiceOfficerName(officerName); repository.saveVoiceGreeting("Ovde $officerName, prijem!") }
    // Unlike the guarded fields, the voice flag is always saved, and start or stop always follows.
    repository.saveVoiceAssistantEnabled(voiceEnabled)
    _voiceEnabled.value = voiceEnabled
    voiceAssistant.enabled = voiceEnabled
    if (voiceEnabled) voiceAssistant.start() else voiceAssistant.stop()
    // Completion is recorded before the network step, so the early return below does not undo it.
    repository.setOnboardingCompleted()

    // --- Sync to server ---
    val licenseKey = _licenseInfo.value?.key ?: return
    val deviceId = Settings.Secure.getString(
        application.contentResolver, Settings.Secure.ANDROID_ID
    ) ?: "unknown"
    val deviceInfo = collectDeviceInfo()
    repository.syncOnboardingProfile(
        licenseKey = licenseKey,
        deviceId = deviceId,
        captainName = captainName,
        vesselName = vesselName,
        vesselReg = vesselReg,
        boatLengthM = boatLengthM,
        enginePowerKw = enginePowerKw,
        officerName = officerName,
        wakeWord = wakeWord,
        deviceInfo = deviceInfo,
    )
}
