/*
 * Renders a TiersZoom as an avatar beside a column holding the caller's title, the party name and
 * its address lines.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.geodis.TiersZoom

// Shows a titled party (name, avatar and the non-blank address lines); nothing when the party is absent.
@Composable
private fun AdresseZoom(titre: String, t: TiersZoom?) {
    if (t == null) return
    Row(
        modifier = Modifier.padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The avatar gets the same empty-string fallback as the name text, so a party without a
        // name still renders.
        Avatar(t.nom.orEmpty(), 40.dp)
        Column {
            Text(titre, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(t.nom.orEmpty(), style = MaterialTheme.typography.titleSmall)
            // listOfNotNull drops null address lines and a null country, but the postcode/city
            // string is never null. With both parts missing it is just " ", which the blank filter
            // removes. With codePostal "75001" and no city it becomes "75001 " and is shown.
            listOfNotNull(t.adresse1, t.adresse2, "${t.codePostal.orEmpty()} ${t.ville.orEmpty()}", t.pays?.libelle)
                .filter { it.isNotBlank() }
                .forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
