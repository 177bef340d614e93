package com.example.riverpilot.designsystem

/**
 * Per-palette color overrides (property name of [RpColors] → "#RRGGBB"), laid over the base
 * palette by [rpColorsFor]; an empty map keeps that palette as it is.
 */
data class RpThemeConfig(
    val day: Map<String, String> = emptyMap(),
    val dusk: Map<String, String> = emptyMap(),
    val night: Map<String, String> = emptyMap()
)
