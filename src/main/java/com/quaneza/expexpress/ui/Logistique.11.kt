/*
 * Draws a small road progress indicator: a truck icon sits above a rounded 8dp bar. The same
 * `avance` value moves the truck sideways and sets the width of the `signal`-coloured fill, so
 * both stay in step as the animation runs. `saut` moves the truck vertically, and `arrive`
 * switches its tint.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.dp

// Contenu de la mini-route : le camion au-dessus d'une route en pointillés.
@Composable
private fun BoxWithConstraintsScope.MiniRouteContenu(
    arrive: Boolean,
    avance: Animatable<Float, AnimationVector1D>,
    signal: Color,
    saut: State<Float>,
) {
    val camion = 26.dp
    // Travel range excludes the truck's own width, so at avance 1 its right edge meets the box
    // edge; with maxWidth 300dp, course is 274dp and avance 0.5 places the truck at 137dp.
    val course = maxWidth - camion

    // The offset modifier moves the icon without changing its layout size, so a jump from saut
    // never pushes the road down.
    Column {
        // Le camion avance avec la route.
        Icon(
            imageVector = AppIcons.camion,
            contentDescription = null,
            modifier = Modifier
                .size(camion)
                .offset(x = course * avance.value, y = saut.value.dp),
            tint = if (arrive) Etat.succes else Logistique.marine,
        )

        // The fill grows from the left edge; a 300px-wide canvas at avance 0.25 fills 75px.
        Canvas(Modifier.fillMaxWidth().height(8.dp)) {
            // A corner radius of half the height gives pill-shaped ends; the dashed line starts
            // and stops one height in from each end, clear of the rounded caps.
            val r = size.height / 2
            // Bitume.
            drawRoundRect(
                color = Logistique.bitume,
                size = size,
                cornerRadius = CornerRadius(r, r),
            )
            // Progression gagnée, en signal.
            drawRoundRect(
                color = signal,
                size = Size(size.width * avance.value, size.height),
                cornerRadius = CornerRadius(r, r),
            )
            // Balisage discontinu de la route.
            drawLine(
                color = Color.White.copy(alpha = 0.75f),
                start = Offset(size.height, size.height / 2),
                end = Offset(size.width - size.height, size.height / 2),
                strokeWidth = 1.5.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx())),
            )
        }
    }
}
