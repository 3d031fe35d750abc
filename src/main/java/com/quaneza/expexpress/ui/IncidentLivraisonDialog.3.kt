/*
 * Renders a two-line tile: a one-line label above a one-line value. The caller's modifier sets
 * size and placement, while the rounded shape, tint and inner padding are fixed here.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tile that draws a small muted label above a bold value inside a rounded, tinted box.
@Composable
private fun TuileInfo(
    label: String,
    valeur: String,
    modifier: Modifier,
) {
    // The shape is built once so the clip and the tinted fill below share the same rounded
    // corners.
    val forme = RoundedCornerShape(12.dp)
    // Clip runs before background so the fill stays inside the rounded corners. Padding comes
    // last, so it insets the text within the tinted area.
    Column(
        modifier = modifier
            .clip(forme)
            .background(FOND_NEUTRE)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The label is held to one line with no ellipsis, so overlong text is simply cut off.
        Text(label, color = TextMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        // The value stays on one line and ends with an ellipsis when it is wider than the tile.
        Text(
            valeur,
            color = Ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
