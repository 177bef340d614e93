package com.example.riverpilot.ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.example.riverpilot.data.AppRepository
import com.example.riverpilot.data.dataStore
import io.moquette.broker.Server
import java.net.ServerSocket
import java.util.Calendar
import java.util.Properties
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import stubs.Backend
import stubs.EspDevice

/**
 * Settings persist across tests in one process: each test that creates the view model starts from
 * these, with no licence and the devices on [device], so no stream goes to a built-in address, and
 * with the phone's location permission granted, as a new user before the intro and the onboarding.
 */
fun resetSettings(repo: AppRepository, device: EspDevice): Unit = runBlocking {
    // Starts the backend once per process; later calls return at once.
    Backend.start()
    repo.clearLicenseCache()
    repo.saveIp(device.address)
    repo.saveSonarIp(device.address)
    repo.saveBatterySource("LOCAL_SSE")
    repo.saveSonarSource("LOCAL_ESP")
    repo.saveLocationSource("PHONE_INTERNAL")
    repo.saveDemoMode(false)
    repo.saveVoiceAssistantEnabled(false)
    repo.saveCriticalDepth(1.2)
    repo.context.dataStore.edit {
        // Both flags are false, so the intro and the onboarding run as for a first start.
        it[repo.ONBOARDING_DONE_KEY] = false; it[repo.INTRO_SEEN_KEY] = false
        // What the start fetches from the server is fetched anew.
        listOf(repo.SYSTEM_CONFIG_CACHED_AT_KEY, repo.GEMINI_API_KEY_KEY, repo.THEME_CONFIG_KEY, repo.COUNTRY_CODE_KEY, repo.COUNTRY_USER_SELECTED_KEY).forEach { key -> it.remove(key) }
    }
    clearRiCache(repo.context)
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // FileProvider keeps its authority's folders in a static map, and the activity's default view-model factory the
    // first Application it was given, while each test has an Application and a data folder of its own.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** Sends the phone's GPS fix at [lat], [lon] (speed in m/s, taken at [time]) until the view model's position shows it. */
fun feedPosition(app: Application, vm: AppViewModel, lat: Double, lon: Double, speed: Float = 0f, time: Long = System.currentTimeMillis()) {
    val phone = shadowOf(app.getSystemService(LocationManager::class.java))
    // The time is also the fix's elapsed-realtime clock. Fixes fed in one test must be at least a
    // second apart in time, or the later ones are dropped.
    val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; this.speed = speed; this.time = time }
    // Once the view model listens, one fix is one delivery; the location manager takes fixes at
    // most once a second, by their clock.
    await { phone.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).takeIf { it.isNotEmpty() } }
    phone.simulateLocation(fix.apply { elapsedRealtimeNanos = time * 1_000_000 })
    // Exact double comparison works here because the same values pass through unchanged.
    await { vm.uiState.value.takeIf { it.latitude == lat && it.longitude == lon } }
}

/** Waits until the start has stored the server's system config, which brings broker settings: a test's own go after it. */
fun awaitSystemConfig(repo: AppRepository) = await { runBlocking { repo.context.dataStore.data.first()[repo.SYSTEM_CONFIG_CACHED_AT_KEY] } }

/** Saves settings while the view model runs: on another thread, as a write from the main thread can wait on its looper. */
fun saveWhileRunning(save: suspend () -> Unit) {
    // Runs the save on its own thread and waits until that thread ends, while the main looper
    // keeps running.
    val writer = thread { runBlocking { save() } }
    await { writer.takeIf { !it.isAlive } }
}

/** Noon of [day], of another day of its month (the 1st, or the 2nd when [day] is the 1st) and of [day] a year before. */
fun noonsAround(day: Calendar): List<Long> = listOf<Calendar.() -> Unit>(
    {}, { set(Calendar.DAY_OF_MONTH, if (day.get(Calendar.DAY_OF_MONTH) == 1) 2 else 1) }, { add(Calendar.YEAR, -1) },
).map { (day.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); it() }.timeInMillis }

/** An MQTT broker on a free port of 127.0.0.1, with that port. */
fun startBroker(): Pair<Server, Int> {
    // The socket is closed before the broker binds, so its port is free to reuse.
    val port = ServerSocket(0).use { it.localPort }
    return Server().apply {
        startServer(Properties().apply {
            setProperty("host", "127.0.0.1"); setProperty("port", "$port")
            // Anonymous clients are allowed and nothing is persisted, so no state is carried into
            // the next test.
            setProperty("allow_anonymous", "true"); setProperty("persistence_enabled", "false")
        })
    } to port
}

/** Runs the main looper, where the view model's coroutines resume, until [read] gives a value. */
fun <T> await(read: () -> T?): T {
    // Each wait gets 20 s, polled every 50 ms. Running out throws AssertionError and fails the
    // test.
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        // Runs the main looper's queued tasks before each read, or results posted there would
        // never arrive.
        shadowOf(Looper.getMainLooper()).idle()
        read()?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/**
 * Around a Compose rule on ComponentActivity: the activity made known to the package manager and
 * the settings reset (then [setUp]) before the rule starts it.
 */
fun screenRules(app: Application, repo: AppRepository, device: EspDevice, compose: TestRule, setUp: () -> Unit = {}): RuleChain =
    RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Robolectric can start ComponentActivity only once the package manager knows it.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            // Reset comes before setUp, so a test's own setUp overrides the defaults.
            resetSettings(repo, device)
            setUp()
        }
    }).around(compose)

/**
 * RiverInfo keeps its types' version in a DataStore of its own, which outlives a test like the
 * settings do, while each test's database starts empty: clear it so the types are fetched again.
 */
@Suppress("UNCHECKED_CAST")
fun clearRiCache(context: Context): Unit = runBlocking {
    val store = Class.forName("com.example.riverpilot.riverinfo.data.RiRepositoryKt")
        .getDeclaredMethod("getRiDataStore", Context::class.java).apply { isAccessible = true }
        .invoke(null, context) as DataStore<Preferences>
    store.edit { it.clear() }
}

/** A Compose test of screens on the app's view model, with the stand-ins up and the settings reset. */
abstract class ScreenTest {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val repo = AppRepository(app)
    /**
     * Fields are set at construction, so the device is up before the rules run.
     */
    protected val device = EspDevice().start()
    protected val compose = createAndroidComposeRule<ComponentActivity>()

    /** Runs after the settings are reset, before the screens' activity starts. */
    protected open fun setUp() {}

    @get:Rule
    val rules: RuleChain = screenRules(app, repo, device, compose) { setUp() }

    /** The view model as the activity holds it. */
    protected val vm by lazy { ViewModelProvider(compose.activity, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java] }

    @After
    fun stopDevice() = device.stop()
}

/** A test of the view model as `by viewModels()` makes it, with the stand-ins up and the settings reset. */
abstract class ViewModelTest {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected val repo = AppRepository(app)
    protected val device = EspDevice().start()
    /**
     * A store of the test's own, so clear() ends the view model's coroutines after each test.
     */
    private val store = ViewModelStore()

    /** The view model, cleared after the test. */
    protected fun viewModel(): AppViewModel = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]

    @Before
    fun resetForTest() = resetSettings(repo, device)

    @After
    fun clearViewModel() {
        store.clear()
        device.stop()
        // Hosts a test made fail would otherwise fail for every later test in the process.
        Backend.failingHosts.clear()
    }
}
