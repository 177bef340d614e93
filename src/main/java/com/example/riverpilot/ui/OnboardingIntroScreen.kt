/*
 * Shows a swipeable intro of four pages built from theme colours, each with an illustration, a
 * coloured tag, a headline with one word highlighted and a subtitle. The pager state holds the
 * current page, and that page drives the dot row and the bottom button. On every page but the
 * last, the button animates to the next page. On the last page it calls onStart. Skip calls onSkip
 * from any page.
 */
package com.example.riverpilot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.example.riverpilot.designsystem.RpTheme
import kotlinx.coroutines.launch

/** A plain placeholder illustration: one filled circle in the page's colour. */
private fun placeholder(color: Color): @Composable () -> Unit = {
    Box(Modifier.size(160.dp).background(color.copy(alpha = 0.35f), CircleShape))
}

/** What the app does, one page each. */
@Composable
private fun introPages(): List<IntroPage> {
    // Composable only because it reads the theme colours; the list and its placeholder lambdas are
    // rebuilt on each recomposition of the screen.
    val c = RpTheme.colors
    // Each headline contains the word listed after it, with the same case, and that is what lets
    // the screen colour that word; a mismatch leaves the headline plain.
    return listOf(
        IntroPage("KARTA", c.accent, c.surface, "Plovite uz kartu i kontrolnu tablu", "kartu", c.accent,
            "Položaj, brzina i kurs na karti reke, sa plovnim putem i znacima.", placeholder(c.accent)),
        IntroPage("BATERIJA I SONAR", c.success, c.surface, "Baterija i dubina pred očima", "dubina", c.success,
            "Stanje baterije sa BMS-a i dubina sa sonara, uz upozorenje na plitku vodu.", placeholder(c.success)),
        IntroPage("VREME I REKA", c.info, c.surface, "Vreme i vodostaji na Vašoj ruti", "vodostaji", c.info,
            "Prognoza, vodostaji, mostovi i upozorenja za deo reke kojim plovite.", placeholder(c.info)),
        IntroPage("PORUKE", c.warning, c.surface, "Kanal 77 i poruke kapetanima", "poruke", c.warning,
            "Razgovarajte sa drugim kapetanima i prijavite prepreke na reci.", placeholder(c.warning)),
    )
}

/** The first screen a new user sees: a few pages about the app, with skip and start. */
@Composable
fun OnboardingIntroScreen(onSkip: () -> Unit, onStart: () -> Unit) {
    val pages = introPages()
    // The page count is read through a lambda, so it follows the size of the list.
    val pager = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    // Reading currentPage here recomposes the screen on every page change, which keeps the dots
    // and the button's label and action in step with swipes as well as taps.
    val last = pager.currentPage == pages.lastIndex
    Column(
        Modifier.fillMaxSize().background(RpTheme.colors.background).padding(RpTheme.spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Skip is offered on every page, the last included, and it leaves through onSkip
            // rather than onStart.
            TextButton(onClick = onSkip) { Text("Preskoči", color = RpTheme.colors.textMuted) }
        }
        // Weighted so the pager takes all the height left over by the skip row, the dots, the
        // spacer and the button.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { index ->
            val page = pages[index]
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                page.illustration()
                Spacer(Modifier.height(RpTheme.spacing.xl))
                Text(
                    page.tag, color = page.tagColor, style = RpTheme.type.overline,
                    modifier = Modifier.background(page.tagBg, RoundedCornerShape(6.dp)).padding(horizontal = RpTheme.spacing.sm),
                )
                Spacer(Modifier.height(RpTheme.spacing.md))
                Text(
                    buildAnnotatedString {
                        // indexOf finds the first case-sensitive occurrence. For "Baterija i
                        // dubina pred očima" and "dubina", at is 11: "Baterija i " is plain,
                        // "dubina" takes the accent colour and " pred očima" follows plain. An
                        // empty accent word gives at 0 and an empty coloured span.
                        val at = page.headline.indexOf(page.accentWord)
                        if (at < 0) append(page.headline) else {
                            append(page.headline.substring(0, at))
                            withStyle(SpanStyle(color = page.accentColor)) { append(page.accentWord) }
                            append(page.headline.substring(at + page.accentWord.length))
                        }
                    },
                    color = RpTheme.colors.textPrimary, style = RpTheme.type.titleLarge, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(RpTheme.spacing.md))
                Text(page.subtitle, color = RpTheme.colors.textMuted, style = RpTheme.type.body, textAlign = TextAlign.Center)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.sm)) {
            // One dot per page, in the accent colour for the current page and muted for the
            // others.
            pages.indices.forEach { i ->
                val color = if (i == pager.currentPage) RpTheme.colors.accent else RpTheme.colors.textMuted
                Box(Modifier.size(8.dp).background(color, CircleShape))
            }
        }
        Spacer(Modifier.height(RpTheme.spacing.lg))
        Button(
            onClick = { if (last) onStart() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } },
            modifier = Modifier.fillMaxWidth().height(RpTheme.dimens.touchMin),
            colors = ButtonDefaults.buttonColors(containerColor = RpTheme.colors.accent, contentColor = RpTheme.colors.onAccent),
        ) { Text(if (last) "Počnimo" else "Dalje →") }
    }
}
