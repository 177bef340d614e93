/*
 * Runs a hands-free voice loop: a partial-results SpeechRecognizer waits for the wake word, the
 * greeting is spoken, a second recognizer captures one command, and that command plus a text
 * summary of the dashboard goes to the Gemini generateContent API. Its JSON reply is spoken by
 * TextToSpeech and may trigger an app action. Stages hand over mainly through utterance ids: each
 * speak call tags its text, and the onDone listener set up in init picks the next step from that
 * id and the shared isActive, isInConversation, isAfterWarning and pending flags. init must run
 * first, because start does nothing until TTS is ready.
 */
package com.example.riverpilot.voiceassistant.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.example.riverpilot.data.Country
import com.example.riverpilot.data.DashboardState
import com.example.riverpilot.data.SpeedUnit
import com.example.riverpilot.navigation.data.VoyageStatus
import com.example.riverpilot.ui.KM_PER_NM
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manager glasovnog asistenta (SpeechRecognizer + Android TTS + Gemini).
 *
 * Tok:
 *  1. Idle osluškuje u pozadini za wake word ("Kapetane")
 *  2. Kada čuje wake word → izgovara greeting
 *  3. Sluša komandu (SpeechRecognizer)
 *  4. Šalje na Gemini → dobija JSON: { speech, action }
 *  5. Govori odgovor (Android TTS)
 *  6. Posle zatvaranja kanala vraća se na osluškivanje wake word-a
 */
class VoiceAssistantManager(
    private val context: Context,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "RiverPilotVoice"

        /**
         * Checked before any Gemini call. If any of these appears as a standalone word or phrase
         * anywhere in the command, the channel closes, so "hvala, upali sonar" ends the
         * conversation instead of starting the sonar.
         */
        private val CLOSING_WORDS = listOf(
            "gotovo", "over", "out", "prekidam", "kraj", "to je sve",
            "hvala", "zatvori", "odjavljivanje", "doviđenja"
        )

        // UtteranceProgressListener IDs
        private const val UTT_GREETING  = "greeting"
        /**
         * Utterance ids passed to speak and matched in onDone. Greeting leads to command
         * listening, response and error share one branch that may continue the conversation, and
         * closing returns to wake listening.
         */
        private const val UTT_RESPONSE  = "response"
        private const val UTT_CLOSING   = "closing"
        private const val UTT_ERROR     = "error"
    }

    // ── Public state ─────────────────────────────────────────────────────────
    private val _state = MutableStateFlow(VoiceAssistantState.DISABLED)
    /**
     * Starts as DISABLED, and stop and pauseForFeedback set it back to DISABLED. Otherwise it
     * moves through LISTENING_WAKE, WAKE_DETECTED, GREETING, LISTENING_COMMAND, THINKING and
     * SPEAKING as the loop runs.
     */
    val state: StateFlow<VoiceAssistantState> = _state.asStateFlow()

    /**
     * Holds the last non-blank command transcript; blank or failed recognitions leave it
     * unchanged.
     */
    private val _lastTranscript = MutableStateFlow("")
    val lastTranscript: StateFlow<String> = _lastTranscript.asStateFlow()

    /**
     * Holds the speech text Gemini returned, set from the IO coroutine. Error, timeout and closing
     * phrases are spoken without updating it.
     */
    private val _lastResponse = MutableStateFlow("")
    val lastResponse: StateFlow<String> = _lastResponse.asStateFlow()

    // ── Konfiguracija ─────────────────────────────────────────────────────────
    var wakeWord: String = "kapetane"
    /**
     * Spoken right after the wake word; the completion of this GREETING utterance is what opens
     * command listening.
     */
    var greeting: String = "Ovde prvi oficir, prijem!"
    /**
     * Read by start, the TTS-ready callback and the onDone branches. Assigning it does not start
     * or stop listening by itself, so it is paired with start or stop.
     */
    var enabled: Boolean = false
    /**
     * Appended to the request URL as the key query parameter in askGemini. A rejected key comes
     * back as HTTP 401 and is spoken as the invalid-key message.
     */
    var apiKey: String = ""
    /**
     * Used as the model path segment of the request URL and for the {model} placeholder of a
     * custom prompt.
     */
    var modelId: String = "gemini-3.1-flash-lite"

    // ── Onboarding kontekst ───────────────────────────────────────────────────
    var captainName: String = ""
    /**
     * Only appears in the dashboard summary built by buildContext, and only when not blank.
     */
    var vesselName: String = ""
    /**
     * A blank value falls back to "Oficir" in askGemini, where it fills the {officer} placeholder
     * or the default prompt.
     */
    var officerName: String = "Oficir"    // ime koje korisnik daje prvom oficiru
    /**
     * Chooses the TTS locale once, inside the init callback. A later change only affects the
     * language instruction, river list and country name of the next Gemini prompts.
     */
    var country: Country = Country.SERBIA
    /**
     * Both boat specs are added to the Gemini context only when greater than zero, so the 0
     * defaults leave them out.
     */
    var boatLengthM: Double = 0.0   // dužina broda
    var enginePowerKw: Int  = 0    // snaga motora

    // ── Poruke ────────────────────────────────────────────────────────────────
    var unreadDirect: Map<String, Int> = emptyMap()
    /**
     * Both unread maps are summed by value in buildContext; their keys are not used there.
     */
    var unreadGroups: Map<String, Int> = emptyMap()

    // ── Kontakti ──────────────────────────────────────────────────────────────
    var contactNames: Map<String, String> = emptyMap()

    // ── Callback za akcije ────────────────────────────────────────────────────
    var onActionRequested: ((action: String, speechText: String?) -> Unit)? = null

    // ── Callback za čitanje poruka naglas ─────────────────────────────────────
    var onReadMessagesRequested: (suspend (webhookIndex: Int) -> List<String>)? = null

    // ── Callback za ponovno učitavanje prompta ────────────────────────────────
    var onReloadConfigRequested: (suspend () -> Unit)? = null

    // ── Custom prompt ─────────────────────────────────────────────────────────
    var customPromptTemplate: String = ""   // prazan = koristi hard-coded default
    /**
     * Set in the TTS init callback. start returns early until then, and the callback itself calls
     * start when enabled is already true.
     */
    private var isTtsReady = false

    // ── Interno ───────────────────────────────────────────────────────────────
    private var tts: TextToSpeech? = null
    /**
     * At most one recognizer is kept: every start of wake or command listening destroys the
     * previous one first.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * True between start and stopInternal. Every restart path and onDone branch checks it, so
     * callbacks that arrive after a stop do nothing.
     */
    private var isActive = false
    private var isInConversation = false     // ostaje true posle upozorenja, exit words zatvaraju
    private var isAfterWarning = false       // true posle "Imate li komandu?" — duži delay
    /**
     * Also blocks startWakeListen and a second onWakeDetected while a conversation opens. Partial
     * and final results that both hold the wake word therefore trigger it only once.
     */
    private var waitingForCommand = false    // true dok čeka odgovor kapetana
    /**
     * Set only when pauseForFeedback stops an active assistant; resumeAfterFeedback ignores calls
     * unless it is set.
     */
    private var pausedByFeedback = false
    /**
     * Main-looper handler used for recognizer start and stop and for every delayed restart. TTS
     * progress callbacks arrive off the main thread and are posted here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Blocking client used from the IO dispatcher. A connect over 15 s or a read over 30 s throws,
     * and processCommand turns messages containing "timeout" into the no-connection phrase.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // ── Init ──────────────────────────────────────────────────────────────────
    fun init() {
        // The engine binds asynchronously, and this lambda runs once binding finishes. Only on
        // SUCCESS does isTtsReady become true.
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Postavi jezik prema odabranom regionu
                val locale = when (country.code) {
                    "BA" -> java.util.Locale("bs", "BA")
                    "HR" -> java.util.Locale("hr", "HR")
                    "RO" -> java.util.Locale("ro", "RO")
                    else -> java.util.Locale("sr", "RS")
                }
                // The country code picks the locale, with sr-RS for any other code. If the engine
                // lacks data for that locale or does not support it, the device default locale is
                // used instead.
                val langResult = tts?.setLanguage(locale)
                if (langResult == TextToSpeech.LANG_MISSING_DATA ||
                    langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                    tts?.language = java.util.Locale.getDefault()
                }
                isTtsReady = true
                Log.d(TAG, "TTS spreman")
                // Auto-starts only if enabled was already true when the engine became ready;
                // otherwise start has to be called later.
                if (enabled) mainHandler.post { start() }
            }
        }
        // Every speak call is tagged with one of the UTT ids. This listener turns the end of each
        // utterance into the next step of the conversation.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            // A failed utterance moves on as a finished one does, so its next step still runs.
            override fun onError(id: String?) { onDone(id) }
            override fun onDone(id: String?) {
                when (id) {
                    // Greeting finished: command listening starts only once this speech output has
                    // ended.
                    UTT_GREETING -> mainHandler.post { startCommandListening() }
                    UTT_RESPONSE, UTT_ERROR -> {
                        mainHandler.post {
                            // A stop or disable while the utterance was playing leaves the
                            // assistant idle here instead of reopening the microphone.
                            if (isActive && enabled) {
                                when {
                                    // Poruke: prvo READ_MESSAGES, pa RELOAD_CONFIG ako je sačuvan
                                    pendingReadMessages -> {
                                        // Clearing the flag first keeps the next UTT_RESPONSE
                                        // completion, the one for the messages themselves, from
                                        // reading them again.
                                        pendingReadMessages = false
                                        // Makes the listening that follows the read-out wait 5 s
                                        // instead of 300 ms.
                                        isAfterWarning = true
                                        scope.launch(kotlinx.coroutines.Dispatchers.IO) {
                                            // Always requests index 0. With no callback set, the
                                            // empty list becomes the "no messages" sentence.
                                            val messages = onReadMessagesRequested?.invoke(0) ?: emptyList()
                                            val text = buildMessageReadText(messages)
                                            withContext(kotlinx.coroutines.Dispatchers.Main) {
                                                _state.value = VoiceAssistantState.SPEAKING
                                                speak(text, UTT_RESPONSE)
                                            }
                                        }
                                    }
                                    pendingReloadConfig -> {
                                        pendingReloadConfig = false
                                        // Same 5 s wait after the version announcement.
                                        // promptVersion is read after the callback and a
                                        // one-second pause, and 0 is announced as "nepoznata".
                                        isAfterWarning = true
                                        scope.launch(kotlinx.coroutines.Dispatchers.IO) {
                                            onReloadConfigRequested?.invoke()
                                            kotlinx.coroutines.delay(1000)
                                            val ver = if (promptVersion > 0) promptVersion.toString() else "nepoznata"
                                            withContext(kotlinx.coroutines.Dispatchers.Main) {
                                                _state.value = VoiceAssistantState.SPEAKING
                                                speak("Prompt verzija $ver je učitan, kapetane.", UTT_RESPONSE)
                                            }
                                        }
                                    }
                                    isInConversation -> {
                                        // isAfterWarning is consumed here: the first listen after
                                        // a warning or a pending action waits 5_000 ms, and any
                                        // other waits 300 ms.
                                        val delay = if (isAfterWarning) { isAfterWarning = false; 5_000L } else 300L
                                        mainHandler.postDelayed({ startCommandListening() }, delay)
                                    }
                                    else -> {
                                        // A response or error spoken outside a conversation, for
                                        // example through respondWithError, returns to wake-word
                                        // listening.
                                        _state.value = VoiceAssistantState.LISTENING_WAKE
                                        startWakeListen()
                                    }
                                }
                            }
                        }
                    }
                    // Both the spoken goodbye and the third-timeout line use this id, so after
                    // either one the assistant waits for the wake word again.
                    UTT_CLOSING -> mainHandler.post {
                        if (isActive && enabled) {
                            _state.value = VoiceAssistantState.LISTENING_WAKE
                            startWakeListen()
                        }
                    }
                }
            }
        })
    }

    // ── Destroy ───────────────────────────────────────────────────────────────
    fun destroy() {
        // Recognizer cleanup is posted to the main looper, while the TTS engine is stopped and
        // released at once. init is needed again before the assistant can speak.
        stopInternal()
        tts?.stop()
        tts?.shutdown()
        tts = null
    }

    // ── Start / Stop ──────────────────────────────────────────────────────────
    fun start() {
        // Does nothing until enabled is true and the TTS engine is ready. Calling it while already
        // running just restarts wake listening.
        if (!enabled || !isTtsReady) return
        isActive = true
        _state.value = VoiceAssistantState.LISTENING_WAKE
        mainHandler.post { startWakeListen() }
        Log.d(TAG, "Asistent pokrenut, čekam wake word: '$wakeWord'")
    }

    fun stop() {
        stopInternal()
        _state.value = VoiceAssistantState.DISABLED
    }

    /**
     * Pauzira asistenta dok Feedback mic koristi mikrofon.
     */
    fun pauseForFeedback() {
        // Only an active assistant is paused, so a later resume after pausing an idle one does
        // nothing.
        if (!isActive) return
        pausedByFeedback = true
        stopInternal()
        _state.value = VoiceAssistantState.DISABLED
        Log.d(TAG, "Asistent pauziran (Feedback mic preuzeo)")
    }

    /**
     * Nastavlja asistenta posle Feedback mic-a.
     */
    fun resumeAfterFeedback() {
        if (!pausedByFeedback) return
        pausedByFeedback = false
        if (enabled) {
            // start still checks isTtsReady, so a resume before the engine is ready leaves the
            // assistant idle.
            start()
            Log.d(TAG, "Asistent nastavljen posle Feedback mic-a")
        }
    }

    private fun stopInternal() {
        isActive = false
        waitingForCommand = false
        isInConversation = false
        // The flags are cleared at once so queued callbacks see isActive false, while the
        // recognizer is released on the main looper. TTS is not stopped here, but the onDone
        // branches check isActive, so a line still playing leads nowhere.
        mainHandler.post {
            speechRecognizer?.stopListening()
            speechRecognizer?.destroy()
            speechRecognizer = null
        }
    }

    // ── Update dashboard snapshot (za Gemini kontekst) ────────────────────────
    private var lastDashboard: DashboardState? = null
    /**
     * Only stores the snapshot. It is turned into text when the next command is processed, so
     * Gemini sees the state as of that moment.
     */
    fun updateDashboard(state: DashboardState) { lastDashboard = state }

    // ── Wake word listening (SpeechRecognizer) ────────────────────────────────
    private fun startWakeListen() {
        // Skipped while a command session is open, so a delayed restart from the wake listener
        // cannot replace the command recognizer.
        if (!isActive || waitingForCommand) return
        destroyRecognizer()
        val sr = SpeechRecognizer.createSpeechRecognizer(context)
        sr.setRecognitionListener(wakeListener)
        // Partial results let the wake word be caught mid-utterance instead of only in the final
        // result.
        sr.startListening(makeIntent(partial = true))
        speechRecognizer = sr
    }

    /**
     * Keeps itself running: a final result without the wake word restarts listening after 300 ms
     * and any error after 500 ms. This repeats until a hit, a stop or a command session.
     */
    private val wakeListener = object : RecognitionListener {
        override fun onPartialResults(partialResults: Bundle?) {
            val texts = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            // Any of the up to 3 hypotheses that contains the wake word counts.
            if (!texts.isNullOrEmpty() && texts.any { it.containsWakeWord() }) {
                onWakeDetected()
            }
        }
        override fun onResults(results: Bundle?) {
            val texts = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: emptyList()
            if (texts.any { it.containsWakeWord() }) {
                onWakeDetected()
            } else {
                // Restart wake listening
                if (isActive && !waitingForCommand) {
                    mainHandler.postDelayed({ startWakeListen() }, 300)
                }
            }
        }
        override fun onError(error: Int) {
            // Restart tiho
            if (isActive && !waitingForCommand) {
                mainHandler.postDelayed({ startWakeListen() }, 500)
            }
        }
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
        override fun onReadyForSpeech(params: Bundle?) {}
    }

    /**
     * Plain substring test, so the wake word also matches inside longer words. Both sides are
     * lowercased with the default locale.
     */
    private fun String.containsWakeWord(): Boolean =
        this.lowercase(Locale.getDefault()).contains(wakeWord.lowercase(Locale.getDefault()))

    // ── Wake word detektovan — pokreni konverzaciju ───────────────────────────
    private fun onWakeDetected() {
        // Partial and final results can both report the wake word; this guard opens the channel
        // only once.
        if (waitingForCommand) return
        waitingForCommand = true
        isInConversation = true
        // A fresh conversation starts with no silent rounds counted.
        timeoutCount = 0
        Log.d(TAG, "Wake word detektovan, otvaram kanal.")
        _state.value = VoiceAssistantState.WAKE_DETECTED
        // The wake recognizer is released before the greeting, so no further wake results arrive
        // while it plays.
        destroyRecognizer()
        _state.value = VoiceAssistantState.GREETING
        speak(greeting, UTT_GREETING)
    }

    private fun isClosingCommand(text: String): Boolean {
        val low = text.lowercase()
        return CLOSING_WORDS.any { word ->
            // Word-boundary matching — reč mora stajati samostalno, ne kao deo druge reči
            val pattern = Regex("""(?<![a-zšđčćž])${Regex.escape(word)}(?![a-zšđčćž])""")
            // The look-arounds reject a match inside a longer word made of Latin letters,
            // including š, đ, č, ć and ž. "hvala" is not found in "zahvalan" because an "a"
            // precedes it, and "out" is not found in "about".
            pattern.containsMatchIn(low)
        }
    }

    // ── Komandna sesija (SpeechRecognizer) ────────────────────────────────────
    private fun startCommandListening() {
        if (!isActive) return
        _state.value = VoiceAssistantState.LISTENING_COMMAND
        destroyRecognizer()

        // A new recognizer is made for each command, without partial results and with the silence
        // timeouts from makeIntent, so only the final transcript is used.
        val sr = SpeechRecognizer.createSpeechRecognizer(context)
        sr.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                val texts = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                // Only the top hypothesis is used; a missing or empty list counts as no command.
                val command = texts?.firstOrNull() ?: ""
                waitingForCommand = false
                if (command.isNotBlank()) {
                    _lastTranscript.value = command
                    processCommand(command)
                } else {
                    handleNoCommand()
                }
            }
            // Any recognizer error, including silence, counts as one timeout round in
            // handleNoCommand.
            override fun onError(error: Int) {
                waitingForCommand = false
                handleNoCommand()
            }
            override fun onPartialResults(p: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(r: Float) {}
            override fun onBufferReceived(b: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(t: Int, b: Bundle?) {}
            override fun onReadyForSpeech(p: Bundle?) {}
        })
        sr.startListening(makeIntent(partial = false))
        speechRecognizer = sr
    }

    private fun processCommand(command: String) {
        Log.d(TAG, "Komanda: $command")
        // Closing words are handled locally, before any network call.
        if (isClosingCommand(command)) {
            closeChannel()
            return
        }
        // A real command resets the silence counter, so the three-round limit counts only
        // consecutive empty rounds.
        timeoutCount = 0
        _state.value = VoiceAssistantState.THINKING
        // Prompt building and the network call run on the IO dispatcher. The reply goes back to
        // the main dispatcher because it starts TTS and may call the action callback.
        scope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                val ctx = buildContext(lastDashboard)
                val (speech, action) = askGemini(command, ctx)
                Log.d(TAG, "Gemini odgovor — action='$action' speech='${speech.take(80)}'")
                _lastResponse.value = speech
                withContext(kotlinx.coroutines.Dispatchers.Main) { processActionCommand(action, speech) }
            } catch (e: Exception) {
                Log.e(TAG, "Gemini greška: ${e.message}")
                // Chooses the spoken error from the exception message. askGemini throws "HTTP
                // <code>", so a 401 or 429 status gets its own line, and "Unable" or "timeout"
                // gets the connection line. Anything else, including JSON errors, gets the generic
                // line.
                val msg = when {
                    e.message?.contains("401") == true -> "API ključ nije validan, kapetane."
                    e.message?.contains("429") == true -> "Previše zahteva, kapetane. Pokušaj ponovo."
                    e.message?.contains("Unable") == true ||
                    e.message?.contains("timeout") == true -> "Nema internet veze, kapetane."
                    else -> "Greška u komunikaciji, kapetane."
                }
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    waitingForCommand = false
                    _state.value = VoiceAssistantState.SPEAKING
                    // UTT_ERROR goes through the same onDone branch as a response, so an open
                    // conversation returns to command listening.
                    speak(msg, UTT_ERROR)
                }
            }
        }
    }

    private fun processActionCommand(action: String, speech: String) {
        // READ_MESSAGES / RELOAD_CONFIG se izvršavaju tek kad TTS završi odgovor: the flag defers
        // them until the announcement is spoken. "NONE" or blank only speaks, without the callback.
        val text = when {
            // A blank speech for a deferred action is replaced with a short announcement. That
            // keeps an utterance in place whose completion triggers the action.
            action == "RELOAD_CONFIG" -> { pendingReloadConfig = true; speech.ifBlank { "Učitavam novi prompt." } }
            action == "READ_MESSAGES" -> { pendingReadMessages = true; speech.ifBlank { "Čitam poruke." } }
            // Any other action string, such as LOAD_ROUTE with its route name after the colon, is
            // passed whole to onActionRequested before the speech starts.
            action != "NONE" && action.isNotBlank() -> {
                onActionRequested?.invoke(action, speech)
                Log.d(TAG, "Akcija: $action")
                speech
            }
            else -> speech
        }
        _state.value = VoiceAssistantState.SPEAKING
        speak(text, UTT_RESPONSE)
    }

    /**
     * Clears the conversation, so the UTT_CLOSING completion goes straight back to wake-word
     * listening.
     */
    private fun closeChannel() {
        isInConversation = false
        timeoutCount = 0
        waitingForCommand = false
        // Only the first space-separated word of captainName is spoken; a blank name gives
        // "Kapetane".
        val name = if (captainName.isNotBlank()) captainName.split(" ").first() else "Kapetane"
        _state.value = VoiceAssistantState.SPEAKING
        speak("Razumeo, $name. Kraj veze.", UTT_CLOSING)
        Log.d(TAG, "Kanal zatvoren.")
    }

    /**
     * Counts consecutive empty command rounds. A wake word, a processed command, a closing and the
     * third timeout each reset it.
     */
    private var timeoutCount = 0

    private fun handleNoCommand() {
        waitingForCommand = false
        // A timeout outside a conversation, or after stop, does nothing.
        if (!isInConversation || !isActive) return
        timeoutCount++
        when {
            // Prvi timeout → tiho slušanje ponovo
            timeoutCount == 1 -> mainHandler.postDelayed({ startCommandListening() }, 500)
            // Drugi timeout → upozori, očekuj odgovor
            timeoutCount == 2 -> {
                // Marks the warning so that, once it is spoken as UTT_ERROR, onDone waits 5 s
                // instead of 300 ms before listening again.
                isAfterWarning = true
                val name = if (captainName.isNotBlank()) captainName.split(" ").first() else "Kapetane"
                _state.value = VoiceAssistantState.SPEAKING
                speak("$name, veza je otvorena. Imate li komandu, ili da zatvorim kanal?", UTT_ERROR)
            }
            // Treći timeout → automatski zatvori kanal (ne beskonačno slušaj)
            else -> {
                val name = if (captainName.isNotBlank()) captainName.split(" ").first() else "Kapetane"
                _state.value = VoiceAssistantState.SPEAKING
                speak("Nema odgovora. Zatvaram kanal, $name. Javljajte.", UTT_CLOSING)
                // Round 1 relistens after 500 ms, round 2 warns, and round 3 lands here. The flags
                // are reset before the closing line finishes, so its UTT_CLOSING completion
                // returns to wake-word listening.
                isInConversation = false
                timeoutCount = 0
            }
        }
    }

    /**
     * Speaks an error from outside this class on the UTT_ERROR path. What follows depends on
     * whether a conversation is open.
     */
    internal fun respondWithError(msg: String) {
        waitingForCommand = false
        _state.value = VoiceAssistantState.SPEAKING
        speak(msg, UTT_ERROR)
    }

    // ── Gemini prompt — sa onboarding kontekstom ──────────────────────────────
    private fun buildContext(s: DashboardState?): String {
        // Without a snapshot yet, Gemini gets this single sentence instead of any ship data or
        // message counts.
        if (s == null) return "Podaci o brodu nisu dostupni."
        val sb = StringBuilder()
        // Identitet posade
        if (captainName.isNotBlank()) sb.append("Kapetan: $captainName | ")
        if (vesselName.isNotBlank())  sb.append("Brod: $vesselName | ")
        // Pozicija i plovidba
        if (s.latitude != 0.0 && s.longitude != 0.0)
            // Position is added only when neither coordinate is exactly 0.0, and it is written
            // with four decimals.
            sb.append("Pozicija: ${"%.4f".format(s.latitude)}N ${"%.4f".format(s.longitude)}E | ")
        sb.append("Kurs: ${s.bearing.toInt()}° | ")
        // Speed follows the dashboard unit: knots come from sogKnots with one decimal, km/h from
        // speedKh with none, and mph from speedKh / 1.609, so 16.09 km/h gives "10 mph".
        sb.append("SOG: ${when(s.speedUnit){
            SpeedUnit.KNOTS -> "%.1f".format(s.sogKnots) + " čv"
            SpeedUnit.KMH   -> "%.0f".format(s.speedKh) + " km/h"
            SpeedUnit.MPH   -> "%.0f".format(s.speedKh / 1.609) + " mph"
        }} | ")
        // Sonar
        if (s.sonarDepthM > 0.1) sb.append("Dubina: ${"%.1f".format(s.sonarDepthM)} m | ")
        sb.append("Sonar: ${if (s.isSonarEnabled) "ukljucen" else "iskljucen"} | ")
        sb.append("Baterija: ${s.percentage.toInt()}% | ")
        // Plovidba
        if (s.activeVoyage.status == VoyageStatus.ACTIVE) {
            sb.append("Plovidba aktivna | ")
            sb.append("Pređeno: ${"%.1f".format(s.distanceTraveledKm)} km | ")
            // Distance to go appears only while a voyage is active, and only if it is positive.
            if (s.dtgKm > 0.0) sb.append("DTG: ${"%.1f".format(s.dtgKm)} km | ")
        } else sb.append("Brod miruje | ")
        // Ruta
        s.loadedRouteName?.let { name ->
            if (name.isNotBlank()) {
                sb.append("Aktivna ruta: $name")
                if (s.waypoints.isNotEmpty()) sb.append(" (${s.waypoints.size} waypoints)")
                sb.append(" | ")
            }
        }
        // Sačuvane rute — Gemini zna koje rute postoje za LOAD_ROUTE akciju
        val savedNames = s.savedRoutes.map { it.name }
        // Always states either the saved route names or that there are none, so Gemini can check
        // LOAD_ROUTE names against the list.
        if (savedNames.isNotEmpty()) {
            sb.append("Sacuvane rute: ${savedNames.joinToString(", ")} | ")
        } else {
            sb.append("Nema sacuvanih ruta | ")
        }
        // Brod specs
        if (boatLengthM > 0.0) sb.append("Duzina broda: ${"%.1f".format(boatLengthM)} m | ")
        if (enginePowerKw > 0) sb.append("Motor: $enginePowerKw KW | ")
        // Vreme (hidmet) — detaljan prompt Gemini-ju za savetovanje
        val weather = s.hydrometeoState.weather
        // Weather lines need a loaded forecast. Optional values appear only when present, and
        // water temperature and UV only above zero.
        if (weather.isLoaded) {
            sb.append("Temp vazduha: ${"%.1f".format(weather.airTemp)}°C | ")
            weather.feelsLike?.let { sb.append("Oseća se: ${"%.1f".format(it)}°C | ") }
            weather.waterTemp?.takeIf { it > 0 }?.let {
                sb.append("Temp vode: ${"%.1f".format(it)}°C | ")
            }
            val windStr = when (s.speedUnit) {
                // Wind is divided by KM_PER_NM for knots and by 1.609 for mph, the same
                // conversions as SOG. Gusts are formatted the same way but appended only when
                // above zero.
                SpeedUnit.KNOTS -> "${"%.0f".format(weather.windSpeed / KM_PER_NM)} čv"
                SpeedUnit.KMH   -> "${"%.0f".format(weather.windSpeed)} km/h"
                SpeedUnit.MPH   -> "${"%.0f".format(weather.windSpeed / 1.609)} mph"
            }
            val gustStr = when (s.speedUnit) {
                SpeedUnit.KNOTS -> "${"%.0f".format(weather.windGusts / KM_PER_NM)} čv"
                SpeedUnit.KMH   -> "${"%.0f".format(weather.windGusts)} km/h"
                SpeedUnit.MPH   -> "${"%.0f".format(weather.windGusts / 1.609)} mph"
            }
            sb.append("Vetar: $windStr")
            if (weather.windGusts > 0.0) sb.append(" (udari $gustStr)")
            sb.append(" | ")
            weather.uvIndex?.takeIf { it > 0 }?.let {
                sb.append("UV: ${"%.0f".format(it)} | ")
            }
        } else {
            sb.append("Meteo: jos se ucitava, podaci nisu dostupni | ")
        }
        // Vodostaj — opšte stanje + upozorenja
        val stations = s.hydrometeoState.waterLevelStations
        if (stations.isNotEmpty()) {
            val warnings = stations.filter { it.warning }
            if (warnings.isNotEmpty()) {
                // At most three stations with a warning are listed, each with its level and trend.
                sb.append("UPOZORENJE VODOSTAJ: ${warnings.take(3).joinToString(", ") { "${it.name} ${it.level} cm (${it.trend})" }} | ")
            } else {
                // The average of 100 and 151 cm is 125.5, written as "prosek 125 cm" because toInt
                // truncates.
                val avgLevel = stations.map { it.level }.average()
                sb.append("Vodostaj: ${stations.size} stanica, prosek ${avgLevel.toInt()} cm, bez upozorenja | ")
            }
        }
        // Hidmet alerti — crvena i narandžasta upozorenja
        val alerts = s.hydrometeoState.riverAlerts
        // Only alerts whose uiColor is red or orange count. At most two titles are listed, each
        // cut to 60 characters.
        val redOrange = alerts.filter { listOf("red", "orange").contains(it.uiColor()) }
        if (redOrange.isNotEmpty()) {
            sb.append("HIDMET UPOZORENJA: ${redOrange.take(2).joinToString("; ") { it.title.take(60) }} | ")
        }
        // Klirens (navigaciona opasnost)
        if (s.activeVoyage.status == VoyageStatus.ACTIVE) {
            // Low clearances are added only during an active voyage, at most two of them, and a
            // missing clearance prints as 0.0 m.
            val lowClearance = s.hydrometeoState.riverClearances.filter { it.isLow }
            if (lowClearance.isNotEmpty()) {
                sb.append("NIZAK KLIRENS: ${lowClearance.take(2).joinToString(", ") { "${it.name} ${"%.1f".format(it.clearanceM ?: 0.0)} m" }} | ")
            }
        }
        // Poruke
        val totalDirect = unreadDirect.values.sum()
        val totalGroup  = unreadGroups.values.sum()
        val totalUnread = totalDirect + totalGroup
        // Builds the message breakdown: 2 direct and 3 group give "NEPROCITANE PORUKE: 5 ukupno (2
        // direktnih, 3 grupnih)", 2 and 0 give "(2 direktnih)", and 0 and 3 give "(3 grupnih)".
        if (totalUnread > 0) {
            sb.append("NEPROCITANE PORUKE: $totalUnread ukupno")
            if (totalDirect > 0) sb.append(" ($totalDirect direktnih")
            if (totalGroup > 0) sb.append(if (totalDirect > 0) ", $totalGroup grupnih)" else " ($totalGroup grupnih)")
            else if (totalDirect > 0) sb.append(")")
            sb.append(" | ")
        } else {
            sb.append("Nema novih poruka | ")
        }
        // Every segment ends with " | ", so trimming trailing bars and spaces removes the last
        // separator.
        return sb.toString().trimEnd('|', ' ')
    }

    private fun buildGeminiPayload(systemText: String, userText: String): String {
        // Follows the generateContent request shape: a system_instruction block and one user turn
        // with the command text. The generation config caps output at 200 tokens at temperature
        // 0.3.
        val systemBlock  = JSONObject().put("parts", JSONArray().put(JSONObject().put("text", systemText)))
        val userContent   = JSONObject().put("role", "user").put("parts", JSONArray().put(JSONObject().put("text", userText)))
        return JSONObject()
            .put("system_instruction", systemBlock)
            .put("contents", JSONArray().put(userContent))
            .put("generationConfig", JSONObject().put("maxOutputTokens", 200).put("temperature", 0.3))
            .toString()
    }

    private fun askGemini(command: String, ctx: String): Pair<String, String> {
        // The salutation uses only the first word of captainName after "Kapetane"; a blank name
        // gives "Kapetane" alone.
        val captain = if (captainName.isNotBlank())
            "Kapetane ${captainName.split(" ").first()}"
        else "Kapetane"
        val name = officerName.ifBlank { "Oficir" }
        val rivers = country.mainRivers.joinToString(", ")

        // Jezik prema odabranom regionu
        val langInstruction = when (country.code) {
            "BA" -> "Odgovaraš ISKLJUČIVO na bosanskom jeziku."
            "HR" -> "Odgovaraš ISKLJUČIVO na hrvatskom jeziku."
            "RO" -> "Răspunzi EXCLUSIV în limba română."
            else -> "Odgovaraš ISKLJUČIVO na srpskom jeziku ekavici."
        }

        // A promptVersion of 0 shows as "?" in the prompt and in the log.
        val verStr = if (promptVersion > 0) "$promptVersion" else "?"
        Log.d(TAG, "Prompt: ${if (customPromptTemplate.isNotBlank()) "CUSTOM v$verStr (${customPromptTemplate.length} chars)" else "DEFAULT (hard-coded)"}")

        // A non-blank custom template replaces the built-in prompt entirely. Each known
        // {placeholder} is replaced in the order listed, and any other braces stay in the text as
        // written.
        val systemText = if (customPromptTemplate.isNotBlank()) {
            // Zamenjujemo placeholder-e pravim vrednostima
            customPromptTemplate
                .replace("{captain}",          captain)
                .replace("{officer}",           name)
                .replace("{rivers}",            rivers)
                .replace("{country}",           country.nativeName)
                .replace("{lang_instruction}",  langInstruction)
                .replace("{prompt_version}",    verStr)
                .replace("{model}",             modelId)
                .replace("{state}",             ctx)
        } else {
            // Hard-coded default
            """Ti si prvi oficir na rečnom brodu koji plovi po rekama $rivers u ${country.nativeName}. Zoveš se $name. $langInstruction Obraćaj se kapetanu kao "$captain".

Vraćaš UVEK JSON u ovom tačnom formatu (bez ičega drugog):
{"speech":"tekst koji izgovaraš kapetanu","action":"NONE"}

Dostupne akcije na kokpitu:
- START_SONAR — uključi sonar merenje dubine
- STOP_SONAR — isključi sonar
- START_VOYAGE — pokreni plovidbu (snima trasu, statistiku)
- STOP_VOYAGE — zaustavi plovidbu
- LOAD_ROUTE:ImeRute — učitaj sačuvanu rutu (ime mora biti tačno iz liste sačuvanih ruta)
- STOP_ROUTE — otkaži aktivnu rutu i vrati slobodnu navigaciju
- READ_MESSAGES — pročitaj kapetanu nepročitane poruke naglas
- RELOAD_CONFIG — preuzmi najnoviji prompt sa servera
- NONE — samo govori, bez akcije na ekranu

Pravila za akcije:
1. Ako je sonar već uključen i kapetan traži START_SONAR, vrati NONE i obavesti ga.
2. Ako je plovidba već aktivna i kapetan traži START_VOYAGE, vrati NONE i obavesti ga.
3. Ako kapetan traži "pokreni rutu" bez navođenja imena, navedi dostupne rute u speech i vrati NONE.
4. Ako tražena ruta nije u listi sačuvanih ruta, obavesti kapetana i vrati NONE.
5. Maksimalno 2 rečenice u speech. Budi konkretan i jasan.
6. DOZVOLJENE TEME: Samo navigacija, plovidba, sonar, rute, brzina, lokacija, hidro-meteo uslovi, dubina vode, promet na reci. ZABRANJENE TEME: privatni razgovori, društeni sadržaj, politika, nepristojne teme. Ako kapetan pita nešto izvan dozvoljenih tema — odgovori sa VRLO DUHOVITOM i SALJIVOM šalom prvog oficira koja ga poziva na red, npr. "Kapetane, ovo je profesionalni kanal! Hajde na posao!" (dvije vrlo salne i duhovite rečenice). Vrati NONE akciju.
7. PITANJA O PORUKAMI: Ako kapetan pita "Ima li poruka?", "Proveri poruke", "Koliko poruka čeka?" (BEZ reči "čitaj" ili "pročitaj") — vrati NONE akciju. U speech samo nabroji broj: "Imate X direktnih i Y grupnih poruka." (izvlači broj iz konteksta NEPROCITANE PORUKE).
8. ZAHTJEV ZA ČITANJE: Ako kapetan jasno traži "Pročitaj poruke", "Čitaj sve poruke", "Čitaj poruke" (sa "čitaj" ili "pročitaj") — vrati READ_MESSAGES akciju. U speech samo kratka najava: "Čitam poruke." BEZ dodatnih detalja — sadržaj se učitava i čita zasebno.

Stanje broda: $ctx"""
        }

        // The command text alone forms the user turn; all ship context travels in the system text.
        val payload = buildGeminiPayload(systemText, command)

        // Model id and key go into the URL, and the JSON payload is sent as a POST body.
        val req = Request.Builder()
            .url("https://generativelanguage.googleapis.com/v1beta/models/$modelId:generateContent?key=$apiKey")
            .addHeader("content-type", "application/json")
            .post(payload.toRequestBody("application/json".toMediaType()))
            .build()

        // This is a blocking execute, so askGemini has to run off the main thread, as
        // processCommand does.
        val resp = http.newCall(req).execute()
        val body = resp.body?.string() ?: throw Exception("Prazan odgovor")
        resp.close()
        // The exception text "HTTP 401" or "HTTP 429" is what processCommand matches to pick its
        // spoken error.
        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")

        // Takes the text of the first part of the first candidate. Any missing key throws a
        // JSONException, which ends in the generic error line.
        val text = JSONObject(body)
            .getJSONArray("candidates").getJSONObject(0)
            .getJSONObject("content").getJSONArray("parts")
            .getJSONObject(0).getString("text")

        // Parsiraj JSON odgovor
        return try {
            // Strips a Markdown code fence if the model wrapped its JSON in one. For example, a
            // fenced {"speech":"Sonar uključen.","action":"START_SONAR"} yields that speech and
            // START_SONAR.
            val cleaned = text.trim()
                .removePrefix("```json").removePrefix("```")
                .removeSuffix("```").trim()
            val json = JSONObject(cleaned)
            // A missing speech falls back to the whole raw text and a missing action to NONE. The
            // action is trimmed so the exact matches in processActionCommand work.
            Pair(json.optString("speech", text), json.optString("action", "NONE").trim())
        } catch (e: Exception) {
            Pair(text, "NONE")  // fallback ako JSON parse ne uspe
        }
    }

    /**
     * Čisti tekst od brojeva+jedinica koje TTS engine čita na srpskom (ekavica).
     * Konvertuje: km/h, km, °C, °, čv, m, % u reči koje se dobro čitaju.
     *
     * Primer:
     *   "7 km/h" → "7 ka em ha"
     *   "145 m"  → "145 metara"
     *   "12.3 °C" → "12.3 stepeni"
     */
    private fun preprocessForTts(text: String): String {
        // Rules run in a fixed order: km/h before km and °C before °, so the longer unit is
        // replaced first. Otherwise "7 km/h" would become "7 kilometara/h".
        var t = text
        // km/h → "ka em ha"
        t = t.replace(Regex("""(\d+(?:[.,]\d+)?)\s*km/h""", RegexOption.IGNORE_CASE),
            "$1 ka em ha")
        // km (daljina) → "kilometara"
        t = t.replace(Regex("""(\d+(?:[.,]\d+)?)\s*km""", RegexOption.IGNORE_CASE),
            "$1 kilometara")
        // °C → "stepeni"
        t = t.replace(Regex("""(\d+(?:[.,]\d+)?)\s*°C""", RegexOption.IGNORE_CASE),
            "$1 stepeni")
        // ° (obicno stepe) → "stepeni"
        t = t.replace(Regex("""(\d+(?:[.,]\d+)?)\s*°"""), "$1 stepeni")
        // čv (čvorovi brzine)
        t = t.replace(Regex("""(\d+(?:[.,]\d+)?)\s*čv""", RegexOption.IGNORE_CASE),
            "$1 čvorova")
        // cv (lat. variant)
        t = t.replace(Regex("""(\d+(?:[.,]\d+)?)\s*cv""", RegexOption.IGNORE_CASE),
            "$1 čvorova")
        // m (metar) — samo posle broja, ali NE mph
        t = t.replace(Regex("""(\d+(?:[.,]\d+)?)\s*m(?![a-zA-Z])"""), "$1 metara")
        // % → "procenata"
        t = t.replace(Regex("""(\d+(?:[.,]\d+)?)\s*%"""), "$1 procenata")
        // By the time the metre rule runs, km values are already words. Its lookahead leaves "5
        // mph" alone, while "145 m" becomes "145 metara".
        return t
    }

    private fun speak(text: String, id: String) {
        // QUEUE_FLUSH drops anything still queued or playing, so the newest utterance id decides
        // the next step. All text goes through preprocessForTts first.
        tts?.speak(preprocessForTts(text), TextToSpeech.QUEUE_FLUSH, null, id)
    }

    /**
     * Runs before every new recognizer so only one listens at a time; it does nothing when none
     * exists.
     */
    private fun destroyRecognizer() {
        speechRecognizer?.stopListening()
        speechRecognizer?.destroy()
        speechRecognizer = null
    }

    // ── Izgradi tekst za TTS čitanje poruka ───────────────────────────────────
    private fun buildMessageReadText(messages: List<String>): String {
        if (messages.isEmpty()) return "Nema poruka za čitanje."
        // Messages are joined with a spoken separator and a final period: ["A", "B"] reads as "A
        // Sledeća poruka. B.".
        return messages.joinToString(" Sledeća poruka. ") + "."
    }

    /**
     * partial=true serves wake listening and partial=false the command session. Both ask for sr-RS
     * free-form recognition with up to 3 results.
     */
    private fun makeIntent(partial: Boolean): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "sr-RS")
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "sr-RS")
        putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, false)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partial)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        if (!partial) {
            // Timeout tišine za komandu — čeka kapetana do 1,5 sekundi tišine
            putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 1500L)
            // The silence extras apply only to commands and let the recognizer end a command after
            // these pauses.
            putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 1000L)
        }
    }

    // ── Remote config ─────────────────────────────────────────────────────────
    var promptVersion: Int = 0
    // Odložene akcije koje se izvršavaju kad TTS završi izgovor odgovora
    internal var pendingReadMessages = false
    /**
     * Both pending flags are set by processActionCommand and consumed in the UTT_RESPONSE branch
     * of onDone, with READ_MESSAGES checked first.
     */
    internal var pendingReloadConfig = false
}
