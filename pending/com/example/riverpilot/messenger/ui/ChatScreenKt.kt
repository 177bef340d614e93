package com.example.riverpilot.messenger.ui

import android.speech.SpeechRecognizer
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.data.ChatMessage
import com.example.riverpilot.messenger.data.QuotedMessage
import com.example.riverpilot.ui.AppViewModel
import kotlinx.coroutines.delay

private val EMOJI_LIST = listOf("👍", "❤️", "😂", "😮", "😢", "👎")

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
    // ChatScreen reads `context` once here; the speech check below is remembered, so availability
    // is decided once per composition entry.
    val context = LocalContext.current
    val licenseInfo by viewModel.licenseInfo.collectAsState()
    // With no license info, myKey is empty and no message's fromKey is expected to match, so every
    // bubble renders as someone else's and sends go out with an empty sender key.
    val myKey = licenseInfo?.key ?: ""
    val country by viewModel.country.collectAsState()
    // derivedStateOf means only a change in currentLat reaches this composable; other uiState
    // changes do not recompose it through this value. Both values stay null until uiState has a
    // position.
    val myLat by viewModel.uiState.collectAsState().let { state -> derivedStateOf { state.value?.currentLat } }
    val myLon by viewModel.uiState.collectAsState().let { state -> derivedStateOf { state.value?.currentLon } }

    // Any chat type other than DIRECT reads the group stream, so a new ChatType value falls into
    // the group branch here and in both load branches below.
    val messages by when (chatType) {
        ChatType.DIRECT -> viewModel.directMessages
        else -> viewModel.groupMessages
    }.collectAsState()

    var messageText by remember { mutableStateOf("") }
    // Category is sent as a raw string, so the chip comparisons and the send call must keep using
    // exactly "caskanje" and "upozorenje".
    var category by remember { mutableStateOf("caskanje") } // "upozorenje" or "caskanje"
    var isSending by remember { mutableStateOf(false) }
    var isRecording by remember { mutableStateOf(false) }
    var partialText by remember { mutableStateOf("") }
    // Emoji picker target (null = hidden); drives a Dialog.
    var emojiPickerTarget by remember { mutableStateOf<ChatMessage?>(null) }
    // Reply-to state: non-null = composing a reply to this message.
    var replyingTo by remember { mutableStateOf<ChatMessage?>(null) }

    val listState = rememberLazyListState()
    // Remembered without a key, so if a recognizer becomes available or unavailable while the
    // screen is shown, the mic button does not appear or disappear until the screen is recreated.
    val sttAvailable = remember { SpeechRecognizer.isRecognitionAvailable(context) }
    // The recognizer is held only so onDispose can destroy it; it must be released there or the
    // platform service stays bound after leaving the chat.
    var speechRecognizer by remember { mutableStateOf<SpeechRecognizer?>(null) }

    val resolvedTitle = title.ifBlank { targetName }
    // Split "Name\nsubtitle" (subtitle optional)
    val headerParts = resolvedTitle.split("\n")
    // split always returns at least one element, so the fallback to title is never used; an empty
    // resolvedTitle gives an empty headerName.
    val headerName = headerParts.getOrElse(0) { title }
    // Only the second line is used. For "Ana\nonline\nextra", headerName is "Ana" and headerSub is
    // "online". A direct chat without a second line shows no subtitle.
    val headerSub = headerParts.getOrElse(1) {
        if (chatType == ChatType.GROUP) "Grupni razgovor" else null
    }

    val infiniteTransition = rememberInfiniteTransition(label = "mic")
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
        label = "pulse"
    )

    // Mark as read and load on entry, then reload every 5 seconds
    LaunchedEffect(targetId) {
        // Registering the open chat comes before loading and marking read, so any handling keyed
        // on the active chat already sees this chat while the first load runs.
        ActiveChatTracker.enter(chatType, targetId)
        when (chatType) {
            ChatType.DIRECT -> {
                viewModel.loadDirectMessages(targetId)
                // Loading is started before marking read so that messages fetched on entry are
                // included in the read mark, assuming both calls queue work in order.
                viewModel.markAllReadDirect(targetId)
            }
            else -> {
                viewModel.loadGroupMessages(targetId)
                viewModel.markAllReadGroup(targetId)
            }
        }
        // The voice assistant stays paused while the chat is open; onDispose resumes it, so the
        // two calls must stay paired.
        viewModel.pauseVoiceAssistantForFeedback()
        // Refreshed after marking read so badge counts drop for this chat at once.
        viewModel.refreshUnreadCounts()
        // The loop ends only when the effect is cancelled, which happens when targetId changes or
        // the screen leaves composition. Only loading repeats; marking read happens once per
        // entry.
        while (true) {
            delay(5_000)
            when (chatType) {
                ChatType.DIRECT -> viewModel.loadDirectMessages(targetId)
                else -> viewModel.loadGroupMessages(targetId)
            }
        }
    }

    // Keyed on Unit, so this runs once per screen and not on targetId changes, and a switch of
    // target in place does not call leave() for the old chat.
    DisposableEffect(Unit) {
        onDispose {
            ActiveChatTracker.leave()
            // Setting state in onDispose is harmless here because the composition is already going
            // away, and it keeps a second dispose from destroying the recognizer twice.
            speechRecognizer?.destroy()
            speechRecognizer = null
            viewModel.resumeVoiceAssistantAfterFeedbackIfNeeded()
        }
    }

    // Scroll to bottom on new message
    LaunchedEffect(messages.size) {
        // Keyed on size, so a reload that swaps contents without changing the count does not
        // scroll. The isNotEmpty guard avoids scrolling to index -1.
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // Capped at 32dp so a tall status bar, for example with a display cutout, cannot push the
    // header down too far.
    val topPad = WindowInsets.statusBars.asPaddingValues().calculateTopPadding().coerceAtMost(32.dp)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MessengerColors.marineBlue)
            .windowInsetsPadding(WindowInsets.ime.exclude(WindowInsets.navigationBars))
    ) {
        // When embedded, the header is skipped, but the divider below is still drawn.
        if (!embedded) {
        // ── Header ──────────────────────────────────────────────────────
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = RpTheme.colors.background,
            shadowElevation = 4.dp
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = topPad)
                    .padding(horizontal = RpTheme.spacing.md, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                androidx.compose.material3.TextButton(
                    onClick = onNavigateBack,
                    contentPadding = PaddingValues(horizontal = 4.dp)
                ) {
                    Text(text = "←", color = MessengerColors.seaCyan, fontSize = 22.sp)
                }
                Spacer(Modifier.width(4.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = headerName,
                        style = RpTheme.type.bodyMedium.copy(
                            fontWeight = FontWeight.Bold,
                            color = RpTheme.colors.foreground
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (headerSub != null) {
                        Text(
                            text = headerSub,
                            color = MessengerColors.mutedText,
                            style = RpTheme.type.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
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
            // messageId is the list key, so duplicate ids in one list would crash LazyColumn, and
            // ids must stay stable across the 5-second reloads to keep scroll position.
            items(messages, key = { it.messageId }) { msg ->
                val isMine = msg.fromKey == myKey
                MessageBubble(
                    msg = msg,
                    isMine = isMine,
                    country = country,
                    onEmojiClick = { currentMsg -> emojiPickerTarget = currentMsg }
                )
            }
        }

        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(RpTheme.colors.background)
                .padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.xs),
            horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm),
            verticalAlignment = Alignment.Top
        ) {
            CategoryChip(
                label = "💬 Ćaskanje",
                selected = category == "caskanje",
                onClick = { category = "caskanje" }
            )
            CategoryChip(
                label = "⚠️ Upozorenje",
                selected = category == "upozorenje",
                onClick = { category = "upozorenje" },
                accent = MessengerColors.warningAmber
            )
        }
        // Reply preview bar
        replyingTo?.let { reply ->
            val replyUser = if (reply.fromKey == myKey) "Vi" else reply.senderName.ifBlank { headerName }
            // A quoted message shows only its own body in the snippet, not the nested quote; text
            // that QuotedMessage cannot parse is shown as-is.
            val replyBody = QuotedMessage.parse(reply.text)?.body ?: reply.text
            // Newlines are flattened and the text is cut to 80 characters before the one-line Text
            // applies its ellipsis.
            val replySnippet = replyBody.replace("\n", " ").take(80)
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
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier
                        .size(RpTheme.dimens.iconLg)
                        .clip(CircleShape)
                        .clickable { replyingTo = null },
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "✕", color = MessengerColors.mutedText, fontSize = 16.sp)
                }
            }
        }

        // ── Input bar ────────────────────────────────────────────────────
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
                // Tapping only flips isRecording; the recognizer itself is not started from this
                // code.
                Box(
                    modifier = Modifier
                        .size(RpTheme.dimens.touchComfort)
                        .semantics { selected = isRecording }
                        .scale(if (isRecording) pulseScale else 1f)
                        .clip(CircleShape)
                        .background(
                            if (isRecording) RpTheme.colors.critical
                            else RpTheme.colors.surfaceVariant
                        )
                        .border(
                            if (isRecording) 2.dp else 1.dp,
                            if (isRecording) RpTheme.colors.critical
                            else MessengerColors.seaCyan.copy(alpha = 0.4f),
                            CircleShape
                        )
                        .clickable { isRecording = !isRecording },
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = if (isRecording) "⏹" else "🎤", fontSize = 20.sp)
                }
            }

            OutlinedTextField(
                value = if (isRecording && partialText.isNotBlank()) "$messageText $partialText" else messageText,
                onValueChange = { if (!isRecording) messageText = it },
                modifier = Modifier.weight(1f),
                readOnly = isRecording,
                placeholder = {
                    Text(text = if (isRecording) "Slušam…" else "Poruka…")
                },
                shape = RoundedCornerShape(24.dp),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences
                ),
                maxLines = 5,
                colors = messengerFieldColors()
            )

            // Send button
            val canSend = messageText.trim().isNotEmpty() && !isSending && !isRecording
            Box(
                modifier = Modifier
                    .size(RpTheme.dimens.touchComfort)
                    .semantics { role = Role.Button }
                    .clip(CircleShape)
                    .background(if (canSend) MessengerColors.seaCyan else RpTheme.colors.surface)
                    .border(
                        1.dp,
                        (if (canSend) RpTheme.colors.textPrimary else MessengerColors.seaCyan).copy(alpha = 0.2f),
                        CircleShape
                    )
                    .clickable(enabled = canSend) {
                        // Values are copied before state is cleared, so the send call gets the
                        // text and quote as they were when the button was tapped.
                        val text = messageText.trim()
                        val quoted = replyingTo
                        // isSending disables the button until onDone runs, which prevents double
                        // sends. If onDone is never called, the button stays disabled.
                        isSending = true
                        messageText = ""
                        replyingTo = null
                        viewModel.sendMessage(
                            chatType = chatType,
                            targetId = targetId,
                            fromKey = myKey,
                            text = text,
                            category = category,
                            replyTo = quoted,
                            targetName = headerName,
                            lat = myLat,
                            lon = myLon,
                            onDone = { isSending = false }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                if (isSending) {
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

    // The null check controls whether the dialog exists. The inner let reads the current target so
    // that clearing it while the dialog closes never gives a null message.
    if (emojiPickerTarget != null) {
        Dialog(
            onDismissRequest = { emojiPickerTarget = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            emojiPickerTarget?.let { target ->
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = RpTheme.colors.background
                ) {
                    Column(modifier = Modifier.padding(RpTheme.spacing.md)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)) {
                            EMOJI_LIST.forEach { emoji ->
                                Text(
                                    text = emoji,
                                    fontSize = 28.sp,
                                    modifier = Modifier.clickable {
                                        // The target captured when the picker opened is what gets
                                        // reacted to, even if a later reload has replaced that
                                        // message object in the list.
                                        viewModel.reactToMessage(chatType, targetId, target, emoji)
                                        emojiPickerTarget = null
                                    }
                                )
                            }
                        }
                        Spacer(Modifier.height(RpTheme.spacing.sm))
                        Text(
                            text = "↩️ Odgovori",
                            color = MessengerColors.seaCyan,
                            modifier = Modifier.clickable {
                                // Choosing reply only sets the preview; the quote is attached at
                                // send time and cleared right after the tap.
                                replyingTo = target
                                emojiPickerTarget = null
                            }
                        )
                    }
                }
            }
        }
    }
}
