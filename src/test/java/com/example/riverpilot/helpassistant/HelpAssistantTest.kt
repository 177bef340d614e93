/*
 * Tests the help assistant at three levels: HelpAssistantViewModel asking and reloading history
 * through HelpRepository, the repository reading a history item with null fields, and the Compose
 * screen driving Robolectric's shadow speech recognizer. Backend and CrewServices answer the
 * repository's requests. Each view model gets its own IO scope and lambdas for the key and two
 * names, so each test chooses its license key and histories do not mix.
 */
package com.example.riverpilot.helpassistant

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.helpassistant.data.HelpRepository
import com.example.riverpilot.helpassistant.ui.HelpAssistantScreen
import com.example.riverpilot.helpassistant.ui.HelpAssistantViewModel
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.Backend
import stubs.CrewServices

@RunWith(RobolectricTestRunner::class)
class HelpAssistantTest {
    private val repo = HelpRepository(ApplicationProvider.getApplicationContext())

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val compose = createComposeRule()

    /**
     * The outer rule registers ComponentActivity with the shadow package manager before the
     * compose rule starts, so the activity that the compose rule launches can be resolved.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)); base
    }.around(compose)

    private fun viewModel(key: String) =
        HelpAssistantViewModel(CoroutineScope(SupervisorJob() + Dispatchers.IO), repo, { key }, { "Marko" }, { "Sava" })

    @Before
    fun startBackend() = Backend.start()

    @Test
    fun anAnswerComesBackAndBothSidesStandInTheHistory() = runBlocking {
        val vm = viewModel("K-help")
        vm.ask("Kako da uključim nautičke karte?", isVoice = true)
        // messages is a flow, and first with this predicate suspends until both the question and
        // the answer are in the list, or until 20 seconds pass.
        val chat = withTimeout(20_000) { vm.messages.first { it.size == 2 } }
        assertEquals("user", chat[0].role)
        assertTrue(chat[1].text.startsWith("Nautičke karte"))

        // A new view model starts empty, so what it shows after loadHistory comes from the stored
        // history for the same key, voice flag included.
        val later = viewModel("K-help")
        later.loadHistory()
        val history = withTimeout(20_000) { later.messages.first { it.isNotEmpty() } }
        assertEquals(listOf("user" to "Kako da uključim nautičke karte?", "assistant" to chat[1].text), history.map { it.role to it.text })
        assertTrue(history[0].isVoice)
        // A key with no history gives an empty list.
        assertEquals(emptyList<Any>(), repo.history("K-nobody"))
    }

    @Test
    fun aHistoryItemWithNullFieldsStillComesBack() = runBlocking {
        CrewServices.helpHistory["K-null"] = mutableListOf(JsonObject().apply {
            addProperty("role", "user"); addProperty("message_text", "Gde vidim dubinu?")
            add("is_voice", JsonNull.INSTANCE); add("created_at", JsonNull.INSTANCE)
        })
        // Null is_voice and created_at are read without error, and the timestamp becomes an empty
        // string.
        assertEquals(listOf("Gde vidim dubinu?" to ""), repo.history("K-null").map { it.text to it.timestamp })
    }

    @Test
    fun anErrorRightAfterAResultStartsOneRecognizerNotTwo() {
        val main = shadowOf(Looper.getMainLooper())
        // Registering a service for the recognition intent makes speech recognition look
        // available, so the mic click creates a recognizer.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), ResolveInfo())
        compose.setContent { RpTheme { HelpAssistantScreen(viewModel("K-mic")) } }
        compose.onNodeWithContentDescription("Mikrofon za glasovni unos").performClick()
        // Runs the click's queued main-looper work so that a recognizer exists before it is
        // fetched.
        main.idleFor(Duration.ofMillis(150))
        val first = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        first.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("dubina")) })
        main.idleFor(Duration.ofMillis(50))
        first.triggerOnError(SpeechRecognizer.ERROR_CLIENT)
        main.idleFor(Duration.ofMillis(60))
        val next = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        main.idleFor(Duration.ofMillis(200))
        // An error that follows a result must not start a second listening round: the recognizer
        // that is latest 60 ms after the error must still be the latest 200 ms later.
        assertSame(next, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }
}
