/*
 * Enumerates the eight states of the voice assistant, from DISABLED through speaking to ERROR.
 */
package com.example.riverpilot.voiceassistant.ui

enum class VoiceAssistantState {
    DISABLED,
    LISTENING_WAKE,
    WAKE_DETECTED,
    GREETING,
    LISTENING_COMMAND,
    THINKING,
    SPEAKING,
    ERROR
}
