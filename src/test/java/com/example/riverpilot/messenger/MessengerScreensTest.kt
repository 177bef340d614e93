package com.example.riverpilot.messenger

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.ui.Kanal77InfoScreen
import com.example.riverpilot.messenger.ui.Kanal77Screen
import com.example.riverpilot.messenger.ui.PrivatniKanalScreen
import com.example.riverpilot.ui.await
import com.example.riverpilot.ui.ScreenTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Kanal 77 tab and the private channel, on the licence of K-luka, with Sara's group and contact on the server. */
@RunWith(RobolectricTestRunner::class)
class MessengerScreensTest : ScreenTest() {
    /**
     * Both captains are registered and Luka's licence is cached, so every screen here acts as
     * K-luka.
     */
    override fun setUp() {
        runBlocking {
            repo.syncOnboardingProfile("K-sara", "dev-sara", "Sara", "Brod Sara", "", 0.0, 0)
            repo.syncOnboardingProfile("K-luka", "dev-luka", "Luka", "Brod Luka", "", 0.0, 0)
            repo.saveLicenseCache(LicenseInfo("lic-luka", "K-luka", "Luka", listOf(AppModule.BASIC), expiresAt = null, cachedAt = 1L))
        }
    }

    @Test
    fun anInviteAcceptedOnTheKanal77TabAddsTheGroup() {
        // `!!` fails the test at once if the server refuses to create the group.
        val group = runBlocking { repo.createGroup("K-sara", "Sava 2026", "", "invite_only")!! }
        runBlocking { repo.inviteToGroup("K-sara", group.id, "K-luka") }
        var opened: Pair<String, String>? = null
        // The sixth callback is the one that opens a group; it records the id and name it was
        // given.
        compose.setContent { RpTheme { Kanal77Screen(vm, {}, { _, _ -> }, {}, {}, { id, name -> opened = id to name }, {}) } }
        // The "Prihvati" button exists only once the pending invite has been loaded.
        await { vm.messengerPending.value.pendingGroupInvites.firstOrNull() }
        compose.onNodeWithText("Prihvati").performClick()
        // The invite's card goes once the pending list is read again; then the group's row alone holds its name.
        await { vm.myGroups.value.firstOrNull { it.id == group.id }?.takeIf { vm.messengerPending.value.pendingGroupInvites.isEmpty() } }
        compose.onNodeWithText("Sava 2026").performClick()
        assertEquals(group.id to "Sava 2026", opened)
    }

    @Test
    fun thePrivateChannelListsAContactAndOpensTheChat() {
        runBlocking {
            repo.sendContactRequest("K-sara", "K-luka")
            // Sara's request shows in Luka's contacts; its contactId is what respondContact
            // accepts.
            val request = repo.getContacts("K-luka")!!.single { it.key == "K-sara" }
            repo.respondContact("K-luka", request.contactId, true)
        }
        var opened: Pair<String, String>? = null
        compose.setContent { RpTheme { PrivatniKanalScreen(vm, {}, { key, name -> opened = key to name }, {}, {}) } }
        // Until the list shows it, the contacts are asked for again: the screen asks once, when it is
        // composed with the licence loaded, and the list read from the store can miss that one answer.
        await { vm.contacts.value.firstOrNull { it.key == "K-sara" } ?: null.also { vm.loadContacts() } }
        compose.onNodeWithText("Sara").performClick()
        assertEquals("K-sara" to "Sara", opened)
    }

    @Test
    fun anInviteSentFromTheGroupInfoReachesTheInvitedCaptain() {
        val group = runBlocking {
            repo.sendContactRequest("K-sara", "K-luka")
            repo.respondContact("K-luka", repo.getContacts("K-luka")!!.single { it.key == "K-sara" }.contactId, true)
            // Luka owns the group, and Sara is already his contact, so she can appear in the
            // invite list.
            repo.createGroup("K-luka", "Tisa 2026", "", "invite_only")!!
        }
        compose.setContent { RpTheme { Kanal77InfoScreen(vm, group.id, {}, {}) } }
        await { vm.licenseInfo.value }
        compose.onNodeWithText("➕ Pozovi kapetana").performClick()
        // Same re-ask as in the private channel test: the one contacts answer can be missed.
        await { vm.contacts.value.firstOrNull { it.key == "K-sara" } ?: null.also { vm.loadContacts() } }
        compose.onNodeWithText("Pozovi").performClick()
        // The invite is checked on the server from Sara's side, not through this view model.
        await { runBlocking { repo.getMessengerPending("K-sara") }.pendingGroupInvites.firstOrNull { it.id == group.id } }
    }
}
