package com.example.riverpilot.data

import android.content.Context
import androidx.datastore.preferences.core.edit

// Suspend functions that save individual user settings (unit, location source, demo mode,
// map source, vessel details, contrast colour, first mate intro and bottom navigation items)
// to the preferences data store.
class AppRepository(private val context: Context) {

    /**
     * Each edit is its own atomic read-modify-write and returns only after the change is written,
     * so saving two settings takes two separate writes.
     */
    suspend fun saveUnit(unit: String) {
        context.dataStore.edit { settings ->
            settings[UNIT_KEY] = unit
        }
    }

    suspend fun saveLocationSource(src: String) {
        context.dataStore.edit { settings ->
            settings[LOCATION_SOURCE_KEY] = src
        }
    }

    suspend fun saveDemoMode(enabled: Boolean) {
        context.dataStore.edit { settings ->
            settings[DEMO_MODE_KEY] = enabled
        }
    }

    /** Stores the map source by its enum name. */
    suspend fun saveMapSource(src: MapSource) {
        // Saving by enum name means renaming or removing a MapSource constant leaves earlier saved
        // values matching no constant when read back.
        context.dataStore.edit { settings ->
            settings[MAP_SOURCE_KEY] = src.name
        }
    }

    /** Stores the vessel type by its enum name. */
    suspend fun saveVesselType(type: VesselType) {
        context.dataStore.edit { preferences ->
            preferences[VESSEL_TYPE_KEY] = type.name
        }
    }

    /** Stores the contrast colour by its enum name. */
    suspend fun saveContrastColor(color: ContrastColor) {
        context.dataStore.edit { preferences ->
            preferences[CONTRAST_COLOR_KEY] = color.name
        }
    }

    /** Stores the vessel size by its enum name. */
    suspend fun saveVesselSize(size: VesselSize) {
        context.dataStore.edit { preferences ->
            preferences[VESSEL_SIZE_KEY] = size.name
        }
    }

    suspend fun saveCaptainName(name: String) {
        // Empty strings are stored as given; the key is not cleared.
        context.dataStore.edit { it[CAPTAIN_NAME_KEY] = name }
    }

    suspend fun saveVesselName(name: String) {
        context.dataStore.edit { it[VESSEL_NAME_KEY] = name }
    }

    suspend fun saveVesselReg(reg: String) {
        context.dataStore.edit { it[VESSEL_REG_KEY] = reg }
    }

    suspend fun saveFirstMateIntro(text: String) {
        context.dataStore.edit { settings ->
            settings[FIRST_MATE_INTRO_KEY] = text
        }
    }

    /** Stores the bottom-navigation items as a Set<String>. */
    suspend fun saveBottomNavItems(items: Set<String>) {
        // A Set keeps no order or duplicates, so the display order of these items cannot be read
        // back from this value. An empty set is stored as an empty set; the key is not removed.
        context.dataStore.edit { settings ->
            settings[BOTTOM_NAV_KEY] = items
        }
    }
}
