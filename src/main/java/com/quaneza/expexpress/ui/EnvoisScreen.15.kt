/*
 * Renders one selectable row per Filtre entry inside the caller's column. Each count comes from
 * running the filter's garde predicate over every envoi with the watched set. The selection is not
 * stored here. The caller passes the current filtre and receives the tapped one through onFiltre,
 * so the highlight moves only after the caller updates its state.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.data.EnvoiLocal

// List of filter rows: each row has a tinted icon, a label and the count of envois
// matching the filter, and selecting it reports the chosen filter.
@Composable
private fun ColumnScope.ListeFiltres(
    envois: List<EnvoiLocal>,
    filtre: Filtre,
    onFiltre: (Filtre) -> Unit,
    surveilles: Set<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        // Rows follow the declaration order of Filtre.entries. Each count rescans the whole list,
        // so the work grows with filters times envois. An empty list shows zero on every row.
        Filtre.entries.forEach { f ->
            val nb = envois.count { e -> f.garde(e, surveilles) }
            // Only the row equal to the passed filtre gets the highlighted background.
            val actif = filtre == f
            // TOUS always uses the marine colour instead of its own teinte, while every other
            // filter keeps its own.
            val teinte = if (f == Filtre.TOUS) Logistique.marine else f.teinte
            // Clip comes before background so the highlight follows the rounded shape. Clickable
            // comes before padding so the whole padded area responds to taps.
            Row(
                Modifier.fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .background(
                        if (actif)
                            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
                        else Color.Transparent
                    )
                    .clickable { onFiltre(f) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PastilleIcone(f.icone, teinte, 32.dp)
                // The label's weight takes the remaining width, which pushes the count to the
                // right edge.
                Text(
                    f.libelle,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    nb.toString(),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
