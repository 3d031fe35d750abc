/*
 * Draws a delivery route as a rounded road line with one dot per step. Dots are filled once their
 * step is reached, and a larger package dot slides to the last reached step and bobs until
 * delivery. An Animatable eases toward the computed target fraction whenever it changes, and an
 * infinite transition supplies the bounce offset read inside the Canvas.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

/**
 * Le colis avance sur la route selon l'étape atteinte, jusqu'à la livraison.
 */
@Composable
fun RouteColis(
    etapes: List<String>,
    position: Int,
    modifier: Modifier = Modifier,
) {
    // Returning early on an empty list keeps the divisions by n - 1 below from running with no
    // steps.
    if (etapes.isEmpty()) return
    val n = etapes.size
    val livre = position >= n
    // The package sits on the dot of step position - 1, clamped to the road: with 4 steps and
    // position 3 the target is 2 / 3, position 0 gives 0, and any position ≥ n gives 1. A single
    // step puts it at the end, so nothing is divided by zero.
    val cible = when {
        n == 1 -> 1f
        else -> (position - 1).coerceIn(0, n - 1).toFloat() / (n - 1)
    }

    val progression = remember { Animatable(0f) }
    // Keyed on the target, so a new position restarts the animation and the package glides on from
    // where it currently is.
    LaunchedEffect(cible) {
        progression.animateTo(cible, tween(1800, easing = FastOutSlowInEasing))
    }
    val cahot = rememberInfiniteTransition()
    // Once delivered, both bounds are 0 and the bob stops; otherwise it swings between 0 and -3
    // dp, lifting the package.
    val roulis by cahot.animateFloat(
        initialValue = 0f,
        targetValue = if (livre) 0f else -3f,
        animationSpec = infiniteRepeatable(tween(260), RepeatMode.Reverse),
    )
    val couleurRoute = Logistique.bitume
    val couleurPoint = MaterialTheme.colorScheme.primary

    BoxWithConstraints(modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(56.dp)) {
            val y = size.height * 0.6f
            val epaisseur = 9.dp.toPx()
            drawLine(couleurRoute, Offset(0f, y), Offset(size.width, y), epaisseur, StrokeCap.Round)
            // Un point par étape, coloré une fois l'étape atteinte.
            etapes.indices.forEach { index ->
                val x = if (n == 1) size.width else size.width * index / (n - 1)
                // A step counts as reached when its index is below position, so position is the
                // number of reached steps.
                val atteinte = livre || index < position
                drawCircle(if (atteinte) couleurPoint else Color.White, 5.dp.toPx(), Offset(x, y))
            }
            // Le colis sautille tant qu'il n'est pas livré.
            drawCircle(
                couleurPoint,
                8.dp.toPx(),
                Offset(size.width * progression.value, y - 12.dp.toPx() + roulis.dp.toPx()),
            )
        }
    }
}
