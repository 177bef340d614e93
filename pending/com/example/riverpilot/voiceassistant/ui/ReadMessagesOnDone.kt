package com.example.riverpilot.voiceassistant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VoiceAssistantManager.readMessagesOnDone() {
    // A missing callback yields an empty list, so a message read is still spoken; 5 is the
    // requested message count.
    val messages = onReadMessagesRequested?.invoke(5) ?: emptyList()
    val text = buildMessageReadText(messages)
    withContext(Dispatchers.Main) {
        speak(text, "response")
    }
}
