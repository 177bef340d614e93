package com.example.riverpilot.voiceassistant

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.test.core.app.ApplicationProvider
import com.example.riverpilot.voiceassistant.ui.VoiceAssistantManager
import com.example.riverpilot.voiceassistant.ui.VoiceAssistantState
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.Backend

/** The voice officer with Robolectric's TTS and speech recognizer, its model answered by the Gemini stand-in. */
@RunWith(RobolectricTestRunner::class)
class VoiceOfficerTest {
    private val officer = VoiceAssistantManager(ApplicationProvider.getApplicationContext(), CoroutineScope(SupervisorJob()))
    private val actions = mutableListOf<Pair<String, String?>>()
    /**
     * This is read afresh on each use, because init() creates the TextToSpeech; the last instance
     * is the officer's only after setUp has called it.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private val main get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        Backend.start()
        officer.apiKey = "gemini-demo-key"
        officer.captainName = "Marko Marković"
        officer.enabled = true
        officer.onActionRequested = { action, speech -> actions += action to speech }
        officer.init()
        // The officer's own init listener is called by hand with SUCCESS, and the looper is then
        // run so that whatever the officer posts on a ready engine runs before the test starts.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        main.idle()
    }

    private fun hear(vararg texts: String, partial: Boolean = false) {
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*texts)) }
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        if (partial) recognizer.triggerOnPartialResults(results) else recognizer.triggerOnResults(results)
        main.idle()
    }

    private fun spoken(id: String) {
        tts.utteranceProgressListener.onDone(id)
        main.idleFor(Duration.ofMillis(300))
    }

    @Test
    fun aSpokenCommandBecomesSpeechAndAnActionAndAClosingWordEndsTheCall() {
        assertEquals(VoiceAssistantState.LISTENING_WAKE, officer.state.value)
        // Here the wake phrase arrives as a partial result; the second test sends a final one,
        // "kapetane", so both paths lead into the greeting.
        hear("ej kapetane", partial = true)
        assertEquals("Ovde prvi oficir, prijem!", tts.lastSpokenText)
        spoken("greeting")
        assertEquals(VoiceAssistantState.LISTENING_COMMAND, officer.state.value)

        hear("uključi sonar")
        val until = System.currentTimeMillis() + 20_000
        while (actions.isEmpty() && System.currentTimeMillis() < until) { Thread.sleep(20); main.idle() }
        // The action and the spoken reply carry the same text, and the transcript keeps the
        // command as it was heard.
        assertEquals(listOf("START_SONAR" to "Uključujem sonar, Kapetane Marko."), actions)
        assertEquals("Uključujem sonar, Kapetane Marko.", tts.lastSpokenText)
        assertEquals("uključi sonar", officer.lastTranscript.value)

        spoken("response")
        assertEquals(VoiceAssistantState.LISTENING_COMMAND, officer.state.value)
        hear("hvala, to je sve")
        assertEquals("Razumeo, Marko. Kraj veze.", tts.lastSpokenText)
        spoken("closing")
        assertEquals(VoiceAssistantState.LISTENING_WAKE, officer.state.value)
        // The closing phrase ends the call without a second action: only the sonar command reached
        // onActionRequested.
        assertEquals(1, actions.size)
    }

    @Test
    fun aGreetingTheEngineFailsToSpeakStillOpensTheCommandWindow() {
        // The officer's own listener is kept and wrapped, so that every utterance it starts
        // reaches it as an error, even when the engine reports it as done.
        val officerListener = tts.utteranceProgressListener
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) = officerListener.onError(id) // the engine fails every utterance
            override fun onError(id: String?) = officerListener.onError(id)
        })
        // No spoken() call follows: the greeting's error alone, handled during hear()'s looper
        // run, is enough to open the command window.
        hear("kapetane")
        assertEquals(VoiceAssistantState.LISTENING_COMMAND, officer.state.value)
    }
}
