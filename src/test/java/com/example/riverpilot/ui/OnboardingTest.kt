/*
 * Drives the intro, the onboarding wizard and the licence screen by clicking and typing on visible
 * labels. Results are read back from the view model or from the repository's stored flows. `show`
 * wraps content in the theme. `click` and `type` find a node by its text and scroll to it unless
 * told not to. `stored` runs a suspending read on the repository and blocks until it returns. The
 * wizard test checks every value the steps wrote. The other licence tests end on an `error:` state
 * and the message shown for it.
 */
package com.example.riverpilot.ui

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.AppRepository
import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.designsystem.RpTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The intro, the onboarding wizard and the licence screen, through their Compose screens and the view model. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest : ScreenTest() {

    private fun show(content: @androidx.compose.runtime.Composable () -> Unit) = compose.setContent { RpTheme { content() } }

    /** The wizard scrolls; the intro and the licence screen do not. */
    private fun click(text: String, scroll: Boolean = true) =
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()

    private fun type(label: String, text: String, scroll: Boolean = true) =
        compose.onNodeWithText(label).apply { if (scroll) performScrollTo() }.performTextInput(text)

    /**
     * The read runs with the repository as receiver, so blocks can name its flows directly, as in
     * `countryFlow.first()`.
     */
    private fun <T> stored(read: suspend AppRepository.() -> T): T = runBlocking { repo.read() }

    @Test
    fun theIntroPagesEndInTheSeenFlag() {
        show { OnboardingIntroScreen(onSkip = vm::setIntroSeen, onStart = vm::setIntroSeen) }
        // Three `Dalje →` clicks page through the intro to the page offering `Počnimo`.
        repeat(3) { click("Dalje →", scroll = false) }
        click("Počnimo", scroll = false)
        // Both the skip and start callbacks are bound to `setIntroSeen`, so either one sets the
        // flag.
        await { stored { introSeenFlow.first() }.takeIf { it } }
    }

    @Test
    fun theWizardStoresEachStepOnACachedLicence() {
        // The wizard runs on a cached licence for `K-onb`. `RECORD_AUDIO` is granted before the
        // screen shows, and the assistant is expected to end up enabled.
        runBlocking { repo.saveLicenseCache(LicenseInfo("lic-3", "K-onb", "Marko", listOf(AppModule.BASIC), expiresAt = null, cachedAt = 1L)) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        show { OnboardingScreen(vm) }
        await { vm.licenseInfo.value }
        compose.onNodeWithText("Gde plovite?").assertIsDisplayed()
        click("Hrvatska"); click("Nastavi")
        type("Vaše ime ili nadimak", "Marko"); click("Dalje →")
        type("Ime plovila", "Neptun"); type("Registarski broj (nije obavezno)", "BG-1234"); click("Dalje →")
        // The length is typed with a decimal comma, 6,5, and is expected back as 6.5.
        type("Dužina plovila (metri)", "6,5"); type("Snaga motora (KW)", "15"); click("Dalje →")
        // The wake word is picked with its quotes and is expected stored in lower case without
        // them.
        click("\"Kapetan zove prvog oficira\""); click("Dalje →")
        click("Unesite vlastito ime..."); type("Ime navigatora", "Vesna"); click("Dalje →")
        click("Pokreni River Pilot ⚓")
        await { stored { onboardingCompletedFlow.first() }.takeIf { it } }
        // The choice `Hrvatska` is expected stored as the code `HR`.
        assertEquals("HR", stored { countryFlow.first() })
        assertEquals(listOf("Marko", "Neptun", "BG-1234"), stored { listOf(captainNameFlow.first(), vesselNameFlow.first(), vesselRegFlow.first()) })
        assertEquals(6.5 to 15, stored { boatLengthFlow.first() to enginePowerFlow.first() })
        assertEquals("kapetan zove prvog oficira" to "Vesna", stored { voiceWakeWordFlow.first() to voiceOfficerNameFlow.first() })
        assertTrue(stored { voiceAssistantEnabledFlow.first() })
    }

    @Test
    fun withoutALicenceTheWelcomeStepShowsTheRefusalAndStays() {
        show { OnboardingScreen(vm) }
        click("Preuzmi besplatnu licencu  →")
        // With no licence cached, the free-licence request ends in an `error:` state. The welcome
        // step stays on screen under the refusal.
        await { vm.freeLicense.value?.takeIf { it.startsWith("error:") } }
        compose.onNodeWithText("Besplatna licenca trenutno nije dostupna").assertIsDisplayed()
        compose.onNodeWithText("Dobrodošli!").assertIsDisplayed()
    }

    @Test
    fun theLicenceScreenTakesSixDigitsAndShowsTheRefusal() {
        show { LicenseScreen(vm) {} }
        // The key field keeps only digits, at most six: `12ab345678` becomes `123456`.
        type("Ključ", "12ab345678", scroll = false)
        compose.onNodeWithText("Ključ").assertTextContains("123456")
        click("Aktiviraj licencu", scroll = false)
        // The six-digit key is refused, so the validation state carries an `error:` prefix.
        await { vm.licenseValidateState.value?.takeIf { it.startsWith("error:") } }
        compose.onNodeWithText("✗  Ključ nije prihvaćen ili server nije dostupan").assertIsDisplayed()
    }
}
