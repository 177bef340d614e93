package com.example.riverpilot.hydrometeo.data

import com.google.gson.annotations.SerializedName

/**
 * Navigaciono upozorenje sa backenda.
 */
data class NavigationAlert(
    /** Slug tipa upozorenja */
    @SerializedName("type") val type: String = "",
    /** Prikazna labela tipa */
    @SerializedName("type_label") val typeLabel: String = "",
    /** NTS podtip: plovni_put | brzina | dubina | radovi | bova | most | obustava */
    @SerializedName("nts_subtype") val ntsSubtype: String = "",
    /** Nivo ozbiljnosti: low | medium | high (ili red | orange | yellow) */
    @SerializedName("severity") val severity: String = "",
    /** Boja na UI: red | orange | yellow | blue */
    @SerializedName("color") val color: String = "",   // prazno ako backend ne vraća
    /** Kratki naslov upozorenja */
    @SerializedName("title") val title: String = "",
    /** Detaljan opis */
    @SerializedName("description") val description: String = "",
    /** Datum početka važenja */
    @SerializedName("valid_from") val validFrom: String? = null,
    /** Datum kraja važenja */
    @SerializedName("valid_to") val validTo: String? = null,
    /** Područje primene */
    @SerializedName("area") val area: String? = null,
    /** Oznaka države, podrazumevano "RS" */
    @SerializedName("country") val country: String = "RS",
    /** Izvor upozorenja */
    @SerializedName("source") val source: String = "",
    /** IDs zahvaćenih plovnih puteva */
    @SerializedName("fairways") val fairways: List<String> = emptyList(),
    /** Ograničenje brzine u km/h (null ako ga nema) */
    @SerializedName("max_speed_kph") val maxSpeedKph: Int? = null,
) {
    /** Boja na UI — koristi backend vrednost ili je izvodi iz severity */
    fun uiColor(): String = when {
        // A non-empty color from the backend always wins; severity is consulted only when color is
        // the default empty string.
        color.isNotEmpty() -> color
        // Severity is matched in both vocabularies, so "high" and "red" map to the same color;
        // matching is exact and case-sensitive, so "High" falls through to blue.
        severity == "high" || severity == "red" -> "red"
        severity == "medium" || severity == "orange" -> "orange"
        // An empty or unrecognized severity, including the empty default, yields "blue", which is
        // the only way to get blue without the backend sending it.
        severity == "low" || severity == "yellow" -> "yellow"
        else -> "blue"
    }

    /** Ikona za NTS podtip — za badges na UI */
    fun subtypeIcon(): String = when (ntsSubtype) {
        "bova"        -> "🔴"
        "plovni_put"  -> "↔"
        "radovi"      -> "🚧"
        "obustava"    -> "🚫"
        "dubina"      -> "🌊"
        "most"        -> "🌉"
        "brzina"      -> "⚡"
        else          -> "⚠️"
    }
}
