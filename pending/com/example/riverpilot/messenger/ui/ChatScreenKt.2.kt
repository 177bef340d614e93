package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.riverpilot.designsystem.RpTheme
import com.example.riverpilot.messenger.data.ChatMessage
import com.example.riverpilot.ui.AppViewModel

// Overlay shown while a message is picked: it draws the dimmed backdrop,
// the reply button and the emoji picker, and wires their taps.
@Composable
private fun ChatOverlay(
    emojiPickerTarget: MutableState<ChatMessage?>,
    viewModel: AppViewModel,
    chatType: ChatType,
    targetId: String,
    replyingTo: MutableState<ChatMessage?>
) {
    // Dark backdrop — tap dismisses
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
            .clickable { emojiPickerTarget.value = null },
        contentAlignment = Alignment.Center
    ) {
        // Taps on the reply button and emoji row are caught by their own clickables, so they do
        // not fall through to the backdrop's dismiss handler.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(RpTheme.spacing.md)) {
            // Reply button
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(RpTheme.colors.surfaceVariant)
                    .border(1.dp, MessengerColors.seaCyan.copy(alpha = 0.4f), RoundedCornerShape(24.dp))
                    .clickable {
                        // Copy the picked message into replyingTo before clearing the picker
                        // target; swapping these two lines would set the reply to null.
                        replyingTo.value = emojiPickerTarget.value
                        emojiPickerTarget.value = null
                    }
                    .padding(horizontal = RpTheme.spacing.lg, vertical = RpTheme.spacing.md),
                contentAlignment = Alignment.TopStart
            ) {
                // The label text is shown to users as written and is not localized here.
                Text("↩️  Odgovori", color = MessengerColors.seaCyan,
                    style = RpTheme.type.body.copy(fontWeight = FontWeight.Bold))
            }

            // Emoji row
            EmojiPickerRow { emoji ->
                val target = emojiPickerTarget.value
                // Read the target before clearing it: once emojiPickerTarget is null the picked
                // message would be lost, so the reaction is sent for the captured value.
                emojiPickerTarget.value = null
                // If the picker was already dismissed the target is null and no reaction is sent;
                // the overlay closes either way.
                target?.let { msg -> viewModel.reactToMessage(msg.id, emoji, chatType, targetId) }
            }
        }
    }
}
