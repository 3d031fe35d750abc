/*
 * Draws a kraft-paper style label: a 10dp strip with a dashed rule along its bottom edge, then a
 * padded column that holds the caller's content. A separate graphics-layer helper scales a stamp
 * from an animation value and tilts it.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.dp

// Tampon incliné, mis à l'échelle par l'animation
private fun GraphicsLayerScope.tamponScale(echelle: Animatable<Float, *>) {
    // Both axes read the same animated value, so the stamp keeps its proportions; at 0.5 it draws
    // at half size.
    scaleX = echelle.value
    scaleY = echelle.value
    // The tilt stays at -9 degrees whatever the animation does.
    rotationZ = -9f
}

@Composable
fun EtiquetteKraft(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column {
        Canvas(Modifier
            .fillMaxWidth()
            .height(10.dp)) {
            // The dark kraft tone at half opacity, stroked 1.5dp thick.
            val c = Logistique.kraftFonce.copy(alpha = 0.5f)
            // The rule sits on the canvas's bottom edge with a 12dp inset on each side. On a
            // 360dp-wide canvas it runs from 12dp to 348dp, dashed 4dp on and 4dp off.
            val ep = 1.5.dp.toPx()
            // Bordure pointillée
            drawLine(
                color = c,
                start = Offset(12.dp.toPx(), size.height),
                end = Offset(size.width - 12.dp.toPx(), size.height),
                strokeWidth = ep,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))
            )
        }
        // Caller content goes below the strip, padded 16dp, with 6dp between children and aligned
        // to the start edge.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}
