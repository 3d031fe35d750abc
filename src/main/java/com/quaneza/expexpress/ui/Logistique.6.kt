/*
 * Draws a one-row route indicator: a start icon on the left, a small box sliding across the middle
 * space, and a destination icon on the right. The box's horizontal position springs toward the
 * clamped progression and bobs up and down until progression reaches 1, when the destination icon
 * switches to the success tint.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Mini-tracé animé origine → destination (progression 0f..1f). */
@Composable
fun MiniRoute(
    progression: Float,
    modifier: Modifier = Modifier,
    arrivee: ImageVector = AppIcons.Accueil,
) {
    // Remembered so the position survives recomposition and each new target animates from the
    // box's current spot.
    val avance = remember { Animatable(0f) }
    // Keyed on progression, so a new value cancels the running animation and restarts it toward
    // the new target.
    LaunchedEffect(progression) {
        // Clamping keeps the box within the track; for example, 1.4 animates to 1 and -0.2 to 0.
        avance.animateTo(progression.coerceIn(0f, 1f), spring(dampingRatio = 0.7f, stiffness = 200f))
    }
    // Tested on the raw value, so anything at or above 1 counts as arrived.
    val arrive = progression >= 1f
    // Cahots de la caisse en course
    val cahots = rememberInfiniteTransition()
    // Once arrived, the target equals the initial 0 and the bob stops; otherwise it swings between
    // 0 and -2 dp, 240 ms each way.
    val saut by cahots.animateFloat(
        initialValue = 0f, targetValue = if (arrive) 0f else -2f,
        animationSpec = infiniteRepeatable(tween(240), RepeatMode.Reverse),
    )
    val signal = MaterialTheme.colorScheme.primary
    Row(modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Bottom) {
        Icon(AppIcons.Entrepot, null, modifier = Modifier.size(22.dp), tint = Logistique.kraftFonce)
        BoxWithConstraints(Modifier.weight(1f)) {
            val largeur = maxWidth
            // The travel span is the width minus 10 dp; for example, at 200 dp wide and 0.5, x is
            // 95 dp.
            val x = (largeur - 10.dp) * avance.value
            Box(
                Modifier
                    .offset(x = x, y = -10.dp + saut.dp)
                    .size(width = 20.dp, height = 10.dp)
                    .clip(Forme.mini),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Box(Modifier.fillMaxSize().clip(Forme.mini).background(signal.copy(alpha = 0.35f)))
                Icon(AppIcons.Livraison, null, Modifier.size(10.dp), tint = signal)
            }
        }
        // Switches as soon as progression reaches 1, even while the box is still springing toward
        // the end.
        val succes = if (arrive) Etat.succes else MaterialTheme.colorScheme.outline
        Icon(arrivee, null, modifier = Modifier.size(22.dp), tint = succes)
    }
}
