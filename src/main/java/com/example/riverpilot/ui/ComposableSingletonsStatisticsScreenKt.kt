package com.example.riverpilot.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.example.riverpilot.R
import com.example.riverpilot.designsystem.RpTheme

@Composable
fun dnevniciTitle() {
    // This title is a hard-coded literal, unlike the back icon and empty-list text, so it is not
    // localized through string resources.
    Text("Dnevnici plovidbe", color = RpTheme.colors.textPrimary)
}

@Composable
fun backIcon() {
    // The auto-mirrored arrow flips direction in right-to-left layouts.
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
        tint = RpTheme.colors.textPrimary
    )
}

@Composable
fun RowScope.backTextButton1() {
    // All three back-button texts are identical; a wording or style change must be made in each
    // copy to keep them consistent.
    Text("\u2190 Nazad", color = RpTheme.colors.accent, style = RpTheme.type.label)
}

@Composable
fun RowScope.backTextButton2() {
    Text("\u2190 Nazad", color = RpTheme.colors.accent, style = RpTheme.type.label)
}

@Composable
fun RowScope.backTextButton3() {
    Text("\u2190 Nazad", color = RpTheme.colors.accent, style = RpTheme.type.label)
}

@Composable
fun ColumnScope.noVoyagesCardContent() {
    Text(
        stringResource(R.string.no_voyages_recorded),
        modifier = Modifier.padding(RpTheme.spacing.lg),
        color = RpTheme.colors.textMuted,
        style = RpTheme.type.body
    )
}

// Placeholder card shown in the list when there are no voyages yet.
@Composable
fun LazyItemScope.noVoyagesCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = RpTheme.colors.surface)
    ) {
        // The content is a ColumnScope extension, so it can only be called inside a column-like
        // container such as the Card's content lambda.
        noVoyagesCardContent()
    }
}
