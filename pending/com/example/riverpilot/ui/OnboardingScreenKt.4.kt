package com.example.riverpilot.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.riverpilot.designsystem.RpTheme

/**
 * Final onboarding step. The founder badge appears only when founderSeq is non-null; onFinish runs
 * solely from the bottom button.
 */
@Composable
private fun StepThankYou(
    captainName: String,
    founderSeq: Int?,
    landingUrl: String,
    onFinish: () -> Unit
) {

    // A blank name falls back to "kapetane"; only the first space-separated word is kept, so
    // "Marko Petrović" greets as "Marko". A name with a leading space yields an empty first word.
    val firstName = captainName.ifBlank { "kapetane" }
        .split(" ").first()


    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = "⚓", fontSize = 56.sp)

        Spacer(Modifier.height(RpTheme.spacing.md))

        Text(
            text      = "Hvala Vam, $firstName!",
            style     = RpTheme.type.titleLarge,
            color     = accentGreen,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(RpTheme.spacing.lg))

        // ── Founder badge (if applicable) ──────────────────────────────
        if (founderSeq != null) {
            // landingUrl is passed through only for the share message; the badge itself never
            // displays it.
            FounderBadge(
                seq        = founderSeq,
                landingUrl = landingUrl,
            )
            Spacer(Modifier.height(RpTheme.spacing.lg))
        }

        // ── What you'll get ────────────────────────────────────────────
        InfoCard {
            // Each pair is icon to line; rows render in list order.
            listOf(
                "🆓" to "Besplatne tiile bez limita (OpenTopoMap, OpenFreeMap)",
                "⬇️" to "Signali 3× svake sekunde → GPS log u .rpl format",
                "📍" to "POI sloj: potopljene stene, rapidi, rizici",
                "📐" to "Diagnostika kompasa (auto-kalibracija u pozadini)",
                "🌐" to "Offline mape i IGC export — uskoro",
                "💎" to "pro-nalog.example Pro — 80% popust ($1.99/mesec)",
            ).forEach { (icon, line) ->
                Row(
                    modifier          = Modifier.padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // sizeIn gives each emoji at least a 16dp box, so the text column starts in
                    // roughly the same place on every row.
                    Text(icon, fontSize = 16.sp, modifier = Modifier.sizeIn(16.dp, 16.dp))
                    Spacer(Modifier.width(RpTheme.spacing.sm))
                    Text(
                        text  = line,
                        style = RpTheme.type.label,
                        color = whiteText.copy(alpha = 0.8f),
                    )
                }
            }
        }

        Spacer(Modifier.height(RpTheme.spacing.xl))

        Text(
            text      = "Srećno plovljenje i uvek mirnu vodu! 🌊",
            style     = RpTheme.type.title,
            color     = accentCyan,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(RpTheme.spacing.xxl))

        ActionButton(
            text    = "Pokreni River Pilot ⚓",
            onClick = onFinish,
        )
    }
}

// ─── Founder badge card ───────────────────────────────────────────────────────

@Composable
private fun FounderBadge(seq: Int, landingUrl: String) {

    // One gold value drives label, caption, border (55% alpha), background (10% alpha) and button
    // fill, so changing it recolours the whole badge together.
    val gold      = Color(0xFFFFC857)   // gold accent
    val ctx       = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = gold.copy(alpha = 0.10f),
                shape = RoundedCornerShape(12.dp),
            )
            .border(
                width = 1.dp,
                color = gold.copy(alpha = 0.55f),
                shape = RoundedCornerShape(12.dp),
            )
            .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Badge label
        Text(
            text  = "⭐  BETA OSNIVAČ  ⭐",
            style = RpTheme.type.overline,
            color = gold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(RpTheme.spacing.xs))

        // Big number
        Text(
            text       = "#$seq",
            fontSize   = 34.sp,
            fontWeight = FontWeight.Bold,
            color      = whiteText,
        )
        Spacer(Modifier.height(RpTheme.spacing.xs))

        Text(
            text  = "Sve funkcije besplatno — zauvek",
            style = RpTheme.type.caption,
            color = gold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(RpTheme.spacing.md))

        // Share button
        Button(
            onClick = {
                val msg = buildString {
                    append("⚓ Skinuo sam River Pilot — moderan opening za rafting kapetane!")
                    append("\n\n")
                    append("Portage optimizer, lider board, GPS radar čamaca, offline mape.")
                    append("\n\nProbaj besplatan beta: $landingUrl")
                    append("\n\nSamo ovih 400 besplatno — posle je od $1.99/mesec (igcreport Pro).")
                    append("\n\nJa sam beta osnivač #$seq 🥇")
                }
                val send = Intent(Intent.ACTION_SEND).apply {
                    // "text/plain" with EXTRA_TEXT lets any app that accepts shared plain text
                    // appear in the chooser.
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, msg)
                }
                ctx.startActivity(Intent.createChooser(send, "Podeli River Pilot sa drugom"))
            },
            modifier = Modifier.fillMaxWidth(),
            colors   = ButtonDefaults.buttonColors(
                containerColor = gold,
                contentColor   = Color(0xFF3A2A00),
            )
        ) {
            Text("📤  Pošalji prijatelju koji ne zna")
        }

        Spacer(Modifier.height(RpTheme.spacing.xs))
        Text(
            text  = "Pomozi kolegi da uđe pre nego se beta zatvori",
            style = RpTheme.type.caption,
            color = gold.copy(alpha = 0.8f),
            textAlign = TextAlign.Center,
        )
    }
}
