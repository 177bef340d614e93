/*
 * Drives MainActivity under Robolectric, starting from a chosen cached licence. AppStartTest
 * builds the shared setup: a rule chain from screenRules that, before launch, caches the licence
 * and marks intro and onboarding done only when a licence is given, runs the subclass's seed hook,
 * and fixes the bottom-navigation items. The ESP device started in the constructor is stopped
 * after each test. Subclasses wait for screen text with waitForText and check the new-user path,
 * the crash handler across activity recreation, the tabs and screens a licence opens, the session
 * record, and the update download.
 */
package com.example.riverpilot

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.AppRepository
import com.example.riverpilot.data.AppSessionManager
import com.example.riverpilot.data.LicenseInfo
import com.example.riverpilot.ui.AppViewModel
import com.example.riverpilot.ui.await
import com.example.riverpilot.ui.screenRules
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import stubs.EspDevice

/** The app as it starts with [licence] cached (none: a new user), with the stand-ins up. */
abstract class AppStartTest(private val licence: LicenseInfo?) {
    /**
     * Each test gets a new instance, so these are built afresh per test. The device starts at
     * construction, before the rules launch the activity.
     */
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val repo = AppRepository(app)
    private val device = EspDevice().start()
    protected val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = screenRules(app, repo, device, compose) {
        runBlocking {
            // With no licence, nothing is marked seen, so the app opens on its first-run flow.
            licence?.let { repo.saveLicenseCache(it); repo.setIntroSeen(); repo.setOnboardingCompleted() }
            // seed runs after the licence is cached and before launch, inside the same blocking
            // call.
            seed()
            // Fixing the bottom items keeps the tabs the same in every test, whatever defaults the
            // store would give.
            repo.saveBottomNavItems(setOf("battery", "route-planner", "kanal77"))
        }
    }

    /** Runs before the app starts, after the settings are reset. */
    protected open suspend fun seed() {}

    /**
     * Lazy, because the activity exists only once the rule has launched it. The provider returns
     * the activity's own view model, the same one the screens use.
     */
    protected val vm by lazy { ViewModelProvider(compose.activity)[AppViewModel::class.java] }

    @After
    fun stopDevice() = device.stop()

    /**
     * Polls the semantics tree for up to 20 seconds. waitUntil throws a timeout error if no node
     * shows the text, failing the test.
     */
    protected fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}

@RunWith(RobolectricTestRunner::class)
class NewUserStartTest : AppStartTest(null) {
    @Test
    fun aNewUserSeesTheIntroThenWithoutALicenceTheLicenceScreen() {
        // The intro's skip button is the first text that proves the app has started as a new user.
        waitForText("Preskoči")
        compose.onNodeWithText("Preskoči").performClick()
        // The settings store is written off the main thread, which the screens' collectors share.
        Thread { runBlocking { repo.setOnboardingCompleted() } }.start()
        waitForText("Aktiviraj licencu")
    }

    @Test
    fun aRecreatedActivityLeavesTheCrashHandlerWithTheDelegateItFound() {
        // The handler in place before the test is kept so the finally block can put it back.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val delegated = mutableListOf<Throwable>()
        try {
            // Every crash the recorded handler receives is collected, so the check below can count
            // deliveries.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> delegated += e }
            // Each start of the activity installs the crash handler: the first over the handler just set, the second over itself.
            compose.activityRule.scenario.recreate()
            compose.activityRule.scenario.recreate()
            // One crash sent to whatever handler is installed after two recreations must reach the
            // recorded handler exactly once. A list with the crash twice would mean the handler
            // installed over itself delivers twice.
            val crash = IllegalStateException("recreated")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(listOf(crash), delegated)
        } finally {
            // Restoring the default handler keeps the test's recorder from catching crashes in
            // later tests in the same JVM.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}

/** A licence with the messenger and route planning, no battery. */
@RunWith(RobolectricTestRunner::class)
class LicensedAppTest : AppStartTest(LicenseInfo("lic-main", "K-main", "Ivo", listOf(AppModule.MESSENGER, AppModule.ROUTE_PLANNING), expiresAt = null, cachedAt = 1L)) {
    @Test
    fun theDashboardAndTheTabsItsModulesAllow() {
        waitForText("▶ Započni plovidbu")
        val tabs = listOf("Kontrolna tabla", "Baterija", "Planiranje rute", "Kanal 77")
        // Of the four labels, only the battery one is expected absent. It is in the saved bottom
        // items, so its absence shows the licence's modules decide which tabs appear.
        assertEquals(listOf(true, false, true, true), tabs.map { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() })
    }

    @Test
    fun theSessionRecordCarriesTheCachedLicencesKey() {
        // The session UUID is private, so it is read through reflection from the view model's
        // session manager.
        val uuid = AppSessionManager::class.java.getDeclaredField("sessionUuid").apply { isAccessible = true }
        // await polls until the sessions collection holds the record with this UUID and returns
        // it.
        val record = await { Backend.collections["app_sessions"]?.toList()?.find { it["session_uuid"].asString == uuid.get(vm.sessionManager) } }
        assertEquals("K-main", record["license_key"].asString)
    }

    /**
     * Both profiles are synced first, so each key exists before the contact request.
     */
    override suspend fun seed() {
        repo.syncOnboardingProfile("K-mara", "dev-mara", "Mara", "Brod Mara", "", 0.0, 0)
        repo.syncOnboardingProfile("K-main", "dev-main", "Ivo", "Brod Ivo", "", 0.0, 0)
        // The guard skips the request, the acceptance and the group when the two keys are already
        // contacts, so the seed can run on data left by an earlier test.
        if (repo.getContacts("K-main")!!.none { it.key == "K-mara" }) {
            repo.sendContactRequest("K-mara", "K-main")
            // K-main accepts, passing true, the request found by its contact id.
            repo.respondContact("K-main", repo.getContacts("K-main")!!.single { it.key == "K-mara" }.contactId, true)
            // The group created here is the one everyRouteOpensItsScreen opens by name.
            repo.createGroup("K-main", "Drina", "", "invite_only")
        }
    }

    private fun open(label: String, expected: String) {
        waitForText(label)
        // Labels in a scrolling list are brought into view first.
        compose.onAllNodesWithText(label).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        waitForText(expected)
    }

    private fun back(expected: String) {
        // The back press goes through the activity's dispatcher on the UI thread, as a system back
        // would.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText(expected)
    }

    @Test
    fun everyRouteOpensItsScreen() {
        open("⚙", "Podešavanja")
        open("Statistika", "Dnevnici plovidbe"); back("Podešavanja")
        open("Istorija baterije", "Today"); back("Podešavanja")
        open("Planer rute", "Uvezi rutu (GPX, KML, CSV)"); back("Podešavanja")
        open("Privatni kanal (SOS)", "Mara")
        open("Mara", "Poruka..."); back("Kontakti")
        open("Kontakti", "Moji kontakti")
        // This control is found by content description rather than text.
        compose.onNodeWithContentDescription("Initiate").performClick(); waitForText("Pronađi kapetana")
        // Three backs unwind contacts, the private-channel screen and the help screen in turn.
        back("Moji kontakti"); back("Pomoć"); back("Podešavanja")
        open("Kanal 77 grupe", "Moje (1)")
        open("Drina", "Poruka..."); back("Moje (1)")
        open("Info", "Članovi"); back("Moje (1)")
        open("+ Nova", "Nova Kanal 77 grupa"); back("Moje (1)"); back("Podešavanja"); back("▶ Započni plovidbu")
        open("Kanal 77", "Grupe"); open("Kontrolna tabla", "▶ Započni plovidbu")
        open("?", "RiverPilot pomoćnik"); back("▶ Započni plovidbu")
        open("📍", "Prijave u blizini")
        open("+ Prijavi", "Prijavi informaciju")
    }
}

/** The update that the stand-in offers (build 364 on the main channel; this app is 363). */
@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest : AppStartTest(LicenseInfo("lic-upd", "K-upd", "Eva", listOf(AppModule.BASIC), expiresAt = null, cachedAt = 1L)) {
    @Test
    fun theOfferedUpdateDownloadsAndOpensTheInstaller() {
        waitForText("Nova verzija dostupna")
        compose.onNodeWithText("Preuzmi i instaliraj").performClick()
        // await returns once the view model exposes the installer intent, which it does only after
        // the download.
        await { vm.installerIntent.value }
        compose.waitForIdle()
        // The permission request started first; the installer follows the download.
        val installer = generateSequence { shadowOf(compose.activity).nextStartedActivity }.single { it.action == Intent.ACTION_VIEW }
        // The APK is offered through the FileProvider path under apk_downloads, not as a file URI.
        assertEquals("content://com.example.riverpilot.fileprovider/apk_downloads/RiverPilot-update.apk", installer.data.toString())
        // Reading the whole file through the content resolver proves the URI resolves and that the
        // download holds 262144 bytes.
        assertEquals(262144, vm.application.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes().size })
    }
}
