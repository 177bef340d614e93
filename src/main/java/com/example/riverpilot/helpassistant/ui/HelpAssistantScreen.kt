/*
 * Renders a help chat screen in Compose. It shows the view model's message history and a typing
 * indicator, and its input bar accepts typed text or speech dictated through Android's
 * SpeechRecognizer. Dictation runs in numbered sessions: startRecording bumps sessionId, and
 * createAndListen builds each recognizer with a listener bound to that id, so callbacks from a
 * superseded recognizer, or any that arrive after disposal, are ignored. While keepListening is
 * set, each result and some errors start a fresh recognizer, and each final transcript is inserted
 * at the draft's cursor. A main-looper Handler orders the destroy of the old recognizer and, 100
 * ms later, the creation of the next one.
 */
package com.example.riverpilot.helpassistant.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.helpassistant.data.HelpMessage
import com.example.riverpilot.helpassistant.data.isUser
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Parses an ISO-8601 instant such as one ending in Z and shows it as 24-hour hours:minutes in the
 * Europe/Brussels zone. Any parse failure yields an empty string instead of throwing. This
 * includes the welcome message's empty timestamp, so the caller can drop the time label.
 */
private fun formatHelpTime(iso: String): String = try {
    Instant.parse(iso)
        .atZone(ZoneId.of("Europe/Brussels"))
        .format(DateTimeFormatter.ofPattern("HH:mm"))
} catch (e: Exception) { "" }

/**
 * Stateful screen composable. All dictation state lives in remember-ed locals, so it resets if the
 * screen leaves composition. The pause and resume callbacks bracket each dictation session, and
 * resume is also called on disposal.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpAssistantScreen(
    viewModel: HelpAssistantViewModel,
    onPauseVoiceAssistant: () -> Unit = {},
    onResumeVoiceAssistant: () -> Unit = {},
    onNavigateBack: () -> Unit = {},
) {
    val context = LocalContext.current

    // Both flows are collected as Compose state, so any new message or change in sending status
    // recomposes the list and the input bar.
    val messages by viewModel.messages.collectAsState()
    val sending  by viewModel.sending.collectAsState()

    val bg        = RpTheme.colors.background
    val darkNavy  = RpTheme.colors.surfaceVariant
    val seaCyan   = RpTheme.colors.accent
    // The bubble colours are fixed values rather than theme colours, and they are passed down to
    // HelpBubble and TypingBubble.
    val userBub   = Color(0xFF0A4A72)
    val botBub    = Color(0xFF01294A)

    val uiHandler  = remember { Handler(Looper.getMainLooper()) }

    // TextFieldValue keeps the cursor and selection along with the text; insertAtCursor reads
    // selection.end to know where dictated text goes.
    var draft        by remember { mutableStateOf(TextFieldValue("")) }
    // Marks whether the current draft includes dictated text. insertAtCursor sets it, a typed text
    // change clears it, and send forwards it to the view model and then resets it.
    var isVoiceInput by remember { mutableStateOf(false) }
    // Drives the mic button's colour, icon, enabled state and the status caption. The cycle is
    // IDLE → INITIALIZING → LISTENING → STOPPING, and back to LISTENING after each automatic
    // restart or to IDLE when dictation ends.
    var micState     by remember { mutableStateOf(MicState.IDLE) }
    // True from startRecording until stopRecording. While it is set, results and the retryable
    // errors start a new recognizer instead of ending the session.
    var keepListening by remember { mutableStateOf(false) }
    // Latest partial hypothesis. It is shown only as a suffix in the text field, and it is cleared
    // on every final result, error and send.
    var partialText  by remember { mutableStateOf("") }
    // Bumped on every new recording; callbacks from older recognizers compare against it and bail out.
    var sessionId    by remember { mutableIntStateOf(0) }
    // The session whose recognizer create is pending, 0 when none is.
    var createPendingFor by remember { mutableIntStateOf(0) }

    // Checked on each recomposition. When false, no mic button is drawn and startRecording returns
    // at once.
    val sttAvailable = SpeechRecognizer.isRecognitionAvailable(context)
    // The one recognizer currently listening, or null while a replacement is pending.
    // stopRecording reaches the recognizer only through this field.
    var micHolder    by remember { mutableStateOf<SpeechRecognizer?>(null) }
    val listState    = rememberLazyListState()

    // Keyed on Unit, so history is requested once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadHistory() }

    val welcomeMsg = HelpMessage(
        role          = "assistant",
        text          = "Zdravo kapetane! 👋 Ja sam RiverPilot pomoćnik.\n\nPitaj me bilo šta o aplikaciji — kako da uključiš nautičke karte, gde vidiš dubinu, kako radi dnevnik plovidbe, Kanal 77, baterija... Možeš da kucaš ili da govoriš 🎤.",
        timestamp     = ""
    )

    // The welcome message exists only in this display list and is never sent to the view model. It
    // disappears as soon as history holds any message.
    val displayMessages = if (messages.isEmpty()) listOf(welcomeMsg) else messages

    // Rekeyed when the list size or sending flag changes. The typing bubble is counted as one
    // extra item, so with 3 messages and sending true, total is 4 and the list scrolls to index 3,
    // the typing bubble.
    LaunchedEffect(displayMessages.size, sending) {
        val total = displayMessages.size + if (sending) 1 else 0
        if (total > 0) listState.animateScrollToItem(total - 1)
    }

    // The transition runs whenever the screen is shown, but pulseScale is read only by the halo
    // drawn in LISTENING. It swings 1.0 → 1.5 → 1.0, taking 700 ms each way.
    val infiniteTransition = rememberInfiniteTransition(label = "helpmic")
    val pulseScale by infiniteTransition.animateFloat(
        initialValue  = 1.0f,
        targetValue   = 1.5f,
        animationSpec = infiniteRepeatable(
            animation  = tween(700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )

    // True in INITIALIZING, LISTENING and STOPPING. This state locks the text field and the send
    // button for the whole dictation session.
    val isRecording = micState != MicState.IDLE
    // The draft must reach 2 characters after trimming; for example, "  a " trims to "a" and keeps
    // send disabled. send repeats the length and sending checks, but not the recording check.
    val canSend     = !sending && !isRecording && draft.text.trim().length >= 2

    val micBgColor = when (micState) {
        MicState.IDLE         -> RpTheme.colors.surfaceVariant
        MicState.INITIALIZING -> RpTheme.colors.warning.copy(alpha = 0.4f)
        MicState.LISTENING    -> RpTheme.colors.critical.copy(alpha = 0.7f)
        MicState.STOPPING     -> RpTheme.colors.warning.copy(alpha = 0.3f)
    }
    val micBorderColor = when (micState) {
        MicState.IDLE         -> RpTheme.colors.info
        MicState.INITIALIZING -> RpTheme.colors.warning
        MicState.LISTENING    -> RpTheme.colors.critical
        MicState.STOPPING     -> RpTheme.colors.warning
    }
    val micEmoji = when (micState) {
        MicState.IDLE         -> "🎤"
        MicState.INITIALIZING -> "⏳"
        MicState.LISTENING    -> "⏹"
        MicState.STOPPING     -> "⌛"
    }

    // Splices text at the cursor and puts the cursor right after the inserted text plus its
    // trailing space. Example: the draft is "abcd" with the cursor at 2 and text is "x". Because
    // 'b' is not a space, a leading space is added and the result is "ab x cd", with the cursor at
    // 2+1+1+1 = 5, just before "cd". Blank text is ignored, and coerceIn keeps a selection that is
    // out of range inside the string.
    fun insertAtCursor(text: String, moveEnd: Boolean = false) {
        if (text.isBlank()) return
        val full = draft.text
        val pos  = draft.selection.end.coerceIn(0, full.length)
        val before = full.substring(0, pos)
        val after  = full.substring(pos)
        val prefix = if (before.isNotEmpty() && full.isNotEmpty() && full[pos - 1] != ' ') " " else ""
        val suffix = " "
        val newText = before + prefix + text + suffix + after
        val newCursor = if (moveEnd) newText.length else pos + prefix.length + text.length + suffix.length
        draft = TextFieldValue(text = newText, selection = TextRange(newCursor))
        isVoiceInput = true
    }

    // Built once per composition lifetime and reused by every recognizer in every session.
    // Free-form model, Serbian locale, partial results on, one hypothesis only.
    val recognizerIntent = remember {
        Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "sr-RS")
            putExtra(android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            // These extras request 2.5 s of silence before input may count as complete and 3 s
            // before it is complete. They are passed under raw extra key strings.
            putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 2500L)
            putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 3000L)
        }
    }

    // The destroy is posted rather than called, so when createAndListen runs from inside a
    // listener callback, the old recognizer is torn down after that callback returns, not during
    // it.
    fun destroyRecognizer(rec: SpeechRecognizer?) {
        if (rec == null) return
        uiHandler.post { rec.destroy() }
    }

    // On disposal, sessionId is bumped so that a pending create and any late callbacks see a stale
    // id and do nothing. The held recognizer is stopped and destroyed directly, and the voice
    // assistant is resumed whether or not dictation was running.
    DisposableEffect(Unit) {
        onDispose {
            sessionId++
            val rec = micHolder
            micHolder = null
            try { rec?.stopListening(); rec?.destroy() } catch (e: Exception) {}
            onResumeVoiceAssistant()
        }
    }

    // Replaces any live recognizer with a fresh one. The old one is cleared from micHolder at
    // once, so stopRecording can no longer reach it, and it is destroyed on a later main-looper
    // pass. The new one is created 100 ms later. If sessionId moved on during that wait (disposal
    // or a newer recording), the posted block returns without creating anything. A second call
    // while this session's create is pending (an error right after a result) adds no second one.
    fun createAndListen(listener: android.speech.RecognitionListener, thisSessionId: Int) {
        // Session ids start at 1, so the 0 sentinel in createPendingFor never blocks a real
        // session.
        if (createPendingFor == thisSessionId) return
        val old = micHolder
        micHolder = null
        destroyRecognizer(old)
        createPendingFor = thisSessionId
        uiHandler.postDelayed({
            // The pending marker is cleared before the session check, so a stale block still frees
            // it. A later restart in the same session then is not skipped.
            if (createPendingFor == thisSessionId) createPendingFor = 0
            if (thisSessionId != sessionId) return@postDelayed
            val rec = SpeechRecognizer.createSpeechRecognizer(context)
            rec.setRecognitionListener(listener)
            micHolder = rec
            rec.startListening(recognizerIntent)
        }, 100L)
    }

    // Every callback first compares its captured id with the current sessionId. Restarts build a
    // new listener object but keep the same id, so one session can span many recognizers.
    fun buildListener(thisSessionId: Int): android.speech.RecognitionListener =
        object : android.speech.RecognitionListener {
            // onReadyForSpeech is the only place that sets LISTENING. It moves the state out of
            // INITIALIZING and, after a restart, back from STOPPING.
            override fun onReadyForSpeech(params: Bundle?) {
                if (thisSessionId != sessionId) return
                micState = MicState.LISTENING
            }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            // STOPPING shows the processing caption and disables the mic button until the next
            // onReadyForSpeech or the end of the session.
            override fun onEndOfSpeech() { if (thisSessionId == sessionId) micState = MicState.STOPPING }

            // Only the first partial hypothesis is kept. A bundle that is null or empty leaves the
            // previous partial text on screen.
            override fun onPartialResults(partialResults: Bundle?) {
                if (thisSessionId != sessionId) return
                val partial = partialResults
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull() ?: return
                partialText = partial
            }

            // A missing or blank result inserts nothing. In either case the session restarts if
            // keepListening is still set; otherwise it ends in IDLE and the voice assistant
            // resumes.
            override fun onResults(results: Bundle?) {
                if (thisSessionId != sessionId) return
                val final = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull() ?: ""
                partialText = ""
                if (final.isNotBlank()) {
                    insertAtCursor(final)
                    if (keepListening) createAndListen(buildListener(thisSessionId), thisSessionId)
                    else { micState = MicState.IDLE; onResumeVoiceAssistant() }
                } else {
                    if (keepListening) createAndListen(buildListener(thisSessionId), thisSessionId)
                    else { micState = MicState.IDLE; onResumeVoiceAssistant() }
                }
            }

            // No-match, speech-timeout and client errors restart the recognizer while
            // keepListening holds. Any other error, or any error after stopRecording, ends the
            // session.
            override fun onError(error: Int) {
                if (thisSessionId != sessionId) return
                partialText = ""
                if (keepListening && (error == SpeechRecognizer.ERROR_NO_MATCH ||
                                      error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
                                      error == SpeechRecognizer.ERROR_CLIENT)) {
                    createAndListen(buildListener(thisSessionId), thisSessionId)
                } else {
                    micState = MicState.IDLE
                    onResumeVoiceAssistant()
                }
            }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        }

    // Order matters here. The voice assistant is paused before the mic opens, and sessionId is
    // bumped before the listener captures it, so callbacks from an earlier session are ignored.
    // Calls while a session is already running are dropped by the IDLE guard.
    fun startRecording() {
        if (!sttAvailable || micState != MicState.IDLE) return
        onPauseVoiceAssistant()
        val thisSessionId = sessionId + 1
        sessionId = thisSessionId
        keepListening = true
        micState = MicState.INITIALIZING
        partialText = ""
        createAndListen(buildListener(thisSessionId), thisSessionId)
    }

    // Clearing keepListening makes the next result or error end the session instead of restarting.
    // stopListening asks the held recognizer to finish with what it has heard; the ?. skips the
    // call when no recognizer is held.
    fun stopRecording() {
        if (micState == MicState.STOPPING || micState == MicState.IDLE) return
        keepListening = false
        micState = MicState.STOPPING
        micHolder?.stopListening()
    }

    // The view model receives the trimmed text and the voice flag. The draft, the flag and any
    // partial text are then reset, but the mic state is left as it is.
    fun send() {
        val msg = draft.text.trim()
        if (msg.length < 2 || sending) return
        viewModel.ask(msg, isVoiceInput)
        draft = TextFieldValue("")
        isVoiceInput = false
        partialText = ""
    }

    // Top app bar with the avatar and titles, then a column with the weighted message list above
    // the input bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md)
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(CircleShape)
                                .background(RpTheme.colors.surfaceVariant)
                                .border(1.5.dp, seaCyan, CircleShape),
                            contentAlignment = Alignment.Center
                        ) { Text("⚓", fontSize = 16.sp) }
                        Column {
                            Text("RiverPilot pomoćnik", color = androidx.compose.ui.graphics.Color.White, style = RpTheme.type.title)
                            Text("uvek na vezi • AI", color = RpTheme.colors.success, style = RpTheme.type.caption)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = seaCyan)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = darkNavy)
            )
        },
        containerColor = bg
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {

            // Item order here has to match the scroll effect: messages first, then at most one
            // typing bubble as the last item.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(RpTheme.spacing.lg, RpTheme.spacing.lg),
                verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.md)
            ) {
                // Items are keyed by position only, so HelpBubble content follows the index in
                // displayMessages.
                items(displayMessages.size) { idx ->
                    HelpBubble(displayMessages[idx], userBub, botBub, seaCyan)
                }
                if (sending) {
                    item { TypingBubble(botBub) }
                }
            }

            // Input area: an optional status caption above a row holding the text field, the mic
            // button and the send button.
            Surface(color = darkNavy, tonalElevation = 4.dp) {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.sm)
                ) {
                    // Captions exist only for the three recording states; the else branch covers
                    // STOPPING.
                    if (isRecording) {
                        Text(
                            text = when (micState) {
                                MicState.INITIALIZING -> "Mikrofon se priprema..."
                                MicState.LISTENING    -> "Govorite... kliknite ⏹ za kraj"
                                else                  -> "Obrađujem govor..."
                            },
                            modifier = Modifier.padding(start = RpTheme.spacing.sm, bottom = RpTheme.spacing.xs),
                            color = RpTheme.colors.critical,
                            style = RpTheme.type.caption
                        )
                    }

                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)
                    ) {
                        // touchMin sets the minimum height of the text field and the size of the
                        // mic and send buttons, so the row's controls share one touch size.
                        val touchMin = RpTheme.dimens.touchMin
                        // bodyStyle is shared by the field text and its placeholder. While
                        // recording, the field's onValueChange drops edits. A text change, but not
                        // a cursor move alone, clears isVoiceInput.
                        val bodyStyle = RpTheme.type.body
                        // While listening, the live partial transcript is shown after the draft
                        // with a trailing ellipsis. It is appended only for display and is never
                        // stored in draft.
                        OutlinedTextField(
                            value = TextFieldValue(
                                text = draft.text + if (partialText.isNotBlank()) " ${partialText}…" else "",
                                selection = draft.selection
                            ),
                            onValueChange = { if (!isRecording) { if (it.text != draft.text) isVoiceInput = false; draft = TextFieldValue(it.text, it.selection) } },
                            modifier = Modifier.weight(1f).heightIn(min = touchMin, max = 140.dp),
                            enabled = !isRecording,
                            textStyle = bodyStyle,
                            placeholder = { Text("Pitaj me…", color = RpTheme.colors.textMuted, style = bodyStyle) },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                            maxLines = 5,
                            shape = RoundedCornerShape(22.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor        = RpTheme.colors.textPrimary,
                                unfocusedTextColor      = RpTheme.colors.textPrimary,
                                focusedContainerColor   = RpTheme.colors.surface,
                                unfocusedContainerColor = RpTheme.colors.surface,
                                cursorColor             = seaCyan,
                                focusedBorderColor      = seaCyan,
                                unfocusedBorderColor    = RpTheme.colors.outline
                            )
                        )

                        // The mic button is drawn only if speech recognition is available on the
                        // device, matching the guard in startRecording.
                        if (sttAvailable) {
                            Box(
                                modifier = Modifier.size(touchMin),
                                contentAlignment = Alignment.Center
                            ) {
                                // A translucent pulsing halo is drawn behind the mic button only
                                // while LISTENING, using pulseScale.
                                if (micState == MicState.LISTENING) {
                                    Box(
                                        modifier = Modifier
                                            .size(touchMin)
                                            .scale(pulseScale)
                                            .clip(CircleShape)
                                            .background(androidx.compose.ui.graphics.Color(0x44FF4444))
                                    )
                                }
                                // Taps work only in IDLE or LISTENING and never while a reply is
                                // being sent. The when branches start or stop dictation, and the
                                // else branch covers states the enabled flag already blocks.
                                Box(
                                    modifier = Modifier
                                        .size(touchMin)
                                        .semantics { contentDescription = if (micState == MicState.LISTENING) "Zaustavi snimanje" else "Mikrofon za glasovni unos" }
                                        .clip(CircleShape)
                                        .background(micBgColor)
                                        .border(2.dp, micBorderColor, CircleShape)
                                        .clickable(
                                            enabled = !sending && micState != MicState.STOPPING && micState != MicState.INITIALIZING,
                                            onClick = {
                                                when (micState) {
                                                    MicState.IDLE      -> startRecording()
                                                    MicState.LISTENING -> stopRecording()
                                                    else               -> {}
                                                }
                                            }
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(micEmoji, fontSize = 20.sp)
                                }
                            }
                        }

                        // Send button. It is enabled and tinted only when canSend holds, so it is
                        // inert during recording and while a reply is being sent.
                        Box(
                            modifier = Modifier
                                .size(touchMin)
                                .clip(CircleShape)
                                .background(if (canSend) RpTheme.colors.accent.copy(alpha = 0.35f) else RpTheme.colors.surface)
                                .clickable(enabled = canSend, onClick = { send() }),
                            contentAlignment = Alignment.Center
                        ) {
                            // While sending, the icon is swapped for a small spinner.
                            if (sending) {
                                CircularProgressIndicator(Modifier.size(RpTheme.dimens.iconSm), color = seaCyan, strokeWidth = 2.dp)
                            } else {
                                Icon(
                                    Icons.AutoMirrored.Filled.Send,
                                    contentDescription = "Pošalji",
                                    modifier = Modifier.size(RpTheme.dimens.iconSm),
                                    tint = if (canSend) seaCyan else RpTheme.colors.textMuted
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one message, aligned right for user messages and left for others. The tail corner (4 dp)
 * sits at the bottom on the aligned side, and non-user messages get a caption above the bubble.
 * Width is capped at 300 dp.
 */
@Composable
private fun HelpBubble(m: HelpMessage, userBub: Color, botBub: Color, seaCyan: Color) {
    val fromUser = m.isUser()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier.widthIn(max = 300.dp),
            horizontalAlignment = if (fromUser) Alignment.End else Alignment.Start
        ) {
            if (!fromUser) {
                Text(
                    "⚓ RiverPilot",
                    modifier = Modifier.padding(start = RpTheme.spacing.sm, bottom = 2.dp),
                    color = seaCyan,
                    style = RpTheme.type.caption.copy(fontWeight = FontWeight.SemiBold)
                )
            }
            Surface(
                shape = RoundedCornerShape(
                    topStart    = 16.dp, topEnd = 16.dp,
                    bottomEnd   = if (fromUser) 4.dp else 16.dp,
                    bottomStart = if (fromUser) 16.dp else 4.dp
                ),
                color = if (fromUser) userBub else botBub
            ) {
                Text(
                    text = m.text,
                    modifier = Modifier.padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.sm),
                    color = RpTheme.colors.textPrimary,
                    style = RpTheme.type.body
                )
            }
            // An empty or unparseable timestamp gives a blank string, and the time label is then
            // omitted.
            val timeStr = formatHelpTime(m.timestamp)
            Row(
                modifier = Modifier.padding(horizontal = RpTheme.spacing.sm, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A small mic mark is shown for messages flagged as voice input, before the time.
                if (m.isVoice) Text("🎤 ", fontSize = 10.sp)
                if (timeStr.isNotBlank()) Text(timeStr, color = RpTheme.colors.textMuted, style = RpTheme.type.caption)
            }
        }
    }
}

/**
 * Placeholder reply bubble shown as the last list item while sending is true.
 */
@Composable
private fun TypingBubble(botBub: Color) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Surface(shape = RoundedCornerShape(16.dp), color = botBub) {
            Row(
                modifier = Modifier.padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)
            ) {
                // The spinner and ellipsis are drawn in bot bubble colours, left-aligned like
                // assistant messages.
                CircularProgressIndicator(Modifier.size(RpTheme.dimens.iconSm), strokeWidth = 2.dp)
                Text("…", color = RpTheme.colors.textMuted, style = RpTheme.type.body)
            }
        }
    }
}
