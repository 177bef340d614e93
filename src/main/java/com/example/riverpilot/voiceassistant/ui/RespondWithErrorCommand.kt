/*
 * Forwards the message unchanged to VoiceAssistantManager's respondWithError as an internal
 * suspending extension.
 */
package com.example.riverpilot.voiceassistant.ui

internal suspend fun VoiceAssistantManager.respondWithErrorCommand(msg: String) {
    respondWithError(msg)
}
