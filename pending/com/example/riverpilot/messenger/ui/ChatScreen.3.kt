package com.example.riverpilot.messenger.ui

import android.content.Context
import android.speech.SpeechRecognizer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.data.ChatMessage
import com.example.riverpilot.messenger.data.QuotedMessage
import com.example.riverpilot.ui.AppViewModel

// Each message is paired with its date only when it starts a new day, so a date separator
// is shown above the first message of every day.
private fun LazyListScope.chatMessageItems(
    messages: State<List<ChatMessage>>,
    myKey: String,
    country: State<String?>,
    emojiPickerTarget: MutableState<ChatMessage?>
) {
    val chatItems = buildList<Pair<MsgDate?, ChatMessage>> {
        var lastDate: MsgDate? = null
        for (message in messages.value) {
            val date = parseMsgDate(message.createdAt)
            // A message whose date cannot be parsed gets no separator and does not reset
            // `lastDate`. The check only compares against the previous dated message, so in an
            // unsorted list a day can get a second separator.
            if (date != null && date != lastDate) {
                add(date to message)
                lastDate = date
                continue
            }
            add(null to message)
        }
    }

    // A row that carries a separator gets a different key from the plain message id. This makes
    // the row's key change when the row gains or loses its separator.
    items(
        chatItems,
        key = { (date, msg) ->
            if (date == null) msg.id else "date_${date}_${msg.id}"
        }
    ) { (date, msg) ->
        val isMine = msg.fromKey == myKey
        // The separator is drawn inside the same item, above the message it belongs to.
        if (date != null) {
            DateSeparator(date = date)
        }
        ChatMessageItem(
            message = msg,
            isMine = isMine,
            country = country.value,
            onDoubleTap = {
                emojiPickerTarget.value = msg
            }
        )
    }
}

private fun selectChatCategory(category: MutableState<String>) {
    category.value = "caskanje"
}

private fun selectWarningCategory(category: MutableState<String>) {
    category.value = "upozorenje"
}

private fun cancelReply(replyingTo: MutableState<ChatMessage?>) {
    replyingTo.value = null
}

private fun SemanticsPropertyReceiver.micButtonSemantics(isRecording: MutableState<Boolean>) {
    contentDescription = if (isRecording.value) "Zaustavi snimanje" else "Mikrofon za glasovni unos"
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
    if (isRecording.value) {
        isRecording.value = false
        // Recording is marked as stopped before the recognizer is told to stop.
        recognizer.value?.stopListening()
    } else {
        isRecording.value = true
        // The voice assistant is paused before listening starts.
        viewModel.pauseVoiceAssistantForFeedback()
        // When a result arrives, the callback clears the partial text and ends recording itself.
        // Because of this, `stopListening` is not needed after a result.
        recognizer.value = startStt(context) { text ->
            messageText.value = (messageText.value + " " + text).trim()
            partialText.value = ""
            isRecording.value = false
        }
    }
}

// Typing is ignored while recording so the recognized text is not overwritten.
private fun onMessageTextChange(
    isRecording: MutableState<Boolean>,
    messageText: MutableState<String>,
    text: String
) {
    // While recording, typed edits are dropped.
    if (!isRecording.value) {
        messageText.value = text
    }
}

@Composable
private fun MessagePlaceholder(isRecording: MutableState<Boolean>) {
    Text(
        text = if (isRecording.value) "Slu\u0161am..." else "Poruka...",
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
    val body = messageText.value.trim()
    val rt = replyingTo.value
    val outText = if (rt != null) {
        // Your own messages are quoted as "Vi". When the sender name is blank, the header name is
        // used instead.
        val sender = if (rt.fromKey == myKey) "Vi" else rt.senderName.ifBlank { headerName }
        // A reply quotes only the original body, not an earlier quote.
        val orig = QuotedMessage.parse(rt.text)?.body ?: rt.text
        QuotedMessage.encode(sender, orig, body)
    } else {
        body
    }
    // The position is read once, when Send is pressed, so the message carries the location from
    // that moment.
    val lat = myLat.value
    val lon = myLon.value
    // The draft and reply target are cleared before the send starts, and `body` and `rt` keep the
    // values needed to restore them if the send fails.
    isSending.value = true
    messageText.value = ""
    replyingTo.value = null
    viewModel.sendMessage(chatType, targetId, outText, category.value, lat, lon) { ok ->
        isSending.value = false
        // Restore the draft and the reply target when sending failed.
        if (!ok) {
            // The trimmed body is restored, not the exact text that was typed.
            messageText.value = body
            replyingTo.value = rt
        }
    }
}

private fun dismissEmojiPicker(emojiPickerTarget: MutableState<ChatMessage?>) {
    emojiPickerTarget.value = null
}
