/*
 * Composables that draw logistics pictograms: a single box, a flowing pile of pallets and boxes,
 * and a barcode derived from a string. Each one sets up a layout or canvas and passes the actual
 * drawing to a separate draw function.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Un carton ; [palette] l'élargit à 1,3× sa hauteur. */
@Composable
fun Carton(palette: Boolean, taille: Dp = 28.dp, modifier: Modifier = Modifier) {
    // Only the width grows for a pallet; the height stays at taille, so 28.dp gives a 36.4.dp by
    // 28.dp canvas.
    val t = if (palette) taille * 1.3f else taille
    Canvas(
        modifier.size(t, taille),
    ) { drawCarton(palette, this) }
}

/**
 * Pile de palettes et de colis disposés en grille qui s'étend à la place disponible.
 */
@Composable
fun PileColis(colis: Int, palettes: Int, modifier: Modifier = Modifier, max: Int = 18) {
    // Palettes d'abord, puis colis.
    val unites = List(palettes) { true } + List(colis) { false }
    // The flags list puts pallets first, so palettes = 2 and colis = 3 gives [true, true, false,
    // false, false]. FlowRow wraps items onto new rows and aligns them to the bottom, so items of
    // different heights share a baseline.
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.Bottom,
    ) { pileColisContent(unites, max, this) }
}

/** Code-barres dessiné d'après [graine]. */
@Composable
fun CodeBarres(graine: String, modifier: Modifier = Modifier, couleur: Color = MaterialTheme.colorScheme.onSurface) {
    // This Canvas has no size of its own, so the caller's modifier must give it one.
    Canvas(modifier) { drawCodeBarres(graine, couleur, this) }
}
