package com.example.riverpilot.navigation.data

/** IENC podaci za sektor */
data class IencSector(
    val sectorKey: String,
    val region: String,
    val layer: IencLayer,
    val geojson: String  // Raw GeoJSON string
)
