/*
 * Tests the messenger through `AppViewModel`, with one captain on a view model and the other
 * captains acting through the repository against the server. `registerCaptains` syncs three
 * onboarding profiles before each test, so the server knows `K-ana`, `K-ivo` and `K-mara`.
 * `captain` caches a licence for one key, then builds a view model and waits until it has loaded
 * that licence. Each test drives actions on that view model. Results are checked through its state
 * flows or through repository calls made as another captain.
 */
package com.example.riverpilot.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.messenger.data.GroupInfo
import com.example.riverpilot.messenger.ui.ChatType
import com.example.riverpilot.messenger.ui.GroupMemberInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.Backend

/** The messenger through the view model, one captain on the app and the others on the server. */
@RunWith(RobolectricTestRunner::class)
class MessengerTest : ViewModelTest() {

    @Before
    fun registerCaptains() {
        // The server knows captains by the profiles they sent.
        runBlocking {
            listOf("K-ana" to "Ana", "K-ivo" to "Ivo", "K-mara" to "Mara").forEach { (key, name) ->
                repo.syncOnboardingProfile(key, "dev-$key", name, "Brod $name", "", 0.0, 0)
            }
        }
    }

    /** The app's view model on the licence of [key], cached by the test. */
    private fun captain(key: String): AppViewModel {
        runBlocking { repo.saveLicenseCache(LicenseInfo("lic-$key", key, key, listOf(AppModule.BASIC), expiresAt = null, cachedAt = 1L)) }
        // The view model is built after the cache is written, so it loads this key's licence. The
        // type argument is needed because the block returns the licence itself.
        return viewModel().also { vm -> await<LicenseInfo> { vm.licenseInfo.value } }
    }

    @Test
    fun aDirectMessageComesBackAndAnOfflineOneIsSentWhenTheNetworkReturns() {
        val vm = captain("K-ana")
        // Loads K-ivo's conversation so the sent message can show in `directMessages`.
        vm.loadDirectMessages("K-ivo")
        vm.sendMessage(ChatType.DIRECT, "K-ivo", "Pristajem u 18h", "caskanje", 44.8, 20.4) {}
        await { vm.directMessages.value.firstOrNull { it.text == "Pristajem u 18h" } }

        // `registerNetworkCallback` must run before the shadow is asked for callbacks. `single()`
        // requires exactly one to be registered.
        vm.registerNetworkCallback()
        val network = ShadowNetwork.newInstance(1)
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // The network is reported lost and the listed hosts are made to fail, so the second
        // message cannot go out at once.
        callback.onLost(network)
        Backend.failingHosts += listOf("www.portal.example", "127.0.0.1")
        var queued: Boolean? = null
        vm.sendMessage(ChatType.DIRECT, "K-ivo", "Kasnim pola sata", "upozorenje", 44.8, 20.4) { queued = it }
        // Waits only until the send has called back, whatever the Boolean says.
        await { queued }
        // Failures are cleared before the network returns. A capabilities change carrying
        // `NET_CAPABILITY_INTERNET` is what triggers sending the waiting message.
        Backend.failingHosts.clear()
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        callback.onCapabilitiesChanged(network, internet)
        // Read from the server as K-ivo: both messages, in the order they were sent.
        val received = await { runBlocking { repo.getDirectMessages("K-ivo", "K-ana") }?.takeIf { it.size == 2 } }
        assertEquals(listOf("Pristajem u 18h", "Kasnim pola sata"), received.map { it.text })
        vm.unregisterNetworkCallback()
    }

    @Test
    fun aContactRequestAcceptedShowsOnBothSides() {
        assertTrue(runBlocking { repo.sendContactRequest("K-ana", "K-ivo") })
        val vm = captain("K-ivo")
        // Until the list shows it, the contacts are asked for again.
        val request = await { vm.contacts.value.firstOrNull { it.key == "K-ana" && it.direction == "received" } ?: null.also { vm.loadContacts() } }
        vm.acceptContact(request.contactId)
        await { vm.contacts.value.firstOrNull { it.key == "K-ana" && it.status == "accepted" } ?: null.also { vm.loadContacts() } }
        // The sender's side is checked on the server through K-ana's own contacts.
        assertEquals("accepted", runBlocking { repo.getContacts("K-ana") }!!.single { it.key == "K-ivo" }.status)
    }

    @Test
    fun aGroupIsCreatedJoinedTalkedInAndLeft() {
        val vm = captain("K-ana")
        var group: GroupInfo? = null
        // K-ana's view model creates the group. The callback hands over the created `GroupInfo`
        // for its id.
        vm.createGroup("Dunav 2026", "Plovimo zajedno", "invite_only") { group = it }
        val id = await { group }.id
        listOf("K-ivo", "K-mara").forEach { key ->
            var invited: Boolean? = null
            vm.inviteToGroup(id, key) { ok, _ -> invited = ok }
            assertTrue(await { invited })
            // Each invitee accepts through the repository as themselves.
            assertTrue(runBlocking { repo.respondGroupInvite(key, id, true) })
        }
        assertTrue(runBlocking { repo.sendGroupMessage("K-ivo", id, "Zdravo svima", "caskanje") })
        vm.loadGroupMessages(id)
        await { vm.groupMessages.value.firstOrNull { it.text == "Zdravo svima" } }

        var kicked: Boolean? = null
        // After K-mara is kicked and K-ivo leaves, the owner K-ana is the only member left.
        vm.kickMember(id, "K-mara") { kicked = it }
        assertTrue(await { kicked })
        runBlocking { repo.leaveGroup("K-ivo", id) }
        var members: List<GroupMemberInfo>? = null
        vm.loadGroupDetail(id) { _, m -> members = m }
        assertEquals(listOf("K-ana" to "owner"), await { members }.map { it.key to it.role })
    }
}
