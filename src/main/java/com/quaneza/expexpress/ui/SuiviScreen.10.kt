/*
 * Renders the status card for one shipment from its latest tracking event. The event's labels
 * decide whether the parcel counts as delivered, in anomaly or in transit, and that state picks
 * the icon and colour shown beside the status text, date, time and centre. The expected-delivery
 * box sits beside the status in wide layouts and below it in compact mode. A route strip of
 * timeline steps follows only when the timeline has at least one step.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.data.estStatutAnomalie
import com.quaneza.expexpress.data.estStatutLivre
import com.quaneza.expexpress.geodis.EnvoiDetail
import com.quaneza.expexpress.geodis.Suivi

@Composable
private fun ColumnScope.detailEnvoiCarte(compact: Boolean, detail: EnvoiDetail, dernier: Suivi?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The short label is tried first for the delivered check, then the full one; a null event
        // gives null.
        val courant = dernier?.libelleCourtSuivi ?: dernier?.libelleSuivi
        val livre = estStatutLivre(courant)
        // Either label may signal an anomaly, so both are checked.
        val anomalie = estStatutAnomalie(dernier?.libelleSuivi) || estStatutAnomalie(dernier?.libelleCourtSuivi)
        // Delivered is tested first, so a delivered parcel whose labels also signal an anomaly
        // still shows the check icon.
        val statutIcone = when {
            livre    -> AppIcons.cercleCoche
            anomalie -> AppIcons.alert
            else     -> AppIcons.camion
        }
        val statutCouleur = when {
            livre    -> Etat.succes
            anomalie -> Logistique.tamponRouge
            else     -> MaterialTheme.colorScheme.primary
        }
        PastilleIcone(statutIcone, statutCouleur, if (compact) 44.dp else 56.dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text("Statut actuel", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(dernier?.libelleSuivi ?: dernier?.libelleCourtSuivi ?: "En attente d'informations", style = MaterialTheme.typography.titleLarge)
            // Null parts are dropped, so a date and centre with no time give "date · centre", and
            // no event gives an empty line.
            Text(
                listOfNotNull(dernier?.dateSuiviFrs, dernier?.heureSuiviFrs, dernier?.libelleCentre).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // En mode compact, l'encadré « livraison prévue » passe sous le statut plutôt que dans une 2e colonne.
        if (!compact) detailEnvoiLivraisonPrevue(detail, Alignment.End)
    }
    if (compact) detailEnvoiLivraisonPrevue(detail, Alignment.Start)
    // La frise des étapes n'est affichée que si la timeline contient au moins une étape.
    detail.timeline?.takeIf { it.listTimesteps.isNotEmpty() }?.let { tl ->
        Spacer(Modifier.height(8.dp))
        // Steps are sorted by position so the strip follows their position values rather than list
        // order.
        val ordonnees = tl.listTimesteps.sortedBy { it.position }
        // A missing current position falls back to 0, the first step.
        RouteColis(etapes = ordonnees.map { it.libelle.orEmpty() }, indexCourant = tl.positionCourante ?: 0)
    }
}
