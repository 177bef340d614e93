package com.example.riverpilot.helpassistant.ui

import com.example.riverpilot.helpassistant.data.HelpMessage
import com.example.riverpilot.helpassistant.data.HelpRepository

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * HelpAssistantViewModel — chat stanje za `HelpAssistantScreen`. Drži messages listu, sending stanje, error stanje i
 * historyLoaded flag. Pure-Kotlin (bez AndroidX lifecycle) — korutine se pokreću u prosleđenom [scope].
 *
 * **Pipeline:**
 *  - `loadHistory(force=false)`: poziva `repo.history()` samo na prvom pozivu (ili uz `force=true`).
 *  - `ask(text, isVoice)`: lokalno (optimistično) dodaje user poruku, pa `repo.ask()`. Pri uspehu dodaje assistant
 *    poruku u chat listu. Greška postavlja `error` state i dodaje assistant-side fallback poruku
 *    "Izvini kapetane..." tako da chat istorija ostane konzistentna.
 *  - `clearError()`: briše `error` state.
 */
class HelpAssistantViewModel(
    private val scope: CoroutineScope,
    private val repo: HelpRepository,
    private val licenseKeyGetter: () -> String,
    private val userNameGetter: () -> String,
    private val vesselNameGetter: () -> String,
) {
    private val _messages = MutableStateFlow<List<HelpMessage>>(emptyList())
    val messages: StateFlow<List<HelpMessage>> = _messages.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _historyLoaded = MutableStateFlow(false)

    /** `true` kada je istorija učitana ili preskočena (nema license key-a). */
    val historyLoaded: StateFlow<Boolean> = _historyLoaded.asStateFlow()

    /**
     * Učitava chat istoriju sa servera samo na prvom pozivu (`_historyLoaded.value` postaje `true`).
     * `force=true` ponovo učitava istoriju i kada je već učitana.
     */
    fun loadHistory(force: Boolean = false) {
        if (_historyLoaded.value && !force) return
        val key = licenseKeyGetter()
        // A blank key still sets the loaded flag, so a screen waiting on it does not stay waiting.
        if (key.isBlank()) {
            // No license key — nothing to fetch
            _historyLoaded.value = true
            return
        }
        scope.launch {
            val history = repo.history(key)
            // Replace whole list with server-truth, but only if it isn't shorter than the local list
            // (avoid dropping local messages the server doesn't have yet).
            if (history.isNotEmpty() && _messages.value.size <= history.size) {
                _messages.value = history
            }
            // Marked loaded even when the server list is empty or was discarded, so later
            // non-forced calls do not fetch again.
            _historyLoaded.value = true
        }
    }

    /**
     * Send a user question. Appends it optimistically to the chat for instant feedback, then asks the server in the
     * background; `sending` flips back to false when the call completes. Error branch sets `error` and appends a
     * fallback assistant message ("Izvini kapetane, trenutno ne mogu...") so chat conversation stays coherent.
     */
    fun ask(text: String, isVoice: Boolean) {
        // The trimmed text is both shown in the chat and sent to the server.
        val msg = text.trim()
        // Whitespace-only input is ignored, and so is any call while a request is in flight, so
        // only one ask runs at a time.
        if (msg.isEmpty() || _sending.value) return

        _error.value = null
        _sending.value = true

        // Optimistic append user message
        _messages.value = _messages.value + HelpMessage(role = "user", text = msg, isVoice = isVoice, timestamp = Instant.now().toString())

        scope.launch {
            // The getters are read at send time, so the current license, user and vessel values
            // are used.
            val result = repo.ask(
                licenseKey = licenseKeyGetter(),
                userName = userNameGetter(),
                vesselName = vesselNameGetter(),
                messageText = msg,
                isVoice = isVoice,
            )
            // This is cleared before either branch appends its message, so the next ask is
            // accepted once the reply or fallback is in the list.
            _sending.value = false
            // A response marked ok but with a blank answer still takes the error branch.
            if (result.ok && !result.answer.isBlank()) {
                _messages.value = _messages.value + HelpMessage(
                    role = "assistant",
                    text = result.answer,
                    timestamp = Instant.now().toString(),
                )
            } else {
                // Falls back to a generic text when the server gives no error message.
                _error.value = result.error.ifBlank { "Nije moguće dobiti odgovor" }
                _messages.value = _messages.value + HelpMessage(
                    role = "assistant",
                    text = "Izvini kapetane, trenutno ne mogu da dođem do odgovora. Pokušaj ponovo za koji trenutak — tvoje pitanje je sačuvano.",
                    timestamp = Instant.now().toString(),
                )
            }
        }
    }

    fun clearError() { _error.value = null }
}
