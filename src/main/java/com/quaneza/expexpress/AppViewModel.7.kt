/*
 * Keeps the shipment list in step with a shared log, called carnet here. synchroniserEnvois runs
 * under a mutex and does three things in order. First, it copies the local history once to each
 * new log URL. Next, it pushes the queue of pending shipments. Last, it shows shared entries
 * merged with pending ones. setErreurHistorique reports failures and is cleared only when nothing
 * stays unsent.
 */
package com.quaneza.expexpress

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.expexpress.data.CarnetPartage
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.expexpress.data.Settings
import com.quaneza.expexpress.data.dateIso
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel : ViewModel() {
    private val carnet = CarnetPartage { settings }

    // Serialises the shared-history synchronisations.
    private val verrouHistorique = Mutex()
    
    // Sends the shipments waiting to be shared; those not received stay in the queue.
    private suspend fun transmettreEnAttente() {
        val enAttente = LocalStore.loadEnvoisAPartager()
        if (enAttente.isEmpty()) return
        // Maps each queued shipment to the version the log returned, which keeps insertion order.
        val recus = LinkedHashMap<EnvoiLocal, EnvoiLocal>()
        try {
            // The loop stops at the first failure, so earlier sends stay recorded. With 5 queued
            // and the third failing, recus holds 2 and the message reports 3.
            for (envoi in enAttente) recus[envoi] = carnet.enregistrerEnvoi(envoi)
        } catch (e: Exception) {
            setErreurHistorique(

                "Historique partagé injoignable (" + (e.message ?: e::class.simpleName) +
                    ") : " + (enAttente.size - recus.size) + " envoi(s) seront transmis plus tard."
            )
        }
        // Reloading the queue keeps shipments queued during the sends and removes only those
        // received.
        LocalStore.saveEnvoisAPartager(LocalStore.loadEnvoisAPartager().filterNot { it in recus })
        majEnvois(envois.map { recus[it] ?: it })
        if (recus.size == enAttente.size) setErreurHistorique(null)
    }

    fun synchroniserEnvois() {
        if (!settings.envoisPartages) return
        viewModelScope.launch {
            verrouHistorique.withLock {
                try {
                    // On a new shared log, copy the local history there once.
                    val urlCarnet = settings.urlCarnet.trim()
                    // The settings are saved only after the import succeeds, so a failed import is
                    // retried on the next call.
                    if (settings.historiqueCopieVers != urlCarnet) {
                        val locaux = LocalStore.loadEnvois()
                        if (locaux.isNotEmpty()) carnet.importerEnvois(locaux)
                        settings = settings.copy(historiqueCopieVers = urlCarnet).also(LocalStore::saveSettings)
                    }
                    
                    transmettreEnAttente()
                    val partages = carnet.listerEnvois(dateIso(-365)) 
                    val noSuivisMasques = LocalStore.loadEnvoisMasques()
                    // Pending shipments not yet present in the shared log.
                    val enAttente = LocalStore.loadEnvoisAPartager().filter { p -> partages.none { it.noSuivi == p.noSuivi } }
                    
                    // Masked numbers are hidden only among shared entries, never among pending
                    // ones.
                    val partagesVisibles = partages.filterNot { it.noSuivi in noSuivisMasques }
                    majEnvois(enAttente + partagesVisibles)
                    if (enAttente.isEmpty()) setErreurHistorique(null)
                } catch (e: Exception) {
                    // The displayed list is left as it was.
                    setErreurHistorique(

                        "Historique partagé injoignable (" + (e.message ?: e::class.simpleName) +
                            ") : dernière copie affichée."
                    )
                }
            }
        }
    }
}
