/*
 * Lists the selectable map sources, each with its display label.
 */
package com.example.riverpilot.data

enum class MapSource(val label: String) {
    OSM_OPENSEAMAP("OpenSeaMap + SeaMarks"),
    OSM_ONLY("OSM (bez plovidbenih znakova)")
}
