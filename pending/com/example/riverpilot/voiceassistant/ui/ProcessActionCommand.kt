package com.example.riverpilot.voiceassistant.ui

import android.util.Log

internal fun VoiceAssistantManager.processActionCommand(action: String, speech: String) {
    when {
        action == "RELOAD_CONFIG" -> {
            _state.value = VoiceAssistantState.SPEAKING
            speak(speech.ifBlank { "Učitavam novi prompt." }, "response")
            // The flag defers the reload until speech finishes, so the confirmation is spoken
            // first.
            pendingReloadConfig = true
        }
        action == "READ_MESSAGES" -> {
            _state.value = VoiceAssistantState.SPEAKING
            speak(speech.ifBlank { "Čitam poruke." }, "response")
            pendingReadMessages = true
        }
        // "NONE" or blank falls through to plain speech without invoking the action callback.
        action != "NONE" && action.isNotBlank() -> {
            // Only the first colon splits, so "NAV:a:b" gives type "NAV" and param "a:b"; no colon
            // gives a null param.
            val colonIdx = action.indexOf(':')
            val actionType = if (colonIdx >= 0) action.substring(0, colonIdx) else action
            val actionParam = if (colonIdx >= 0) action.substring(colonIdx + 1) else null
            onActionRequested?.invoke(actionType, actionParam)
            Log.d("RiverPilotVoice", "Akcija: $actionType param=$actionParam")
            _state.value = VoiceAssistantState.SPEAKING
            speak(speech, "response")
        }
        else -> {
            _state.value = VoiceAssistantState.SPEAKING
            speak(speech, "response")
        }
    }
}
