package com.example.riverpilot.messenger.ui

/**
 * The chat on screen, if any: the chat screen enters and leaves it, and the push service asks it
 * so that a message for the open chat raises no notification.
 */
object ActiveChatTracker {
    /**
     * Marked volatile so that a read on another thread sees the latest enter or leave. Each call
     * writes one whole reference.
     */
    @Volatile private var open: Pair<ChatType, String>? = null

    fun enter(chatType: ChatType, id: String) { open = chatType to id }

    fun leave() { open = null }

    fun isDirectChatOpen(key: String): Boolean = open == (ChatType.DIRECT to key)

    fun isGroupChatOpen(id: String): Boolean = open == (ChatType.GROUP to id)
}
