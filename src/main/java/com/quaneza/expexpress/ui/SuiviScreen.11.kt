/*
 * Renders the detail of one shipment in two columns: on the left, the latest tracking event and
 * the full history; on the right, actions, delivery-incident buttons, information fields and
 * addresses. The action and incident cards need a local shipment record (`envoi`), while the
 * information and address cards read only the tracking detail. Buttons delegate their work to the
 * view model, and the validate, modify and label actions are disabled while `vm.occupe` is true.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.ecrireAuDestinataire
import com.quaneza.expexpress.geodis.EnvoiDetail

// Cartes de détail d'un envoi : dernier événement, historique, actions, incident, informations et adresses.
@Composable
private fun DetailEnvoi(vm: AppViewModel, detail: EnvoiDetail, envoi: EnvoiLocal?) {
    val compact = LocalCompact.current
    // Computed from the tracking detail on every recomposition and passed, together with
    // `compact`, to the highlighted card.
    val dernier = vm.dernierSuivi(detail)
    val uriHandler = LocalUriHandler.current
    // Kept across recompositions and starting at AUCUN. Only the two incident buttons below change
    // it.
    var incident by remember { mutableStateOf(IncidentLivraison.AUCUN) }
    DeuxColonnes(
        gauche = {
            // Dernier événement en évidence
            Carte {
                detailEnvoiDernier(compact, detail, dernier)
            }
            Carte(actionTitre = "Historique", actionIcone = AppIcons.activite, actionCouleur = MaterialTheme.colorScheme.tertiary, actionBadge = "${detail.listSuivis.size} événement(s)") {
                detailEnvoiListeSuivis(detail)
            }
        },
        droite = {
            if (envoi != null) Reveal(3) {
                Carte {
                    // Validating and modifying are offered only while the shipment is not yet
                    // validated.
                    if (!envoi.valide) {
                        // The single tracking number is wrapped in a list because the view model
                        // acts on batches.
                        BoutonDegrade("Valider cet envoi", { vm.validerEnvois(listOf(envoi.noSuivi)) }, Modifier.fillMaxWidth(), icone = AppIcons.cercleCoche, actif = !vm.occupe)
                        BoutonDoux("Modifier l'envoi", { vm.modifierEnvoi(envoi) }, Modifier.fillMaxWidth(), icone = AppIcons.edit, actif = !vm.occupe)
                    }
                    BoutonDoux("Voir l'étiquette", { vm.imprimerEtiquettes(listOf(envoi.noSuivi), false) }, Modifier.fillMaxWidth(), icone = AppIcons.file, actif = !vm.occupe)
                    BoutonDoux(
                        "Prévenir le destinataire",
                        {
                            // The helper returns a message or null, and only a non-null message is
                            // shown through `setMessage`.
                            val message = ecrireAuDestinataire(uriHandler, envoi)
                            if (message != null) vm.setMessage(message)
                        },
                        Modifier.fillMaxWidth(),
                        icone = AppIcons.mail,
                    )
                    // Unlike the first three actions, this button has no `actif` argument tied to
                    // `vm.occupe`.
                    BoutonDoux("Refaire cet envoi", { vm.refaireEnvoi(envoi) }, Modifier.fillMaxWidth(), icone = AppIcons.reset)
                }
            }
            // Incident de livraison
            if (envoi != null) {
                Carte {
                    BoutonDoux("Défaut de livraison", { incident = IncidentLivraison.DEFAUT }, Modifier.fillMaxWidth(), icone = AppIcons.alert)
                    BoutonDoux("Modifier la livraison", { incident = IncidentLivraison.MODIFICATION }, Modifier.fillMaxWidth(), icone = AppIcons.pin)
                }
            }
            Carte {
                // Each `Info` receives a nullable value; the null cases below come from missing
                // data or from a filter.
                Info("Récépissé", detail.noRecepisse)
                Info("Prestation", detail.prestationCommerciale?.libelle)
                Info("Départ", detail.dateDepartFrs)
                Info("Colis", detail.nbColis?.toString())
                // A pallet count of 0 becomes null through `takeIf`, while 2 becomes "2".
                Info("Palettes", detail.nbPalettes?.takeIf { it > 0 }?.toString())
                // A weight of 12.5 becomes "12.5 kg"; a null weight stays null.
                Info("Poids", detail.poids?.let { "$it kg" })
                Info("Référence", detail.reference1)
                Info("Référence 2", detail.reference2)
                Info("Marchandise", detail.natureMarchandises)
                Info("Instructions", detail.instructionsLivraison1)
                // Poste à l'origine de l'envoi, s'il est connu
                Info("Créé par", envoi?.creePar?.takeIf { it.isNotBlank() }?.let { "Poste $it" })
            }
            Carte {
                AdresseZoom("De", detail.expediteur)
                AdresseZoom("À", detail.destinataire)
            }
        },
    )
}
