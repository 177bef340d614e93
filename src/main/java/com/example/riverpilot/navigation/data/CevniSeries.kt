/*
 * Five sign series, each carrying the label text shown for it.
 */
package com.example.riverpilot.navigation.data

enum class CevniSeries(val label: String) {
    PROHIBITION("Zabrana"),
    MANDATORY("Obaveza"),
    RESTRICTIVE("Ograničenje"),
    RECOMMENDATORY("Preporuka"),
    INFORMATIVE("Informacija")
}
