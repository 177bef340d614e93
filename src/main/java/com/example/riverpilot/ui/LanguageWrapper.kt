/*
 * Gives the wrapped content the current configuration with its locale set to the given language,
 * and applies it to the context's resources as well, so string lookups through either follow it.
 */
package com.example.riverpilot.ui

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

/** Applies the stored language ([languageCode]) to the resources and configuration of what it wraps. */
@Suppress("DEPRECATION")
@Composable
fun LanguageWrapper(languageCode: String, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val base = LocalConfiguration.current
    // Keyed on both inputs, so the resources are updated once per change, not on each
    // recomposition.
    val configuration = remember(languageCode, base) {
        Configuration(base).apply { setLocale(Locale(languageCode)) }.also {
            context.resources.updateConfiguration(it, context.resources.displayMetrics)
        }
    }
    CompositionLocalProvider(LocalConfiguration provides configuration, content = content)
}
