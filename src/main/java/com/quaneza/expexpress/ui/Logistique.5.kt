/*
 * Draws a challenge medal: a circle of taille dp above a title and a caption, in a column taille +
 * 36 dp wide. The single stats.obtenu(defi) check picks the look. When it is true, a gradient disc
 * with a white icon appears and the caption is the challenge description. Otherwise a progress
 * ring surrounds a faded disc with a lock badge, and the caption shows the count reached against
 * the goal.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.data.Defi
import com.quaneza.expexpress.data.Statistiques
import kotlin.ranges.coerceAtMost

/**
 * With the default taille of 56, the circle is 56 dp and the column is 92 dp wide, leaving 18 dp
 * on each side for the wrapped title.
 */
@Composable
fun MedailleDefi(defi: Defi, stats: Statistiques, modifier: Modifier = Modifier, taille: Int = 56) {
    // This one boolean drives three choices: which medal is drawn, the title colour and the
    // caption text.
    val obtenu = stats.obtenu(defi)
    Column(
        modifier = modifier.width((taille + 36).dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Box centres its children and draws later ones on top of earlier ones, so the layers
        // stack as ring, disc, then badge.
        Box(
            modifier = Modifier.size(taille.dp),
            contentAlignment = Alignment.Center,
        ) {
            // In the unfinished branch, the ring's progress is passed as a lambda, so
            // stats.progression is read when the ring is drawn rather than when it is composed.
            if (obtenu) {
                // Accompli : médaille pleine
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(Logistique.signalClair, Logistique.signal)
                            )
                        )
                        .border(3.dp, Logistique.kraftClair, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon scales with the medal at half its size: 28 dp for taille 56.
                    Icon(
                        defi.icone, contentDescription = null,
                        modifier = Modifier.size((taille * 0.5f).dp), tint = Color.White,
                    )
                }
            } else {
                // En cours : anneau de progression + médaille estompée + cadenas
                CircularProgressIndicator(
                    progress = { stats.progression(defi) },
                    modifier = Modifier.fillMaxSize(),
                    color = Logistique.kraftFonce,
                    strokeWidth = 4.dp,
                    trackColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    strokeCap = StrokeCap.Round,
                )
                // The inner disc is 12 dp smaller than the ring, so for 56 it is 44 dp, leaving 6
                // dp on each side where the 4 dp progress stroke stays visible.
                Box(
                    modifier = Modifier
                        .size((taille - 12).dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        defi.icone, contentDescription = null,
                        modifier = Modifier.size((taille * 0.4f).dp),
                        tint = MaterialTheme.colorScheme.outline,
                    )
                }
                // The lock badge keeps a fixed 20 dp whatever taille is, and it is pinned to the
                // bottom-right corner over the ring.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        AppIcons.cadenas, contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = MaterialTheme.colorScheme.outline,
                    )
                }
            }
        }
        // The title wraps to two lines at most and ends in an ellipsis, and it is dimmed while the
        // challenge is not yet obtained.
        Text(
            defi.titre,
            style = MaterialTheme.typography.labelMedium,
            color = if (obtenu) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The shown value is capped at the goal, so a valeur of 12 with an objectif of 10 reads
        // "10 / 10". This caption sets no overflow, so text past two lines is clipped with no
        // ellipsis.
        Text(
            if (obtenu) defi.description
            else "${stats.valeur(defi).coerceAtMost(defi.objectif)} / ${defi.objectif}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.outline,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}
