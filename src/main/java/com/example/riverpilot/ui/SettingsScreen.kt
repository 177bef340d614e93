/*
 * Lays out the settings as one scrolling column in which most controls read a value collected from
 * the view model or the repository. They write back through save, which launches a repository
 * setter in the view model's scope. Chip rows and switches hold no state of their own: they show
 * what the flows return, so a tap shows only once its value is collected again. Text and number
 * fields keep their own text, which rememberEdited or NumberSetting's effect replaces when the
 * stored value changes.
 */
package com.example.riverpilot.ui

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewModelScope
import com.example.riverpilot.R
import com.example.riverpilot.data.ALL_OPTIONAL_NAV_ITEMS
import com.example.riverpilot.data.AppModule
import com.example.riverpilot.data.AppRepository
import com.example.riverpilot.data.BuildChannel
import com.example.riverpilot.data.ConnectionProfile
import com.example.riverpilot.data.ContrastColor
import com.example.riverpilot.data.Country
import com.example.riverpilot.data.MapSource
import com.example.riverpilot.data.PanelConfig
import com.example.riverpilot.data.SpeedUnit
import com.example.riverpilot.data.VesselSize
import com.example.riverpilot.data.VesselType
import com.example.riverpilot.data.VoiceReportConfig
import com.example.riverpilot.data.WeatherSource
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.designsystem.RpThemeMode
import com.example.riverpilot.telemetry.data.GpsLink
import com.example.riverpilot.telemetry.data.SonarSource
import com.example.riverpilot.telemetry.data.TelemetrySource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Every stored setting, read as the view model holds it (or the repository, where the view model
 * keeps no copy) and written through the repository's setter; the collectors carry each change to
 * where it acts. The devices' addresses and the broker's fields are edited apart from what is stored
 * and saved together by "save and connect", once the addresses are checked; it then connects the
 * broker. The changelog opens in place of the list.
 */
@Composable
fun SettingsScreen(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onOpenStats: () -> Unit,
    onOpenBatteryHistory: () -> Unit,
    onOpenBatteryMonitor: () -> Unit,
    onOpenRoutePlanner: () -> Unit,
    onOpenSos: () -> Unit,
    onOpenKanal77GroupConfig: () -> Unit,
    onOpenKanal77Chat: () -> Unit,
) {
    // Plain remember, so an open changelog closes again if the activity is recreated.
    var showChangelog by remember { mutableStateOf(false) }
    // A module's screens are offered as the bottom bar offers its tab (battery, route planning, messenger),
    // again when the licence changes.
    viewModel.licenseInfo.collectAsState().value
    // Read once for the three messenger entries below; the licence read above makes this
    // recompose, and so re-evaluate, when the licence changes.
    val messenger = viewModel.isModuleEnabled(AppModule.MESSENGER)
    if (showChangelog) {
        ChangelogScreen(viewModel) { showChangelog = false }
    } else {
        // listOfNotNull drops each entry whose takeIf failed and keeps the rest in order.
        // Statistics and battery logs are always listed, while the battery monitor depends on
        // hasBattery rather than on a module.
        SettingsList(viewModel, onBack, { showChangelog = true }, listOfNotNull(
            stringResource(R.string.statistics) to onOpenStats,
            stringResource(R.string.nav_battery_logs) to onOpenBatteryHistory,
            (stringResource(R.string.battery) to onOpenBatteryMonitor).takeIf { viewModel.hasBattery() },
            (stringResource(R.string.nav_route_planner) to onOpenRoutePlanner).takeIf { viewModel.isModuleEnabled(AppModule.ROUTE_PLANNING) },
            ("Privatni kanal (SOS)" to onOpenSos).takeIf { messenger },
            ("Kanal 77 grupe" to onOpenKanal77GroupConfig).takeIf { messenger },
            (stringResource(R.string.kanal16) to onOpenKanal77Chat).takeIf { messenger },
        ))
    }
}

@Composable
private fun SettingsList(viewModel: AppViewModel, onBack: () -> Unit, onOpenChangelog: () -> Unit, screens: List<Pair<String, () -> Unit>>) {
    val repo = viewModel.repository
    // Each call starts its own coroutine in the view model's scope, so a write goes on after the
    // screen is left; only the steps inside one block are ordered against each other.
    fun save(block: suspend AppRepository.() -> Unit) { viewModel.viewModelScope.launch { repo.block() } }
    val state by viewModel.uiState.collectAsState()
    val licenseInfo by viewModel.licenseInfo.collectAsState()

    Column(
        Modifier
            .fillMaxSize()
            .background(RpTheme.colors.background)
            .verticalScroll(rememberScrollState())
            .padding(RpTheme.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm),
    ) {
        TextButton(onClick = onBack) { Text("← " + stringResource(R.string.back)) }
        Text(stringResource(R.string.settings), color = RpTheme.colors.textPrimary, style = RpTheme.type.titleLarge)

        // ── Sources ──
        SectionTitle(stringResource(R.string.battery_source_section))
        val batterySource by viewModel._batterySource.collectAsState()
        // Options pair an enum name, which is what gets saved, with its label; the chip whose name
        // equals the current value's name is selected.
        ChoiceSetting(TelemetrySource.entries.map { it.name to it.label }, batterySource.name) { save { saveBatterySource(it) } }
        SectionTitle(stringResource(R.string.sonar_source_section))
        val sonarSource by viewModel._sonarSource.collectAsState()
        ChoiceSetting(SonarSource.entries.map { it.name to it.label }, sonarSource.name) { save { saveSonarSource(it) } }
        SectionTitle(stringResource(R.string.gps_source))
        val locationSource by viewModel._locationSource.collectAsState()
        ChoiceSetting(
            listOf(LocationSource.PHONE_INTERNAL.name to stringResource(R.string.gps_internal_label), LocationSource.ESP_GPS.name to stringResource(R.string.gps_external_label)),
            locationSource.name,
        ) { save { saveLocationSource(it) } }
        // Until the flow's first value, the initial empty string matches no enum name, so no chip
        // is selected.
        val gpsLink by repo.gpsLinkFlow.collectAsState("")
        ChoiceSetting(GpsLink.entries.map { it.name to it.label }, gpsLink) { save { saveGpsLink(it) } }
        SectionTitle(stringResource(R.string.weather_source_section))
        val weatherSource by repo.weatherSourceFlow.collectAsState("")
        ChoiceSetting(WeatherSource.entries.map { it.name to it.label }, weatherSource) { save { saveWeatherSource(it) } }
        // Saved on every keystroke, like every TextSetting.
        TextSetting(stringResource(R.string.owm_api_key_label), repo.owmApiKeyFlow.collectAsState("").value) { save { saveOwmApiKey(it) } }
        SectionTitle("Profil veze")
        val profile by repo.connectionProfileFlow.collectAsState("")
        ChoiceSetting(ConnectionProfile.entries.map { it.name to "${it.icon} ${it.label}" }, profile) { save { saveConnectionProfile(it) } }
        TextSetting("SSID ESP pristupne tačke", repo.espApSsidFlow.collectAsState("").value) { save { saveEspApSsid(it) } }
        SwitchSetting("Demo režim", viewModel._demoMode.collectAsState().value) { save { saveDemoMode(it) } }

        // ── Devices ──
        SectionTitle(stringResource(R.string.esp32_config))
        val espIp = rememberEdited(viewModel._espIp.collectAsState().value)
        val sonarIp = rememberEdited(repo.sonarIpFlow.collectAsState("").value)
        // These hold string resource ids and are set only when the save button is pressed, so a
        // message stays until the next press even after the address is corrected.
        var espIpError by remember { mutableStateOf<Int?>(null) }
        var sonarIpError by remember { mutableStateOf<Int?>(null) }
        SettingField(stringResource(R.string.esp32_ip_label), espIp, hint = stringResource(R.string.esp32_ip_hint), error = espIpError)
        SettingField(stringResource(R.string.sonar_ip_label), sonarIp, hint = stringResource(R.string.sonar_ip_hint), error = sonarIpError)
        // Typing "0", a negative number or clearing the field shows the message and keeps the
        // depth last saved.
        NumberSetting(
            stringResource(R.string.sonar_critical_depth_label), repo.criticalDepthFlow.collectAsState(null).value,
            stringResource(R.string.sonar_critical_depth_hint), R.string.sonar_critical_depth_invalid,
        ) { save { saveCriticalDepth(it) } }

        // ── MQTT broker ──
        SectionTitle(stringResource(R.string.mqtt_broker_section))
        val host = rememberEdited(viewModel._mqttHost.collectAsState().value)
        val port = rememberEdited(viewModel._mqttPort.collectAsState().value)
        val user = rememberEdited(viewModel._mqttUser.collectAsState().value)
        val pass = rememberEdited(viewModel._mqttPass.collectAsState().value)
        val topic = rememberEdited(viewModel._mqttTopic.collectAsState().value)
        val sonarTopic = rememberEdited(viewModel._mqttSonarTopic.collectAsState().value)
        SettingField(stringResource(R.string.mqtt_host_label), host, hint = stringResource(R.string.mqtt_host_hint))
        // The port is kept and saved as text; the number keyboard is all that steers what is
        // typed.
        SettingField(stringResource(R.string.mqtt_port_label), port, KeyboardType.Number, stringResource(R.string.mqtt_port_hint))
        SettingField(stringResource(R.string.mqtt_user_label), user)
        SettingField(stringResource(R.string.mqtt_pass_label), pass, KeyboardType.Password)
        SettingField(stringResource(R.string.mqtt_topic_label), topic, hint = stringResource(R.string.mqtt_topic_hint))
        SettingField("Tema sonara", sonarTopic)
        Button(onClick = {
            espIpError = ipAddressError(espIp.value)
            sonarIpError = ipAddressError(sonarIp.value)
            if (espIpError == null && sonarIpError == null) save {
                // Trimmed because ipAddressError checked the trimmed text, so the stored address
                // is exactly what passed.
                saveIp(espIp.value.trim())
                saveSonarIp(sonarIp.value.trim())
                saveMqttHost(host.value)
                saveMqttPort(port.value)
                saveMqttUser(user.value)
                saveMqttPass(pass.value)
                saveMqttTopic(topic.value)
                saveMqttSonarTopic(sonarTopic.value)
                // Each save has reached its collector by now, so the broker is connected with them.
                viewModel.connectMqtt()
            }
        }) { Text(stringResource(R.string.save_connect)) }

        // ── Display ──
        SectionTitle(stringResource(R.string.general_section))
        Label(stringResource(R.string.language))
        val language by viewModel.languageCode.collectAsState()
        // One chip per distinct default language of the countries, plus English. distinct keeps
        // first occurrences, so countries that share a language give one chip, and "en" sits where
        // it first appears.
        ChoiceSetting((Country.entries.map { it.defaultLanguage } + "en").distinct().map { it to it.uppercase() }, language) { save { saveLanguage(it) } }
        Label(stringResource(R.string.speed_unit))
        ChoiceSetting(SpeedUnit.entries.map { it.name to it.label }, state.speedUnit.name) { save { saveUnit(it) } }
        Label("Tema")
        val themeMode by viewModel.themeMode.collectAsState()
        ChoiceSetting(RpThemeMode.entries.map { it.name to it.name }, themeMode.name) { save { saveThemeMode(it) } }
        Label(stringResource(R.string.map_source))
        // Some setters take the enum's name, others the enum itself through valueOf; valueOf
        // cannot throw here, since every option comes from entries.
        ChoiceSetting(MapSource.entries.map { it.name to it.label }, state.mapSource.name) { save { saveMapSource(MapSource.valueOf(it)) } }
        Label("Plovilo na karti")
        ChoiceSetting(VesselType.entries.map { it.name to it.label }, state.vesselType.name) { save { saveVesselType(VesselType.valueOf(it)) } }
        // Size and contrast chips sit under the same label, each row saving its own enum.
        ChoiceSetting(VesselSize.entries.map { it.name to it.label }, state.vesselSize.name) { save { saveVesselSize(VesselSize.valueOf(it)) } }
        ChoiceSetting(ContrastColor.entries.map { it.name to it.label }, state.contrastColor.name) { save { saveContrastColor(ContrastColor.valueOf(it)) } }
        Label("Orijentacija ekrana")
        val orientation by repo.orientationLockFlow.collectAsState("")
        // Stored values are "portrait" and "auto"; any other stored value selects no chip.
        ChoiceSetting(listOf("portrait" to "Portret", "auto" to "Automatski"), orientation) { save { saveOrientationLock(it) } }
        Label(stringResource(R.string.navigation))
        val navItems by repo.bottomNavItemsFlow.collectAsState(emptySet())
        // Each switch writes the whole set, built from the set last collected, with this route
        // added or removed; adding a route already in the set leaves it unchanged.
        ALL_OPTIONAL_NAV_ITEMS.forEach { item ->
            SwitchSetting("${item.emoji} ${item.labelSr}", item.route in navItems) { on -> save { saveBottomNavItems(if (on) navItems + item.route else navItems - item.route) } }
        }
        Label(stringResource(R.string.dashboard_panel))
        val panel = state.panelConfig
        // Every panel switch saves a copy of the config last collected, with one flag changed.
        fun savePanel(config: PanelConfig) = save { savePanelConfig(config) }
        SwitchSetting(stringResource(R.string.avg_speed_panel), panel.showAvgSpeed) { savePanel(panel.copy(showAvgSpeed = it)) }
        SwitchSetting(stringResource(R.string.moving_avg_speed_panel), panel.showMovingAvgSpeed) { savePanel(panel.copy(showMovingAvgSpeed = it)) }
        SwitchSetting(stringResource(R.string.elapsed_time_panel), panel.showElapsedTime) { savePanel(panel.copy(showElapsedTime = it)) }
        SwitchSetting(stringResource(R.string.distance_traveled), panel.showDistance) { savePanel(panel.copy(showDistance = it)) }
        SwitchSetting(stringResource(R.string.air_temp), panel.showAirTemp) { savePanel(panel.copy(showAirTemp = it)) }
        SwitchSetting(stringResource(R.string.water_temp), panel.showWaterTemp) { savePanel(panel.copy(showWaterTemp = it)) }
        SwitchSetting(stringResource(R.string.wind), panel.showWind) { savePanel(panel.copy(showWind = it)) }
        SwitchSetting(stringResource(R.string.gusts), panel.showGusts) { savePanel(panel.copy(showGusts = it)) }
        SwitchSetting(stringResource(R.string.uv_index), panel.showUvIndex) { savePanel(panel.copy(showUvIndex = it)) }

        // ── Vessel and captain ──
        SectionTitle("Plovilo i kapetan")
        TextSetting(stringResource(R.string.captain_name_label), repo.captainNameFlow.collectAsState("").value) { save { saveCaptainName(it) } }
        TextSetting(stringResource(R.string.vessel_name_label), repo.vesselNameFlow.collectAsState("").value) { save { saveVesselName(it) } }
        TextSetting(stringResource(R.string.vessel_reg_label), repo.vesselRegFlow.collectAsState("").value) { save { saveVesselReg(it) } }
        // No invalid message here, so any number that parses, zero or negative included, is saved,
        // and no error is shown.
        NumberSetting("Dužina plovila (m)", repo.boatLengthFlow.collectAsState(null).value) { save { saveBoatLength(it) } }
        // The power is stored as an integer and shown as a double. Typing "7.9" saves 7, and when
        // 7 comes back the field, which no longer reads as 7.0, is rewritten to "7.0".
        NumberSetting("Snaga motora (kW)", repo.enginePowerFlow.collectAsState(null).value?.toDouble()) { save { saveEnginePower(it.toInt()) } }
        Label("Država")
        val country by viewModel.country.collectAsState()
        ChoiceSetting(Country.entries.map { it.code to it.nativeName }, country.code) { save { saveCountry(it) } }

        // ── Voice officer ──
        SectionTitle("Glasovni oficir")
        SwitchSetting("Glasovni oficir", viewModel._voiceEnabled.collectAsState().value) { save { saveVoiceAssistantEnabled(it) } }
        TextSetting("Reč za buđenje", viewModel._voiceWakeWord.collectAsState().value) { save { saveVoiceWakeWord(it) } }
        TextSetting("Pozdrav", viewModel._voiceGreeting.collectAsState().value) { save { saveVoiceGreeting(it) } }
        TextSetting("Ime oficira", viewModel._voiceOfficerName.collectAsState().value) { save { saveVoiceOfficerName(it) } }
        TextSetting("Gemini API ključ", viewModel._geminiApiKey.collectAsState().value) { save { saveGeminiApiKey(it) } }
        Label(stringResource(R.string.voice_report_section))
        Text(stringResource(R.string.voice_report_desc), color = RpTheme.colors.textMuted, style = RpTheme.type.caption)
        // Until the first value arrives, the defaults are shown, and a switch flipped then saves a
        // copy of the defaults.
        val vr by repo.voiceReportConfigFlow.collectAsState(VoiceReportConfig())
        fun saveReport(config: VoiceReportConfig) = save { saveVoiceReportConfig(config) }
        SwitchSetting(stringResource(R.string.vr_speed), vr.reportSpeed) { saveReport(vr.copy(reportSpeed = it)) }
        SwitchSetting(stringResource(R.string.vr_bearing), vr.reportBearing) { saveReport(vr.copy(reportBearing = it)) }
        SwitchSetting(stringResource(R.string.vr_soc), vr.reportSoc) { saveReport(vr.copy(reportSoc = it)) }
        SwitchSetting(stringResource(R.string.vr_voltage), vr.reportVoltage) { saveReport(vr.copy(reportVoltage = it)) }
        SwitchSetting(stringResource(R.string.vr_current), vr.reportCurrent) { saveReport(vr.copy(reportCurrent = it)) }
        SwitchSetting(stringResource(R.string.vr_bms_temp), vr.reportBmsTemp) { saveReport(vr.copy(reportBmsTemp = it)) }
        SwitchSetting(stringResource(R.string.vr_sonar_depth), vr.reportSonarDepth) { saveReport(vr.copy(reportSonarDepth = it)) }
        SwitchSetting(stringResource(R.string.vr_air_temp), vr.reportAirTemp) { saveReport(vr.copy(reportAirTemp = it)) }
        SwitchSetting(stringResource(R.string.vr_feels_like), vr.reportFeelsLike) { saveReport(vr.copy(reportFeelsLike = it)) }
        SwitchSetting(stringResource(R.string.vr_water_temp), vr.reportWaterTemp) { saveReport(vr.copy(reportWaterTemp = it)) }
        SwitchSetting(stringResource(R.string.vr_wind_speed), vr.reportWindSpeed) { saveReport(vr.copy(reportWindSpeed = it)) }
        SwitchSetting(stringResource(R.string.vr_wind_gusts), vr.reportWindGusts) { saveReport(vr.copy(reportWindGusts = it)) }
        SwitchSetting(stringResource(R.string.vr_uv_index), vr.reportUvIndex) { saveReport(vr.copy(reportUvIndex = it)) }
        SwitchSetting(stringResource(R.string.vr_distance), vr.reportDistanceTraveled) { saveReport(vr.copy(reportDistanceTraveled = it)) }
        SwitchSetting(stringResource(R.string.vr_elapsed_time), vr.reportElapsedTime) { saveReport(vr.copy(reportElapsedTime = it)) }

        // ── Updates ──
        SectionTitle("Ažuriranja")
        // Fetched once when this section enters composition; the chip row stays empty until the
        // fetch returns, and it is not refreshed while the screen stays.
        val channels by produceState(emptyList<BuildChannel>()) { value = repo.fetchBuildChannels() }
        // The selected chip is the one whose channel name equals the stored channel.
        ChoiceSetting(channels.map { it.name to it.label }, viewModel._updateChannel.collectAsState().value) { save { saveUpdateChannel(it) } }
        TextSetting("Provera ažuriranja", viewModel._updateCheckInterval.collectAsState().value) { save { saveUpdateCheckInterval(it) } }
        OutlinedButton(onClick = onOpenChangelog) { Text(stringResource(R.string.changelog_title)) }

        // ── Licence ──
        SectionTitle(stringResource(R.string.license_section))
        Text(
            licenseInfo?.run { "${status.label} · $userName · ${expiresAt.takeUnless { it.isNullOrBlank() } ?: "∞"}" } ?: stringResource(R.string.license_status_unlicensed),
            color = RpTheme.colors.textPrimary, style = RpTheme.type.body,
        )
        // Collected here so the error line and the button's enabled state follow validation as it
        // runs.
        val validateState by viewModel.licenseValidateState.collectAsState()
        val key = remember { mutableStateOf("") }
        // Keeps only digits and at most six of them: pasting "12-34 567" leaves "123456".
        SettingField("Licencni ključ", key, KeyboardType.Number) { key.value = it.filter(Char::isDigit).take(6) }
        // The validation state is a string: one starting with "error:" is shown without that
        // prefix, and "validating" disables the activate button.
        validateState?.takeIf { it.startsWith("error:") }?.let { Text(it.removePrefix("error:"), color = RpTheme.colors.critical) }
        // Non-blank here means at least one digit, since the field holds digits only; keys shorter
        // than six digits are still sent.
        Button(onClick = { viewModel.activateLicenseKey(key.value) }, enabled = key.value.isNotBlank() && validateState != "validating") {
            Text(stringResource(R.string.activate_license_button))
        }

        // ── Cloud backup ──
        if (licenseInfo != null && viewModel.isModuleEnabled(AppModule.CLOUD_BACKUP)) {
            SectionTitle(stringResource(R.string.cloud_storage_section))
            // Empty until a push or pull reports; after that, its message replaces the last-sync
            // line for as long as this section stays composed.
            var result by remember { mutableStateOf("") }
            val lastSync by viewModel._lastSyncTime.collectAsState()
            val done = "Sinhronizacija uspela"
            val failed = "Sinhronizacija nije uspela"
            // One callback for both push and pull: true shows the success text and false the
            // failure text.
            val report: (Boolean) -> Unit = { result = if (it) done else failed }
            Row(horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)) {
                Button(onClick = { viewModel.pushBackup(report) }) { Text("Pošalji u oblak") }
                OutlinedButton(onClick = { viewModel.pullBackup(report) }) { Text("Preuzmi iz oblaka") }
            }
            Text(
                result.ifEmpty { "Poslednja sinhronizacija" + ": " + if (lastSync > 0) SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(lastSync)) else "—" },
                color = RpTheme.colors.textMuted, style = RpTheme.type.caption,
            )
        }

        // ── Screens ──
        SectionTitle(stringResource(R.string.screens_section))
        // One full-width button per entry that survived the filtering in SettingsScreen.
        screens.forEach { (label, open) -> OutlinedButton(onClick = open, modifier = Modifier.fillMaxWidth()) { Text(label) } }
    }
}

/**
 * Its top padding adds to the column's spacing and sets each section apart from the rows above.
 */
@Composable
private fun SectionTitle(text: String) =
    Text(text, color = RpTheme.colors.accent, style = RpTheme.type.title, modifier = Modifier.padding(top = RpTheme.spacing.lg))

@Composable
private fun Label(text: String) = Text(text, color = RpTheme.colors.textSecondary, style = RpTheme.type.label)

/** The text of a field over a stored text: edits stay in it; a stored value from elsewhere (the first read, a pulled backup) replaces it. */
@Composable
private fun rememberEdited(stored: String): MutableState<String> {
    // Remembered without a key, so edits live only in this state; the effect keyed on stored
    // overwrites them when stored changes, and on first composition it writes the same text again.
    val text = remember { mutableStateOf(stored) }
    LaunchedEffect(stored) { text.value = stored }
    return text
}

/** A field over [text], with [hint] as its placeholder and the string [error], if any, under it. */
@Composable
private fun SettingField(
    label: String, text: MutableState<String>, keyboard: KeyboardType = KeyboardType.Text, hint: String? = null, error: Int? = null,
    onChange: (String) -> Unit = { text.value = it },
) = OutlinedTextField(
    text.value, onChange, Modifier.fillMaxWidth(),
    label = { Text(label) }, placeholder = hint?.let { { Text(it) } }, isError = error != null,
    supportingText = error?.let { { Text(stringResource(it)) } }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = keyboard),
    colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = RpTheme.colors.textPrimary, unfocusedTextColor = RpTheme.colors.textPrimary, cursorColor = RpTheme.colors.accent,
        focusedBorderColor = RpTheme.colors.accent, unfocusedBorderColor = RpTheme.colors.outline,
        focusedLabelColor = RpTheme.colors.accent, unfocusedLabelColor = RpTheme.colors.textSecondary,
        focusedPlaceholderColor = RpTheme.colors.textMuted, unfocusedPlaceholderColor = RpTheme.colors.textMuted,
    ),
)

/** A text field over a stored text: each edit is saved. */
@Composable
private fun TextSetting(label: String, stored: String, onSave: (String) -> Unit) {
    // When a save comes back through stored, rememberEdited rewrites the field with that same
    // text.
    val text = rememberEdited(stored)
    SettingField(label, text) { text.value = it; onSave(it) }
}

/**
 * A text field over a stored number: what reads as a number is saved (where the field has an [invalid]
 * message, only a positive one, and the message shows for anything else), and the stored number shows
 * while the field reads otherwise.
 */
@Composable
private fun NumberSetting(label: String, stored: Double?, hint: String? = null, invalid: Int? = null, onSave: (Double) -> Unit) {
    // Starts empty and is filled by the effect once a stored number arrives; a null stored value
    // leaves the field as it is.
    val text = remember { mutableStateOf("") }
    var error by remember { mutableStateOf<Int?>(null) }
    // Compares after turning a comma into a point, so typing "2,5" with 2.5 stored keeps the comma
    // instead of rewriting the field to "2.5".
    LaunchedEffect(stored) { if (stored != null && text.value.replace(',', '.').toDoubleOrNull() != stored) text.value = "$stored" }
    SettingField(label, text, KeyboardType.Decimal, hint, error) {
        text.value = it
        // Without an invalid message, the error stays null, because invalid.takeIf then gives
        // null. Empty text never parses, so clearing the field saves nothing.
        val number = it.replace(',', '.').toDoubleOrNull()?.takeIf { n -> invalid == null || n > 0 }
        error = invalid.takeIf { number == null }
        number?.let(onSave)
    }
}

/** Why [ip] is no device address to save (an IPv4 address, with a port or without), or null when it is one. */
private fun ipAddressError(ip: String): Int? {
    val parts = ip.trim().split(':', limit = 2)
    val port = parts.getOrNull(1)
    return when {
        // Blank is tested first, so an empty field gets its own message rather than the invalid
        // one.
        ip.isBlank() -> R.string.enter_ip
        // A port must parse and lie in 1..65535. A trailing colon leaves an empty port, which
        // parses to null, is not in the range, and fails.
        Patterns.IP_ADDRESS.matcher(parts[0]).matches() && (port == null || port.toIntOrNull() in 1..65535) -> null
        else -> R.string.ip_invalid
    }
}

@Composable
private fun SwitchSetting(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label takes the free width, which pushes the switch to the end of the row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = RpTheme.colors.textPrimary, style = RpTheme.type.body)
        Switch(checked, onChange)
    }
}

/** One chip per option (stored value to its label); the stored one is selected. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChoiceSetting(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Chips wrap onto new rows when they do not fit. Tapping the selected chip calls onSelect
    // again with its value, and a selected value that matches no option highlights none.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)) {
        options.forEach { (value, label) -> FilterChip(
            value == selected, { onSelect(value) }, { Text(label) },
            colors = FilterChipDefaults.filterChipColors(
                labelColor = RpTheme.colors.textPrimary, selectedContainerColor = RpTheme.colors.accent, selectedLabelColor = RpTheme.colors.onAccent,
            ),
        ) }
    }
}
