package com.example.riverpilot.messenger.data

/**
 * Every field has a default, so a bare ChatMessage() is valid, with empty strings and the category
 * "caskanje". Sender coordinates default to 0.0, which looks the same as a real fix at latitude 0,
 * longitude 0. Reactions default to an empty map.
 */
data class ChatMessage(
    val id:             String              = "",
    val fromKey:        String              = "",
    // P2P: ID primateljevog čvora; GRUPNO: prazno
    val toKey:          String              = "",
    // GRUPNO: ID grupe; P2P: prazno
    val groupId:        String              = "",
    val senderName:     String              = "",
    val text:           String              = "",
    val category:       String              = "caskanje",
    // GPS pošiljatelja u trenutku slanja
    val senderLat:      Double              = 0.0,
    val senderLon:      Double              = 0.0,
    val createdAt:      String              = "",
    val readByMe:       Boolean             = false,
    val readByOther:    Boolean             = false,
    val readByRecipient:Boolean             = false,
    // Reakcije: Map<emoji, List<userId koji su reagirali>>
    // npr. {"👍": ["ANDROID-AB12", "FIREBASE-XY"], "🔥": ["ANDROID-AB12"]}
    val reactions:      Map<String, List<String>> = emptyMap()
)
