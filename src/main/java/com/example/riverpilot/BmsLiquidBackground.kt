/*
 * Wraps screen content in the theme built from the given mode and optional overrides, and fills
 * the whole area with that theme's background colour so the content draws over it.
 */
package com.example.riverpilot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.designsystem.RpThemeConfig
import com.example.riverpilot.designsystem.RpThemeMode

/** The theme of [themeMode] and [themeConfig], with its background behind the content. */
@Composable
fun BmsLiquidBackground(themeMode: RpThemeMode, themeConfig: RpThemeConfig?, content: @Composable () -> Unit) {
    RpTheme(mode = themeMode, config = themeConfig) {
        // The colour is read inside the RpTheme block, so it comes from the theme set up here
        // rather than from any outer one.
        Box(Modifier.fillMaxSize().background(RpTheme.colors.background)) { content() }
    }
}
