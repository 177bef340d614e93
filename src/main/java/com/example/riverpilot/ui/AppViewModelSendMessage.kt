/*
 * Sends one chat message through the repository, using the direct or group call according to
 * chatType, and reports back through onDone. When the send returns false, the message is queued as
 * pending under a "direct" or "group" label and no refresh happens. On success, the matching
 * conversation is refreshed afterwards.
 */
package com.example.riverpilot.ui

import com.example.riverpilot.messenger.ui.ChatType

internal class AppViewModelSendMessage(
    private val chatType: ChatType,
    private val model: AppViewModel,
    private val key: String,
    private val targetId: String,
    private val text: String,
    private val category: String,
    private val lat: Double,
    private val lon: Double,
    private val onDone: (Boolean) -> Unit
) {
    suspend fun run() {
        val sent =
            if (chatType == ChatType.DIRECT) {
                model.repository.sendDirectMessage(key, targetId, text, category, lat, lon)
            } else {
                model.repository.sendGroupMessage(key, targetId, text, category, lat, lon)
            }
        if (!sent) {
            // Sending failed: keep the message queued so it can be sent later.
            model.repository.enqueuePendingMessage(
                key,
                if (chatType == ChatType.DIRECT) {
                    "direct"
                } else {
                    "group"
                },
                targetId,
                text,
                category,
                lat,
                lon
            )
            // Both paths pass true to onDone, so a queued message counts as handled just like a
            // sent one.
            onDone(true)
            return
        }
        onDone(true)
        // The refresh runs only after onDone, so the callback never waits on it.
        if (chatType == ChatType.DIRECT) {
            model.repository.refreshDirectMessages(key, targetId)
        } else {
            model.repository.refreshGroupMessages(key, targetId)
        }
    }
}
