package com.example.riverpilot.messenger

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.ui.Kanal77Screen
import com.example.riverpilot.messenger.ui.PrivatniKanalScreen
import com.example.riverpilot.ui.await
import com.example.riverpilot.ui.ScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Kanal 77 tab and the private channel, on the licence of K-ivo, with Ana's group and contact on the server. */
@RunWith(RobolectricTestRunner::class)
class MessengerScreensTest : ScreenTest() {
    override fun setUp() {
        runBlocking {
            repo.syncOnboardingProfile("K-ana", "dev-ana", "Ana", "Brod Ana", "", 0.0, 0)
            repo.syncOnboardingProfile("K-ivo", "dev-ivo", "Ivo", "Brod Ivo", "", 0.0, 0)
            repo.saveLicenseCache(LicenseInfo("lic-ivo", "K-ivo", "Ivo", listOf(AppModule.BASIC), expiresAt = null, cachedAt = 1L))
        }
    }

    @Test
    fun anInviteAcceptedOnTheKanal77TabAddsTheGroup() {
        val group = runBlocking { repo.createGroup("K-ana", "Sava 2026", "", "invite_only")!! }
        runBlocking { repo.inviteToGroup("K-ana", group.id, "K-ivo") }
        var opened: Pair<String, String>? = null
        compose.setContent { RpTheme { Kanal77Screen(vm, {}, { _, _ -> }, {}, {}, { id, name -> opened = id to name }, {}) } }
        await { vm.messengerPending.value.pendingGroupInvites.firstOrNull() }
        compose.onNodeWithText("Prihvati").performClick()
        await { vm.myGroups.value.firstOrNull { it.id == group.id } }
        compose.onNodeWithText("Sava 2026").performClick()
        assertEquals(group.id to "Sava 2026", opened)
    }

    @Test
    fun thePrivateChannelListsAContactAndOpensTheChat() {
        runBlocking {
            repo.sendContactRequest("K-ana", "K-ivo")
            val request = repo.getContacts("K-ivo")!!.single { it.key == "K-ana" }
            repo.respondContact("K-ivo", request.contactId, true)
        }
        var opened: Pair<String, String>? = null
        compose.setContent { RpTheme { PrivatniKanalScreen(vm, {}, { key, name -> opened = key to name }, {}, {}) } }
        await { vm.contacts.value.firstOrNull { it.key == "K-ana" } }
        compose.onNodeWithText("Ana").performClick()
        assertEquals("K-ana" to "Ana", opened)
    }
}
