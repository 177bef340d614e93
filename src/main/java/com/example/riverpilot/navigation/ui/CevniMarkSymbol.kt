package com.example.riverpilot.navigation.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.riverpilot.navigation.data.CevniDrawables
import com.example.riverpilot.navigation.data.CevniRegistry
import com.example.riverpilot.navigation.data.CevniSeries

/**
 * Renders a ČEVNI signage mark as a Compose composable.
 *
 * @param catnmk Marking category code
 * @param orientation Bearing in degrees, applied only to orientation-dependent marks
 * @param modifier Optional size/position modifier
 * @param size Icon dimensions (defaults to 32dp)
 */
@Composable
fun CevniMarkSymbol(
    catnmk: Int,
    orientation: Float? = null,
    modifier: Modifier = Modifier,
    size: Dp = 32.dp
) {
    // Codes unknown to the registry render nothing at all, not even the fallback swatch, so an
    // unregistered catnmk leaves an empty slot in the layout.
    val metadata = CevniRegistry.getMetadata(catnmk) ?: return
    val resId = CevniDrawables.resIdOrNull(catnmk)

    // Only marks flagged as directional are rotated to the given orientation.
    val rotationDeg = if (metadata.directional && orientation != null) {
        orientation
    } else 0f

    // The drawable is optional per code; having metadata alone still produces a visible mark
    // through the fallback.
    if (resId != null) {
        Image(
            painter = painterResource(resId),
            contentDescription = metadata.description,
            modifier = modifier
                .size(size)
                .rotate(rotationDeg)
        )
    } else {
        // Fallback placeholder for missing drawables
        CevniMarkFallback(
            cevniCode = metadata.cevniCode,
            series = metadata.series,
            modifier = modifier.size(size)
        )
    }
}

/**
 * Fallback rendering when the vector drawable is not available.
 * Shows a colored swatch with the CEVNI code.
 */
@Composable
private fun CevniMarkFallback(
    cevniCode: String,
    series: CevniSeries,
    modifier: Modifier = Modifier
) {
    // The when has no else branch, so adding a CevniSeries value fails compilation here until it
    // is given a colour.
    val bgColor = when (series) {
        CevniSeries.PROHIBITION,
        CevniSeries.MANDATORY,
        CevniSeries.RESTRICTIVE -> Color(0xFFCC0000)  // Red
        CevniSeries.RECOMMENDATORY -> Color(0xFFFFCC00)  // Yellow
        CevniSeries.INFORMATIVE -> Color(0xFF1A6BB5)  // Blue
    }

    // The swatch takes its size from the caller's modifier, so it occupies the same footprint as
    // the icon it replaces.
    Box(
        modifier = modifier.background(bgColor),
        contentAlignment = Alignment.Center
    ) {
        // White bold text at 7sp is sized to fit the default 32dp box; longer codes or smaller
        // sizes may overflow.
        Text(
            text = cevniCode,
            color = Color.White,
            fontSize = 7.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
