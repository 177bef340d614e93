package com.example.riverpilot.messenger.ui

/** A conversation with one captain, or with a Kanal 77 group. */
enum class ChatType { DIRECT, GROUP }
