/*
 * Runs a multi-step first-run wizard in Jetpack Compose. Its steps are welcome and licence,
 * sailing region, captain name, vessel name and registration, vessel size and power, voice and
 * microphone setup, navigator name, and a closing page. OnboardingScreen holds every answer as
 * remembered state seeded from the view model and hands those holders to OnboardingStepContent.
 * That function draws the step chosen by an integer index and lets each step's callbacks write
 * answers back and move the index. The editing steps work on local copies and report them only
 * through onNext, and the answers reach the view model only when the last page's button runs
 * finishOnboarding.
 */
package com.example.riverpilot.ui

import android.Manifest
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.example.riverpilot.R
import com.example.riverpilot.data.AppRepository.DeviceProfileResult
import com.example.riverpilot.data.Country
import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.designsystem.RpTheme
import kotlinx.coroutines.launch

/**
 * Pool for the navigator-name suggestions. randomFemaleNames draws three entries from it, and the
 * pool has no duplicates, so the three options always differ.
 */
private val FEMALE_NAMES = listOf(
    "Ana", "Marina", "Maja", "Sara", "Milica", "Jovana", "Tamara", "Sofija",
    "Jelena", "Ivana", "Katarina", "Nina", "Nataša", "Tijana", "Bojana", "Nevena",
    "Kristina", "Aleksandra", "Isidora", "Teodora", "Valentina", "Vanja", "Darija",
    "Marta", "Snežana", "Dijana", "Biljana", "Jasna"
)

/**
 * Each pair is (key, label). The lower-case key is what StepVoiceSetup selects and passes on as
 * the wake word, while the label is only shown, in quotes, by WakeWordOption. The first pair is
 * the default selection.
 */
private val WAKE_WORD_OPTIONS = listOf(
    "kapetan zove navigatora" to "Kapetan zove navigatora",
    "kapetan zove prvog oficira" to "Kapetan zove prvog oficira",
)

/**
 * Shuffles a copy of the pool and keeps the first three, so each call gives a new random trio.
 * StepOfficerName remembers one trio for as long as that step stays composed.
 */
private fun randomFemaleNames(): List<String> = FEMALE_NAMES.shuffled().take(3)

/**
 * Composable getters resolve the theme colour at each read, so they work only inside composition
 * and follow any theme change without caching a colour here.
 */
private val BgBlue      @Composable get() = RpTheme.colors.background
private val CardBg      @Composable get() = RpTheme.colors.surface
private val CardBorder  @Composable get() = RpTheme.colors.outline
private val AccentCyan  @Composable get() = RpTheme.colors.accent
private val AccentGreen @Composable get() = RpTheme.colors.success
private val MutedText   @Composable get() = RpTheme.colors.textMuted
private val WhiteText   @Composable get() = RpTheme.colors.textPrimary
private val AccentBlue  @Composable get() = RpTheme.colors.info

// Read and write helpers for the state holders of the onboarding form.

private var MutableIntState.step: Int
    get() = intValue
    set(value) { intValue = value }

/**
 * These accessors only rename value (or intValue), and the receiver type alone decides where they
 * apply. Any MutableState<String> accepts captainName, vesselName, vesselReg, wakeWord or
 * officerName alike, so the name used at a call site does not check which holder it touches.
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
 * Read-only counterparts for the view-model flows collected as State. Reading them during
 * composition subscribes the caller to later changes.
 */
private val State<String?>.freeLicense: String? get() = value

private val State<DeviceProfileResult?>.recoveredProfile: DeviceProfileResult? get() = value

private val State<LicenseInfo?>.licenseInfo: LicenseInfo? get() = value

private val State<String>.landingUrl: String get() = value

/**
 * Result callback of the RECORD_AUDIO launcher. After any result the two flags are opposites; for
 * example, a refusal gives micGranted false and micDenied true. Before the first result both stay
 * false, which StepVoiceSetup shows as no status row.
 */
private fun onMicPermissionResult(
    micGrantedState: MutableState<Boolean>,
    micDeniedState: MutableState<Boolean>,
    granted: Boolean
) {
    micGrantedState.micGranted = granted
    micDeniedState.micDenied = !granted
}

// Between onboarding steps the new page slides in from the right while the old one slides out to the left,
// both cross-fading.
private fun AnimatedContentTransitionScope<Int>.stepTransition(): ContentTransform {
    // The offsets are the full width: the lambda receives the content width, so a page enters from
    // x = width and leaves to x = -width. The spec ignores the initial and target steps, so going
    // back also slides in from the right.
    return (slideInHorizontally(initialOffsetX = { it }) + fadeIn())
        .togetherWith(slideOutHorizontally(targetOffsetX = { -it }) + fadeOut())
}

// Animated step content of the onboarding screen: picks which onboarding step to draw and wires
// each step's callbacks to the view model and the shared state.
private const val STEP_WELCOME = 0
private const val STEP_COUNTRY = 1
private const val STEP_CAPTAIN = 2
private const val STEP_VESSEL = 3
private const val STEP_VESSEL_DETAILS = 4
private const val STEP_MICROPHONE = 5
private const val STEP_OFFICER = 6
/**
 * Must stay the highest index. StepDots draws STEP_THANK_YOU + 1 dots and highlights the dot whose
 * position equals the current index, so the indices run from 0 without gaps.
 */
private const val STEP_THANK_YOU = 7

/**
 * The wizard: its state, seeded from the view model, the microphone permission request, the step
 * dots, and the animated step content. A licence held (the free one, or one recovered) moves it on
 * from the welcome step.
 */
@Composable
fun OnboardingScreen(viewModel: AppViewModel) {
    // Collected flows: freeLicense and licenseInfo decide licenseHeld, recoveredProfile feeds the
    // welcome card, and landingUrl reaches the founder badge.
    val freeLicense = viewModel.freeLicense.collectAsState()
    val recoveredProfile = viewModel.recoveredProfile.collectAsState()
    val licenseInfo = viewModel.licenseInfo.collectAsState()
    val landingUrl = viewModel.landingUrl.collectAsState()
    // Every wizard answer lives here, in holders remembered for the life of this screen. The
    // values therefore survive moving between steps, even though AnimatedContent disposes each
    // step's own state when that step leaves.
    val step = remember { mutableIntStateOf(STEP_WELCOME) }
    // Seeded once from the view model on first composition; later view-model changes reach these
    // holders only through the copy in the LaunchedEffect below. vesselReg starts empty and both
    // microphone flags start false.
    val country = remember { mutableStateOf(viewModel.country.value) }
    val captainName = remember { mutableStateOf(viewModel._captainName.value) }
    val vesselName = remember { mutableStateOf(viewModel._vesselName.value) }
    val vesselReg = remember { mutableStateOf("") }
    val boatLengthM = remember { mutableStateOf(viewModel._boatLengthM.value) }
    val enginePowerKw = remember { mutableIntStateOf(viewModel._enginePowerKw.value) }
    val voiceEnabled = remember { mutableStateOf(viewModel._voiceEnabled.value) }
    val wakeWord = remember { mutableStateOf(viewModel._voiceWakeWord.value) }
    val officerName = remember { mutableStateOf(viewModel._voiceOfficerName.value) }
    val micGranted = remember { mutableStateOf(false) }
    val micDenied = remember { mutableStateOf(false) }
    // Registered during composition, so it exists before any step launches it. StepVoiceSetup
    // triggers it on entry and from its switch and retry actions, and each result lands in
    // onMicPermissionResult.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onMicPermissionResult(micGranted, micDenied, granted)
    }
    // Either a free licence reported as "ok" or any licence info counts, for example licence info
    // present while freeLicense is still null.
    val licenseHeld = freeLicense.freeLicense == "ok" || licenseInfo.licenseInfo != null
    // Keyed on licenseHeld, so it runs on first composition and again each time the flag flips.
    // Because of the step check, a licence that appears later never pulls the user back from a
    // later step. If a licence is already held on entry, the welcome page is passed straight away.
    LaunchedEffect(licenseHeld) {
        if (licenseHeld && step.step == STEP_WELCOME) {
            // A recovered profile has filled these in the view model by now.
            country.country = viewModel.country.value
            captainName.captainName = viewModel._captainName.value
            vesselName.vesselName = viewModel._vesselName.value
            boatLengthM.boatLengthM = viewModel._boatLengthM.value
            enginePowerKw.enginePowerKw = viewModel._enginePowerKw.value
            step.step = STEP_COUNTRY
        }
    }
    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgBlue)
            .verticalScroll(rememberScrollState())
            .padding(RpTheme.spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With steps 0 to 7 this draws eight dots.
        StepDots(current = step.step, total = STEP_THANK_YOU + 1)
        Spacer(Modifier.height(RpTheme.spacing.xl))
        // The content lambda uses shownStep, not step.step. During a transition the outgoing page
        // keeps drawing its own step while the incoming page draws the new index.
        AnimatedContent(targetState = step.step, transitionSpec = { stepTransition() }, label = "onboarding") { shownStep ->
            OnboardingStepContent(
                viewModel, micLauncher, freeLicense, recoveredProfile, country, step, captainName, vesselName,
                vesselReg, boatLengthM, enginePowerKw, micGranted, micDenied, voiceEnabled, wakeWord, officerName,
                licenseInfo, landingUrl, shownStep,
            )
        }
    }
}

/**
 * Draws one onboarding step for index shownStep. Each step's onNext stores its values in the shared state
 * and then moves step to the next index, and onBack moves it to the previous one. Neither the
 * welcome step nor the thank-you step sets step itself.
 */
@Composable
private fun AnimatedContentScope.OnboardingStepContent(
    viewModel: AppViewModel,
    micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    freeLicense: State<String?>,
    recoveredProfile: State<DeviceProfileResult?>,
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
    licenseInfo: State<LicenseInfo?>,
    landingUrl: State<String>,
    shownStep: Int,
) {
    // Each branch turns one step screen's callbacks into writes on the shared holders plus a step
    // change. When the user comes back to a page, it is seeded from the stored value.
    when (shownStep) {
        // The callback passed to recoverIdentity is empty: a recovered licence moves the wizard on
        // through licenseInfo.
        STEP_WELCOME -> StepWelcome(
            freeLicenseState = freeLicense.freeLicense,
            recoveredProfile = recoveredProfile.recoveredProfile,
            onRequest = { viewModel.requestFreeLicense() },
            onRecoverIdentity = { viewModel.recoverIdentity { } },
            onDismissRecovery = { viewModel.dismissRecovery() },
        )
        // The country list edits a local pick, which only onNext stores; onBack just sets the
        // index to welcome.
        STEP_COUNTRY -> StepCountry(
            selected = country.country,
            onNext = { picked -> country.country = picked; step.step = STEP_CAPTAIN },
            onBack = { step.step = STEP_WELCOME },
        )
        // The captain step has skip in place of back. Skipping moves on and leaves captainName as
        // it was, which may be the value seeded from the view model.
        STEP_CAPTAIN -> StepCaptain(
            initial = captainName.captainName,
            onNext = { name -> captainName.captainName = name; step.step = STEP_VESSEL },
            onSkip = { step.step = STEP_VESSEL },
        )
        // Both fields arrive trimmed from StepVessel and are stored together before the move to
        // the details step.
        STEP_VESSEL -> StepVessel(
            initialName = vesselName.vesselName,
            initialReg = vesselReg.vesselReg,
            onNext = { name, reg ->
                vesselName.vesselName = name
                vesselReg.vesselReg = reg
                step.step = STEP_VESSEL_DETAILS
            },
            onBack = { step.step = STEP_CAPTAIN },
        )
        // Length and power arrive already parsed, with 0 standing for empty or unreadable input.
        STEP_VESSEL_DETAILS -> StepVesselDetails(
            initialLength = boatLengthM.boatLengthM,
            initialPower = enginePowerKw.enginePowerKw,
            onNext = { len, power ->
                boatLengthM.boatLengthM = len
                enginePowerKw.enginePowerKw = power
                step.step = STEP_MICROPHONE
            },
            onBack = { step.step = STEP_VESSEL },
        )
        // onRequestMic only launches the RECORD_AUDIO request; the step does not move here, and
        // the grant or denial is read back through micGranted and micDenied.
        STEP_MICROPHONE -> StepVoiceSetup(
            micGranted = micGranted.micGranted,
            micDenied = micDenied.micDenied,
            onRequestMic = { micLauncher.launch(Manifest.permission.RECORD_AUDIO) },
            onNext = { enabled, word -> voiceStepDone(micGranted, voiceEnabled, wakeWord, step, enabled, word) },
            onBack = { backToVesselDetails(step) },
        )
        // StepOfficerName receives no initial name, so returning here offers a fresh random trio
        // rather than the name stored in officerName.
        STEP_OFFICER -> StepOfficerName(
            onNext = { name -> onOfficerNameEntered(officerName, step, name) },
            onBack = { backToVoiceSetup(step) },
        )
        // The badge number is passed only when licenseInfo exists and its isFounder() returns
        // true. Otherwise founderSeq is null and StepThankYou omits the badge.
        STEP_THANK_YOU -> StepThankYou(
            captainName = captainName.captainName,
            founderSeq = licenseInfo.licenseInfo?.takeIf { it.isFounder() }?.founderSeq,
            landingUrl = landingUrl.landingUrl,
            onFinish = {
                finishOnboarding(
                    viewModel, country, captainName, vesselName, vesselReg, boatLengthM, enginePowerKw,
                    voiceEnabled, wakeWord, officerName,
                )
            },
        )
    }
}

/**
 * Named step moves used by the voice and officer branches; each one only sets the index.
 */
private fun backToVesselDetails(step: MutableIntState) {
    step.step = STEP_VESSEL_DETAILS
}

/**
 * Stores the name before moving on, so finishOnboarding later reads it from officerName.
 */
private fun onOfficerNameEntered(
    officerName: MutableState<String>,
    step: MutableIntState,
    name: String,
) {
    officerName.officerName = name
    step.step = STEP_THANK_YOU
}

private fun backToVoiceSetup(step: MutableIntState) {
    step.step = STEP_MICROPHONE
}

/**
 * Worked cases: enabled with the microphone granted and word "kapetan zove navigatora" stores true
 * and that word, then goes to the officer step. Enabled without a grant stores false, keeps the
 * earlier wake word because nextPressed sent "", and jumps to the thank-you step.
 */
private fun voiceStepDone(
    micGranted: MutableState<Boolean>,
    voiceEnabled: MutableState<Boolean>,
    wakeWord: MutableState<String>,
    step: MutableIntState,
    enabled: Boolean,
    word: String,
) {
    // Voice is only turned on when the microphone permission has been granted.
    voiceEnabled.voiceEnabled = enabled && micGranted.micGranted
    // A blank word leaves the seeded or earlier wake word in place rather than clearing it.
    if (word.isNotBlank()) wakeWord.wakeWord = word
    // Voice enabled goes to the officer-name step; otherwise that step is skipped.
    step.step = if (enabled && micGranted.micGranted) STEP_OFFICER else STEP_THANK_YOU
}

/**
 * Takes the holders, not their values, and reads each one inside the coroutine. It does not change
 * step itself.
 */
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
    // Runs only from the thank-you step, so backing out of an earlier step stores nothing. The
    // country is saved in its own call, made before completeOnboarding receives the other fields.
    viewModel.viewModelScope.launch {
        // Launched in the view model's scope, so the save keeps running even if this screen leaves
        // composition after the tap. Only the country's code is passed, not the Country value.
        viewModel.repository.saveCountry(country.country.code)
        // The arguments are positional strings and numbers, so swapping, say, vessel name and
        // registration here would still compile and store them swapped.
        viewModel.completeOnboarding(
            captainName.captainName,
            vesselName.vesselName,
            vesselReg.vesselReg,
            boatLength.boatLengthM,
            enginePower.enginePowerKw,
            wakeWord.wakeWord,
            officerName.officerName,
            voiceEnabled.voiceEnabled,
        )
    }
}

/** A row of dots marking progress through onboarding; the active dot is larger and cyan. */
@Composable
private fun StepDots(current: Int, total: Int) {
    // Dots are top-aligned, so the larger active dot extends downward and the row height follows
    // it.
    Row(
        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Indices run from 0 until total. For example, current = 3 makes the fourth dot the 10 dp
        // active one and leaves the rest at 7 dp.
        repeat(total) { step ->
            val active = step == current
            Box(
                modifier = Modifier
                    .size(if (active) 10.dp else 7.dp)
                    .background(
                        color = if (active) AccentCyan else MutedText,
                        shape = CircleShape,
                    ),
            )
        }
    }
}

@Composable
private fun StepWelcome(
    freeLicenseState: String?,
    recoveredProfile: DeviceProfileResult?,
    onRequest: () -> Unit,
    onRecoverIdentity: () -> Unit,
    onDismissRecovery: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = "Dobrodošli!",
            color = WhiteText,
            style = RpTheme.type.titleLarge,
        )
        Spacer(Modifier.height(RpTheme.spacing.lg))

        // The recovery card appears only while the view model offers a recovered profile.
        if (recoveredProfile != null) {
            // Remembered inside the if, so the flag belongs to this card. When recoveredProfile
            // becomes null the flag is dropped, and a later card starts with it false again.
            val recovering = remember { mutableStateOf(false) }
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = RpTheme.spacing.xl),
                colors = CardDefaults.cardColors(containerColor = RpTheme.colors.surface),
                shape = RoundedCornerShape(12.dp),
            ) {
                recoveryContent(recoveredProfile, onRecoverIdentity, onDismissRecovery, recovering)
            }
        }

        // The body text comes from a string resource, while the other texts on this page are
        // inline.
        InfoCard {
            Text(
                text = stringResource(R.string.onboarding_welcome_body),
                color = WhiteText,
                style = RpTheme.type.body,
                lineHeight = 17.sp,
            )
        }

        Spacer(Modifier.height(RpTheme.spacing.xxl))

        // Branches are checked in order and the first match wins: "requesting", then "ok", then
        // any "error:" prefix. Null and every other value fall to the default offer button.
        when {
            freeLicenseState == "requesting" -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(52.dp),
                    color = AccentCyan,
                    strokeWidth = 4.dp,
                )
                Spacer(Modifier.height(RpTheme.spacing.lg))
                Text("Aktiviramo Vašu licencu...", color = MutedText, style = RpTheme.type.body)
            }
            // There is no button here. Leaving the welcome page is handled by the LaunchedEffect
            // in OnboardingScreen, which reacts to this same "ok" value.
            freeLicenseState == "ok" -> {
                Text("✓", color = AccentGreen, fontSize = 48.sp)
                Spacer(Modifier.height(RpTheme.spacing.sm))
                Text("Licenca aktivirana!", color = AccentGreen, style = RpTheme.type.title)
                Spacer(Modifier.height(RpTheme.spacing.sm))
                Text("Prelazimo na sledeći korak...", color = MutedText, style = RpTheme.type.caption)
            }
            freeLicenseState != null && freeLicenseState.startsWith("error:") -> {
                // Only the prefix is removed, so "error:timeout" shows "timeout". The retry button
                // calls the same onRequest as the first offer.
                val msg = freeLicenseState.removePrefix("error:")
                Text(text = msg, color = RpTheme.colors.critical, textAlign = TextAlign.Center, style = RpTheme.type.body)
                Spacer(Modifier.height(RpTheme.spacing.lg))
                ActionButton(text = "Pokušaj ponovo", onClick = onRequest)
            }
            else -> {
                ActionButton(text = "Preuzmi besplatnu licencu  →", onClick = onRequest)
                Spacer(Modifier.height(RpTheme.spacing.md))
                Text(
                    text = "Nema pretplate · Nema oglasa · Uvek besplatno za beta testere",
                    color = MutedText,
                    textAlign = TextAlign.Center,
                    style = RpTheme.type.caption,
                )
            }
        }
    }
}

// ── Welcome: recovered profile card content ────────────────

@Composable
private fun recoveryContent(
    recoveredProfile: DeviceProfileResult,
    onRecoverIdentity: () -> Unit,
    onDismissRecovery: () -> Unit,
    recovering: MutableState<Boolean>,
) {
    // Laid out inside the recovery card; the two buttons split the row width evenly through
    // weight(1f).
    Column(
        modifier = Modifier.padding(RpTheme.spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Pronašli smo Vaš profil!",
            color = AccentCyan,
            style = RpTheme.type.title
        )
        Spacer(Modifier.height(RpTheme.spacing.sm))
        // Blank names are left out, so a profile with neither name shows only the heading and the
        // buttons.
        if (recoveredProfile.captainName.isNotBlank()) {
            Text(
                text = "Kapetan: ${recoveredProfile.captainName}",
                color = WhiteText,
                style = RpTheme.type.label
            )
        }
        if (recoveredProfile.vesselName.isNotBlank()) {
            Text(
                text = "Brod: ${recoveredProfile.vesselName}",
                color = WhiteText,
                style = RpTheme.type.label
            )
        }
        Spacer(Modifier.height(RpTheme.spacing.md))
        Row(
            horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)
        ) {
            // The click raises recovering before calling onRecoverIdentity, which disables the
            // button and swaps its label for a spinner. recovering is only ever set to true here,
            // so the button stays disabled until the card leaves composition.
            Button(
                onClick = { recovering.value = true; onRecoverIdentity() },
                modifier = Modifier.weight(1f),
                enabled = !recovering.value,
                colors = ButtonDefaults.buttonColors(
                    containerColor = AccentCyan,
                    contentColor = RpTheme.colors.background
                )
            ) {
                if (recovering.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = RpTheme.colors.background,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Učitaj profil", fontWeight = FontWeight.Bold)
                }
            }
            // Dismissing calls onDismissRecovery directly, with no progress state.
            OutlinedButton(
                onClick = onDismissRecovery,
                modifier = Modifier.weight(1f)
            ) {
                Text("Nastavi ispočetka")
            }
        }
    }
}

@Composable
private fun StepCountry(
    selected: Country,
    onNext: (Country) -> Unit,
    onBack: () -> Unit,
) {
    // Flag lookup by country code; any Country entry whose code is not a key here shows a globe
    // instead.
    val flags = mapOf("RS" to "🇷🇸", "HR" to "🇭🇷", "RO" to "🇷🇴", "BA" to "🇧🇦")
    // Local choice seeded from selected when the step is composed. Tapping rows changes only this
    // value, and the shared country is written only through onNext.
    var pick by remember { mutableStateOf(selected) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "Gde plovite?",
            color      = WhiteText,
            style      = RpTheme.type.titleLarge,
            textAlign  = TextAlign.Center,
        )
        Spacer(Modifier.height(RpTheme.spacing.sm))
        InitSetupNote()
        Spacer(Modifier.height(RpTheme.spacing.md))
        Text(
            "Odaberite regiju plovidbe. Ovo određuje izvore navigacionih i vremenskih podataka.",
            color     = MutedText,
            style     = RpTheme.type.body,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(RpTheme.spacing.xl))

        // One row per Country entry, in declaration order.
        Country.entries.forEach { country ->
            val isPicked = country == pick
            // Modifier order shapes the row. The vertical padding sits outside the background to
            // space rows apart, clickable comes after the border so the tap area is the bordered
            // box, and the inner padding follows it so that padding is inside the tap area.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = RpTheme.spacing.xs)
                    .background(
                        if (isPicked) RpTheme.colors.surface else RpTheme.colors.surfaceVariant,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .border(
                        1.dp,
                        if (isPicked) AccentCyan else RpTheme.colors.outline,
                        RoundedCornerShape(10.dp),
                    )
                    .clickable { pick = country }
                    .padding(
                        horizontal = RpTheme.spacing.lg,
                        vertical   = RpTheme.spacing.lg,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                Text(flags[country.code] ?: "🌍", fontSize = 24.sp)
                Spacer(Modifier.width(RpTheme.spacing.lg))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        country.nativeName,
                        color = if (isPicked) AccentCyan else WhiteText,
                        style = RpTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // Up to three rivers are listed, comma-separated. A shorter list is shown as
                    // it is, and an empty list leaves the line blank.
                    Text(
                        country.mainRivers.take(3).joinToString(", "),
                        color = MutedText,
                        style = RpTheme.type.caption,
                    )
                }
                if (isPicked) {
                    Text("✓", color = AccentGreen, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(RpTheme.spacing.xxl))
        // Always enabled, since pick always holds some Country.
        Button(
            onClick = { onNext(pick) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = AccentCyan),
        ) { Text("Nastavi") }
        Spacer(Modifier.height(RpTheme.spacing.md))
        TextButton(onClick = onBack) { Text("Nazad") }
    }
}

// ── Captain name ──────────────────────────────────────────────

@Composable
private fun StepCaptain(initial: String, onNext: (String) -> Unit, onSkip: () -> Unit) {
    // Seeded from the stored name when the step appears; typing edits only this copy.
    var name by remember { mutableStateOf(initial) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "Kako Vas zovemo, kapetane?",
            color     = WhiteText,
            textAlign = TextAlign.Center,
            style     = RpTheme.type.titleLarge,
        )
        Spacer(Modifier.height(RpTheme.spacing.sm))
        InitSetupNote()
        Spacer(Modifier.height(RpTheme.spacing.lg))
        Text(
            "Navigator će Vam se obraćati ovim imenom. " +
            "Možete uneti pravo ime, nadimak ili titulu.",
            color     = MutedText,
            textAlign = TextAlign.Center,
            style     = RpTheme.type.body,
        )
        Spacer(Modifier.height(RpTheme.spacing.xl))
        OnboardingTextField(
            value       = name,
            onValueChange = { name = it },
            label       = "Vaše ime ili nadimak",
            placeholder = "npr. Zoran, Kap. Petar...",
        )
        Spacer(Modifier.height(RpTheme.spacing.sm))
        PrivacyNote("Ovo ime ostaje isključivo na Vašem uređaju.")
        Spacer(Modifier.height(RpTheme.spacing.xxl))
        Row(
            horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
        ) {
            // Skip drops whatever was typed on this page.
            SkipButton("Preskoči", onClick = { onSkip() })
            // The name is trimmed before storing, so " Kap. Petar " becomes "Kap. Petar". A blank
            // entry is passed on as the empty string rather than blocked.
            ActionButton("Dalje →", onClick = { onNext(name.trim()) })
        }
    }
}

// The StepVessel screen, where the user names the vessel and its registration
// and moves on or back.
@Composable
private fun StepVessel(
    initialName: String,
    initialReg: String,
    onNext: (String, String) -> Unit,
    onBack: () -> Unit
) {
    // Both local copies start from the stored values; the registration may be passed on empty.
    var vName by remember { mutableStateOf(initialName) }
    var vReg  by remember { mutableStateOf(initialReg) }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Text("Kako se zove Vaš brod?", style = RpTheme.type.titleLarge, color = WhiteText, textAlign = TextAlign.Center)
        Spacer(Modifier.height(RpTheme.spacing.sm))
        InitSetupNote()
        Spacer(Modifier.height(RpTheme.spacing.lg))
        Text("Ime broda će biti prikazano u izvještajima i statistikama plovljenja.",
            style = RpTheme.type.body, color = MutedText, textAlign = TextAlign.Center)
        Spacer(Modifier.height(RpTheme.spacing.xl))
        OnboardingTextField(vName, { vName = it }, "Ime plovila", "npr. Dalmacija, Neptun...")
        Spacer(Modifier.height(RpTheme.spacing.md))
        OnboardingTextField(vReg, { vReg = it }, "Registarski broj (nije obavezno)", "npr. BG-1234")
        Spacer(Modifier.height(RpTheme.spacing.sm))
        PrivacyNote("Podaci ostaju samo na Vašem uređaju.")
        Spacer(Modifier.height(RpTheme.spacing.xxl))
        Row(horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md), verticalAlignment = Alignment.Top) {
            SkipButton("← Nazad", onClick = onBack)
            // Trimmed values are reported together. Neither field is validated, so an empty vessel
            // name is accepted.
            ActionButton("Dalje →", onClick = { onNext(vName.trim(), vReg.trim()) })
        }
    }
}

// Vessel details step: two text inputs for length and engine power, a privacy note,
// and the back and next buttons.
@Composable
private fun StepVesselDetails(
    initialLength: Double,
    initialPower: Int,
    onNext: (Double, Int) -> Unit,
    onBack: () -> Unit,
) {
    // Zero or negative stored values show as empty fields, so an untouched 0.0 length appears
    // blank rather than as "0.0". A stored 6.5 shows as "6.5".
    var lenInput by remember { mutableStateOf(if (initialLength > 0) initialLength.toString() else "") }
    var pwInput  by remember { mutableStateOf(if (initialPower  > 0) initialPower.toString()  else "") }

    Column(
        horizontalAlignment   = Alignment.CenterHorizontally,
        verticalArrangement   = Arrangement.Top,
    ) {
        Text("Recite nam nešto o plovilu", color = WhiteText, style = RpTheme.type.titleLarge,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(RpTheme.spacing.sm))
        InitSetupNote()
        Spacer(Modifier.height(RpTheme.spacing.lg))

        InfoCard {
            Text("Ovi podaci se koriste za:", color = WhiteText, style = RpTheme.type.bodySmall)
            listOf(
                "– Procenu opsega na jednom punjenju",
                "– Layline kalkulator za regate",
                "– Orijentaciju navigacionih poruka (LWD/RWD)",
            ).forEach { item ->
                Text(item,
                    color = WhiteText,
                    style = RpTheme.type.bodySmall)
            }
        }
        Spacer(Modifier.height(RpTheme.spacing.xl))

        // KeyboardType only chooses the soft keyboard and does not filter text, which is why the
        // values are parsed with fallbacks on Next.
        OnboardingTextField(
            value         = lenInput,
            onValueChange = { lenInput = it },
            label         = "Dužina plovila (metri)",
            placeholder   = "npr. 6.5",
            keyboardType  = KeyboardType.Decimal,
        )
        Spacer(Modifier.height(RpTheme.spacing.md))
        OnboardingTextField(
            value         = pwInput,
            onValueChange = { pwInput = it },
            label         = "Snaga motora (KW)",
            placeholder   = "npr. 15",
            keyboardType  = KeyboardType.Number,
        )

        Spacer(Modifier.height(RpTheme.spacing.sm))
        PrivacyNote("Podaci su isključivo Vaši — nikad se ne šalju trećim licima. Uvek se mogu promeniti u Podešavanjima.")
        Spacer(Modifier.height(RpTheme.spacing.xxl))

        Row(
            verticalAlignment     = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
        ) {
            SkipButton("← Nazad") { onBack() }
            // Worked cases: "6,5" becomes 6.5, "abc" becomes 0.0, "15" becomes 15, and "15.5"
            // fails toIntOrNull and becomes 0. Negative numbers such as "-3" parse and are passed
            // on unchanged.
            ActionButton("Dalje →") {
                // Accept a decimal comma as well as a point; unparsable input becomes 0
                onNext(lenInput.replace(',', '.').toDoubleOrNull() ?: 0.0, pwInput.toIntOrNull() ?: 0)
            }
        }
    }
}

// The voice navigator setup step, with its microphone status, wake-word choice and navigation
// buttons.
@Composable
private fun StepVoiceSetup(
    micGranted:    Boolean,
    micDenied:     Boolean,
    onRequestMic:  () -> Unit,
    onNext:        (Boolean, String) -> Unit,
    onBack:        () -> Unit,
) {
    // The local switch state defaults to on each time the step is composed and is not seeded from
    // the stored voiceEnabled.
    val enabled        = remember { mutableStateOf(true) }
    // Starts at the first option's key on each entry, whatever wake word is stored.
    val selectedWake   = remember { mutableStateOf(WAKE_WORD_OPTIONS[0].first) }

    // Auto-traži mikrofon kada korisnik uđe na ovaj korak
    LaunchedEffect(Unit) { if (!micGranted) onRequestMic() }

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            "🎙️ Glasovni navigator",
            color     = WhiteText,
            textAlign = TextAlign.Center,
            style     = RpTheme.type.titleLarge,
        )

        Spacer(Modifier.height(RpTheme.spacing.sm))

        // 1. Info blok o podešavanju
        InitSetupNote()

        Spacer(Modifier.height(RpTheme.spacing.lg))

        // 2. Opis funkcije
        InfoCard {
            Text(
                """
    Uključuje:
    • Glasovnog ARGO navigatora (push-to-talk)
    • Aktivaciju poziva kapetana
    • Jutarnji i večernji glasovni briefing

    Potreban je mikrofon — dozvola će biti zatražena.
                    """.trimIndent()
            )
        }

        Spacer(Modifier.height(RpTheme.spacing.xl))

        // 3. Status dozvole mikrofona
        when {
            // micDenied is checked before micGranted; with both false, as before any result, no
            // status row is drawn.
            micDenied -> {
                Row(
                    modifier          = Modifier
                        .fillMaxWidth()
                        .background(RpTheme.colors.warning.copy(0.18f), RoundedCornerShape(10.dp))
                        .padding(RpTheme.spacing.lg),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
                ) {
                    Text("⚠️", fontSize = 18.sp)
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                        Text("Mikrofon nije dozvoljen",
                            color = RpTheme.colors.warning, style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold))
                        Text("Glasovni navigator neće raditi. Dozvolu možeš dati u Android Podešavanja → Aplikacije → RiverPilot.",
                            color = MutedText,
                            style = RpTheme.type.caption)
                    }
                }
                Spacer(Modifier.height(RpTheme.spacing.md))
                // Retry launches the same permission request again, and the outcome returns
                // through the same two flags.
                TextButton(onClick = onRequestMic) {
                    Text("Pokušaj ponovo →", color = AccentBlue, style = RpTheme.type.body)
                }
            }
            micGranted -> {
                Row(
                    modifier          = Modifier
                        .fillMaxWidth()
                        .background(RpTheme.colors.success.copy(0.18f), RoundedCornerShape(10.dp))
                        .padding(RpTheme.spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
                ) {
                    Text("✓", color = AccentGreen, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Mikrofon je dozvoljen", color = AccentGreen,
                        style = RpTheme.type.body)
                }
                Spacer(Modifier.height(RpTheme.spacing.md))
            }
        }

        // 4. Toggle glasovnog navigatora
        Row(
            modifier          = Modifier
                .fillMaxWidth()
                .background(CardBg, RoundedCornerShape(12.dp))
                .padding(RpTheme.spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Omogući glasovnog navigatora", color = WhiteText,
                    style = RpTheme.type.body)
                Text("Preporučeno • uvek se može isključiti u Podešavanjima", color = MutedText,
                    style = RpTheme.type.caption)
            }
            // The switch reads the local state. micToggled writes the new value first and asks for
            // the microphone only when turning on without a grant, so turning off never prompts.
            Switch(
                checked         = readEnabled(enabled),
                // Ako je korisnik upravo uključio a nema dozvole — traži je
                onCheckedChange = { micToggled(micGranted, onRequestMic, enabled, it) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = AccentGreen,
                    checkedTrackColor = RpTheme.colors.success,
                )
            )
        }

        // 5. Wake word selekcija — prikazuje se samo ako je uključen i mikrofon dozvoljen
        if (readEnabled(enabled) && micGranted) {
            Spacer(Modifier.height(RpTheme.spacing.xl))
            Text("Izaberi frazu za aktivaciju:",
                color = WhiteText, style = RpTheme.type.body)
            Spacer(Modifier.height(RpTheme.spacing.md))

            // Each option compares its key to the selected key, and clicking writes that key.
            // selectedWake only ever holds one of these keys, so exactly one option is marked.
            WAKE_WORD_OPTIONS.forEach { (key, label) ->
                val isSelected = readSelectedWake(selectedWake) == key
                WakeWordOption(
                    label    = label,
                    selected = isSelected,
                    onClick  = { wakeWordChanged(key, selectedWake) },
                )
                Spacer(Modifier.height(RpTheme.spacing.sm))
            }

            Text(
                "Izgovorite ovu frazu i navigator će se javiti. Može se promeniti u Podešavanjima.",
                color     = MutedText,
                textAlign = TextAlign.Center,
                style     = RpTheme.type.caption,
            )
        }

        Spacer(Modifier.height(RpTheme.spacing.xxl))

        Row(horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md)) {
            SkipButton(
                "← Nazad",
                onClick = { backPressed(onBack) })
            // Next is always enabled here: nextPressed decides what is reported, and voiceStepDone
            // decides where the wizard goes.
            ActionButton(
                "Dalje →",
                onClick = { nextPressed(onNext, micGranted, enabled, selectedWake) }
            )

        }
    }
}

/**
 * Plain accessors over StepVoiceSetup's local holders. Reading through readEnabled during
 * composition still subscribes the caller to changes.
 */
private fun readEnabled(enabled: MutableState<Boolean>): Boolean {
    return enabled.value
}

private fun writeEnabled(enabled: MutableState<Boolean>, value: Boolean) {
    enabled.value = value
}

private fun readSelectedWake(selectedWake: MutableState<String>): String {
    return selectedWake.value
}

private fun writeSelectedWake(selectedWake: MutableState<String>, value: String) {
    selectedWake.value = value
}

/**
 * Keeps the switch and the permission prompt in step. For example, checked = true with micGranted
 * false stores true and calls onRequestMic, while checked = false just stores false.
 */
fun micToggled(
    micGranted: Boolean,
    onRequestMic: () -> Unit,
    enabled: MutableState<Boolean>,
    checked: Boolean
) {
    writeEnabled(enabled, checked)
    if (checked && !micGranted) {
        onRequestMic()
    }
}

/**
 * Stores the clicked option's key, not its display label.
 */
fun wakeWordChanged(
    value: String,
    selectedWake: MutableState<String>
) {
    writeSelectedWake(selectedWake, value)
}

fun backPressed(onBack: () -> Unit) {
    onBack()
}

// The wake word is only passed on when listening is enabled and the mic is granted.
fun nextPressed(
    onNext: (Boolean, String) -> Unit,
    micGranted: Boolean,
    enabled: MutableState<Boolean>,
    selectedWake: MutableState<String>
) {
    // Examples: switch on, mic granted and the second option picked reports (true, "kapetan zove
    // prvog oficira"). Switch on without a grant reports (true, ""), and switch off reports
    // (false, "").
    onNext(
        readEnabled(enabled),
        if (readEnabled(enabled) && micGranted) readSelectedWake(selectedWake) else ""
    )
}

/**
 * The selected state drives the border, background, radio and text weight. The row and the radio
 * share one onClick, so tapping either selects the option.
 */
@Composable
private fun WakeWordOption(label: String, selected: Boolean, onClick: () -> Unit) {
    val borderColor = if (selected) AccentCyan else CardBorder
    val bgColor = if (selected) RpTheme.colors.surface else CardBg

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .background(bgColor, RoundedCornerShape(10.dp))
            .clickable { onClick() }
            .padding(RpTheme.spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md)
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = AccentCyan,
                unselectedColor = MutedText
            )
        )
        // The label is wrapped in quotation marks for display only.
        Text(
            text = "\"$label\"",
            color = if (selected) AccentCyan else WhiteText,
            style = RpTheme.type.body.copy(
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        )
    }
}

// ─────────────────────────────────────────────
// Ime navigatora
// ─────────────────────────────────────────────

@Composable
private fun StepOfficerName(
    onNext: (String) -> Unit,
    onBack: () -> Unit
) {
    // Nasumična ženska srpska imena za predlog
    val suggestedNames = remember { randomFemaleNames() }

    // Koji je trenutno selektovan: preset ime ili custom ime
    val selected = remember { mutableStateOf(suggestedNames[0]) }
    // Text of the custom option. It is kept when the user picks a preset, so switching back to
    // custom restores it.
    val custom   = remember { mutableStateOf("") }
    // True means the custom entry is active; while it is false, the preset in selected is the
    // answer.
    val useCustom = remember { mutableStateOf(false) }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Kako ćete zvati svog navigatora?",
            style = RpTheme.type.titleLarge, color = WhiteText, textAlign = TextAlign.Center)

        Spacer(Modifier.height(RpTheme.spacing.sm))
        InitSetupNote()
        Spacer(Modifier.height(RpTheme.spacing.lg))

        Text(
            "Navigator će se predstavljati ovim imenom. " +
            "Predlažemo tri nasumična ženska srpska imena, " +
            "ali možete uneti i vlastito.",
            style = RpTheme.type.body, color = MutedText, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(RpTheme.spacing.xl))

        // Sugerisana imena
        suggestedNames.forEach { name ->
            val isSelected = !isUseCustom(useCustom) && selected.value == name
            // remember(name) keeps one click lambda per suggested name across recompositions. The
            // holders it captures are themselves remembered, so the cached lambda keeps writing to
            // the current state.
            NameOption(
                label       = name,
                selected    = isSelected,
                onClick     = remember(name) { { presetOptionClicked(name, selected, useCustom) } }
            )
            Spacer(Modifier.height(RpTheme.spacing.sm))
        }

        // "Vlastito ime" opcija
        NameOption(
            label       = if (custom.value.isBlank()) "Unesite vlastito ime..." else custom.value,
            selected    = isUseCustom(useCustom),
            onClick     = remember { { customOptionClicked(useCustom) } },
            muted       = !isUseCustom(useCustom) && custom.value.isBlank()
        )

        // The text field appears only in custom mode; leaving that mode hides the field but keeps
        // custom's text.
        if (isUseCustom(useCustom)) {
            Spacer(Modifier.height(RpTheme.spacing.md))
            OnboardingTextField(
                value         = custom.value,
                onValueChange = remember { { customNameChanged(custom, it) } },
                label         = "Ime navigatora",
                placeholder   = "npr. Vesna, Marta..."
            )
        }

        Spacer(Modifier.height(RpTheme.spacing.sm))
        PrivacyNote("Ime navigatora se može uvek promeniti u Podešavanjima → Glasovni asistent.")
        Spacer(Modifier.height(RpTheme.spacing.xxl))

        // Efektivno ime koje ide dalje
        val finalName = if (isUseCustom(useCustom)) custom.value.trim() else selected.value

        // Navigacija
        Row(
            horizontalArrangement  = Arrangement.spacedBy(RpTheme.spacing.md)
        ) {
            SkipButton("← Nazad", remember(onBack) { { backClicked(onBack) } })
            // finalName is the trimmed custom text in custom mode, otherwise the selected preset,
            // and Next is disabled while it is blank, for example in custom mode with "   " typed.
            // The click lambda is remembered again whenever finalName changes, so it always passes
            // the current name.
            ActionButton(
                text    = "Dalje →",
                enabled = finalName.isNotBlank(),
                onClick = remember(onNext, finalName) { { nextClicked(onNext, finalName) } }
            )
        }
    }
}

/**
 * Small helpers over StepOfficerName's local holders.
 */
private fun isUseCustom(useCustom: MutableState<Boolean>) = useCustom.value
private fun setUseCustom(useCustom: MutableState<Boolean>, value: Boolean) {
    useCustom.value = value
}

/**
 * Choosing a preset also leaves custom mode, so that preset becomes finalName.
 */
private fun presetOptionClicked(name: String, selected: MutableState<String>, useCustom: MutableState<Boolean>) {
    selected.value = name
    useCustom.value = false
}

/**
 * Only switches the mode; selected and custom keep their values.
 */
private fun customOptionClicked(useCustom: MutableState<Boolean>) {
    useCustom.value = true
}

private fun customNameChanged(custom: MutableState<String>, newText: String) {
    custom.value = newText
}

private fun backClicked(onBack: () -> Unit) = onBack()

private fun nextClicked(onNext: (String) -> Unit, finalName: String) = onNext(finalName)

@Composable
private fun NameOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    muted: Boolean = false,
) {
    // Same visual scheme as WakeWordOption, plus a muted colour for the empty custom placeholder.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, if (selected) AccentCyan else CardBorder, RoundedCornerShape(10.dp))
            .background(if (selected) RpTheme.colors.surface else CardBg, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(RpTheme.spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = AccentCyan,
                unselectedColor = MutedText,
            ),
        )
        // Selected wins over muted, so a selected custom option is cyan even while its text is the
        // placeholder.
        Text(
            text = label,
            color = when {
                selected -> AccentCyan
                muted -> MutedText
                else -> WhiteText
            },
            style = RpTheme.type.body.copy(
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            ),
        )
    }
}

@Composable
private fun OnboardingTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // Every text field in the wizard is single-line and full-width. The caller owns the value and
    // receives every edit through onValueChange.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder, color = RpTheme.colors.textMuted) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = WhiteText,
            unfocusedTextColor = WhiteText,
            cursorColor = AccentCyan,
            focusedBorderColor = AccentCyan,
            unfocusedBorderColor = RpTheme.colors.outline,
            focusedLabelColor = AccentCyan,
            unfocusedLabelColor = MutedText,
        ),
    )
}

@Composable
private fun ActionButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Height comes from the theme's minimum touch size. A disabled button switches to the outline
    // colour, as in the officer step's blank-name case.
    Button(
        onClick = onClick,
        modifier = Modifier.height(RpTheme.dimens.touchMin),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = AccentCyan,
            contentColor = RpTheme.colors.background,
            disabledContainerColor = RpTheme.colors.outline,
        ),
    ) {
        Text(text, style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold))
    }
}

@Composable
private fun SkipButton(text: String, onClick: () -> Unit) {
    // TextButton's content lambda runs in RowScope, which is why the label helper is declared as a
    // RowScope extension.
    TextButton(onClick = onClick) {
        skipButtonLabel(text)
    }
}

@Composable
private fun BackButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text("← Nazad")
    }
}

@Composable
private fun InfoCard(content: @Composable ColumnScope.() -> Unit) {
    // Full-width card column; callers add their own children through the ColumnScope content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CardBg, RoundedCornerShape(12.dp))
            .padding(RpTheme.spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
private fun InitSetupNote() {
    // The same note heads every step between welcome and thank-you.
    Text(
        "Inicijalno podešavanje — sve se može promeniti u Podešavanjima.",
        color = RpTheme.colors.info,
        textAlign = TextAlign.Center,
        style = RpTheme.type.caption,
    )
}

// Label content shown inside the skip button.
@Composable
private fun RowScope.skipButtonLabel(text: String) {
    Text(text, color = MutedText, style = RpTheme.type.label)
}


// ─────────────────────────────────────────────────────────────────────────────
//  Shared sub-components
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun PrivacyNote(text: String) {
    // Top alignment keeps the lock icon beside the first line when the text wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(RpTheme.colors.surfaceVariant, RoundedCornerShape(8.dp))
            .padding(RpTheme.spacing.md),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)
    ) {
        Text("🔒", fontSize = 13.sp)
        Text(text, color = MutedText, style = RpTheme.type.caption)
    }
}

@Composable
private fun BenefitRow(text: String) {
    Text(text, color = WhiteText, style = RpTheme.type.body)
}

@Composable
private fun StepThankYou(
    captainName: String,
    founderSeq: Int?,
    landingUrl: String,
    onFinish: () -> Unit
) {

    // A blank name falls back to a fixed default, and then only the first space-separated word is
    // used, so "Kap. Petar" greets "Kap.".
    val firstName = captainName.ifBlank { "kapetane" }
        .split(" ").first()


    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = "⚓", fontSize = 56.sp)

        Spacer(Modifier.height(RpTheme.spacing.md))

        Text(
            text      = "Hvala Vam, $firstName!",
            style     = RpTheme.type.titleLarge,
            color     = AccentGreen,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(RpTheme.spacing.lg))

        // ── Founder badge (if applicable) ──────────────────────────────
        if (founderSeq != null) {
            // Shown only for a founder; its share button is the only place this page uses
            // landingUrl.
            FounderBadge(
                seq        = founderSeq,
                landingUrl = landingUrl,
            )
            Spacer(Modifier.height(RpTheme.spacing.lg))
        }

        // ── What you'll get ────────────────────────────────────────────
        InfoCard {
            // Static (icon, text) pairs drawn as rows. sizeIn gives each icon at least 16 dp, so
            // emoji of different widths keep the text roughly aligned.
            listOf(
                "🆓" to "Besplatne tiile bez limita (OpenTopoMap, OpenFreeMap)",
                "⬇️" to "Signali 3× svake sekunde → GPS log u .rpl format",
                "📍" to "POI sloj: potopljene stene, rapidi, rizici",
                "📐" to "Diagnostika kompasa (auto-kalibracija u pozadini)",
                "🌐" to "Offline mape i IGC export — uskoro",
                "💎" to "pro-nalog.example Pro — 80% popust ($1.99/mesec)",
            ).forEach { (icon, line) ->
                Row(
                    modifier          = Modifier.padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(icon, fontSize = 16.sp, modifier = Modifier.sizeIn(16.dp, 16.dp))
                    Spacer(Modifier.width(RpTheme.spacing.sm))
                    Text(
                        text  = line,
                        style = RpTheme.type.label,
                        color = WhiteText.copy(alpha = 0.8f),
                    )
                }
            }
        }

        Spacer(Modifier.height(RpTheme.spacing.xl))

        Text(
            text      = "Srećno plovljenje i uvek mirnu vodu! 🌊",
            style     = RpTheme.type.title,
            color     = AccentCyan,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(RpTheme.spacing.xxl))

        // The wizard's only exit: onFinish runs finishOnboarding, which saves through the view
        // model.
        ActionButton(
            text    = "Pokreni River Pilot ⚓",
            onClick = onFinish,
        )
    }
}

// ─── Founder badge card ───────────────────────────────────────────────────────

@Composable
private fun FounderBadge(seq: Int, landingUrl: String) {

    val gold      = Color(0xFFFFC857)   // gold accent
    // The context is captured during composition for later use inside the click handler, where
    // composition locals cannot be read.
    val ctx       = LocalContext.current

    // Background and border both use the gold colour at different alphas, on the same 12 dp
    // rounded shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = gold.copy(alpha = 0.10f),
                shape = RoundedCornerShape(12.dp),
            )
            .border(
                width = 1.dp,
                color = gold.copy(alpha = 0.55f),
                shape = RoundedCornerShape(12.dp),
            )
            .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Badge label
        Text(
            text  = "⭐  BETA OSNIVAČ  ⭐",
            style = RpTheme.type.overline,
            color = gold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(RpTheme.spacing.xs))

        // Big number
        Text(
            text       = "#$seq",
            fontSize   = 34.sp,
            fontWeight = FontWeight.Bold,
            color      = WhiteText,
        )
        Spacer(Modifier.height(RpTheme.spacing.xs))

        Text(
            text  = "Sve funkcije besplatno — zauvek",
            style = RpTheme.type.caption,
            color = gold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(RpTheme.spacing.md))

        // Share button
        Button(
            onClick = {
                val msg = buildString {
                    // The message is built at click time from seq and landingUrl, so it carries
                    // the current values.
                    append("⚓ Skinuo sam River Pilot — moderan opening za rafting kapetane!")
                    append("\n\n")
                    append("Portage optimizer, lider board, GPS radar čamaca, offline mape.")
                    append("\n\nProbaj besplatan beta: $landingUrl")
                    append("\n\nSamo ovih 400 besplatno — posle je od $1.99/mesec (igcreport Pro).")
                    append("\n\nJa sam beta osnivač #$seq 🥇")
                }
                val send = Intent(Intent.ACTION_SEND).apply {
                    // A plain-text ACTION_SEND carries the message in EXTRA_TEXT. It is wrapped in
                    // a chooser so the user picks the receiving app, and it is started from the
                    // captured context.
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, msg)
                }
                ctx.startActivity(Intent.createChooser(send, "Podeli River Pilot sa drugom"))
            },
            modifier = Modifier.fillMaxWidth(),
            colors   = ButtonDefaults.buttonColors(
                containerColor = gold,
                contentColor   = Color(0xFF3A2A00),
            )
        ) {
            Text("📤  Pošalji prijatelju koji ne zna")
        }

        Spacer(Modifier.height(RpTheme.spacing.xs))
        Text(
            text  = "Pomozi kolegi da uđe pre nego se beta zatvori",
            style = RpTheme.type.caption,
            color = gold.copy(alpha = 0.8f),
            textAlign = TextAlign.Center,
        )
    }
}
