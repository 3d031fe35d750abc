/*
 * Shows a shipment's detail screen in Compose. DetailEnvoi matches the fetched detail to the
 * locally stored shipment by reference, then lays out action, incident, information and route
 * cards in two columns. AdresseZoom prints the address block for each end of the route.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.data.getResponsableGeodis
import com.quaneza.expexpress.geodis.EnvoiDetail
import com.quaneza.expexpress.geodis.TiersZoom

// Builds the detail card group for a shipment, with its action, incident,
// information and route cards.
@Composable
private fun DetailEnvoi(vm: AppViewModel, detail: EnvoiDetail) {
    /* … */
    val local = vm.envois.find { it.reference == detail.reference }
    val uri = LocalUriHandler.current
    // Kept with remember so it survives recomposition; the incident button sets it to true.
    var incident by remember { mutableStateOf(false) }

    DeuxColonnes {
        // The Actions card appears only when a stored shipment has the same reference; otherwise
        // it is left out.
        if (local != null) Carte(titre = "Actions", icon = AppIcons.Eclair,
            accent = Logistique.Signal) {
            // Nouveau statut (feedback local)
            local.statutLocal?.let { s -> LigneInfo("Nouveau statut", s.libelle, s.icon, s.couleur) }
        }

        Carte(titre = "Incident de livraison", icon = AppIcons.Alert, accent = Logistique.TamponRouge,
            action = "E-mail à ${getResponsableGeodis(vm.settings).nom.ifBlank{"votre responsable"}} (GEODIS)") {
            TextButton(onClick = { incident = true }) { Text("Signaler un incident") }
        }

        Carte(titre = "Informations", icon = AppIcons.Info) {
            LigneInfo("Poids", detail.poids)
            LigneInfo("Quantité", detail.quantite)
            // A blank GEODIS status adds no line; otherwise it is shown in upper case, so "livré"
            // becomes "LIVRÉ".
            detail.statutLibelle.takeIf { it.isNotBlank() }?.let { statutGeodis ->
                LigneInfo("Statut GEODIS", statutGeodis.uppercase(), AppIcons.Check, GEODIS_ACCENT)
            }
            // Shown only when there is a matching local shipment and it holds a local status.
            local?.statutLocal?.let { s ->
                LigneInfo("Nouveau statut", s.libelle, s.icon, s.couleur)
            }
        }

        Carte(titre = "Trajet", icon = AppIcons.Carte, accent = MaterialTheme.colorScheme.secondary) {
            // The sender gives the departure and the recipient the arrival, with a spacer between
            // the two blocks.
            AdresseZoom("Départ", detail.expediteur)
            Spacer(Modifier.height(10.dp))
            AdresseZoom("Arrivée", detail.destinataire)
        }
    }
}

@Composable
private fun AdresseZoom(titre: String, t: TiersZoom) {
    Text(titre.uppercase(), style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
    Text(t.nom, fontWeight = FontWeight.SemiBold)
    // Postal code and city are joined by one space, for example "69001 Lyon".
    Text("${t.codePostal} ${t.ville}", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
