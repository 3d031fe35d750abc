/*
 * Draws a parcel's delivery route as a road line with a truck above it and a row of step markers
 * below it. One animated fraction drives both the truck's horizontal offset and the length of the
 * coloured progress stroke, so the two stay aligned. That fraction restarts whenever position
 * changes. A separate infinite transition makes the truck bob. The road runs from the centre of
 * the first step column to the centre of the last, because the step row splits the width into
 * equal weighted columns. Steps up to position take the signal colour, and a delivered parcel
 * turns the truck and the last step to the success colour.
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// ---------------------------------------------------------------------------------------------
// Route du colis — carte d'étapes
// ---------------------------------------------------------------------------------------------
@Composable
private fun RouteColis(
    etapes: List<String>,
    position: Int,
    signal: Color,
    livre: Boolean,
) {
    val n = etapes.size
    // Keyed on position, so a new position restarts the fraction at 0. LaunchedEffect then
    // animates it to 1 over 1400 ms, so each change replays the full run from the first step to
    // the last, whatever the value of position.
    val avance = remember(position) { Animatable(0f) }
    LaunchedEffect(position) { avance.animateTo(1f, tween(1400, easing = FastOutSlowInEasing)) }
    // Oscillates between 0 and -4, reversing every 560 ms, and is used as a dp y offset that lifts
    // the truck by up to 4 dp.
    val saut by rememberInfiniteTransition(label = "saut").animateFloat(
        0f, -4f, infiniteRepeatable(tween(560, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "ty",
    )
    val route = MaterialTheme.colorScheme.surfaceContainerHigh

    BoxWithConstraints {
        // This is half of one step column. With maxWidth 300 dp and 3 steps it is 50 dp, so the
        // road runs from 50 to 250 dp, the centres of the first and last markers, and longueur is
        // 200 dp.
        val demiColonne = maxWidth / (2 * n)
        val longueur = maxWidth - demiColonne * 2
        Column {
            // Le camion qui roule au-dessus de la route.
            Box(Modifier.fillMaxWidth().height(34.dp)) {
                // Subtracting 16 dp, half the 32 dp icon, centres the truck on the current
                // progress point of the road.
                Icon(AppIcons.camion, null, tint = if (livre) Etat.succes else Logistique.marine,
                    modifier = Modifier.size(32.dp)
                        .offset(x = demiColonne + longueur * avance.value - 16.dp,
                            y = saut.dp + 2.dp))
            }
            // Tracé de la route et de la progression du colis.
            Canvas(Modifier.fillMaxWidth().height(16.dp)) {
                val y = size.height / 2f
                val debut = demiColonne.toPx()
                val fin = size.width - debut
                drawLine(route, Offset(debut, y), Offset(fin, y),
                    strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round)
                // Drawn after the background line so the progress stroke sits on top, using the
                // same start and end as the truck's span.
                drawLine(signal, Offset(debut, y),
                    Offset(debut + (fin - debut) * avance.value, y),
                    strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round)
            }
            Spacer(Modifier.height(8.dp))
            Row {
                etapes.forEachIndexed { i, label ->
                    val atteint = i + 1 <= position
                    // n - 1 is tested before 0, so a list with a single step shows the home icon
                    // rather than the package icon.
                    val icone = when (i) {
                        n - 1 -> AppIcons.accueil
                        0 -> AppIcons.`package`
                        else -> AppIcons.entrepot
                    }
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.size(36.dp).clip(CircleShape).background(
                            if (atteint) (if (livre && i == n - 1) Etat.succes else signal)
                            else MaterialTheme.colorScheme.surfaceContainerHigh
                        ), contentAlignment = Alignment.Center) {
                            // When delivered, the last step shows the check icon even if position
                            // has not reached it; only its background and tint depend on atteint.
                            Icon(if (livre && i == n - 1) AppIcons.cercleCoche else icone, null,
                                tint = if (atteint) Color.White else MaterialTheme.colorScheme.outline,
                                modifier = Modifier.size(20.dp))
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(label, style = MaterialTheme.typography.labelMedium,
                            color = if (atteint) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline,
                            textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}
