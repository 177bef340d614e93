package com.example.riverpilot.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.riverpilot.data.Country

// Animated step content of the onboarding screen: picks which onboarding step to draw and wires
// each step's callbacks to the view model and the shared state.
private const val STEP_WELCOME = 0
/**
 * The step indices run from 0 to 7 in the order the screens are shown, and the when below covers
 * each one once.
 */
private const val STEP_COUNTRY = 1
private const val STEP_CAPTAIN = 2
private const val STEP_VESSEL = 3
private const val STEP_HARDWARE = 4
private const val STEP_MICROPHONE = 5
private const val STEP_OFFICER = 6
private const val STEP_THANK_YOU = 7

/**
 * Draws one onboarding step for index s. Each step's onDone stores its values in the shared state
 * and then moves step to the next index, and onBack moves it to the previous one. Neither the
 * welcome step nor the thank-you step sets step itself.
 */
@Composable
private fun AnimatedContentScope.OnboardingStepContent(
    viewModel: AppViewModel,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    freeLicense: State<String>,
    recoveredProfile: State<AppViewModel.RecoveredProfile?>,
    country: MutableState<Country>,
    step: MutableIntState,
    captainName: MutableState<String>,
    vesselName: MutableState<String>,
    vesselReg: MutableState<String>,
    boatLengthM: MutableState<Double>,
    enginePowerKw: MutableIntState,
    micGranted: MutableState<Boolean>,
    micDenied: MutableState<Boolean>,
    voiceEnabled: MutableState<Boolean>,
    wakeWord: MutableState<String>,
    officerName: MutableState<String>,
    licenseInfo: State<com.example.riverpilot.data.LicenseInfo?>,
    landingUrl: State<String?>,
    s: Int,
) {
    when (s) {
        // The callback passed to recoverIdentity is empty, so this step does not move on by itself
        // once recovery finishes.
        STEP_WELCOME -> StepWelcome(
            licenseKey = freeLicense.readFreeLicense(),
            recoveredProfile = recoveredProfile.readRecoveredProfile(),
            onGetLicense = { viewModel.requestFreeLicense() },
            onRecoverFromKey = { viewModel.recoverIdentity { } },
            onDismissRecovery = { viewModel.dismissRecovery() },
        )
        STEP_COUNTRY -> StepCountry(
            initial = country.readCountry(),
            onDone = { code -> country.writeCountry(code); step.setStep(STEP_CAPTAIN) },
            onBack = { step.setStep(STEP_WELCOME) },
        )
        STEP_CAPTAIN -> StepCaptain(
            initial = captainName.readCaptainName(),
            onDone = { name -> captainName.writeCaptainName(name); step.setStep(STEP_VESSEL) },
            onBack = { step.setStep(STEP_COUNTRY) },
        )
        STEP_VESSEL -> StepVessel(
            initialName = vesselName.readVesselName(),
            initialReg = vesselReg.readVesselReg(),
            onDone = { name, reg ->
                vesselName.writeVesselName(name)
                vesselReg.writeVesselReg(reg)
                step.setStep(STEP_HARDWARE)
            },
            onBack = { step.setStep(STEP_CAPTAIN) },
        )
        STEP_HARDWARE -> StepVesselDetails(
            initialLength = boatLengthM.readBoatLengthM(),
            initialPower = enginePowerKw.readEnginePowerKw(),
            onDone = { len, power ->
                boatLengthM.writeBoatLengthM(len)
                enginePowerKw.writeEnginePowerKw(power)
                step.setStep(STEP_MICROPHONE)
            },
            onBack = { step.setStep(STEP_VESSEL) },
        )
        // onEnable only launches the RECORD_AUDIO request; the step does not move here, and the
        // grant or denial is read back through micGranted and micDenied.
        STEP_MICROPHONE -> StepVoiceSetup(
            micGranted = micGranted.readMicGranted(),
            micDenied = micDenied.readMicDenied(),
            onEnable = {
                micLauncher.launch(Manifest.permission.RECORD_AUDIO)
            },
            onDone = { granted, word ->
                applyVoiceSetup(
                    micGranted,
                    voiceEnabled,
                    wakeWord,
                    step,
                    granted,
                    word,
                )
            },
            onSkip = { voiceSetupNext(step) },
        )
        STEP_OFFICER -> StepOfficerName(
            onDone = { name -> applyOfficerName(officerName, step, name) },
            onSkip = { officerNameNext(step) },
        )
        // A founder sequence is shown only when license info exists and marks a founder; otherwise
        // null is passed.
        STEP_THANK_YOU -> StepThankYou(
            captainName = captainName.readCaptainName(),
            founderSeq = licenseInfo.readLicenseInfo()?.takeIf { it.isFounder }?.founderSeq,
            priceLinkUrl = landingUrl.readLandingUrl(),
            onContinue = {
                finishOnboarding(
                    viewModel,
                    country,
                    captainName,
                    vesselName,
                    vesselReg,
                    boatLengthM,
                    enginePowerKw,
                    voiceEnabled,
                    wakeWord,
                    officerName,
                )
            },
        )
    }
}

/**
 * Runs only from the thank-you step: nothing reaches the view model until then, so backing out of
 * any earlier step leaves stored settings untouched.
 */
private fun finishOnboarding(
    viewModel: AppViewModel,
    country: MutableState<Country>,
    captainName: MutableState<String>,
    vesselName: MutableState<String>,
    vesselReg: MutableState<String>,
    boatLengthM: MutableState<Double>,
    enginePowerKw: MutableIntState,
    voiceEnabled: MutableState<Boolean>,
    wakeWord: MutableState<String>,
    officerName: MutableState<String>,
) {
    viewModel.setMyCountry(country.readCountry().code)
    viewModel.setMyName(captainName.readCaptainName())
    viewModel.setMyVessel(vesselName.readVesselName(), vesselReg.readVesselReg())
    viewModel.setMyBoatLength(boatLengthM.readBoatLengthM())
    // Only the power value comes from onboarding; the second engine setting is passed as null.
    viewModel.setEngineConfig(enginePowerKw.readEnginePowerKw(), null)
    viewModel.setVoiceEnabled(voiceEnabled.readVoiceEnabled())
    viewModel.setWakeWord(wakeWord.readWakeWord())
    val oName = officerName.readOfficerName()
    // The officer name is passed with the flag always true, including after the step was skipped
    // and the name kept its earlier value.
    viewModel.setOfficerConfig(oName, true)
    // Called last so that every setter above has already run when onboarding is marked complete.
    viewModel.completeOnboarding()
}
