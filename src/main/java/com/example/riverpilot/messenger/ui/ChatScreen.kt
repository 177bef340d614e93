/*
 * Renders one chat conversation in Compose: a header, a message list with day separators, category
 * chips, a reply preview and an input bar with optional speech-to-text. The screen's mutable UI
 * state lives in remembered MutableState holders, and the holders themselves are passed to
 * top-level helpers that read or write them, so actions and the overlay change the same state the
 * layout observes. On entry an effect marks the chat active, loads and marks messages read, pauses
 * the voice assistant and polls every five seconds; a DisposableEffect releases the tracker,
 * recognizer and pause on exit. A long-pressed bubble opens an overlay for replying or reacting,
 * and sending embeds any reply quote via QuotedMessage.
 */
package com.example.riverpilot.messenger.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.riverpilot.data.Country
import com.example.riverpilot.data.DashboardState
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.data.ChatMessage
import com.example.riverpilot.messenger.data.QuotedMessage
import com.example.riverpilot.ui.AppViewModel
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.delay

/** A local calendar day of a message; [month] is 1-based. */
private data class MsgDate(val year: Int, val month: Int, val day: Int)

/**
 * The picker shows these strings as buttons in this order, and the tapped string goes unchanged to
 * reactToMessage, so this list decides which reactions can be added from this screen.
 */
private val EMOJI_LIST = listOf("👍", "❤️", "😂", "😮", "😢", "👎")

/**
 * A conversation with one captain ([ChatType.DIRECT], [targetId] is his key) or a Kanal 77 group
 * ([ChatType.GROUP], [targetId] is the group id). [title] may carry a subtitle after a newline.
 */
@Composable
fun ChatScreen(
    viewModel: AppViewModel,
    chatType: ChatType,
    targetId: String,
    targetName: String = "",
    title: String = targetName,
    onNavigateBack: () -> Unit,
    embedded: Boolean = false
) {
    /**
     * Captured by the mic click handler, which needs it both to create the recognizer in startStt
     * and to check availability once below.
     */
    val context = LocalContext.current
    /**
     * collectAsState recomposes ChatScreen whenever the license flow emits; only the key is read
     * from it, and it decides which bubbles are mine and how reply senders are named.
     */
    val licenseInfo by viewModel.licenseInfo.collectAsState()
    // With no license info, myKey is empty and no message's fromKey is expected to match, so every
    // bubble renders as someone else's.
    val myKey = licenseInfo?.key ?: ""
    /**
     * Kept as a State rather than its value so each list row reads the country code when that row
     * is composed; the code picks the timezone used for the time in each bubble.
     */
    val country = viewModel.country.collectAsState()
    // derivedStateOf takes only the position out of uiState, and nothing reads it during
    // composition: onSendClick reads it when Send is pressed, so position updates do not
    // recompose the screen.
    val uiState = viewModel.uiState.collectAsState()
    /**
     * Keyed on the holder returned by collectAsState, which is kept across recompositions, so each
     * derived state is created once and re-derives only when the dashboard state changes.
     */
    val myLat = remember(uiState) { derivedStateOf { dashboardLatitude(uiState) } }
    val myLon = remember(uiState) { derivedStateOf { dashboardLongitude(uiState) } }

    /**
     * The flow is chosen by type alone; which conversation it currently holds depends on the load
     * calls in the entry effect, which pass targetId. Any type other than DIRECT reads the group
     * flow.
     */
    val messages = when (chatType) {
        ChatType.DIRECT -> viewModel.directMessages
        else -> viewModel.groupMessages
    }.collectAsState()

    /**
     * Holds only committed text (typed or a finished recognition result); the text in progress
     * from the recognizer is kept in partialText so it can be shown without being sent.
     */
    val messageText = remember { mutableStateOf("") }
    /**
     * Sent with every message and compared by MessageBubble against "upozorenje" to draw the
     * warning badge, border and amber tint; it is not reset after a send.
     */
    val category = remember { mutableStateOf("caskanje") } // "upozorenje" or "caskanje"
    /**
     * True from the moment Send is pressed until the view model's callback runs; it both disables
     * the Send button and swaps its arrow for a spinner.
     */
    val isSending = remember { mutableStateOf(false) }
    /**
     * Drives the mic button's look, makes the text field read-only and blocks Send; it is set back
     * to false by the recognizer callback or by a second mic tap.
     */
    val isRecording = remember { mutableStateOf(false) }
    /**
     * Appended after the typed text in the field while recording, and cleared when a recognition
     * result or error arrives.
     */
    val partialText = remember { mutableStateOf("") }
    // Emoji picker target (null = hidden); drives the ChatOverlay.
    val emojiPickerTarget = remember { mutableStateOf<ChatMessage?>(null) }
    // Reply-to state: non-null = composing a reply to this message.
    val replyingTo = remember { mutableStateOf<ChatMessage?>(null) }

    /**
     * Hoisted here so the message-count effect can scroll the same list the LazyColumn draws.
     */
    val listState = rememberLazyListState()
    /**
     * Checked once when the screen enters composition; if recognition is unavailable the mic
     * button is never composed, so onMicClick cannot run.
     */
    val sttAvailable = remember { SpeechRecognizer.isRecognitionAvailable(context) }
    // The recognizer is held so that onDispose can destroy it; it must be released there or the
    // platform service stays bound after leaving the chat.
    val speechRecognizer = remember { mutableStateOf<SpeechRecognizer?>(null) }

    /**
     * A blank title falls back to the target name, e.g. title "" with targetName "Marko" gives
     * "Marko".
     */
    val resolvedTitle = title.ifBlank { targetName }
    // Split "Name\nsubtitle" (subtitle optional)
    val headerParts = resolvedTitle.split("\n")
    /**
     * Only the first two lines are used: "Kanal 77\nRijeka\nx" gives name "Kanal 77" and subtitle
     * "Rijeka", the rest is ignored.
     */
    val headerName = headerParts.getOrElse(0) { title }
    /**
     * With no second line a group chat still gets a fixed subtitle while a direct chat gets null,
     * which makes ChatHeader skip the subtitle row.
     */
    val headerSub = headerParts.getOrElse(1) {
        if (chatType == ChatType.GROUP) "Grupni razgovor" else null
    }

    /**
     * The transition runs for as long as the screen is composed; its value only takes effect
     * through the scale modifier while recording.
     */
    val infiniteTransition = rememberInfiniteTransition(label = "mic")
    /**
     * Goes from 1 to 1.15 in 500 ms and then back, so one full pulse of the mic button takes one
     * second.
     */
    val pulseScale = infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
        label = "pulse"
    )

    // Mark as read and load on entry, then reload every 5 seconds
    LaunchedEffect(targetId) {
        // The tracker is told which chat is open before anything is loaded; it is cleared only in
        // the disposal effect below.
        ActiveChatTracker.enter(chatType, targetId)
        // Each branch loads first and then marks everything read, so the load and the read marking
        // both use the same targetId for the chosen chat type.
        when (chatType) {
            ChatType.DIRECT -> {
                viewModel.loadDirectMessages(targetId)
                viewModel.markAllReadDirect(targetId)
            }
            else -> {
                viewModel.loadGroupMessages(targetId)
                viewModel.markAllReadGroup(targetId)
            }
        }
        // The voice assistant stays paused while the chat is open; disposeRecognizer resumes it,
        // so the two calls must stay paired.
        viewModel.pauseVoiceAssistantForFeedback()
        // Called after marking read so unread counts elsewhere in the app are refreshed against
        // the new read state.
        viewModel.refreshUnreadCounts()
        // The loop ends only through cancellation: delay is a suspension point, so the coroutine
        // stops when targetId changes or the screen leaves composition. Later rounds only reload;
        // they do not mark messages read again.
        while (true) {
            delay(5_000)
            when (chatType) {
                ChatType.DIRECT -> viewModel.loadDirectMessages(targetId)
                else -> viewModel.loadGroupMessages(targetId)
            }
        }
    }

    /**
     * Keyed on Unit, so unlike the loading effect it is not restarted when targetId changes; its
     * onDispose runs once, when ChatScreen leaves composition.
     */
    DisposableEffect(Unit) { recognizerEffect(viewModel, speechRecognizer) }

    // Scroll to bottom on new message
    val messageCount = messagesOf(messages).size
    /**
     * A new count cancels an animated scroll still running from the previous key, so a burst of
     * arrivals ends at the newest message.
     */
    LaunchedEffect(messageCount) {
        // Keyed on size, so a reload that swaps contents without changing the count does not
        // scroll. The guard avoids scrolling to index -1. Each message is one list item (its date
        // separator is drawn inside it), so the last index is the last message.
        if (messageCount > 0) {
            listState.animateScrollToItem(messageCount - 1)
        }
    }

    /**
     * The status bar inset is capped at 32 dp and handed to the header as top padding; when
     * embedded the header is not drawn, so this value is unused there.
     */
    val topPad = WindowInsets.statusBars.asPaddingValues().calculateTopPadding().coerceAtMost(32.dp)

    /**
     * A Box is used so the overlay, composed after the Column, is drawn on top of the whole chat.
     */
    Box(modifier = Modifier.fillMaxSize()) {
        // Excluding the navigation bars from the IME inset pads the column only by the part of the
        // keyboard height that exceeds the navigation-bar inset, which lifts the input bar above
        // the keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MessengerColors.marineBlue)
                .windowInsetsPadding(WindowInsets.ime.exclude(WindowInsets.navigationBars))
        ) {
            // In embedded mode the header surface is dropped but the divider below is still drawn.
            if (!embedded) {
                // ── Header ──────────────────────────────────────────────────
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = RpTheme.colors.background,
                    shadowElevation = 4.dp
                ) {
                    ChatHeader(topPad, onNavigateBack, headerName, headerSub)
                }
            }
            HorizontalDivider(color = RpTheme.colors.outline, thickness = 0.5.dp)

            // ── Messages list ────────────────────────────────────────────────
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = RpTheme.spacing.md),
                state = listState,
                contentPadding = PaddingValues(vertical = RpTheme.spacing.sm)
            ) {
                // Rows are built from the list's current contents on every recomposition, so each
                // reload recomputes which messages carry a date separator.
                chatMessageItems(messages, myKey, country, emojiPickerTarget)
            }

            // ── Category chips ───────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(RpTheme.colors.background)
                    .padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.xs),
                horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm),
                verticalAlignment = Alignment.Top
            ) {
                // Selection is a string comparison on the category state, so exactly one chip
                // shows as selected as long as the state holds one of the two known values.
                CategoryChip(
                    label = "💬 Ćaskanje",
                    selected = categoryOf(category) == "caskanje",
                    onClick = { selectChatCategory(category) }
                )
                CategoryChip(
                    label = "⚠️ Upozorenje",
                    selected = categoryOf(category) == "upozorenje",
                    activeColor = MessengerColors.warningAmber,
                    onClick = { selectWarningCategory(category) }
                )
            }

            // ── Reply preview bar ────────────────────────────────────────────
            replyingToOf(replyingTo)?.let { reply ->
                val replyUser = quotedSenderOf(reply, myKey, headerName)
                // Line breaks are flattened to spaces and the result is cut to 80 characters, e.g.
                // "Niska voda\nkod mosta" becomes "Niska voda kod mosta".
                val replySnippet = quotedBodyOf(reply).replace("\n", " ").take(80)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(RpTheme.colors.background)
                        .padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.xs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .width(3.dp)
                            .height(32.dp)
                            .background(MessengerColors.seaCyan, RoundedCornerShape(2.dp))
                    )
                    Spacer(Modifier.width(RpTheme.spacing.sm))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "↩️ Odgovor: $replyUser",
                            color = MessengerColors.seaCyan,
                            style = RpTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = replySnippet,
                            color = MessengerColors.mutedText,
                            style = RpTheme.type.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Tapping the cross clears only the reply target; the typed draft stays.
                    Box(
                        modifier = Modifier
                            .size(RpTheme.dimens.iconLg)
                            .clip(CircleShape)
                            .clickable { cancelReply(replyingTo) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = "✕", color = MessengerColors.mutedText, fontSize = 16.sp)
                    }
                }
            }

            // ── Input bar ────────────────────────────────────────────────────
            val recording = isRecordingOf(isRecording)
            // Mic, text field and Send button share one row aligned to the bottom, so the buttons
            // stay on the last line when the field grows to five lines.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(RpTheme.colors.background)
                    .padding(
                        start = RpTheme.spacing.sm,
                        top = RpTheme.spacing.sm,
                        end = RpTheme.spacing.sm,
                        bottom = RpTheme.spacing.sm
                    ),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)
            ) {
                // Mic button
                if (sttAvailable) {
                    Box(
                        modifier = Modifier
                            .size(RpTheme.dimens.touchComfort)
                            .semantics {
                                // Exposes the recording state as selected for accessibility
                                // services, next to the description set by micButtonSemantics.
                                selected = recording
                                micButtonSemantics(isRecording)
                            }
                            .scale(if (recording) pulseScaleOf(pulseScale) else 1f)
                            .clip(CircleShape)
                            .background(
                                if (recording) RpTheme.colors.critical
                                else RpTheme.colors.surfaceVariant
                            )
                            .border(
                                if (recording) 2.dp else 1.dp,
                                if (recording) RpTheme.colors.critical
                                else MessengerColors.seaCyan.copy(alpha = 0.4f),
                                CircleShape
                            )
                            .clickable {
                                // The handler receives the state holders, not their values, so the
                                // recognizer callback can later write the result into the same
                                // draft the field shows.
                                onMicClick(viewModel, context, isRecording, speechRecognizer, messageText, partialText)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = if (recording) "⏹" else "🎤", fontSize = 20.sp)
                    }
                }

                // Typed and partial text are read separately so partial recognition text is
                // displayed but never stored in the draft.
                val typed = messageTextOf(messageText)
                val partial = partialTextOf(partialText)
                // While recording, partial text is shown after the draft, e.g. "Dobar dan" plus
                // "kapetane" shows "Dobar dan kapetane"; the field is read-only then, and
                // onMessageTextChange also ignores edits.
                OutlinedTextField(
                    value = if (recording && partial.isNotBlank()) "$typed $partial" else typed,
                    onValueChange = { onMessageTextChange(isRecording, messageText, it) },
                    modifier = Modifier.weight(1f),
                    readOnly = recording,
                    placeholder = { MessagePlaceholder(isRecording) },
                    shape = RoundedCornerShape(24.dp),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences
                    ),
                    maxLines = 5,
                    colors = messengerFieldColors()
                )

                // Send button: isSending disables it until sendMessage's onDone runs, which
                // prevents double sends. If onDone is never called, the button stays disabled.
                val sending = isSendingOf(isSending)
                // A whitespace-only draft such as "   " cannot be sent; sending is also blocked
                // while a send is in flight or while recording.
                val canSend = typed.trim().isNotEmpty() && !sending && !recording
                Box(
                    modifier = Modifier
                        .size(RpTheme.dimens.touchComfort)
                        .semantics {
                            role = Role.Button
                            sendButtonSemantics()
                        }
                        .clip(CircleShape)
                        .background(if (canSend) MessengerColors.seaCyan else RpTheme.colors.surface)
                        .border(
                            1.dp,
                            (if (canSend) RpTheme.colors.textPrimary else MessengerColors.seaCyan).copy(alpha = 0.2f),
                            CircleShape
                        )
                        .clickable(enabled = canSend) {
                            // All state holders are passed so onSendClick can clear the draft and
                            // reply immediately and restore both from its callback if the send
                            // fails.
                            onSendClick(
                                myKey, viewModel, chatType, targetId, messageText, replyingTo,
                                headerName, myLat, myLon, isSending, category
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner replaces the arrow for as long as isSending is true, which is
                    // until sendMessage's callback runs.
                    if (sending) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = MessengerColors.marineBlue,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            text = "➤",
                            color = if (canSend) RpTheme.colors.onAccent else MessengerColors.seaCyan.copy(alpha = 0.3f),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // The overlay is drawn over the whole screen while a message is picked.
        if (emojiPickerTargetOf(emojiPickerTarget) != null) {
            // Composed after the Column inside the Box, so it covers the list and input bar until
            // the picker target is cleared.
            ChatOverlay(emojiPickerTarget, viewModel, chatType, targetId, replyingTo)
        }
    }
}

// ── State helpers ─────────────────────────────────────────────────────────────
// Read and write the Compose state values of the chat screen, plus the effect that releases the
// speech recognizer.

private fun countryOf(country: State<Country>): Country {
    // Read while a list row is composed, so a country change recomposes the rows that show times.
    return country.value
}

/**
 * Called inside derivedStateOf, so reading uiState here is tracked and the latitude is re-derived
 * when the dashboard state changes.
 */
private fun dashboardLatitude(uiState: State<DashboardState>): Double {
    return uiState.value.latitude
}

/**
 * Called from onSendClick, outside composition, so it returns the latest position at the moment
 * Send is pressed.
 */
private fun myLatitude(myLat: State<Double>): Double {
    return myLat.value
}

private fun dashboardLongitude(uiState: State<DashboardState>): Double {
    return uiState.value.longitude
}

private fun myLongitude(myLon: State<Double>): Double {
    return myLon.value
}

/**
 * Used both to build the list rows and to compute the count that triggers scrolling.
 */
private fun messagesOf(messages: State<List<ChatMessage>>): List<ChatMessage> {
    return messages.value
}

private fun messageTextOf(messageText: MutableState<String>): String {
    return messageText.value
}

private fun setMessageText(messageText: MutableState<String>, text: String) {
    messageText.value = text
}

private fun categoryOf(category: MutableState<String>): String {
    return category.value
}

private fun setCategory(category: MutableState<String>, text: String) {
    category.value = text
}

private fun isSendingOf(isSending: MutableState<Boolean>): Boolean {
    return isSending.value
}

private fun setIsSending(isSending: MutableState<Boolean>, sending: Boolean) {
    isSending.value = sending
}

private fun isRecordingOf(isRecording: MutableState<Boolean>): Boolean {
    return isRecording.value
}

private fun setIsRecording(isRecording: MutableState<Boolean>, recording: Boolean) {
    isRecording.value = recording
}

private fun partialTextOf(partialText: MutableState<String>): String {
    return partialText.value
}

private fun setPartialText(partialText: MutableState<String>, text: String) {
    partialText.value = text
}

private fun emojiPickerTargetOf(emojiPickerTarget: MutableState<ChatMessage?>): ChatMessage? {
    return emojiPickerTarget.value
}

private fun setEmojiPickerTarget(emojiPickerTarget: MutableState<ChatMessage?>, message: ChatMessage?) {
    emojiPickerTarget.value = message
}

private fun replyingToOf(replyingTo: MutableState<ChatMessage?>): ChatMessage? {
    return replyingTo.value
}

private fun setReplyingTo(replyingTo: MutableState<ChatMessage?>, message: ChatMessage?) {
    replyingTo.value = message
}

private fun recognizerOf(recognizer: MutableState<SpeechRecognizer?>): SpeechRecognizer? {
    return recognizer.value
}

private fun setRecognizer(recognizer: MutableState<SpeechRecognizer?>, value: SpeechRecognizer?) {
    recognizer.value = value
}

private fun pulseScaleOf(pulseScale: State<Float>): Float {
    return pulseScale.value
}

/**
 * Returns the effect result whose onDispose block both ends the active-chat entry and releases the
 * recognizer.
 */
private fun DisposableEffectScope.recognizerEffect(
    viewModel: AppViewModel,
    recognizer: MutableState<SpeechRecognizer?>
): DisposableEffectResult {
    // The onDispose block runs when the effect leaves composition or its keys change: the chat is
    // no longer the active one, and only then is the recognizer handed to disposeRecognizer.
    return onDispose {
        // The tracker is left before the recognizer is destroyed and the voice assistant resumed.
        ActiveChatTracker.leave()
        disposeRecognizer(viewModel, recognizer)
    }
}

/** Destroys the speech recognizer, if one was started, and resumes the voice officer. */
private fun disposeRecognizer(viewModel: AppViewModel, recognizer: MutableState<SpeechRecognizer?>) {
    // Destroying and then clearing the holder means a later destroy call finds null and does
    // nothing; without a started recording the holder is already null and only the resume runs.
    recognizerOf(recognizer)?.destroy()
    setRecognizer(recognizer, null)
    // Resumes only what the chat paused (on entry or for the mic).
    viewModel.resumeVoiceAssistantAfterFeedback()
}

// ── Header ────────────────────────────────────────────────────────────────────

// Header row of the chat screen: the back chevron, the round initial avatar,
// and the name and subtitle of the chat.
@Composable
private fun ChatHeader(statusBarTop: Dp, onNavigateBack: () -> Unit, headerName: String, headerSub: String?) {
    // The status bar padding is applied first and the regular vertical padding inside it, so the
    // row content starts below the status bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = statusBarTop)
            .padding(start = 0.dp, top = RpTheme.spacing.xs, end = RpTheme.spacing.md, bottom = RpTheme.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackChevron(onNavigateBack)
        Spacer(Modifier.width(RpTheme.spacing.sm))
        // Mock avatar — initial on a surface bubble.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(RpTheme.colors.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar shows the uppercased first character of the name, e.g. "kapetan" gives
            // "K"; an empty name also shows "K".
            Text(
                text = headerName.firstOrNull()?.uppercaseChar()?.toString() ?: "K",
                style = RpTheme.type.title.copy(fontWeight = FontWeight.Bold),
                color = MessengerColors.seaCyan,
            )
        }
        Spacer(Modifier.width(RpTheme.spacing.md))
        Column(modifier = Modifier.weight(1f)) {
            // A long name is cut to one line with an ellipsis, since the column takes the
            // remaining width after the chevron and avatar.
            Text(
                text = headerName,
                style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold),
                color = MessengerColors.seaCyan,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null subtitle, as produced for a direct chat with no second title line, omits the
            // second text row entirely.
            if (headerSub != null) {
                Text(
                    text = headerSub,
                    style = RpTheme.type.caption,
                    color = MessengerColors.mutedText,
                    maxLines = 1,
                )
            }
        }
    }
}

// ── Message list ──────────────────────────────────────────────────────────────

// Each message is paired with its date only when it starts a new day, so a date separator
// is shown above the first message of every day.
private fun LazyListScope.chatMessageItems(
    messages: State<List<ChatMessage>>,
    myKey: String,
    country: State<Country>,
    emojiPickerTarget: MutableState<ChatMessage?>
) {
    // Example: messages dated 12th, 12th, 13th become (12th, m1), (null, m2), (13th, m3). A
    // message whose timestamp does not parse gets no separator and does not change lastDate, so
    // the next parsed message is still compared with the last parsed day.
    val chatItems = buildList<Pair<MsgDate?, ChatMessage>> {
        var lastDate: MsgDate? = null
        for (message in messagesOf(messages)) {
            val date = parseMsgDate(message.createdAt)
            // Only a change from the previous parsed day adds a separator, so dates A, B, A show
            // three separators.
            if (date != null && date != lastDate) {
                add(date to message)
                lastDate = date
                continue
            }
            add(null to message)
        }
    }

    // A row that carries a separator gets a different key from the plain message id. This makes
    // the row's key change when the row gains or loses its separator. Duplicate ids in one list
    // would crash the LazyColumn, and ids must stay stable across the 5-second reloads to keep
    // the scroll position.
    items(
        chatItems,
        key = { (date, msg) ->
            if (date == null) msg.id else "date_${date}_${msg.id}"
        }
    ) { (date, msg) ->
        val isMine = msg.fromKey == myKey
        // The separator is drawn inside the same item as its message, so scrolling to a message
        // index also brings its separator into view.
        if (date != null) {
            DateSeparator(date = date)
        }
        ChatMessageItem(
            message = msg,
            isMine = isMine,
            myKey = myKey,
            country = countryOf(country).code,
            onLongClick = {
                setEmojiPickerTarget(emojiPickerTarget, msg)
            }
        )
    }
}

/** One row of the list: the bubble of [message], on my side when [isMine]; a long press picks it. */
@Composable
private fun ChatMessageItem(
    message: ChatMessage,
    isMine: Boolean,
    myKey: String,
    country: String,
    onLongClick: () -> Unit
) {
    // The country code is passed on so MessageBubble can format the time in that country's zone.
    MessageBubble(msg = message, isMe = isMine, myKey = myKey, countryCode = country, onLongClick = onLongClick)
}

// ── Screen actions ────────────────────────────────────────────────────────────

private fun selectChatCategory(category: MutableState<String>) {
    // The category string written here is the one sent with the message and matched by
    // MessageBubble for the warning style.
    setCategory(category, "caskanje")
}

private fun selectWarningCategory(category: MutableState<String>) {
    setCategory(category, "upozorenje")
}

private fun cancelReply(replyingTo: MutableState<ChatMessage?>) {
    setReplyingTo(replyingTo, null)
}

private fun dismissEmojiPicker(emojiPickerTarget: MutableState<ChatMessage?>) {
    setEmojiPickerTarget(emojiPickerTarget, null)
}

/**
 * Who a reply quotes: your own messages as "Vi"; when the sender name is blank, the header name is
 * used instead.
 */
private fun quotedSenderOf(message: ChatMessage, myKey: String, headerName: String): String =
    if (message.fromKey == myKey) "Vi" else message.senderName.ifBlank { headerName }

/**
 * The message's own body: a reply quotes only the original body, not an earlier quote; text that
 * QuotedMessage cannot parse is taken as-is.
 */
private fun quotedBodyOf(message: ChatMessage): String =
    QuotedMessage.parse(message.text)?.body ?: message.text

private fun SemanticsPropertyReceiver.micButtonSemantics(isRecording: MutableState<Boolean>) {
    // The description follows the recording state, so a screen reader announces the stop action
    // while listening and the mic action otherwise.
    contentDescription = if (isRecordingOf(isRecording)) "Zaustavi snimanje" else "Mikrofon za glasovni unos"
}

// Toggles speech-to-text; the recognized text is appended to what is already typed.
private fun onMicClick(
    viewModel: AppViewModel,
    context: Context,
    isRecording: MutableState<Boolean>,
    recognizer: MutableState<SpeechRecognizer?>,
    messageText: MutableState<String>,
    partialText: MutableState<String>
) {
    // Stopping clears the flag right away and asks the recognizer to finish; a result can still
    // arrive afterwards through onResults and is appended to the draft.
    if (isRecordingOf(isRecording)) {
        setIsRecording(isRecording, false)
        recognizerOf(recognizer)?.stopListening()
    } else {
        setIsRecording(isRecording, true)
        // Paired with the resume in disposeRecognizer, which runs when the screen leaves
        // composition.
        viewModel.pauseVoiceAssistantForFeedback()
        // A recognizer left from an earlier recording is destroyed before a new one replaces it.
        recognizerOf(recognizer)?.destroy()
        // The callback appends with a space and trims, e.g. "" + " " + "zdravo" gives "zdravo"; an
        // error passes "", so "abc" stays "abc" after the trim.
        setRecognizer(recognizer, startStt(context) { text ->
            setMessageText(messageText, (messageTextOf(messageText) + " " + text).trim())
            setPartialText(partialText, "")
            setIsRecording(isRecording, false)
        })
    }
}

// Typing is ignored while recording so the recognized text is not overwritten.
private fun onMessageTextChange(
    isRecording: MutableState<Boolean>,
    messageText: MutableState<String>,
    text: String
) {
    // While recording the field is also read-only, so this check keeps any edit event from
    // replacing the draft with the shown text that includes partial recognition.
    if (!isRecordingOf(isRecording)) {
        setMessageText(messageText, text)
    }
}

@Composable
private fun MessagePlaceholder(isRecording: MutableState<Boolean>) {
    // Switches to a listening prompt while recording; it is only visible when the field's value is
    // empty.
    Text(
        text = if (isRecordingOf(isRecording)) "Slu\u0161am..." else "Poruka...",
        color = MessengerColors.mutedText,
        style = RpTheme.type.body
    )
}

private fun SemanticsPropertyReceiver.sendButtonSemantics() {
    contentDescription = "Po\u0161alji poruku"
}

private fun onSendClick(
    myKey: String,
    viewModel: AppViewModel,
    chatType: ChatType,
    targetId: String,
    messageText: MutableState<String>,
    replyingTo: MutableState<ChatMessage?>,
    headerName: String,
    myLat: State<Double>,
    myLon: State<Double>,
    isSending: MutableState<Boolean>,
    category: MutableState<String>
) {
    // The trimmed draft is what is sent and what is restored on failure, so leading and trailing
    // spaces are lost either way.
    val body = messageTextOf(messageText).trim()
    val replyTarget = replyingToOf(replyingTo)
    val outText = if (replyTarget != null) {
        // For a reply the quoted sender and the quoted message's own body are encoded into the
        // outgoing text with the new body; the bubble later splits it back apart with
        // QuotedMessage.parse.
        QuotedMessage.encode(quotedSenderOf(replyTarget, myKey, headerName), quotedBodyOf(replyTarget), body)
    } else {
        body
    }
    // The position is read once here, so the coordinates sent are those at the moment Send is
    // pressed.
    val lat = myLatitude(myLat)
    val lon = myLongitude(myLon)
    // The draft and reply target are cleared before the send starts, and `body` and `replyTarget` keep the
    // values needed to restore them if the send fails.
    setIsSending(isSending, true)
    setMessageText(messageText, "")
    setReplyingTo(replyingTo, null)
    // The category is read when Send is pressed; changing the chip afterwards does not affect a
    // send already started.
    viewModel.sendMessage(chatType, targetId, outText, categoryOf(category), lat, lon) { ok ->
        setIsSending(isSending, false)
        // Restore the draft and the reply target when sending failed.
        if (!ok) {
            // On failure both the draft and the reply target return, so pressing Send again
            // retries the same message with the same quote.
            setMessageText(messageText, body)
            setReplyingTo(replyingTo, replyTarget)
        }
    }
}

// ── Message bubble ────────────────────────────────────────────────────────────

// Lays out a single chat message with its sender, time, warning badge, quote,
// body, read status and reactions.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    msg: ChatMessage,
    isMe: Boolean,
    myKey: String = "",
    countryCode: String = "",
    onLongClick: () -> Unit = {},
) {
    // Any category string other than "upozorenje" is drawn as a normal chat message.
    val isWarning = msg.category == "upozorenje"

    // Time string shown in the header row, opposite the sender name
    val timeStr = formatMsgTime(msg.createdAt, countryCode)

    // The full-width row pushes my bubbles to the end and others' to the start.
    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment     = Alignment.Top,
    ) {
        Column(
            horizontalAlignment = if (isMe) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Warnings use the theme's warning colour at 22% alpha for my messages and 14% for
            // others'; normal messages use the two fixed bubble colours.
            val bubbleColor: Color = when {
                isWarning && isMe  -> RpTheme.colors.warning.copy(alpha = 0.22f)
                isWarning && !isMe -> RpTheme.colors.warning.copy(alpha = 0.14f)
                isMe               -> MessengerColors.bubbleMeColor
                else               -> MessengerColors.bubbleOtherColor
            }

            // Only warnings get the amber outline; the empty Modifier leaves other bubbles
            // unbordered.
            val borderModifier = if (isWarning) {
                Modifier.border(
                    width = 1.dp,
                    color = MessengerColors.warningAmber,
                    shape = RoundedCornerShape(18.dp),
                )
            } else Modifier

            // Bubbles are capped at 280 dp wide; the small 4 dp corner sits at the bottom-end for
            // my messages and bottom-start for others, forming the tail.
            Box(
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 18.dp,
                            topEnd = 18.dp,
                            bottomEnd = if (isMe) 4.dp else 18.dp,
                            bottomStart = if (isMe) 18.dp else 4.dp
                        )
                    )
                    .background(bubbleColor)
                    .then(borderModifier)
                    .combinedClickable(onLongClick = onLongClick, onClick = {})
                    .padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.sm),
            ) {
                // The clip comes before background and border, so the colour follows the rounded
                // shape, and the long-press area covers the whole bubble.
                Column(
                    verticalArrangement   = Arrangement.Top,
                    horizontalAlignment   = Alignment.Start,
                ) {
                    // ── Sender name (others) and time ─────────────────────
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only others' messages with a non-blank sender name show the name;
                        // otherwise a weighted spacer keeps the time at the end of the row.
                        if (!isMe && msg.senderName.isNotBlank()) {
                            Text(
                                text       = msg.senderName,
                                color      = MessengerColors.seaCyan.copy(alpha = 0.85f),
                                style      = RpTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                                modifier   = Modifier
                                    .weight(1f, fill = false)
                                    .padding(end = RpTheme.spacing.sm),
                            )
                        } else {
                            Spacer(Modifier.weight(1f))
                        }
                        // An empty time string, returned for an unparsable timestamp, hides the
                        // time entirely.
                        if (timeStr.isNotEmpty()) {
                            Text(
                                text  = timeStr,
                                color = MessengerColors.mutedText,
                                style = RpTheme.type.caption,
                            )
                        }
                    }

                    // ── Warning badge ──────────────────────────────────────
                    if (isWarning) {
                        Text(
                            text       = "⚠️ UPOZORENJE",
                            color      = MessengerColors.warningAmber,
                            style      = RpTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                            modifier   = Modifier.padding(top = 2.dp, bottom = 2.dp),
                        )
                    }

                    // ── Quoted reply block (optional) + body ───────────────
                    val quoted = QuotedMessage.parse(msg.text)
                    // When the text parses as a quote, a tinted block shows the quoted sender and
                    // up to two lines of its snippet above the message's own body.
                    if (quoted != null) {
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(RpTheme.colors.textPrimary.copy(alpha = 0.06f))
                                .padding(horizontal = RpTheme.spacing.sm, vertical = RpTheme.spacing.xs),
                        ) {
                            Box(
                                modifier = Modifier
                                    .width(3.dp)
                                    .heightIn(min = 28.dp)
                                    .background(MessengerColors.seaCyan.copy(alpha = 0.7f), RoundedCornerShape(2.dp))
                            )
                            Spacer(Modifier.width(RpTheme.spacing.sm))
                            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                                Text(
                                    text = quoted.sender,
                                    color = MessengerColors.seaCyan.copy(alpha = 0.85f),
                                    style = RpTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    text = quoted.snippet,
                                    color = MessengerColors.mutedText,
                                    style = RpTheme.type.caption,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    // The body falls back to the raw text when it is not a quote, so plain
                    // messages show unchanged.
                    Text(
                        text  = quoted?.body ?: msg.text,
                        color = RpTheme.colors.textPrimary,
                        style = RpTheme.type.body,
                        modifier = Modifier.padding(top = 2.dp),  // lagani razmak ispod quote bloka
                    )

                    // ── Delivery status (only for my messages) ─────────────
                    if (isMe) {
                        // Cases are checked in order, so readByOther wins over readByMe: cyan
                        // double tick if the other side read it, grey double tick if only readByMe
                        // is set, otherwise a single grey tick.
                        val (tick, tickColor) = when {
                            msg.readByOther -> "✓✓" to MessengerColors.seaCyan
                            msg.readByMe    -> "✓✓" to MessengerColors.mutedText
                            else            -> "✓"  to MessengerColors.mutedText  // samo poslato
                        }
                        Text(
                            text       = tick,
                            color      = tickColor,
                            style      = RpTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                            modifier   = Modifier
                                .align(Alignment.End)
                                .padding(top = 2.dp),
                        )
                    }
                }
            }
            // ── Reakcije (graceful: čitaj/prikaži preko reactionsa iz ChatMessage) ──
            // Ispod balona; ovdje samo prikaz.
            if (msg.reactions.isNotEmpty()) {
                Row(
                    modifier = Modifier.padding(top = RpTheme.spacing.xs),
                    horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each entry pairs an emoji with the people who reacted; the pill is
                    // highlighted when my key is among them, and its count is the number of
                    // people.
                    msg.reactions.forEach { (emoji, people) ->
                        ReactionPill(emoji = emoji, count = people.size, isMine = people.contains(myKey))
                    }
                }
            }
        }
    }
}

@Composable
private fun ReactionPill(emoji: String, count: Int, isMine: Boolean) {
    val bg = RpTheme.colors.surfaceVariant
    // Only the border marks my own reaction; the background is the same for all pills.
    val border = if (isMine) MessengerColors.seaCyan.copy(alpha = 0.7f) else RpTheme.colors.outline
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(12.dp))
            .padding(horizontal = RpTheme.spacing.sm, vertical = RpTheme.spacing.xs),
        contentAlignment = Alignment.TopStart,
    ) {
        // A reaction from one person shows just the emoji, e.g. count 3 shows "👍 3" and count 1
        // shows "👍".
        Text(
            text = if (count > 1) "$emoji $count" else emoji,
            color = RpTheme.colors.textPrimary,
            style = RpTheme.type.label,
        )
    }
}

// ── Emoji picker and overlay ──────────────────────────────────────────────────

// Bordered strip of emoji buttons; reports the tapped emoji.
@Composable
private fun EmojiPickerRow(
    onEmojiSelected: (String) -> Unit,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(32.dp))
            .background(RpTheme.colors.surfaceVariant)
            .border(1.dp, RpTheme.colors.accent.copy(alpha = 0.27f), RoundedCornerShape(32.dp))
            // Empty click handler keeps taps on the strip from reaching the content underneath.
            .clickable(onClick = {})
            .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.md),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.md),
        ) {
            // Each emoji gets its own touch-target-sized circle that reports that emoji string to
            // the caller.
            EMOJI_LIST.forEach { emoji ->
                Box(
                    modifier = Modifier
                        .size(RpTheme.dimens.touchMin)
                        .clip(CircleShape)
                        .background(RpTheme.colors.surface)
                        .clickable { onEmojiSelected(emoji) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = emoji, fontSize = 24.sp)
                }
            }
        }
    }
}

// Overlay shown while a message is picked: it draws the dimmed backdrop,
// the reply button and the emoji picker, and wires their taps.
@Composable
private fun ChatOverlay(
    emojiPickerTarget: MutableState<ChatMessage?>,
    viewModel: AppViewModel,
    chatType: ChatType,
    targetId: String,
    replyingTo: MutableState<ChatMessage?>
) {
    // Dark backdrop — tap dismisses
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
            .clickable { dismissEmojiPicker(emojiPickerTarget) },
        contentAlignment = Alignment.Center
    ) {
        // The column's content is composed inside the backdrop Box; taps on its buttons are
        // handled by their own clickables instead of dismissing the picker.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.md)) {
            // Reply button
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(RpTheme.colors.surfaceVariant)
                    .border(1.dp, MessengerColors.seaCyan.copy(alpha = 0.4f), RoundedCornerShape(24.dp))
                    .clickable {
                        // Copy the picked message into replyingTo before clearing the picker
                        // target; swapping these two lines would set the reply to null. The quote
                        // is attached at send time.
                        setReplyingTo(replyingTo, emojiPickerTargetOf(emojiPickerTarget))
                        dismissEmojiPicker(emojiPickerTarget)
                    }
                    .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.md),
                contentAlignment = Alignment.TopStart
            ) {
                Text("↩️  Odgovori", color = MessengerColors.seaCyan,
                    style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold))
            }

            // Emoji row
            EmojiPickerRow { emoji ->
                val target = emojiPickerTargetOf(emojiPickerTarget)
                dismissEmojiPicker(emojiPickerTarget)
                // If the target is already null nothing is sent, and the picker is dismissed
                // either way.
                target?.let { msg -> viewModel.reactToMessage(msg.id, emoji, chatType, targetId) }
            }
        }
    }
}

// ── Category chip ─────────────────────────────────────────────────────────────

/** Rounded, outlined category chip; tinted with [activeColor] when selected. */
@Composable
private fun CategoryChip(
    label: String,
    selected: Boolean,
    activeColor: Color = MessengerColors.seaCyan,
    onClick: () -> Unit,
) {
    // Selected chips get a fill of the active colour at 18% alpha and a border in that colour;
    // unselected ones are transparent with the outline colour.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) activeColor.copy(alpha = 0.18f) else Color.Transparent)
            .border(1.dp, if (selected) activeColor else RpTheme.colors.outline, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.xs),
    ) {
        Text(
            text = label,
            style = RpTheme.type.caption,
            color = if (selected) activeColor else MessengerColors.mutedText,
        )
    }
}

// ── Date separator helpers ────────────────────────────────────────────────────

/**
 * Parses a UTC "2025-04-12 10:30:00.000Z" timestamp → (MsgDate, Pair(hour, minute)) in [zone],
 * the device timezone unless given.
 */
private fun parsePbTimestamp(iso: String, zone: TimeZone = TimeZone.getDefault()): Pair<MsgDate, Pair<Int, Int>>? {
    // A blank string returns null at once; other malformed input is caught below and also gives
    // null.
    if (iso.isBlank()) return null
    return try {
        val s = iso.trim()
        // Fields are read by fixed position, so "2025-04-12 10:30:00.000Z" yields 2025, 4, 12, 10
        // and 30; seconds and the character between date and time are not read. Too short or
        // non-numeric input throws and ends in null.
        val y = s.substring(0, 4).toInt()
        val mo = s.substring(5, 7).toInt()
        val d = s.substring(8, 10).toInt()
        val h = s.substring(11, 13).toInt()
        val mi = s.substring(14, 16).toInt()
        // Calendar months are 0-based, hence mo - 1; Calendar is lenient by default, so an
        // out-of-range field such as month 13 rolls over into the next year instead of failing.
        val utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        utcCal.set(y, mo - 1, d, h, mi, 0); utcCal.set(Calendar.MILLISECOND, 0)
        val localCal = Calendar.getInstance(zone)
        // Copying the UTC instant into a calendar in the target zone converts it; e.g. 10:30 UTC
        // on 2025-04-12 reads as 12:30 in Europe/Belgrade, which is two hours ahead on that date.
        localCal.timeInMillis = utcCal.timeInMillis
        Pair(
            MsgDate(localCal.get(Calendar.YEAR), localCal.get(Calendar.MONTH) + 1, localCal.get(Calendar.DAY_OF_MONTH)),
            Pair(localCal.get(Calendar.HOUR_OF_DAY), localCal.get(Calendar.MINUTE)),
        )
    } catch (_: Exception) { null }
}

/**
 * Formats a UTC "2025-04-12 10:30:00.000Z" timestamp as a 24h HH:MM string.
 * [countryCode] selects the timezone used for display; unknown codes fall back to Europe/Belgrade.
 */
private fun formatMsgTime(iso: String, countryCode: String = ""): String {
    // Only the two-letter code picks the zone; blank or unlisted codes (after uppercasing) all
    // resolve to Europe/Belgrade.
    val tz = when (countryCode.uppercase()) {
        "RO" -> "Europe/Bucharest"
        "HR" -> "Europe/Zagreb"
        "BA" -> "Europe/Sarajevo"
        "RS" -> "Europe/Belgrade"
        else -> "Europe/Belgrade" // default: Serbian timezone (CET)
    }
    // Only the local hour and minute are used here; an unparsable timestamp returns an empty
    // string, which MessageBubble treats as no time.
    val (_, time) = parsePbTimestamp(iso, TimeZone.getTimeZone(tz)) ?: return ""
    // Both parts are zero-padded to two digits, e.g. hour 9 and minute 5 give "09:05".
    return String.format("%02d:%02d", time.first, time.second)
}

/**
 * Parses a timestamp to its MsgDate in the device timezone. Unlike formatMsgTime, which uses the
 * country's zone, a message near midnight can fall on a different day here than its printed time
 * suggests.
 */
private fun parseMsgDate(iso: String): MsgDate? = parsePbTimestamp(iso)?.first

// Centered day label between messages: today, yesterday, weekday within the last week, else full date.
@Composable
private fun DateSeparator(date: MsgDate) {
    // Today and yesterday are computed in the device timezone, the same zone parseMsgDate uses for
    // the message days compared here.
    val cal = Calendar.getInstance()
    val todayY = cal[Calendar.YEAR]
    val todayM = cal[Calendar.MONTH] + 1
    val todayD = cal[Calendar.DAY_OF_MONTH]
    // Subtracting one day through Calendar handles month and year boundaries, e.g. 1 March gives
    // yesterday as the last day of February.
    cal.add(Calendar.DAY_OF_MONTH, -1)
    val yestY = cal[Calendar.YEAR]
    val yestM = cal[Calendar.MONTH] + 1
    val yestD = cal[Calendar.DAY_OF_MONTH]
    val label = when {
        date.year == todayY && date.month == todayM && date.day == todayD -> "Danas"
        date.year == yestY && date.month == yestM && date.day == yestD -> "Juče"
        else -> {
            // Both msgCal and weekAgo carry the current time of day, so the comparison is really
            // by day: with today on the 16th, a message on the 10th is after weekAgo (the 9th) and
            // shows a weekday, while one on the 9th is not and shows the full date.
            val msgCal = Calendar.getInstance().apply { set(date.year, date.month - 1, date.day) }
            val dayNames = arrayOf("Ned","Pon","Uto","Sri","Čet","Pet","Sub")
            // DAY_OF_WEEK is 1 for Sunday, so subtracting one indexes dayNames starting at "Ned".
            val dow = msgCal[Calendar.DAY_OF_WEEK] - 1
            val weekAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -7) }
            if (msgCal.after(weekAgo)) "${dayNames[dow]} ${"%02d".format(date.day)}.${"%02d".format(date.month)}."
            else "${"%02d".format(date.day)}.${"%02d".format(date.month)}.${date.year}"
        }
    }
    Box(
        Modifier.fillMaxWidth().padding(vertical = RpTheme.spacing.sm),
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(RpTheme.colors.surface)
                .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.xs)
        ) {
            Text(label, style = RpTheme.type.caption, color = MessengerColors.mutedText)
        }
    }
}

// ── Voice-to-text helper ──────────────────────────────────────────────────────

private fun startStt(context: Context, onResult: (String) -> Unit): SpeechRecognizer {
    // A new recognizer is created for every recording; the caller stores it so it can be stopped,
    // destroyed before the next recording, and destroyed when the screen is disposed.
    val sr = SpeechRecognizer.createSpeechRecognizer(context)
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Recognition is requested in free-form mode for Serbian (sr-RS), whatever the device
        // language is.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "sr-RS")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
    }
    // Only onResults and onError call back, and each calls onResult exactly once with either the
    // first hypothesis or an empty string, which ends the recording in onMicClick's callback.
    sr.setRecognitionListener(object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
        override fun onResults(results: Bundle?) {
            // The first entry of the result list is taken; an absent bundle or an empty list gives
            // "", which leaves the draft unchanged after trimming.
            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull() ?: ""
            onResult(text)
        }
        override fun onError(error: Int) { onResult("") }
    })
    // Listening starts immediately; this runs from the click handler on the main thread, where
    // SpeechRecognizer expects to be created and used.
    sr.startListening(intent)
    return sr
}
