package com.example.riverpilot.ui

import androidx.compose.runtime.Composable
import com.example.riverpilot.designsystem.RpTheme

private val FEMALE_NAMES = listOf(
    "Ana", "Marina", "Maja", "Sara", "Milica", "Jovana", "Tamara", "Sofija",
    "Jelena", "Ivana", "Katarina", "Nina", "Nataša", "Tijana", "Bojana", "Nevena",
    "Kristina", "Aleksandra", "Isidora", "Teodora", "Valentina", "Vanja", "Darija",
    "Marta", "Snežana", "Dijana", "Biljana", "Jasna"
)

// Wake phrase paired with its display label.
private val WAKE_WORD_OPTIONS = listOf(
    "kapetan zove navigatora" to "Kapetan zove navigatora",
    "kapetan zove prvog oficira" to "Kapetan zove prvog oficira",
)

/**
 * Each call gives a new random pick of 3 distinct names, since shuffled() copies the list and
 * entries are unique; repeated calls may return different names. Requires at least 3 entries.
 */
private fun randomFemaleNames(): List<String> = FEMALE_NAMES.shuffled().take(3)

private val BgBlue      @Composable get() = RpTheme.colors.background
private val CardBg      @Composable get() = RpTheme.colors.surface
private val CardBorder  @Composable get() = RpTheme.colors.outline
private val AccentCyan  @Composable get() = RpTheme.colors.accent
private val AccentGreen @Composable get() = RpTheme.colors.success
private val MutedText   @Composable get() = RpTheme.colors.textMuted
private val WhiteText   @Composable get() = RpTheme.colors.textPrimary
