/*
 * Renders two dashboard cards for the shipments screen. VueEnsemble totals parcels and declared
 * weight for the period, then turns counts of draft, carrier-held, anomalous, regularization and
 * followed shipments into toggle cells. Each cell calls onFiltre with its own filter, or with
 * Filtre.Tous when that filter is already active, so the caller owns the filter state.
 * ActionsRapides reads today's lists from the view model and passes their UUIDs to selectionner.
 * When renvoiElastique is set, it shows an edit-mode card whose tap calls toggleElastique instead.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.EtatEnvoi
import kotlin.math.roundToLong

/**
 * Carte « Vue d'ensemble » : synthèse de la période (nombre de colis, poids déclaré
 * agrégé) ; son contenu pilote le filtre des listes d'envoi.
 */
@Composable
private fun VueEnsemble(
    envois: List<EnvoiLocal>, surveilles: Set<String>, filtre: Filtre, periode: Periode,
    onFiltre: (Filtre) -> Unit,
) {
    // Poids déclarés agrégés, affichés en synthèse.
    val poids = envois.sumOf { it.poids ?: 0.0 }
    // The weight part is shown only when the sum is positive, and null weights count as zero:
    // weights 12.4, null and 3.3 give 15.7, shown as "16 kg" by roundToLong.
    Carte(titre = "Vue d'ensemble", icone = AppIcons.graphique, couleur = Logistique.marine,
        sub = "${periode.libelle} · ${envois.sumOf { it.nbColis }} colis" +
            if (poids > 0) " · ${poids.roundToLong()} kg" else "") {
        // Chaque cellule est un toggle du filtre (re-taper / l'autre cellule = Tous).
        TriRow(
            listOf(
                Triple("Non embarqués", SEC, envois.count { it.etat == EtatEnvoi.BROUILLON }) to
                    EtatEnvoi.BROUILLON,
                Triple("Embarqués", OK, envois.count { it.etat.chezTransporteur }) to
                    EtatEnvoi.EMBARQUE_A_PREVOIR,
            ),
            filtre, onFiltre,
        )
        // Anomalies : envois en litige ou liés à un envoi surveillé ; la ligne
        // ci-dessous est le toggle du filtre « anomalies ».
        val anom = envois.filter {
            // filter keeps each shipment at most once, so a shipment both in dispute and linked to
            // several watched shipments counts once.
            it.etat == EtatEnvoi.EMBARQUE_LITIGE || it.envoiLiesExt.any { l -> l in surveilles }
        }
        run {
            run {
                // The subtitle counts anomalous shipments whose nbColis is above zero; it does not
                // add up their parcels.
                TriEntree("Anomalies", Logistique.signal,
                    "${anom.count { it.nbColis > 0 }} colis", filtre == Filtre.Anomalies) {
                    onFiltre(if (filtre == Filtre.Anomalies) Filtre.Tous else Filtre.Anomalies)
                }
                // Régularisations : manquants pré-déclarés, avec leur panneau dédié.
                val nbRegul = envois.sumOf { it.regulLignes.size }
                // The cell is left out when there are no regularization lines. Lines are summed
                // across shipments, so shipments with 2 and 1 lines show "3 manquant(s)".
                if (nbRegul > 0) TriEntree(
                    "Régularisations", O500,
                    "$nbRegul manquant(s) · panneau de régul",
                    filtre == Filtre.Regul,
                ) {
                    onFiltre(if (filtre == Filtre.Regul) Filtre.Tous else Filtre.Regul)
                }
                // Suivant régularisations : les envois dont la régularisation
                // pré-déclarée est suivie chez le transporteur.
                val nbSuivi = envois.sumOf { it.suit.size }
                // Like the cell above, this one is hidden at zero. Its count is the total size of
                // every shipment's suit list.
                if (nbSuivi > 0) TriEntree(
                    "Suivant régularisations", Logistique.marine,
                    "$nbSuivi manquant(s) · suivi chez le trnspt",
                    filtre == Filtre.Suivi, motif = Motif.HALO,
                ) {
                    onFiltre(if (filtre == Filtre.Suivi) Filtre.Tous else Filtre.Suivi)
                }
            }
        }
    }
}

/**
 * Actions rapides : carte « Fin de journée » sur les envois du jour de ce poste.
 */
@Composable
private fun ActionsRapides(vm: AppViewModel,
                           selectionner: (Collection<String>) -> Unit) {
    // Both lists are read once per composition, and the click lambdas below capture these values.
    val aujourdhui = vm.envoisDuJour; val aValider = vm.envoisAValiderDuJour
    Carte(
        titre = "Fin de journée", icone = AppIcons.cercleCoche, couleur = Logistique.signal,
        sub = "Envois du jour de ce poste",
    ) {
        // The selection holds the UUIDs of every shipment in aujourdhui, matching the count shown
        // on the card.
        Carte88M3(onClick = { selectionner(aujourdhui.map { it.envoiUuid }) }) {
            Lib("Créés aujourd'hui", "En création, pas encore validés — régularisations comprises")
            Carte88M3heroValue(aujourdhui.size, OK)
        }
        // The second card appears only when at least one shipment from today needs re-validation.
        if (aValider.isNotEmpty()) {
            // This flag picks between a selectable card and the edit-mode glass card. The glass
            // card's tap flips the flag and does not select anything.
            val installe = vm.renvoiElastique
            if (!installe) Carte88M3(onClick = { selectionner(aValider.map { it.envoiUuid }) }) {
                Lib("Modifiés à re-valider", null)
                Carte88M3heroValue(aValider.size, SIGNAL)
            }
            // Installé : carte en mode édition, le tap bascule l'affichage.
            else CarteGlass(signal = true, modeEdition = true,
                onClick = { vm.toggleElastique() }) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // weight(1f) gives the label the remaining row width, which keeps the count at
                    // the right edge.
                    Text("Modifiés à re-valider", color = Color.White,
                        fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text("${aValider.size}", color = Logistique.signal,
                        fontWeight = FontWeight.Black)
                }
            }
        }
    }
}
