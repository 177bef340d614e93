package com.example.riverpilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.riverpilot.designsystem.RpTheme

private fun goToStep4(step: MutableIntState) {
    setStep(step, 4)
}

private fun onOfficerNameEntered(
    officerName: MutableState<String>,
    step: MutableIntState,
    name: String,
) {
    setOfficerName(officerName, name)
    // This always leads to step 7, the same step the voice step jumps to when voice stays off.
    setStep(step, 7)
}

private fun goToStep5(step: MutableIntState) {
    setStep(step, 5)
}

private fun voiceStepDone(
    micGranted: MutableState<Boolean>,
    voiceEnabled: MutableState<Boolean>,
    wakeWord: MutableState<String>,
    step: MutableIntState,
    enabled: Boolean,
    word: String,
) {
    // Voice is only turned on when the microphone permission has been granted.
    setVoiceEnabled(voiceEnabled, enabled && micGrantedOf(micGranted))
    // A blank or whitespace-only word leaves the earlier wake word unchanged, so skipping the
    // field does not erase it.
    if (word.isNotBlank()) setWakeWord(wakeWord, word)
    // Voice enabled goes to the officer-name step; otherwise that step is skipped.
    setStep(step, if (enabled && micGrantedOf(micGranted)) 6 else 7)
}

private fun finishOnboarding(
    viewModel: AppViewModel,
    country: MutableState<Country>,
    captainName: MutableState<String>,
    vesselName: MutableState<String>,
    vesselReg: MutableState<String>,
    boatLength: MutableState<Double>,
    enginePower: MutableIntState,
    voiceEnabled: MutableState<Boolean>,
    wakeWord: MutableState<String>,
    officerName: MutableState<String>,
) {
    // The country is saved in its own call, made before completeOnboarding receives the other
    // fields.
    viewModel.saveCountry(countryOf(country))
    viewModel.completeOnboarding(
        captainNameOf(captainName),
        vesselNameOf(vesselName),
        vesselRegOf(vesselReg),
        boatLengthOf(boatLength),
        enginePowerOf(enginePower),
        voiceEnabledOf(voiceEnabled),
        wakeWordOf(wakeWord),
        officerNameOf(officerName),
    )
}

/** A row of dots marking progress through onboarding; the active dot is larger and cyan. */
@Composable
private fun StepDots(current: Int, total: Int) {
    // With Alignment.Top, the 7 dp dots line up with the top edge of the 10 dp active dot, not
    // with its centre.
    Row(
        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(total) { step ->
            val active = step == current
            Box(
                modifier = Modifier
                    .size(if (active) 10.dp else 7.dp)
                    .background(
                        color = if (active) accentCyan else mutedText,
                        shape = CircleShape,
                    ),
            )
        }
    }
}
