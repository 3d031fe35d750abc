/*
 * Draws a tilted rubber-stamp badge that animates once when it enters composition. Two Animatables
 * run in parallel, one for scale and one for opacity. Scale is read inside graphicsLayer, and
 * opacity goes into a shared ink colour used by both borders and the text.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Stamp badge: a double-bordered box holding the upper-cased text, which shrinks
// from a larger scale while its ink fades in.
@Composable
fun Tampon(
    texte: String,
    couleur: Color = Logistique.tamponRouge,
    modifier: Modifier = Modifier,
) {
    val echelle = remember { Animatable(2.6f) }
    val opacite = remember { Animatable(0f) }
    // Each animation has its own Unit-keyed effect, so both start together once. animateTo
    // suspends until it finishes, so one coroutine would run them in turn.
    LaunchedEffect(Unit) {
        opacite.animateTo(0.92f, tween(120))
    }
    LaunchedEffect(Unit) {
        // A damping ratio below 1 makes the scale overshoot past 1 and bounce before it settles.
        echelle.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 400f))
    }
    // The final alpha of 0.92 replaces couleur's own alpha rather than multiplying it.
    val encre = couleur.copy(alpha = opacite.value)
    Box(
        modifier = modifier
            .graphicsLayer {
                // Scaling in the layer leaves the measured size unchanged, so at 2.6x the stamp
                // draws over its neighbours.
                scaleX = echelle.value
                scaleY = echelle.value
                rotationZ = -7f
            }
            .border(width = 3.dp, color = encre, shape = RoundedCornerShape(8.dp))
            .padding(3.dp)
            .border(width = 1.dp, color = encre, shape = RoundedCornerShape(5.dp))
            .padding(horizontal = 14.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = texte.uppercase(),
            color = encre,
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 3.sp,
            ),
        )
    }
}
