/*
 * Provides Compose pieces for a kraft-label look: a card container topped by a tilted tape strip,
 * a number that counts up to a target, and an icon for each Defi value. The two composables are
 * independent; the icon property is an exhaustive `when`, so each new Defi constant needs its own
 * branch.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.data.Defi
import kotlin.math.roundToInt

/** Bloc: surface kraft avec effet adhésif. */
@Composable
fun EtiquetteKraft(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The 8dp top padding lowers the label so the 18dp tape, aligned to the top center,
        // straddles its upper edge. The tape is declared after the Surface, so it is drawn on top.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            shape = MaterialTheme.shapes.small,
            color = Logistique.kraftClair,
            border = BorderStroke(1.dp, Logistique.kraft)
        ) {
            Column(content = content)
        }
        // Bande adhésive légèrement inclinée au-dessus de l'étiquette
        Box(
            modifier = Modifier.align(Alignment.TopCenter).width(72.dp).height(18.dp).rotate(-2f)
                .background(Color.White.copy(alpha = 0.75f), RoundedCornerShape(2.dp))
        )
    }
}

/** Compteur qui défile jusqu'à la valeur cible (animation d'arrivée). */
@Composable
fun CompteurAnime(
    valeur: Int,
    style: TextStyle,
    couleur: Color = Color.Unspecified,
    suffixe: String = ""
) {
    // `remember` keeps the same Animatable across recompositions, and its start at 0 makes the
    // first display count up from zero.
    val anim = remember { Animatable(0f) }
    // The effect is keyed on `valeur`, so a new target cancels the running animation and restarts
    // from the current value. For example, a change from 40 to 100 mid-run animates from wherever
    // it is to 100 over 900 ms.
    LaunchedEffect(valeur) { anim.animateTo(valeur.toFloat(), tween(900, easing = FastOutSlowInEasing)) }
    // Each frame rounds the float, so 41.6 displays as "42" followed by the suffix.
    Text(text = "${anim.value.roundToInt()}$suffixe", color = couleur, maxLines = 1, style = style)
}

val Defi.icone: ImageVector
    get() = when (this) {
        Defi.PREMIER_DEPART -> AppIcons.drapeau
        Defi.HABITUE -> AppIcons.`package`
        Defi.CENTURION -> AppIcons.trophee
        Defi.SUR_LA_LANCEE -> AppIcons.flamme
        Defi.JOUR_DE_RUSH -> AppIcons.eclair
        Defi.CLIENT_FIDELE -> AppIcons.coeur
        Defi.PASSE_FRONTIERE -> AppIcons.globe
        Defi.POIDS_LOURD -> AppIcons.haltere
    }
