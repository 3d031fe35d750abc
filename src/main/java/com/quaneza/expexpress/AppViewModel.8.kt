/*
 * Keeps the list of local shipments in step with GEODIS and, when sharing is on, with the shared
 * notebook. Removal updates the local list at once, then deletes from the shared notebook in a
 * coroutine under a mutex. Status refresh searches GEODIS from the oldest tracked departure to
 * today and saves only the shipments whose fields changed. A flag stops a second refresh from
 * starting while one is running.
 */
package com.quaneza.expexpress

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.expexpress.data.CarnetPartage
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.geodis.FiltreRechercheEnvois
import com.quaneza.expexpress.geodis.GeodisClient
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel : ViewModel() {
    /**
     * Both take a lambda instead of a settings value, so they can read settings when they need
     * them.
     */
    private val client = GeodisClient { settings }
    private val carnet = CarnetPartage { settings }

    // Sérialise les accès au carnet partagé.
    private val verrouHistorique = Mutex()

    /**
     * Retire les envois donnés de la liste locale et, si le partage est actif,
     * du cache à partager puis du carnet partagé.
     */
    private fun retirerEnvois(nosSuivi: Set<String>) {
        // An empty set returns before the list changes or any coroutine starts.
        if (nosSuivi.isEmpty()) return
        majEnvois(envois.filterNot { it.noSuivi in nosSuivi })

        // The local list is always filtered first; the shared cache and the notebook are touched
        // only when sharing is on.
        if (!settings.envoisPartages) return
        LocalStore.saveEnvoisAPartager(
            LocalStore.loadEnvoisAPartager().filterNot { it.noSuivi in nosSuivi },
        )
        viewModelScope.launch {
            verrouHistorique.withLock {
                try {
                    // The first failure ends the loop, so the remaining numbers are not deleted
                    // and a single message is shown.
                    for (n in nosSuivi) carnet.supprimerEnvoi(n)
                } catch (e: Exception) {
                    message = "Envoi supprimé chez GEODIS mais pas de l'historique partagé : " +
                        (e.message ?: e::class.simpleName)
                }
            }
        }
    }

    /**
     * Actualise le statut des envois valides, non livrés et partis depuis
     * 30 jours au plus, par une recherche GEODIS. Une seule actualisation
     * tourne à la fois.
     */
    fun actualiserStatuts(annoncer: Boolean) {
        if (!settings.zoomConfigure || actualisationStatuts) return
        // ISO dates sort as text in date order, so the >= on strings works as a date comparison.
        val limite = dateIso(-30)
        val aSuivre = envois.filter { it.valide && !it.livre && it.dateDepart >= limite }
        if (aSuivre.isEmpty()) {
            if (annoncer) message = "Aucun envoi en cours de livraison"
            return
        }
        // The flag is set before launching and cleared in finally, so an error cannot block later
        // refreshes.
        actualisationStatuts = true
        viewModelScope.launch {
            try {
                // Recherche du plus ancien départ suivi jusqu'à aujourd'hui.
                val depuis = aSuivre.minOf { it.dateDepart }
                val trouves = client.rechercherEnvois(FiltreRechercheEnvois(depuis, dateIso()))
                    .filter { it.noSuivi != null }.associateBy { it.noSuivi!! }
                val majorites = mutableListOf<EnvoiLocal>()
                // Every local shipment is matched, not only those in aSuivre.
                for (envoi in envois) {
                    // Absent des résultats : envoi inchangé.
                    val trouve = trouves[envoi.noSuivi] ?: continue
                    // An existing tracking URL is kept, and status fields change only when GEODIS
                    // returns a value.
                    val maj = envoi.copy(
                        urlSuivi = envoi.urlSuivi ?: trouve.urlSuiviDestinataire,
                        dernierStatut = trouve.libelleEtat ?: envoi.dernierStatut,
                        statutLe = trouve.dateEtatFrs ?: envoi.statutLe,
                    )
                    if (maj != envoi) majorites += maj
                }
                enregistrerEnvois(majorites)
                if (annoncer) {
                    // For example, 3 changes with 1 delivered gives "3 statut(s) mis à jour dont 1
                    // livraison(s)".
                    message = if (majorites.isEmpty()) "Statuts à jour"
                    else "${majorites.size} statut(s) mis à jour" +
                        (majorites.count { it.livre }.let { if (it > 0) " dont $it livraison(s)" else "" })
                }
            } catch (e: Exception) {
                if (annoncer) message = "Erreur : statuts non actualisés (" +
                    (e.message ?: e::class.simpleName) + ")"
            } finally {
                actualisationStatuts = false
            }
        }
    }
}
