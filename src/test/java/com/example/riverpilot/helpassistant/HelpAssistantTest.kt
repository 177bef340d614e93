package com.example.riverpilot.helpassistant

import androidx.test.core.app.ApplicationProvider
import com.example.riverpilot.helpassistant.data.HelpRepository
import com.example.riverpilot.helpassistant.ui.HelpAssistantViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Backend

@RunWith(RobolectricTestRunner::class)
class HelpAssistantTest {
    private val repo = HelpRepository(ApplicationProvider.getApplicationContext())

    private fun viewModel(key: String) =
        HelpAssistantViewModel(CoroutineScope(SupervisorJob() + Dispatchers.IO), repo, { key }, { "Marko" }, { "Sava" })

    @Before
    fun startBackend() = Backend.start()

    @Test
    fun anAnswerComesBackAndBothSidesStandInTheHistory() = runBlocking {
        val vm = viewModel("K-help")
        vm.ask("Kako da uključim nautičke karte?", isVoice = true)
        val chat = withTimeout(20_000) { vm.messages.first { it.size == 2 } }
        assertEquals("user", chat[0].role)
        assertTrue(chat[1].text.startsWith("Nautičke karte"))

        val later = viewModel("K-help")
        later.loadHistory()
        val history = withTimeout(20_000) { later.messages.first { it.isNotEmpty() } }
        assertEquals(listOf("user" to "Kako da uključim nautičke karte?", "assistant" to chat[1].text), history.map { it.role to it.text })
        assertTrue(history[0].isVoice)
        assertEquals(emptyList<Any>(), repo.history("K-nobody"))
    }
}
