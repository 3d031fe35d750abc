/*
 * Runs shipment actions against Geodis. Each public action calls the client inside tache, reads
 * the results for each shipment, updates the local shipment list and writes a summary to message,
 * with any anomalies appended. All of them rely on the shared settings and envois state. The
 * reminder check compares the time of day with settings.minutesRappel and records the day it ran,
 * so it notifies at most once per day.
 */
package com.quaneza.expexpress

import androidx.lifecycle.ViewModel
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.geodis.GeodisClient
import com.quaneza.expexpress.geodis.ImpressionEtiquettes
import com.quaneza.expexpress.geodis.RetourEnvoi
import com.quaneza.expexpress.geodis.SuppressionEnvois
import com.quaneza.expexpress.geodis.ValidationEnvois

class AppViewModel : ViewModel() {
    /**
     * The lambda reads settings each time it is invoked, not once when the client is built.
     */
    private val client = GeodisClient { settings }

    /**
     * Holds the dateIso day on which the reminder hour was last reached; it stays empty until that
     * first happens.
     */
    private var rappelFaitLe: String = ""

    /** Notifie si l'heure du chauffeur est atteinte et des envois du jour restent non validés. */
    private fun verifierRappel() {
        val heure = settings.minutesRappel ?: return
        val aujourdhui = dateIso()
        if (rappelFaitLe == aujourdhui) return
        if (minutesDepuisMinuit() < heure) return
        // The day is marked before looking for unvalidated shipments, so a day with nothing to
        // validate also counts as done. For example, with minutesRappel 960, a check at 959
        // returns early, and the first check at 960 or later marks the day.
        rappelFaitLe = aujourdhui
        val nonValides = envoisAValiderDuJour
        if (nonValides.isEmpty()) return
        rappelValidation = nonValides
        notifier(
            "Exp Express : envois à valider",
            "${nonValides.size} envoi(s) du jour pas encore validé(s) avant le passage du chauffeur.",
        )
    }

    /** Valide des envois auprès de Geodis, les marque validés localement et ouvre le bordereau. */
    fun validerEnvois(nosSuivi: List<String>) {
        tache {
            val retour = client.validerEnvois(ValidationEnvois(true, nosSuivi))
            // Only results with no validation error and a non-null tracking number count as
            // accepted, and the set removes duplicates.
            val valides = retour.listRetoursEnvois
                .filter { it.msgErreurValidation == null }
                .mapNotNull { it.noSuivi }
                .toSet()
            // Marque validés les envois locaux acceptés par Geodis qui ne l'étaient pas encore.
            val nos = valides
            // Filtering on !it.valide means shipments that are already validated are not saved
            // again.
            enregistrerEnvois(
                envois
                    .filter { it.noSuivi in nos && !it.valide }
                    .map { it.copy(valide = true) },
            )
            // Ouvre le bordereau de validation s'il est fourni.
            retour.docBordereau?.let { ouvrirDocument(it, imprimer = false) }
            val libs = anomalies(retour.listRetoursEnvois)
            message = "${retour.nbEnvoisValides} envoi(s) validé(s)$libs"
        }
    }

    /** Demande les étiquettes des envois cochés, puis les ouvre ou les imprime. */
    fun imprimerEtiquettes(nosSuivi: List<String>, imprimer: Boolean) {
        tache {
            val retour = client.imprimerEtiquettes(
                ImpressionEtiquettes(
                    settings.typeEtiquette.code,
                    settings.formatEtiquette,
                    nosSuivi,
                ),
            )
            // Document global si présent, sinon celui du premier envoi qui en a un.
            val document = retour.docEtiquette
                ?: retour.listRetoursEnvois.firstNotNullOfOrNull { it.docEtiquette }
            if (document == null) {
                // Uses the Geodis label error if one is present, otherwise the anomaly summary,
                // which may be empty.
                val raison = retour.msgErreurEtiquette?.let { " : $it" }
                    ?: anomalies(retour.listRetoursEnvois)
                message = "Aucune étiquette reçue$raison"
                return@tache
            }
            val mode = ouvrirDocument(document, imprimer)
            message = "$mode${anomalies(retour.listRetoursEnvois)}"
        }
    }

    /** Supprime des envois chez Geodis et les retire de la liste locale. */
    fun supprimerEnvois(nosSuivi: List<String>) {
        tache {
            val retour = client.supprimerEnvois(SuppressionEnvois(nosSuivi))
            // As with validation, only results with no deletion error are removed locally;
            // shipments that failed stay in the list.
            val supprimes = retour.listRetoursEnvois
                .filter { it.msgErreurSuppression == null }
                .mapNotNull { it.noSuivi }
                .toSet()
            retirerEnvois(supprimes)
            message = "${retour.nbEnvoisSupprimes} envoi(s) supprimé(s)${anomalies(retour.listRetoursEnvois)}"
        }
    }

    /**
     * Retire un envoi de la liste locale. En suivi partagé, l'envoi est aussi mémorisé
     * comme masqué.
     */
    fun oublierEnvoi(noSuivi: String) {
        if (settings.envoisPartages) {
            LocalStore.saveEnvoisMasques(LocalStore.loadEnvoisMasques() + noSuivi)
        }
        // The hidden list is saved before the local list is updated, so that in shared tracking
        // the shipment is remembered as hidden.
        majEnvois(envois.filterNot { it.noSuivi == noSuivi })
    }

    /** Résume les anomalies des envois qui portent des erreurs. */
    private fun anomalies(retours: List<RetourEnvoi>): String {
        val erreurs = retours.filter { it.erreurs.isNotEmpty() }
        // Reports only the first error of each shipment. It returns an empty string when no
        // shipment has errors, so callers can append the result directly to their message.
        return erreurs.joinToString("") { "${it.noSuivi}: ${it.erreurs.first().message}" }
    }
}
