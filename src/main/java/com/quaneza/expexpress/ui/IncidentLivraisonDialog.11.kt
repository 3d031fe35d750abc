/*
 * Wraps a caller-supplied message input in a full-width frame at least 300 dp tall. Colours and
 * focus arrive as State objects, so reading their values here redraws the frame when they change.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Framed box drawn around the message input; the border thickens while the field has focus.
@Composable
private fun champMessageBox(
    forme: CornerBasedShape,
    fond: State<Color>,
    focus: State<Boolean>,
    bordure: State<Color>,
    saisie: @Composable () -> Unit,
) {
    // Order matters: clip precedes background so the fill stays inside the shape, the border
    // reuses that shape, and padding comes last to inset content 14 dp inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 300.dp)
            .clip(forme)
            .background(fond.value)
            .border(
                width = if (focus.value) 2.dp else 1.dp,
                color = bordure.value,
                shape = forme,
            )
            .padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Top-start alignment keeps short text at the upper left of the tall area rather than
        // centred.
        saisie()
    }
}
