package com.example.riverpilot.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.riverpilot.data.Country
import com.example.riverpilot.data.LicenseInfo

// Read and write helpers for the state holders of the onboarding form.

private var MutableIntState.step: Int
    get() = intValue
    set(value) { intValue = value }

/**
 * Each accessor reads and writes the holder's value directly and does no checking, so a blank name
 * or a zero length is stored as given.
 */
private var MutableState<Country>.country: Country
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.captainName: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.vesselName: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.vesselReg: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Double>.boatLengthM: Double
    get() = value
    set(value) { this.value = value }

private var MutableIntState.enginePowerKw: Int
    get() = intValue
    set(value) { intValue = value }

private var MutableState<Boolean>.voiceEnabled: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.wakeWord: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.officerName: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.micGranted: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.micDenied: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * The read-only accessors expose only the current value, so the form reads these holders but never
 * assigns through them.
 */
private val State<String>.freeLicense: String get() = value

private val State<AppViewModel.RecoveredProfile?>.recoveredProfile: AppViewModel.RecoveredProfile? get() = value

private val State<LicenseInfo?>.licenseInfo: LicenseInfo? get() = value

private val State<String>.landingUrl: String get() = value

private fun onMicPermissionResult(
    micGrantedState: MutableState<Boolean>,
    micDeniedState: MutableState<Boolean>,
    granted: Boolean
) {
    // Both flags are written on every result, so a later grant clears an earlier denial and a
    // later denial clears an earlier grant; they never end up true together.
    micGrantedState.micGranted = granted
    micDeniedState.micDenied = !granted
}

// Between onboarding steps the new page slides in from the right while the old one slides out to the left,
// both cross-fading.
private fun AnimatedContentTransitionScope<Int>.stepTransition(): ContentTransform {
    // The lambdas get the full content width, so the incoming page starts one whole width off to
    // the right and the outgoing page ends one whole width off to the left.
    return (slideInHorizontally(initialOffsetX = { it }) + fadeIn())
        .togetherWith(slideOutHorizontally(targetOffsetX = { -it }) + fadeOut())
}
