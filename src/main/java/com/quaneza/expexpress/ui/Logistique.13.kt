package com.quaneza.expexpress.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/**
 * Barres verticales pseudo-aléatoires mais stables pour une même graine :
 * même rendu à chaque recomposition.
 */
private fun DrawScope.drawBarres(graine: String, couleur: Color) {
    // The same seed string always yields the same hash, so the same bar sequence.
    var h = graine.hashCode()
    var x = 0f
    val unite = 1.4.dp.toPx()
    var noir = true
    while (x < size.width) {
        // Linear congruential step; Int overflow wraps silently, keeping the sequence
        // deterministic.
        h = h * 1103515245 + 12345
        // The masked bits give 0 to 3, so a bar is 1 to 4 units wide; for example, 2 gives 3
        // units, which is 4.2 dp.
        val largeur = unite * (1 + (h ushr 16).and(3))
        if (noir) {
            // The last bar is clipped to the remaining width.
            drawRect(color = couleur, topLeft = Offset(x, 0f),
                size = Size(largeur.coerceAtMost(size.width - x), size.height))
        }
        x += largeur
        // Drawn bars and gaps alternate, starting with a drawn bar at x = 0.
        noir = !noir
    }
}

/** Tampon incliné de -4° autour de l'axe Z. */
private fun GraphicsLayerScope.applyTamponRotation() {
    rotationZ = -4f
}
