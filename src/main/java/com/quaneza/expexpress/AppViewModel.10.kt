/*
 * Turns shipment searches, tracking lookups and label documents into UI state and user messages,
 * using a client built from the current settings. Every user action goes through tache: it sets
 * occupe, launches in viewModelScope, turns any exception into message and clears occupe, so a
 * second action started meanwhile is dropped. Documents are decoded from MIME Base64, ZPL labels
 * are shifted, and the bytes go either to the network printer or to handleDocument. Tracking sorts
 * statuses newest first and writes a changed latest status back to the local shipments.
 */
package com.quaneza.expexpress

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.expexpress.data.MatiereCatalogue
import com.quaneza.expexpress.data.Settings
import com.quaneza.expexpress.geodis.Document
import com.quaneza.expexpress.geodis.FiltreRechercheEnvois
import com.quaneza.expexpress.geodis.GeodisClient
import com.quaneza.expexpress.geodis.RetourEnvoi
import com.quaneza.expexpress.geodis.Tiers
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    /**
     * Passing a lambda instead of a value lets the client read settings when it calls it, not just
     * once here.
     */
    private val client = GeodisClient { settings }

    // ----------------------------------------------------------- documents

    /**
     * Imprime le document sur l'imprimante réseau si possible, sinon le confie à la plateforme.
     * Renvoie le message à afficher.
     */
    @OptIn(ExperimentalEncodingApi::class, ExperimentalTime::class)
    private suspend fun ouvrirDocument(doc: Document, imprimer: Boolean): String {
        val contenu = doc.contenu ?: return "Document vide"
        val brut = Base64.Mime.decode(contenu)
        val ppm = settings.typeEtiquette.pointsParMm
        // A payload of four bytes or fewer is never treated as a PDF, so it can still be shifted
        // as ZPL.
        val estPdf = brut.size > 4 && brut.copyOf(4).decodeToString() == "%PDF"
        // Décale les étiquettes ZPL (pas les PDF) selon le réglage de l'imprimante.
        val bytes = if (ppm != null && !estPdf) {
            val (dx, dy) = settings.decalageEtiquetteMm
            decalerZpl(brut, ppm, dx, dy)
        } else {
            brut
        }
        // The fallback name is document_<epoch millis>.<type>, with bin when the type is null.
        val nom = doc.nom ?: "document_${Clock.System.now().toEpochMilliseconds()}.${doc.type ?: "bin"}"
        val reseau = settings.imprimanteReseau.trim()
        // The network path needs all four conditions. A send failure returns a warning instead of
        // throwing, so tache never sees it as an error.
        if (imprimer && !settings.typeEtiquette.estPdf && reseau.isNotEmpty() && impressionReseauPossible) {
            val (hote, port) = adresseImprimante(reseau)
            return try {
                envoyerImprimanteReseau(hote, port, bytes)
                "Étiquette(s) envoyée(s) à l'imprimante $hote"
            } catch (e: Exception) {
                "⚠ Imprimante $hote injoignable (${e.message ?: e::class.simpleName}). Réimprimez depuis « Mes envois »."
            }
        }
        // This is reached when the network path is not taken.
        return handleDocument(nom, bytes, imprimer, settings.imprimante)
    }

    fun testerImprimante(s: Settings) {
        tache {
            val (hote, port) = adresseImprimante(s.imprimanteReseau.trim())
            // The bytes are a minimal ZPL label. A connection failure propagates to tache, which
            // shows it in message.
            envoyerImprimanteReseau(hote, port, "^XA^FO50,50^A0N,40,40^FDTest^FS^XZ".encodeToByteArray())
            message = "Test envoyé à l'imprimante $hote"
        }
    }

    // ----------------------------------------------------------- suivi

    fun rechercher(filtre: FiltreRechercheEnvois) {
        tache {
            detailSuivi = null
            // Sorting uses the dateStatut of the last history entry, descending. Shipments without
            // history get "" and end up last.
            val resultats = client.rechercherEnvois(filtre).sortedByDescending { e -> e.histoStatut?.lastOrNull()?.dateStatut ?: "" }
            resultatsRecherche = resultats
        }
    }

    fun afficherSuivi(noSuivi: String) {
        // The screen changes at once, even when tache drops the load because another task is
        // running.
        ecran = Ecran.SUIVI
        tache {
            val d = client.rechercherEnvoi(noSuivi)
            val detail = d.copy(listSuivis = d.listSuivis.sortedByDescending { it.dateSuiviFrs ?: "" })
            detailSuivi = detail
            // Resynchronise le statut local, seulement si changé.
            val dernier = detail.listSuivis.firstOrNull()
            val statut = dernier?.let { it.libelleCourtSuivi ?: it.libelleSuivi }
            if (statut != null) {
                // Only shipments with this noSuivi and a different status are rewritten. When
                // dateSuiviFrs is null, statutLe keeps its previous value.
                enregistrerEnvois(envois.filter { it.noSuivi == noSuivi && it.dernierStatut != statut }
                    .map { it.copy(dernierStatut = statut, statutLe = dernier?.dateSuiviFrs ?: it.statutLe) })
            }
        }
    }

    fun afficherPreuveLivraison(noSuivi: String, ouvrir: (url: String) -> Unit) {
        tache {
            // This queries the shipment again rather than reusing detailSuivi.
            val url = client.rechercherEnvoi(noSuivi).urlPreuveLivraison
            if (url != null) ouvrir(url) else message = "Pas encore de preuve de livraison pour l'envoi $noSuivi"
        }
    }

    /**
     * Ferme la fiche de suivi affichée.
     */
    fun fermerDetail() { detailSuivi = null }

    // ----------------------------------------------------------- utilitaires

    /** Lance une tâche avec l'indicateur "occupé" ; sans effet si une tâche est déjà en cours. */
    private fun tache(bloc: suspend () -> Unit) {
        // The check and the flag are set on the calling thread before launch, so two quick taps
        // start only one task.
        if (occupe) return
        occupe = true
        viewModelScope.launch {
            try {
                bloc()
            } catch (e: Exception) {
                // When an exception has no message, its class simple name is shown instead.
                message = e.message ?: e::class.simpleName
            } finally {
                occupe = false
            }
        }
    }

    /**
     * Missing fields are appended to erreurs rather than stopping at the first one. role names the
     * party inside each message.
     */
    private fun validerTiers(erreurs: MutableList<String>, t: Tiers, role: String) {
        if (t.nom.isBlank()) erreurs += "Nom $role obligatoire"
        if (t.adresse1.isBlank()) erreurs += "Adresse $role obligatoire"
        if (t.codePostal.isBlank() || t.ville.isBlank()) erreurs += "Code postal et ville $role obligatoires"
        if (t.codePays.isBlank()) erreurs += "Code pays $role obligatoire"
    }

    private fun noOnuCle(m: MatiereCatalogue) = m.noOnu
    private fun groupeEmballageCle(m: MatiereCatalogue) = m.groupeEmballage

    /**
     * The leading newline lets callers append this to an existing message. A missing noSuivi is
     * shown as "?".
     */
    private fun anomalieTexte(retour: RetourEnvoi) = "\n⚠ ${retour.noSuivi ?: "?"} : ${retour.erreurs.joinToString()}"
}
