/*
 * Each layer pairs an apiName, which fromApiName matches against, with a display label. The five
 * notice layers line up with sign series A to E and are also grouped in NOTICE_LAYERS.
 */
package com.example.riverpilot.navigation.data

enum class IencLayer(val apiName: String, val label: String) {
    FAIRWAY("fairway",          "Plovni put"),
    MARKERS("markers",          "KM oznake"),
    NOTICES_ZABRANE("notices_zabrane", "Zabrane (A)"),
    NOTICES_OBAVEZE("notices_obaveze", "Obaveze (B)"),
    NOTICES_OGRANICENJA("notices_ogranicenja", "Ograničenja (C)"),
    NOTICES_PREPORUKE("notices_preporuke", "Preporuke (D)"),
    NOTICES_INFO("notices_info", "Informacije (E)"),
    BRIDGES("bridges",          "Mostovi"),
    LANDMARKS("landmarks",      "Oznake"),
    BUOYS("buoys",              "Bove i znaci"),
    HAZARDS("hazards",          "Hazardi i kablovi"),
    LOCKS("locks",              "Prevodnice"),
    PORTS("ports",              "Luke"),
    DEPTH_CONTOURS("depth_contours", "Izobate"),
    DEPTH_AREAS("depth_areas",  "Zone dubina");

    companion object {
        val NOTICE_LAYERS = setOf(
            NOTICES_ZABRANE, NOTICES_OBAVEZE, NOTICES_OGRANICENJA,
            NOTICES_PREPORUKE, NOTICES_INFO
        )

        /**
         * Scans entries for an exact, case-sensitive apiName match and returns null when none
         * matches. For example, "fairway" gives FAIRWAY, while "Fairway" gives null.
         */
        fun fromApiName(name: String) = entries.find { it.apiName == name }
    }
}
