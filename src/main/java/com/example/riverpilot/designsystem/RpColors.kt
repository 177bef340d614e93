package com.example.riverpilot.designsystem

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Full set of RiverPilot colors. There is one instance per built-in theme
 * (Dusk / Day / Night); the active instance is provided through
 * [LocalRpColors].
 */
data class RpColors(
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val outline: Color,

    val accent: Color,
    val onAccent: Color,

    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,

    val critical: Color,
    val warning: Color,
    val success: Color,
    val info: Color,

    /** Background of the "peek" strip inside a surface. */
    val peekSurface: Color,
    /** Hairline dividers / faint rims. */
    val divider: Color,

    /** Chrome-specific roles for the navigation bar, top bar, map buttons
     *  and ticker, kept separate from the page colors so each can be tuned
     *  on its own. */
    val navSurface: Color,
    val navSelected: Color,
    val navItem: Color,
    val topBarSurface: Color,
    val mapButton: Color,
    val tickerSurface: Color,

    val isDark: Boolean
) {
    /** Text and icons drawn on [background] or [surface]. */
    val foreground: Color get() = textPrimary
}

/** Dusk theme; also the default value of [LocalRpColors]. */
val RpDuskColors = RpColors(
    background = Color(0xFF001F3F),
    surface = Color(0xFF002244),
    surfaceVariant = Color(0xFF001530),
    outline = Color(0xFF1E4A7A),

    accent = Color(0xFF00FFFF),
    onAccent = Color(0xFF001F3F),

    textPrimary = Color(0xFFE6F1FA),
    textSecondary = Color(0xFFCCDDEE),
    textMuted = Color(0xFF5588AA),

    critical = Color(0xFFFF5555),
    warning = Color(0xFFFFBF00),
    success = Color(0xFF00FFAA),
    info = Color(0xFF44CCFF),

    peekSurface = Color(0xFF00305C),
    divider = Color(0xFF2E5A8A),

    navSurface = Color(0xFF001F3F),
    navSelected = Color(0xFF00FFFF),
    navItem = Color(0xFF88AACC),
    topBarSurface = Color(0xFF000A1A),
    mapButton = Color(0xFF001A33),
    tickerSurface = Color(0xFF000E1E),
    isDark = true
)

/** Day theme, the only light one. */
val RpDayColors = RpColors(
    background = Color(0xFFE8F1FA),
    surface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFFD6E4F0),
    outline = Color(0xFF9DBBD4),

    accent = Color(0xFF006C8E),
    onAccent = Color(0xFFFFFFFF),

    textPrimary = Color(0xFF00243F),
    textSecondary = Color(0xFF234A66),
    textMuted = Color(0xFF5E7B92),

    critical = Color(0xFFC30000),
    warning = Color(0xFF9A6B00),
    success = Color(0xFF0A7A4B),
    info = Color(0xFF0066A6),

    peekSurface = Color(0xFFFFFFFF),
    divider = Color(0xFF6F97B8),

    navSurface = Color(0xFFFFFFFF),
    navSelected = Color(0xFF006C8E),
    navItem = Color(0xFF46647E),
    topBarSurface = Color(0xFF0A2840),
    mapButton = Color(0xFF0A2C48),
    tickerSurface = Color(0xFF06203A),
    isDark = false
)

/** Night theme. */
val RpNightColors = RpColors(
    background = Color(0xFF080402),
    surface = Color(0xFF160A06),
    surfaceVariant = Color(0xFF1F0E08),
    outline = Color(0xFF3A1A10),

    accent = Color(0xFFFF6B3D),
    onAccent = Color(0xFF1A0700),

    textPrimary = Color(0xFFE8B48C),
    textSecondary = Color(0xFFC8916B),
    textMuted = Color(0xFF7A5440),

    critical = Color(0xFFFF4D3D),
    warning = Color(0xFFD98A2B),
    success = Color(0xFFB0894D),
    info = Color(0xFFC2895C),

    peekSurface = Color(0xFF241008),
    divider = Color(0xFF5A2A18),

    navSurface = Color(0xFF080402),
    navSelected = Color(0xFFFF6B3D),
    navItem = Color(0xFF9A7458),
    topBarSurface = Color(0xFF0A0502),
    mapButton = Color(0xFF140A04),
    tickerSurface = Color(0xFF0A0602),
    isDark = true
)

/**
 * staticCompositionLocalOf suits a value that changes rarely. Swapping the provided RpColors
 * recomposes the whole subtree under the provider rather than tracking individual readers, which
 * is cheap when a theme switch happens a few times per session. Reading it without any provider
 * yields Dusk, so previews and tests that skip the theme wrapper still render with dark colors.
 */
val LocalRpColors = staticCompositionLocalOf { RpDuskColors }

/**
 * Overlays any keys present in [m] on top of [fallback]; keys the map doesn't
 * mention keep the fallback's colors. Color strings are parsed with
 * `android.graphics.Color.parseColor` (e.g. `"#RRGGBB"` / `"#AARRGGBB"`). A
 * malformed value is silently left at the fallback value rather than
 * crashing. [RpColors.isDark] always comes from [fallback].
 */
fun rpColorsFromMap(m: Map<String, String>, fallback: RpColors): RpColors {
    // Each missing key and each value parseColor rejects falls back to the matching field of
    // fallback. runCatching keeps a bad user or remote string from throwing out of theme
    // construction, so one typo costs only that one color. Keys match the property names exactly
    // and are case-sensitive; an unknown key is ignored.
    fun colorOrDefault(key: String, default: Color): Color =
        m[key]?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() } ?: default
    // Starting from fallback.copy means isDark is never read from the map. A map that turns Day's
    // colors dark still reports isDark = false, so anything that switches on isDark, such as
    // status bar icon tint, keeps following the base theme. An empty map returns a value equal to
    // fallback.
    return fallback.copy(
        background = colorOrDefault("background", fallback.background),
        surface = colorOrDefault("surface", fallback.surface),
        surfaceVariant = colorOrDefault("surfaceVariant", fallback.surfaceVariant),
        outline = colorOrDefault("outline", fallback.outline),
        accent = colorOrDefault("accent", fallback.accent),
        onAccent = colorOrDefault("onAccent", fallback.onAccent),
        textPrimary = colorOrDefault("textPrimary", fallback.textPrimary),
        textSecondary = colorOrDefault("textSecondary", fallback.textSecondary),
        textMuted = colorOrDefault("textMuted", fallback.textMuted),
        critical = colorOrDefault("critical", fallback.critical),
        warning = colorOrDefault("warning", fallback.warning),
        success = colorOrDefault("success", fallback.success),
        info = colorOrDefault("info", fallback.info),
        peekSurface = colorOrDefault("peekSurface", fallback.peekSurface),
        divider = colorOrDefault("divider", fallback.divider),
        navSurface = colorOrDefault("navSurface", fallback.navSurface),
        navSelected = colorOrDefault("navSelected", fallback.navSelected),
        navItem = colorOrDefault("navItem", fallback.navItem),
        topBarSurface = colorOrDefault("topBarSurface", fallback.topBarSurface),
        mapButton = colorOrDefault("mapButton", fallback.mapButton),
        tickerSurface = colorOrDefault("tickerSurface", fallback.tickerSurface),
    )
}
