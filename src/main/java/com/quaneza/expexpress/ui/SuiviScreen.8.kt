/*
 * Builds parts of the shipment tracking screen: cards of shipments still in transit and recently
 * delivered, link buttons and a title for one shipment's detail, and a helper that closes a
 * delivery incident. All state comes from AppViewModel, whose envois list feeds the cards. Tapping
 * a row hands its tracking number back to afficherSuivi.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.data.responsableGeodis
import com.quaneza.expexpress.geodis.EnvoiDetail

// Declared elsewhere in this file:
//
//   @Composable private fun LigneEnvoiSuivi(e: EnvoiLocal, onClick: () -> Unit)
//   @Composable private fun enteteEnRoute(vm: AppViewModel, carte: RowScope)

// Cards listing the shipments still on the way and the ones delivered lately.
@Composable
private fun ColumnScope.rechercheContenu(vm: AppViewModel) {
    // Keeps only valid, undelivered shipments, at most the first eight in the order vm.envois
    // holds them.
    val enRoute = vm.envois.filter { it.valide && !it.livre }.take(8)
    // Delivered shipments are capped at five, and their valide flag is not checked.
    val livres = vm.envois.filter { it.livre }.take(5)
    // This card always shows; with no shipment in transit only the subtitle changes, to the
    // empty-state text.
    Carte(
        entete = { enteteEnRoute(vm, this) },
        titre = "En route",
        sousTitre = if (enRoute.isEmpty()) "Aucun envoi en cours de livraison" else "Vos derniers envois pas encore livrés",
        icone = AppIcons.camion,
        teinte = Etat.info,
        pied = {
            enRoute.forEachIndexed { i, e ->
                if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                LigneEnvoiSuivi(e) { vm.afficherSuivi(e.noSuivi) }
            }
        }
    )
    // The delivered card is left out entirely when nothing has been delivered.
    if (livres.isNotEmpty()) {
        Carte(
            titre = "Livrés récemment",
            icone = AppIcons.cercleCoche,
            teinte = Etat.succes,
            pied = {
                livres.forEachIndexed { i, e ->
                    if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    LigneEnvoiSuivi(e) { vm.afficherSuivi(e.noSuivi) }
                }
            }
        )
    }
}

/**
 * Clears the shared incident state, which closes whatever reads it, then posts a confirmation
 * naming the Geodis contact.
 */
private fun envoyerMailResponsable(vm: AppViewModel, incident: MutableState<IncidentLivraison?>) {
    incident.value = null
    val nom = vm.settings.responsableGeodis.nom
    // A blank or whitespace-only name falls back to the configured email.
    vm.setMessage("Mail envoyé à ${nom.ifBlank { vm.settings.responsableGeodis.email }}.")
}

@Composable
private fun detailEnvoiBoutons(detail: EnvoiDetail, uri: UriHandler) {
    // Each button appears only when its URL is non-null, and opens that URL through the
    // UriHandler.
    detail.urlPreuveLivraison?.let {
        BoutonDoux("Preuve de livraison", { uri.openUri(it) }, icone = AppIcons.badgeCoche, hauteur = 44.dp)
    }
    detail.urlSuiviDestinataire?.let {
        BoutonDoux("Page destinataire", { uri.openUri(it) }, icone = AppIcons.ouvrirAilleurs, hauteur = 44.dp)
    }
}

@Composable
private fun detailEnvoiTitre(detail: EnvoiDetail, compact: Boolean) {
    // A null tracking number still yields the text "Envoi " with nothing after it.
    Text(
        "Envoi ${detail.noSuivi.orEmpty()}",
        style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineMedium
    )
}
