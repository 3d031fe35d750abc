/*
 * Builds the content lambda for one row of a lazy list of catalogue materials. The returned
 * function reads items[index], so index must be within the list's bounds. It shows the item's
 * title and reference, and calls onSelect when the row is tapped. When the delete button is
 * pressed, it writes that item into the shared MutableState. Nothing is removed here; whoever
 * observes that state handles the deletion.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.data.MatiereCatalogue

/** Contenu d'une ligne du catalogue des matières : sélection au clic, suppression via le bouton. */
internal fun CatalogueMatieresItem(
    items: List<MatiereCatalogue>,
    onSelect: (MatiereCatalogue) -> Unit,
    aSupprimer: MutableState<MatiereCatalogue?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val m = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .clickable(onClick = { onSelect(m) })
            .padding(start = 8.dp, top = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PastilleIcone(
            AppIcons.alert,
            MaterialTheme.colorScheme.error,
            36.dp
        )
        // weight(1f) gives the text column all the width left after the icon and the button, which
        // pushes the delete button to the row's end.
        Column(
            modifier = Modifier.weight(1.0f)
        ) {
            Text(
                text = m.titre,
                style = MaterialTheme.typography.titleSmall
            )
            // Appends the label of the first CODES_QUANTITE pair whose first equals codeQuantite,
            // after a separator; with no match, orEmpty leaves just "ONU " plus the reference.
            Text(
                text = "ONU " + m.reference + (CODES_QUANTITE.firstOrNull { it.first == m.codeQuantite }
                    ?.let { " \u00b7 " + it.second }).orEmpty(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Only records the item; a second press before the state is read again simply overwrites
        // it.
        IconButton(
            onClick = { aSupprimer.value = m }
        ) {
            Icon(Icons.Filled.Delete, contentDescription = null)
        }
    }
}
