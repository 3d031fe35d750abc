/*
 * Shows the full detail of one tracked shipment: a header row with back, tracking number,
 * recipient name and city, recipient page link and refresh, then a two-column body with the
 * shipment data, the parties, the recipient links and the damage declaration. Data comes from
 * EnvoiDetail and from the view model's envois list, settings and occupe flag, and every action
 * goes back through AppViewModel. LocalCompact switches the layout. In compact mode the back
 * button is icon-only and the recipient page button moves to its own row under the header. The
 * incident state lives only in this composable: a damage button sets it, and that opens
 * IncidentLivraisonDialog until it is confirmed or closed.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.data.responsableGeodis
import com.quaneza.expexpress.geodis.EnvoiDetail

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DetailEnvoi(vm: AppViewModel, detail: EnvoiDetail) {
    val uri = LocalUriHandler.current
    val compact = LocalCompact.current
    // The first tracking event is shown as the current position; with an empty list it is null and
    // the row shows "—".
    val dernier = detail.listSuivis.firstOrNull()
    // Local copy of the shipment, if it was sent from this device.
    val local = vm.envois.firstOrNull { it.noSuivi == detail.noSuivi }
    // Delivery incident being declared; reset when another shipment is shown.
    var incident by remember(detail.noSuivi) { mutableStateOf<IncidentLivraison?>(null) }
    // The dialog is composed whenever incident is non-null. Confirming reads the current state,
    // declares it through the view model and then clears it. Closing clears it without declaring
    // anything.
    incident?.let { incidentCree ->
        IncidentLivraisonDialog(
            envoi = detail,
            incident = incidentCree,
            responsable = vm.settings.responsableGeodis,
            onConfirmer = {
                incident?.let { vm.declarerIncident(it) }
                incident = null
            },
            onFermer = { incident = null },
        )
    }

    // The button is defined once so it can go in the header on wide layouts or in the FlowRow
    // under it on compact ones. It is disabled when the recipient URL is blank.
    val pageDestinataire: @Composable () -> Unit = {
        BoutonDoux(
            "Page destinataire",
            { uri.openUri(detail.urlSuiviDestinataireHttps) },
            enabled = detail.urlSuiviDestinataireHttps.isNotBlank(),
            icone = AppIcons.navigateur,
        )
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (compact) {
            IconButton(onClick = vm::fermerDetail) {
                Icon(AppIcons.flecheGauche, contentDescription = "Retour")
            }
        } else {
            BoutonDoux("Retour", vm::fermerDetail, icone = AppIcons.flecheGauche, hauteur = 44.dp)
        }
        // weight(1f) gives this column the width left over, which keeps the recipient page and
        // refresh buttons at the end of the row.
        Column(Modifier.weight(1f)) {
            SelectionContainer {
                Text(
                    detail.noSuivi ?: "—",
                    style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall,
                )
            }
            // Only the non-null parts are joined, so name "nom" and city "ville" give "nom ·
            // ville", one part gives just that part, and two nulls give an empty line.
            Text(
                listOfNotNull(detail.destinataire?.nom, detail.destinataire?.ville).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
            )
        }
        if (!compact) {
            pageDestinataire()
        }
        // Refresh reloads by tracking number, so it is only shown when one exists. It is disabled
        // while vm.occupe is true.
        detail.noSuivi?.let { no ->
            IconButton(onClick = { vm.afficherSuivi(no) }, enabled = !vm.occupe) {
                Icon(AppIcons.actualiser, contentDescription = "Actualiser")
            }
        }
    }

    if (compact) {
        FlowRow {
            pageDestinataire()
        }
    }

    DeuxColonnes(
        ratio = 1.5f,
        gauche = {
            bloc("Contenu de l'envoi", compact, Modifier.fillMaxWidth()) {
                // The reference falls back from refExpedition to pieceJointe1 and then to "—".
                LignesDonnees(
                    listOf(
                        "N° suivi" to (detail.noSuivi ?: "—"),
                        "Référence" to (detail.refExpedition ?: detail.pieceJointe1 ?: "—"),
                        "Départ" to detail.dateHeureValidation.dmyhm(),
                        "Position actuelle" to (dernier?.let { "${it.libelleEvenement} · ${it.dateHeureEvenement.dmyhm()}" } ?: "—"),
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            bloc("Destinataire", compact) {
                DonneesTiers(detail.destinataire)
                // Contact actions, WhatsApp included, appear only when the recipient has a mobile
                // number.
                val mobile = detail.destinataire?.mobile
                if (mobile != null) {
                    Spacer(Modifier.height(8.dp))
                    ActionsContact(mobile, afficherWhatsapp = true)
                }
            }

            bloc("Départ", compact) {
                DonneesTiers(detail.tiersDepart)
            }

            bloc("Dernier contact commercial", compact) {
                DonneesTiers(detail.correspondantCommercial)
            }
        },
        droite = {
            local?.let {
                // This block appears only when a local copy of the shipment was found. Editing
                // hands that local copy, not the fetched detail, to vm.pourModification.
                bloc("Envoyeur") {
                    DonneesTiers(it.envoyeur)
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BoutonDoux("Modifier l'envoyeur", { vm.pourModification(it) })
                    }
                }
            }

            bloc("Infos destinataire") {
                // takeIf turns an empty name-and-city string into null, the same as the two URLs
                // when they are absent. The URI handler is passed together with these rows.
                LignesDonnees(
                    listOf(
                        "Nom, ville" to detail.destinataire?.listeNomVilleEspace?.takeIf { it.isNotEmpty() },
                        "Télécharger bon / facture" to detail.urlTelechargementDocHttps,
                        "Derniers événements" to detail.urlEvenementsDestinHttps,
                    ),
                    uriHandler = uri,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            bloc("Déclaration d'avarie") {
                // The reminder shows only when both the name and the contact of the configured
                // depot manager are blank.
                val penserVector = with(vm.settings.responsableGeodis) { nom.isBlank() && contact.isBlank() }
                if (penserVector) {
                    Text(
                        "Après confirmation, pensez à contacter aussi le responsable de dépôt si une remise a été payée en cash.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Each button has weight(1f), so the two split the row width equally.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Setting incident to a new IncidentLivraison of the chosen type is what opens
                    // the dialog at the top of this composable.
                    BoutonDoux(
                        "Colis manquant",
                        { incident = IncidentLivraison(IncidentLivraison.Type.MANQUANT) },
                        icone = AppIcons.avertissement,
                        modifier = Modifier.weight(1f),
                    )
                    BoutonDoux(
                        "Colis abîmé",
                        { incident = IncidentLivraison(IncidentLivraison.Type.ABIME) },
                        icone = AppIcons.avertissement,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        },
    )
}
