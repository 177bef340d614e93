package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.data.ChatMessage
import com.example.riverpilot.messenger.data.QuotedMessage

// Lays out a single chat message with its sender, time, warning badge, quote,
// body, read status and reactions.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    msg: ChatMessage,
    isMe: Boolean,
    myKey: String = "",
    countryCode: String = "",
    onLongClick: () -> Unit = {},
) {
    // Warning status comes only from an exact, case-sensitive match on the category string. Any
    // other value renders as a normal message.
    val isWarning = msg.category == "upozorenje"

    // Time string shown in the header row, opposite the sender name
    val timeStr = formatMsgTime(msg.createdAt, countryCode)

    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment     = Alignment.Top,
    ) {
        // The reactions row sits in this column below the bubble, so it follows the bubble's side.
        Column(
            horizontalAlignment = if (isMe) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Warning messages ignore the normal sender colors. My warnings use a stronger tint
            // (0.22 alpha) than others' warnings (0.14), so the side stays visible.
            val bubbleColor: Color = when {
                isWarning && isMe  -> RpTheme.colors.warning.copy(alpha = 0.22f)
                isWarning && !isMe -> RpTheme.colors.warning.copy(alpha = 0.14f)
                isMe               -> MessengerColors.bubbleMeColor
                else               -> MessengerColors.bubbleOtherColor
            }

            // Only warning messages get an amber outline; the outline's corner radius matches the
            // clip's rounded top corners.
            val borderModifier = if (isWarning) {
                Modifier.border(
                    width = 1.dp,
                    color = MessengerColors.warningAmber,
                    shape = RoundedCornerShape(18.dp),
                )
            } else Modifier

            // Modifier order matters here: the clip comes first so the background and the border
            // stay inside the rounded shape. The padding comes last so the long-press target
            // covers the whole bubble.
            Box(
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .clip(
                        RoundedCornerShape(
                            topStart = 18.dp,
                            topEnd = 18.dp,
                            bottomEnd = if (isMe) 4.dp else 18.dp,
                            bottomStart = if (isMe) 18.dp else 4.dp
                        )
                    )
                    .background(bubbleColor)
                    .then(borderModifier)
                    .combinedClickable(onLongClick = onLongClick, onClick = {})
                    .padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.sm),
            ) {
                Column(
                    verticalArrangement   = Arrangement.Top,
                    horizontalAlignment   = Alignment.Start,
                ) {
                    // ── Sender name (others) / bolji prikaz vremena ───────
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (!isMe && msg.senderName.isNotBlank()) {
                            Text(
                                text       = msg.senderName,
                                color      = MessengerColors.seaCyan.copy(alpha = 0.85f),
                                style      = RpTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                                modifier   = Modifier
                                    .weight(1f, fill = false)
                                    .padding(end = RpTheme.spacing.sm),
                            )
                        } else {
                            // With no sender name, a weighted spacer takes the free space so the
                            // time still sits at the far end of the row.
                            Spacer(Modifier.weight(1f))
                        }
                        // If the formatter returns an empty string, the time is left out and the
                        // row holds only the name or spacer.
                        if (timeStr.isNotEmpty()) {
                            Text(
                                text  = timeStr,
                                color = MessengerColors.mutedText,
                                style = RpTheme.type.caption,
                            )
                        }
                    }

                    // ── Warning badge ──────────────────────────────────────
                    if (isWarning) {
                        Text(
                            text       = "⚠️ UPOZORENJE",
                            color      = MessengerColors.warningAmber,
                            style      = RpTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                            modifier   = Modifier.padding(top = 2.dp, bottom = 2.dp),
                        )
                    }

                    // ── Quoted reply block (optional) + body ───────────────
                    val quoted = QuotedMessage.parse(msg.text)
                    if (quoted != null) {
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                            modifier = Modifier
                                .padding(top = 2.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(RpTheme.colors.textPrimary.copy(alpha = 0.06f))
                                .padding(horizontal = RpTheme.spacing.sm, vertical = RpTheme.spacing.xs),
                        ) {
                            // This is a thin accent bar at least 28 dp tall, so a one-line quote
                            // still gets a visible marker.
                            Box(
                                modifier = Modifier
                                    .width(3.dp)
                                    .heightIn(min = 28.dp)
                                    .background(MessengerColors.seaCyan.copy(alpha = 0.7f), RoundedCornerShape(2.dp))
                            )
                            Spacer(Modifier.width(RpTheme.spacing.sm))
                            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                                // The sender is clipped to one line and the snippet to two, so a
                                // long quote cannot crowd out the body below.
                                Text(
                                    text = quoted.sender,
                                    color = MessengerColors.seaCyan.copy(alpha = 0.85f),
                                    style = RpTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    text = quoted.snippet,
                                    color = MessengerColors.mutedText,
                                    style = RpTheme.type.caption,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                    // When the text parses as a quote, only the reply part is shown as the body.
                    // Otherwise the raw text is shown unchanged, so plain messages never lose
                    // content.
                    Text(
                        text  = quoted?.body ?: msg.text,
                        color = RpTheme.colors.textPrimary,
                        style = RpTheme.type.body,
                        modifier = Modifier.padding(top = 2.dp),  // lagani razmak ispod quote bloka
                    )

                    // ── Delivery status (only for my messages) ─────────────
                    if (isMe) {
                        // readByOther is checked first, so a message read by the other side always
                        // gets the cyan double tick, even when readByMe is also set.
                        val (tick, tickColor) = when {
                            msg.readByOther -> "✓✓" to MessengerColors.seaCyan
                            msg.readByMe    -> "✓✓" to MessengerColors.mutedText
                            else            -> "✓"  to MessengerColors.mutedText  // samo poslato
                        }
                        // The tick is aligned to the end even though the column is start-aligned,
                        // so it always lands in the bubble's trailing corner.
                        Text(
                            text       = tick,
                            color      = tickColor,
                            style      = RpTheme.type.caption.copy(fontWeight = FontWeight.Bold),
                            modifier   = Modifier
                                .align(Alignment.End)
                                .padding(top = 2.dp),
                        )
                    }
                }
            }
            // ── Reakcije (graceful: čitaj/prikaži preko reactionsa iz ChatMessage) ──
            // Ispod balona; ovdje samo prikaz.
            if (msg.reactions.isNotEmpty()) {
                Row(
                    modifier = Modifier.padding(top = RpTheme.spacing.xs),
                    horizontalArrangement = Arrangement.spacedBy(RpTheme.spacing.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A reaction counts as mine when its people list contains myKey. With the
                    // default empty myKey, no pill is marked mine unless a list holds an empty
                    // string.
                    msg.reactions.forEach { (emoji, people) ->
                        ReactionPill(emoji = emoji, count = people.size, isMine = people.contains(myKey))
                    }
                }
            }
        }
    }
}
