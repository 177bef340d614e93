package com.example.riverpilot.data

/**
 * Country Configuration FOUNDATION
 *
 * Centralizuje specificne opcije po drzavi (jezik, river data source,
 * glavni vodotokovi, vremenska zona).
 *
 * Trenutno definise 5 evropskih drzava; nepoznat kod vraca SERBIA.
 */
enum class Country(
    val code: String,
    val nativeName: String,
    val defaultLanguage: String,
    val dataSource: String,
    val mainRivers: List<String>,
    val timeZoneId: String = "Europe/Belgrade",
) {
    /**
     * SERBIA omits the time zone and takes the constructor default, Europe/Belgrade; every other
     * entry names its own.
     */
    SERBIA("RS", "Srbija", "sr", "hidmet",
        listOf("Dunav", "Sava", "Tisa", "Morava")),
    CROATIA("HR", "Hrvatska", "hr", "dhmz",
        listOf("Dunav", "Sava", "Drava", "Kupa"),
        "Europe/Zagreb"),
    ROMANIA("RO", "Rom\u00e2nia", "ro", "anm",
        listOf("Dunav", "Siret", "Prut", "Olt"),
        "Europe/Bucharest"),
    BOSNIA("BA", "Bosna i Hercegovina", "bs", "fhmz",
        listOf("Sava", "Bosna", "Neretva", "Drina"),
        "Europe/Sarajevo"),
    /**
     * Language here is Dutch ("nl"), and the river list has three names rather than four.
     */
    BELGIUM("BE", "Belgi\u00eb", "nl", "euris",
        listOf("Schelde", "Maas", "Albertkanaal"),
        "Europe/Brussels");

    companion object {
        /**
         * Any code not matched exactly, including lowercase or blank input, yields SERBIA, so
         * callers never get null.
         */
        fun fromCode(code: String): Country =
            entries.firstOrNull { it.code == code } ?: SERBIA
    }
}
