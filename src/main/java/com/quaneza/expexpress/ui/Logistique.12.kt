/*
 * Draws parcel icons on a Compose canvas and lays them out as a wrapping, animated pile. Carton
 * paints one kraft box, optionally raised on a wooden pallet, scaled entirely from the canvas
 * size. PileColis draws up to max of them, each Boolean choosing the pallet variant, and condenses
 * the remainder into a "+n" label.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Un colis : carton brun, "normal" ou sur palette. */
@Composable
fun Carton(palette: Boolean, taille: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(taille)) {
        val w = size.width
        val h = size.height
        // With a pallet, the bottom 22% of the height goes to the base, so a 100px canvas gives
        // socle 22px and cartonH 78px.
        val socle = if (palette) h * 0.22f else 0f
        val cartonH = h - socle
        // Carton
        drawRoundRect(
            color = Logistique.kraft,
            topLeft = Offset(if (palette) w * 0.06f else 0f, 0f),
            size = Size(w - 2 * if (palette) w * 0.06f else 0f, cartonH),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
        // The same rectangle is stroked after the fill so the darker edge stays visible on top;
        // with a pallet the box is inset 6% per side, e.g. 88px wide starting at x 6 on a 100px
        // canvas.
        drawRoundRect(
            color = Logistique.kraftFonce,
            topLeft = Offset(if (palette) w * 0.06f else 0f, 0f),
            size = Size(w - 2 * if (palette) w * 0.06f else 0f, cartonH),
            cornerRadius = CornerRadius(2.dp.toPx()),
            style = Stroke(width = 1.dp.toPx()),
        )
        // Rabat + scotch
        drawLine(
            color = Logistique.kraftFonce.copy(alpha = 0.6f),
            start = Offset(if (palette) w * 0.06f else 0f, cartonH * 0.28f),
            end = Offset(w - if (palette) w * 0.06f else 0f, cartonH * 0.28f),
            strokeWidth = 1.dp.toPx(),
        )
        // The translucent tape strip is centred, 14% of the width, and reaches down to the flap
        // line at 28% of the box height.
        drawRect(
            color = Color.White.copy(alpha = 0.55f),
            topLeft = Offset(w / 2 - w * 0.07f, 0f),
            size = Size(w * 0.14f, cartonH * 0.28f),
        )
        if (palette) {
            // Palette : première planche + pieds
            val bois = Color(0xFFD9A066)
            // The top plank spans the full width and takes 40% of the base height, directly under
            // the box.
            drawRect(
                color = bois,
                topLeft = Offset(0f, cartonH),
                size = Size(w, socle * 0.4f),
            )
            // Three feet sit at 4%, 45% and 86% of the width, each 10% wide, filling the remaining
            // 60% of the base.
            listOf(0.04f, 0.45f, 0.86f).forEach { x ->
                drawRect(
                    color = bois,
                    topLeft = Offset(w * x, cartonH + socle * 0.4f),
                    size = Size(w * 0.1f, socle * 0.6f),
                )
            }
        }
    }
}

/** Pile de colis, avec apparition animée. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PileColis(unites: List<Boolean>, max: Int) {
    FlowRow {
        // max must not be negative, since take rejects negative counts.
        unites.take(max).forEach { palette ->
            // Chaque carton joue son apparition (rebond + fondu) dès qu'il entre dans la pile.
            val visible = remember { MutableTransitionState(false).apply { targetState = true } }
            // The remembered state starts hidden with target visible, so the enter animation runs
            // once when an entry first composes; later recompositions keep the state and do not
            // replay it.
            AnimatedVisibility(
                visibleState = visible,
                enter = scaleIn(spring(dampingRatio = Spring.DampingRatioMediumBouncy), initialScale = 0.3f) +
                    fadeIn(),
            ) {
                // Pallet cartons get a larger size so the added base does not shrink the box
                // itself.
                Carton(palette = palette, taille = if (palette) 34.dp else 26.dp)
            }
        }
        // Au-delà de `max` colis, le surnombre s'affiche en texte.
        if (unites.size > max) {
            // For example, 12 entries with max 10 show "+2".
            Text(
                "+${unites.size - max}",
                style = MaterialTheme.typography.titleMedium,
                color = Logistique.kraftFonce,
                modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
            )
        }
    }
}
