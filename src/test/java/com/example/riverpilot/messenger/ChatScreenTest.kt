/*
 * Drives the direct chat screen as the cached captain K-nina writing to K-petar. The recipient's
 * server profile and the sender's licence are set up first, and the screen is composed only once
 * the view model holds the licence. A typed and sent message must then reach the view model's
 * direct messages and show as a list item.
 */
package com.example.riverpilot.messenger

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.ui.ChatScreen
import com.example.riverpilot.messenger.ui.ChatType
import com.example.riverpilot.ui.await
import com.example.riverpilot.ui.ScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat screen on a cached licence, talking to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest : ScreenTest() {

    @Test
    fun aSentMessageShowsInTheList() {
        runBlocking {
            // K-petar gets a server profile so the chat has a recipient to send to.
            repo.syncOnboardingProfile("K-petar", "dev-petar", "Petar", "Brod Petar", "", 0.0, 0)
            repo.saveLicenseCache(LicenseInfo("lic-nina", "K-nina", "Nina", listOf(AppModule.BASIC), expiresAt = null, cachedAt = 1L))
        }
        // await re-runs its block until it gives a non-null value, which here means the cached
        // licence has been loaded.
        await { vm.licenseInfo.value }
        compose.setContent { RpTheme { ChatScreen(vm, ChatType.DIRECT, "K-petar", "Petar", onNavigateBack = {}) } }

        compose.onNode(hasSetTextAction()).performTextInput("Pristajem u 18h")
        compose.onNodeWithContentDescription("Pošalji poruku").performClick()
        await { vm.directMessages.value.firstOrNull { it.text == "Pristajem u 18h" } }
        // The input field held this text when it was typed, so nodes with a set-text action are
        // excluded and only the message in the list can match.
        compose.onNode(hasText("Pristajem u 18h") and !hasSetTextAction()).assertIsDisplayed()
    }
}
