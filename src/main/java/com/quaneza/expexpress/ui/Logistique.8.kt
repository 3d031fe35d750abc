/*
 * Provides two pieces of parcel-route UI: a small bordered stamp label and a draw routine for a
 * progress track. TamponMini wraps the uppercased text in a Box whose graphics layer is set by
 * tamponMiniLayer. routeColisDraw paints into a caller's DrawScope: a full background bar, a fill
 * scaled by avance, then a white dashed centre line on top. The two saut helpers only read a Float
 * State's current value.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Petit tampon : libellé en majuscules encadré d'une bordure arrondie.
@Composable
fun TamponMini(texte: String, couleur: Color, modifier: Modifier = Modifier) {
    // The graphics layer comes first, so its transform applies to the border and the padded text
    // as one unit; padding after border keeps the inset inside the outline.
    Box(
        modifier
            .graphicsLayer { tamponMiniLayer(this) }
            .border(1.5.dp, couleur, RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp)
    ) {
        // Locale.ROOT makes the uppercasing the same on every device locale.
        Text(
            texte.uppercase(Locale.ROOT), color = couleur,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.Black, fontSize = 10.sp, letterSpacing = 1.2.sp
            )
        )
    }
}

private fun routeColisSaut(saut: State<Float>): Float = saut.value
private fun miniRouteSaut(saut: State<Float>): Float = saut.value

/** Route du colis : tracé de fond, signal qui progresse selon avance, ligne pointillée claire. */
private fun routeColisDraw(
    demiColonne: Dp,
    route: Color,
    signal: Color,
    avance: Animatable<Float, AnimationVector1D>,
    canvas: DrawScope
) {
    // The track starts half a column in from the left, and fin mirrors this from the right: width
    // 400px with debut 24px gives 24 to 376.
    val debut = canvas.run { demiColonne.toPx() }
    val fin = canvas.size.width - debut
    // The bar thickness is the canvas height, and radius h/2 makes fully round caps. Both rects
    // start h before debut, so at avance 0.5 with h 8 the fill spans 16 to 208. At avance 1 it
    // covers the background exactly. The dashes (8dp on, 6dp off) run only from debut to fin.
    val h = canvas.size.height
    // Tracé de fond, débordant de h de chaque côté pour les bouts arrondis
    canvas.drawRoundRect(
        color = route, topLeft = Offset(debut - h, 0f),
        size = Size(fin - debut + 2 * h, h), cornerRadius = CornerRadius(h / 2)
    )
    // Signal progressif
    canvas.drawRoundRect(
        color = signal, topLeft = Offset(debut - h, 0f),
        size = Size((fin - debut) * avance.value + 2 * h, h), cornerRadius = CornerRadius(h / 2)
    )
    // Lignes de dash claires en superposition
    canvas.drawLine(
        Color.White.copy(alpha = 0.8f), Offset(debut, h / 2), Offset(fin, h / 2),
        canvas.run { 2.dp.toPx() }, cap = StrokeCap.Round,
        pathEffect = PathEffect.dashPathEffect(
            floatArrayOf(canvas.run { 8.dp.toPx() }, canvas.run { 6.dp.toPx() })
        )
    )
}
