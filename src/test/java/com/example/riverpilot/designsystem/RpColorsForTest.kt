/*
 * Checks how rpColorsFor picks the base palette for a theme mode and lays RpThemeConfig overrides
 * over it. An override replaces a color only when its name is known and its value parses, and
 * overrides for one mode leave the other modes alone. For AUTO the palette depends on the hour in
 * the default time zone, which a test moves and @After restores.
 */
package com.example.riverpilot.designsystem

import androidx.compose.ui.graphics.Color
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RpColorsForTest {
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun eachModeHasItsPalette() {
        assertSame(RpDayColors, rpColorsFor(RpThemeMode.DAY))
        assertSame(RpDuskColors, rpColorsFor(RpThemeMode.DUSK))
        // An override given only for day leaves the night result as the very same palette object,
        // not a copy.
        assertSame(RpNightColors, rpColorsFor(RpThemeMode.NIGHT, RpThemeConfig(day = mapOf("accent" to "#000000"))))
    }

    @Test
    fun serverOverridesAreLaidOverTheBasePalette() {
        val config = RpThemeConfig(night = mapOf("accent" to "#112233", "surface" to "not-a-color", "unknown" to "#FFFFFF"))
        val colors = rpColorsFor(RpThemeMode.NIGHT, config)
        assertEquals(Color(0xFF112233), colors.accent)
        // The unparseable surface value keeps the base color, and the unknown name changes
        // nothing, so only accent differs from RpNightColors.
        assertEquals(RpNightColors.copy(accent = Color(0xFF112233)), colors)
        assertTrue(colors.isDark)
    }

    @Test
    fun autoPicksPaletteAndOverridesByTheLocalHour() {
        val config = RpThemeConfig(
            day = mapOf("accent" to "#0000AA"), dusk = mapOf("accent" to "#00AA00"), night = mapOf("accent" to "#AA0000"))
        // The samples sit on each switch: night at 5, dusk from 6 to 7, day from 8 to 15, dusk
        // from 16 to 19, and night from 20 and at 0.
        val expected = mapOf(5 to 0xFFAA0000, 6 to 0xFF00AA00, 7 to 0xFF00AA00, 8 to 0xFF0000AA, 15 to 0xFF0000AA,
            16 to 0xFF00AA00, 19 to 0xFF00AA00, 20 to 0xFFAA0000, 0 to 0xFFAA0000)
        for ((hour, accent) in expected) {
            // The palette counts only when the hour did not turn while it was chosen.
            var colors: RpColors
            do {
                val utcHour = (System.currentTimeMillis() / 3_600_000 % 24).toInt()
                // This offset moves local time to the wanted hour. For example, for hour 5 at 22
                // UTC, (5 - 22 + 24) % 24 = 7 gives GMT+7.
                TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (hour - utcHour + 24) % 24))
                colors = rpColorsFor(RpThemeMode.AUTO, config)
            } while ((System.currentTimeMillis() / 3_600_000 % 24).toInt() != utcHour)
            assertEquals("hour $hour", Color(accent), colors.accent)
        }
    }
}
