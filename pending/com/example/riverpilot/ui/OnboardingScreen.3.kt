package com.example.riverpilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.riverpilot.R
import com.example.riverpilot.designsystem.RpTheme

/**
 * This is the first onboarding step. It shows an optional recovered-profile card, then the welcome
 * text, then the free-license request area, which is driven by freeLicenseState.
 */
@Composable
private fun StepWelcome(
    freeLicenseState: String?,
    recoveredProfile: AppViewModel.RecoveredProfile?,
    onRequest: () -> Unit,
    onRecoverIdentity: () -> Unit,
    onDismissRecovery: () -> Unit,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = "Dobrodošli!",
            color = whiteText,
            style = RpTheme.type.titleLarge,
        )
        Spacer(Modifier.height(RpTheme.spacing.lg))

        if (recoveredProfile != null) {
            // This state is remembered inside the branch, so it resets to false whenever
            // recoveredProfile becomes null and the card leaves composition. While the profile
            // stays non-null, it stays true once set.
            var recovering by remember { mutableStateOf(false) }
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = RpTheme.spacing.xl),
                colors = CardDefaults.cardColors(containerColor = RpTheme.colors.surface),
                shape = RoundedCornerShape(12.dp),
            ) {
                // A blank name falls back to "Rider", and offerClaim compares against this same
                // literal, so the two must stay identical.
                val riderName = recoveredProfile.profile.riderInfo.name.ifBlank { "Rider" }
                val lastSeen = relativeTimeForOnboarding(recoveredProfile.lastSeenMs)
                // Claiming is offered only when the rider's name is not blank, because blank names
                // fall back to "Rider". A rider whose stored name is literally "Rider" is treated
                // the same way, so the claim button stays disabled for them too.
                val offerClaim = riderName != "Rider"
                Column(modifier = Modifier.padding(RpTheme.spacing.md)) {
                    Text(
                        text = "Pronašli smo profil: $riderName",
                        color = whiteText,
                        style = RpTheme.type.body,
                    )
                    // relativeTimeForOnboarding may return null, and in that case the last-seen
                    // line is omitted.
                    if (lastSeen != null) {
                        Text(
                            text = "Poslednji put video: $lastSeen",
                            color = mutedText,
                            style = RpTheme.type.caption,
                        )
                    }
                    // Blank fields are skipped so no stray separators appear. For example, bike
                    // "KTM", an empty vest and blood "A+" give "KTM · Krvna grupa A+". If all
                    // three are blank, the result is "" and the line is hidden.
                    val summary = buildList {
                        if (recoveredProfile.profile.riderInfo.bike.isNotBlank()) {
                            add(recoveredProfile.profile.riderInfo.bike)
                        }
                        if (recoveredProfile.profile.riderInfo.vest.isNotBlank()) {
                            add(recoveredProfile.profile.riderInfo.vest)
                        }
                        recoveredProfile.profile.riderInfo.blood.takeIf { it.isNotBlank() }?.let {
                            add("Krvna grupa $it")
                        }
                    }.joinToString(" · ")
                    if (summary.isNotBlank()) {
                        Text(text = summary, color = mutedText, style = RpTheme.type.caption)
                    }
                    val eligibility = buildList {
                        add(
                            if (recoveredProfile.eligibleForTransfer) {
                                // When the profile is eligible, a non-blank licenseId selects the
                                // "linked" text. A blank one selects the "awaiting license
                                // activation" text.
                                if (recoveredProfile.licenseId.isNotBlank()) {
                                    "✓ Najnovija web registracija je povezana"
                                } else {
                                    "✓ Rider#ID je validan i čeka aktivaciju licence"
                                }
                            } else {
                                "✗ Ne može se automatski povezati: ${recoveredProfile.message}"
                            },
                        )
                        // The trips and events rows always render, with either ✓ or ✗, so the card
                        // lists every check.
                        add(if (recoveredProfile.hasTrips) "✓ Pronađene vožnje" else "✗ Nema vožnji")
                        add(if (recoveredProfile.hasEvents) "✓ Pronađeni eventi" else "✗ Nema eventa")
                    }
                    eligibility.forEach { row ->
                        Text(text = row, color = mutedText, style = RpTheme.type.caption)
                    }
                    // Both values must be positive. A zero in either hides the row rather than
                    // showing a partial pair.
                    if (recoveredProfile.simpsMeasuredHrMax > 0 && recoveredProfile.simpsRestingHr > 0) {
                        Text(
                            text = "✓ SIMPSONS podaci: HRmax ${recoveredProfile.simpsMeasuredHrMax}, HRrest ${recoveredProfile.simpsRestingHr}",
                            color = mutedText,
                            style = RpTheme.type.caption,
                        )
                    }
                    // A blank label hides the expiry row.
                    if (recoveredProfile.expiresLabel.isNotBlank()) {
                        Text(
                            text = "✓ Licenca važi do ${recoveredProfile.expiresLabel}",
                            color = mutedText,
                            style = RpTheme.type.caption,
                        )
                    }
                    // The warning appears only alongside the ✗ eligibility row shown above.
                    if (!recoveredProfile.eligibleForTransfer) {
                        Text(
                            text = "⚠ Backend odbijanje ne znači nužno trajno blokiran nalog; RiverPilot više ne prihvata 24h prozor kao validno pravilo",
                            color = RpTheme.colors.critical,
                            style = RpTheme.type.caption,
                        )
                    }
                    Spacer(Modifier.height(RpTheme.spacing.md))
                    Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                        // Dismissing sets recovering before calling back. That disables both
                        // buttons, so a second tap cannot fire dismiss or recover again.
                        TextButton(
                            onClick = { recovering = true; onDismissRecovery() },
                            enabled = !recovering,
                        ) {
                            Text(text = "Nije moj nalog", color = mutedText)
                        }
                        Spacer(Modifier.width(RpTheme.spacing.sm))
                        TextButton(
                            onClick = onRecoverIdentity,
                            enabled = offerClaim && !recovering,
                        ) {
                            // The spinner is driven by recovering, which only the dismiss path
                            // sets. After "Nije moj nalog", the recover button shows progress
                            // instead of its label.
                            if (recovering) {
                                CircularProgressIndicator(
                                    modifier = Modifier.height(14.dp),
                                    strokeWidth = 2.dp,
                                    color = RpTheme.colors.textPrimary,
                                )
                            } else {
                                Text(text = if (offerClaim) "Oporavi" else "Nema profila", color = RpTheme.colors.textPrimary)
                            }
                        }
                    }
                }
            }
        }

        InfoCard {
            Text(
                text = stringResource(R.string.onboarding_welcome_body),
                color = whiteText,
                style = RpTheme.type.body,
                lineHeight = 17.sp,
            )
        }

        Spacer(Modifier.height(RpTheme.spacing.xxl))

        // Branch order matters. "requesting" and "ok" must match exactly. Any other string without
        // the "error:" prefix, and null, falls through to the request button.
        when {
            freeLicenseState == "requesting" -> {
                val accentCyanColor = accentCyan
                CircularProgressIndicator(
                    modifier = Modifier.size(52.dp),
                    color = accentCyanColor,
                    strokeWidth = 4.dp,
                )
                Spacer(Modifier.height(RpTheme.spacing.lg))
                Text("Aktiviramo Vašu licencu...", color = mutedText, style = RpTheme.type.body)
            }
            freeLicenseState == "ok" -> {
                Text("✓", color = accentGreen, fontSize = 48.sp)
                Spacer(Modifier.height(RpTheme.spacing.sm))
                Text("Licenca aktivirana!", color = accentGreen, style = RpTheme.type.title)
                Spacer(Modifier.height(RpTheme.spacing.sm))
                Text("Prelazimo na sledeći korak...", color = mutedText, style = RpTheme.type.caption)
            }
            freeLicenseState != null && freeLicenseState.startsWith("error:") -> {
                // Only the prefix is stripped, e.g. "error:Timeout" shows "Timeout". A bare
                // "error:" shows an empty line above the retry button.
                val msg = freeLicenseState.removePrefix("error:")
                Text(text = msg, color = RpTheme.colors.critical, textAlign = TextAlign.Center, style = RpTheme.type.body)
                Spacer(Modifier.height(RpTheme.spacing.lg))
                // Retry reuses onRequest, the same callback as the initial request button.
                ActionButton(text = "Pokušaj ponovo", onClick = onRequest)
            }
            else -> {
                ActionButton(text = "Preuzmi besplatnu licencu  →", onClick = onRequest)
                Spacer(Modifier.height(RpTheme.spacing.md))
                Text(
                    text = "Nema pretplate · Nema oglasa · Uvek besplatno za beta testere",
                    color = mutedText,
                    textAlign = TextAlign.Center,
                    style = RpTheme.type.caption,
                )
            }
        }
    }
}
