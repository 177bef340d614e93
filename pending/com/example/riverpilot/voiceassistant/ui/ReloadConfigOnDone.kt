package com.example.riverpilot.voiceassistant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun VoiceAssistantManager.reloadConfigOnDone() {
    onReloadConfigRequested?.invoke()
    // Waits one second after the reload request before reading promptVersion; a non-positive
    // version is spoken as "nepoznata".
    delay(1000)
    val ver = if (promptVersion > 0) promptVersion.toString() else "nepoznata"
    withContext(Dispatchers.Main) {
        speak("Prompt verzija $ver je učitan, kapetane.", "response")
    }
}
