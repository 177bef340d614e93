package com.example.riverpilot.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.util.Calendar

/** Default type ramp, for use by [RpTheme]. */
val RpTypeDefault: RpType = RpType(
    glanceHero = TextStyle(
        fontSize = 34.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 38.sp
    ),
    glanceNumber = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 28.sp
    ),
    titleLarge = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 26.sp
    ),
    title = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 22.sp
    ),
    body = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 21.sp
    ),
    label = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 17.sp
    ),
    caption = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 16.sp
    ),
    overline = TextStyle(
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 1.2.sp,
        lineHeight = 15.sp
    ),
    micro = TextStyle(
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
        lineHeight = 13.sp
    ),
    bodySmall = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 18.sp
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 20.sp
    )
)

/**
 * Static locals: changing a provided value recomposes the whole provided subtree, which suits
 * values that rarely change. Reads outside RpTheme get the defaults.
 */
internal val LocalRpType = staticCompositionLocalOf { RpTypeDefault }

/** Default spacing scale, for use by [RpTheme]. */
val RpSpacingDefault: RpSpacing = RpSpacing()

internal val LocalRpSpacing = staticCompositionLocalOf { RpSpacingDefault }

/** Default dimensional constants, for use by [RpTheme]. */
val RpDimensDefault: RpDimens = RpDimens()

internal val LocalRpDimens = staticCompositionLocalOf { RpDimensDefault }

/** Resolves [RpThemeMode.AUTO] to a concrete mode from the wall clock. */
private fun autoMode(): RpThemeMode {
    // Reads the device's default time zone. HOUR_OF_DAY is 0..23, so every hour lands in exactly
    // one branch.
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return when {
        // Order matters: DAY is tested before DUSK, so the DUSK range only catches what DAY
        // missed. 8:00 to 15:59 is DAY; 6:00 to 7:59 and 16:00 to 19:59 are DUSK; 20:00 to 5:59 is
        // NIGHT.
        hour in 8..15 -> RpThemeMode.DAY
        hour in 6..19 -> RpThemeMode.DUSK
        else -> RpThemeMode.NIGHT
    }
}

/**
 * [RpColors] palette for [mode], with partial per-palette overrides from
 * [config]: the override map for the resolved mode is overlaid onto this
 * palette's base (see [rpColorsFromMap]). Without [config] the base palette
 * is returned.
 *
 * [RpThemeMode.AUTO] resolves to a concrete DAY/DUSK/NIGHT from the wall
 * clock first. Intended to be `remember`-ed by [RpTheme] so recomposition
 * doesn't re-read the clock.
 */
fun rpColorsFor(mode: RpThemeMode, config: RpThemeConfig? = null): RpColors {
    val resolved = if (mode == RpThemeMode.AUTO) autoMode() else mode
    val base = when (resolved) {
        RpThemeMode.DAY -> RpDayColors
        RpThemeMode.NIGHT -> RpNightColors
        // DUSK; AUTO has already been resolved above.
        else -> RpDuskColors
    }
    if (config == null) return base
    // Uses the resolved mode, not the requested one, so AUTO picks up the day, dusk or night
    // overrides for the palette it actually chose.
    val overrides = when (resolved) {
        RpThemeMode.DAY -> config.day
        RpThemeMode.NIGHT -> config.night
        else -> config.dusk
    }
    // An empty override map returns the shared base palette itself and skips the merge.
    return if (overrides.isEmpty()) base else rpColorsFromMap(overrides, base)
}

/**
 * Provides the "River Pilot" design-system tokens to its content via
 * composition locals.
 *
 * @param mode Which palette to use. [RpThemeMode.AUTO] (default) picks one
 *   from the wall clock once, at composition time.
 * @param config Optional per-palette color overrides (see [rpColorsFor]).
 * @param content Composable content that can read the tokens via the
 *   composition locals.
 */
@Composable
fun RpTheme(
    mode: RpThemeMode = RpThemeMode.AUTO,
    config: RpThemeConfig? = null,
    content: @Composable () -> Unit
) {
    // Keyed on mode and config only, so AUTO reads the clock once per composition and keeps that
    // palette until a key changes. It won't switch at a DAY/DUSK boundary while the screen stays
    // composed.
    val colors = remember(mode, config) { rpColorsFor(mode, config) }

    // Type, spacing and dimens are always the defaults. Only colors vary with mode and config.
    CompositionLocalProvider(
        LocalRpColors provides colors,
        LocalRpType provides RpTypeDefault,
        LocalRpSpacing provides RpSpacingDefault,
        LocalRpDimens provides RpDimensDefault,
        content = content
    )
}

/** The tokens that the nearest [RpTheme] provides, read as `RpTheme.colors`, `RpTheme.type` and so on. */
object RpTheme {
    val colors: RpColors
        @Composable @ReadOnlyComposable get() = LocalRpColors.current
    val type: RpType
        @Composable @ReadOnlyComposable get() = LocalRpType.current
    val spacing: RpSpacing
        @Composable @ReadOnlyComposable get() = LocalRpSpacing.current
    val dimens: RpDimens
        @Composable @ReadOnlyComposable get() = LocalRpDimens.current
}
