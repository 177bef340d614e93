package com.example.riverpilot.messenger.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.riverpilot.designsystem.RpTheme
import java.util.Calendar
import java.util.TimeZone

/** Rounded, outlined category chip; tinted with [activeColor] when selected. */
@Composable
private fun CategoryChip(
    label: String,
    selected: Boolean,
    activeColor: Color = MessengerColors.seaCyan,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) activeColor.copy(alpha = 0.18f) else Color.Transparent)
            .border(1.dp, if (selected) activeColor else RpTheme.colors.outline, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = RpTheme.spacing.md, vertical = RpTheme.spacing.xs),
    ) {
        Text(
            text = label,
            style = RpTheme.type.caption,
            color = if (selected) activeColor else MessengerColors.mutedText,
        )
    }
}

// ── Date separator helpers ────────────────────────────────────────────────────

/** Parses a UTC "2025-04-12 10:30:00.000Z" timestamp → (local MsgDate, Pair(hour, minute)). */
private fun parsePbTimestamp(iso: String): Pair<MsgDate, Pair<Int, Int>>? {
    // Blank input yields null, and so does any malformed or non-numeric field through the catch
    // below.
    if (iso.isBlank()) return null
    return try {
        val s = iso.trim()
        // Fixed offsets assume the "yyyy-MM-dd HH:mm" layout; a shorter string throws, and the
        // catch turns it into null.
        val y = s.substring(0, 4).toInt()
        val mo = s.substring(5, 7).toInt()
        val d = s.substring(8, 10).toInt()
        val h = s.substring(11, 13).toInt()
        val mi = s.substring(14, 16).toInt()
        val utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Calendar months are zero-based, so the parsed month is shifted down by one; seconds and
        // milliseconds are zeroed so only the minute counts.
        utcCal.set(y, mo - 1, d, h, mi, 0); utcCal.set(Calendar.MILLISECOND, 0)
        // Unlike formatMsgTime, the date uses the device timezone, so a message near midnight UTC
        // can fall on a different day here than its printed time suggests.
        val localCal = Calendar.getInstance() // device timezone
        localCal.timeInMillis = utcCal.timeInMillis
        Pair(
            MsgDate(localCal.get(Calendar.YEAR), localCal.get(Calendar.MONTH) + 1, localCal.get(Calendar.DAY_OF_MONTH)),
            Pair(localCal.get(Calendar.HOUR_OF_DAY), localCal.get(Calendar.MINUTE)),
        )
    } catch (_: Exception) { null }
}

/**
 * Formats a UTC "2025-04-12 10:30:00.000Z" timestamp as a 24h HH:MM string.
 * [countryCode] selects the timezone used for display; unknown codes fall back to Europe/Belgrade.
 */
private fun formatMsgTime(iso: String, countryCode: String = ""): String {
    // Blank or unparseable input renders as an empty string rather than failing the composable.
    if (iso.isBlank()) return ""
    return try {
        val s = iso.trim()
        val y = s.substring(0, 4).toInt()
        val mo = s.substring(5, 7).toInt()
        val d = s.substring(8, 10).toInt()
        val h = s.substring(11, 13).toInt()
        val mi = s.substring(14, 16).toInt()
        val utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        utcCal.set(y, mo - 1, d, h, mi, 0); utcCal.set(Calendar.MILLISECOND, 0)
        // Only the two-letter code picks the zone; blank, lowercase-mismatched after uppercasing,
        // or unlisted codes all resolve to Europe/Belgrade.
        val tz = when (countryCode.uppercase()) {
            "RO" -> "Europe/Bucharest"
            "HR" -> "Europe/Zagreb"
            "BA" -> "Europe/Sarajevo"
            "RS" -> "Europe/Belgrade"
            else -> "Europe/Belgrade" // default: Serbian timezone (CET)
        }
        val localCal = Calendar.getInstance(TimeZone.getTimeZone(tz))
        localCal.timeInMillis = utcCal.timeInMillis
        // Zero-padded 24h output: 09:05 UTC in April under "RO" becomes "12:05" because of the
        // daylight-saving offset.
        String.format("%02d:%02d", localCal.get(Calendar.HOUR_OF_DAY), localCal.get(Calendar.MINUTE))
    } catch (_: Exception) { "" }
}

/** Parses a timestamp to its local MsgDate. */
private fun parseMsgDate(iso: String): MsgDate? = parsePbTimestamp(iso)?.first
