/*
 * Validates the new-shipment form, keeps the dangerous-goods catalogue and records the shipment
 * history. Validation collects every failing check as a message instead of stopping at the first
 * one. Every catalogue change is sorted and then written through LocalStore. History is read and
 * written in one of two caches, chosen by whether the shared history comes from the configured
 * address book. In shared mode, changed shipments are also queued, and the queue is sent inside
 * viewModelScope under a Mutex so that sends never overlap.
 */
package com.quaneza.expexpress

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.expexpress.data.MatiereCatalogue
import com.quaneza.expexpress.data.estDateIso
import kotlin.comparisons.compareBy
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppViewModel : ViewModel() {
    /** Sérialise la transmission des envois en attente vers l'historique partagé. */
    private val verrouHistorique = Mutex()

    /** Validation locale du formulaire avant émission. */
    private fun validerFormulaire(f: NouvelEnvoiForm): List<String> = buildList {
        if (!settings.shipmentConfigure) add("Paramètres incomplets (identifiant, clé Shipment, code agence, compte client).")
        verifierTiers(this, f.expediteur, "de l'expéditeur")
        verifierTiers(this, f.destinataire, "du destinataire")
        if (f.codeProduit.isBlank()) add("Code produit obligatoire")
        if (!estDateIso(f.dateDepart)) add("Date de départ au format AAAA-MM-JJ")
        // A blank or non-numeric quantity becomes 0 and is rejected. For example, "2a" gives 0 and
        // adds the error.
        if (f.colis.any { (it.quantite.toIntOrNull() ?: 0) <= 0 }) add("Quantité de colis invalide")
        // Only one parcel needs a weight that parses. With no parcels at all, none is true, so
        // this message is added.
        if (f.colis.none { it.poids.decimal() != null }) add("Poids obligatoire")
        if (f.optionLivraison == "BRT" && f.codeSaBureauRestant.isBlank())
            add("Code de l'agence de retrait obligatoire")
        if (f.optionLivraison == "BRT" && f.emailPreinformation().isBlank() && f.smsPreinformation().isBlank())
            add("Retrait en agence : indiquez l'e-mail ou le mobile du destinataire pour le prévenir de l'arrivée du colis")
        // Only the shape is checked. "09:30" passes and "9:30" fails.
        if (f.livraisonTopH && !f.heureLivraison.trim().matches(Regex("\\d{2}:\\d{2}")))
            add("Heure de livraison TopH au format hh:mm")
        with(f.matieresDangereuses) {
            if (actif) {
                // Il faut soit les matières détaillées, soit une quantité limitée / exceptée.
                val sansDetail = lignes.filter { !it.vide() }.isEmpty() &&
                    poidsQteLimitee.decimal() == null && nbColisQteExceptee.toIntOrNull() == null
                if (sansDetail) add("Matières dangereuses : décrivez au moins une matière, ou une quantité limitée / exceptée")
                // Blank lines are ignored here, the same way they are ignored in the detail check
                // above.
                if (lignes.filter { !it.vide() }.any { it.noOnu.isBlank() || it.classeAdr.isBlank() })
                    add("Matières dangereuses : n° ONU et classe ADR obligatoires")
            }
        }
        // On an empty line list, all returns true, so turning the option on with no lines still
        // adds this error.
        if (f.vins.actif && f.vins.lignes.all { it.nbCols.isBlank() && it.volumeEnDroits.isBlank() })
            add("Vins et spiritueux : indiquez le nombre de cols ou le volume en droits")
        // The invoice date is optional and is checked only when it has been filled in.
        if (f.douane.actif && f.douane.dateFacture.isNotBlank() && !estDateIso(f.douane.dateFacture))
            add("Date de facture au format AAAA-MM-JJ")
        if (f.optionLivraison == "DSL" && !estDateIso(f.dateLivraison))
            add("Date de livraison souhaitée au format AAAA-MM-JJ")
    }

    // ---- Catalogue des matières dangereuses -----------------------------------

    /** Enregistre une matière saisie au formulaire, ou met à jour l'entrée déjà
     *  connue sous la même référence (on conserve alors son identifiant). */
    fun memoriserMatiere(ligne: LigneMatiereDangereuse) {
        // The conversion with an empty id is used only to get the reference that matches an
        // existing entry.
        val existant = catalogueMatieres.firstOrNull { it.reference == ligne.versCatalogue("").reference }
        // Reusing the existing id lets the map below replace the entry in place, so no duplicate
        // is added.
        val matiere = ligne.versCatalogue(existant?.id ?: nouvelId())
        majCatalogue(
            if (existant != null) catalogueMatieres.map { if (it.id == matiere.id) matiere else it }
            else catalogueMatieres + matiere
        )
        setMessage("« ${matiere.titre} » (${matiere.reference}) ajoutée au catalogue")
    }

    fun supprimerMatiere(matiere: MatiereCatalogue) {
        majCatalogue(catalogueMatieres.filterNot { it.id == matiere.id })
    }

    /**
     * All catalogue writes go through this method, so the stored list is always sorted by the
     * primary key and then the secondary key.
     */
    private fun majCatalogue(liste: List<MatiereCatalogue>) {
        catalogueMatieres = liste.sortedWith(
            compareBy({ it.cleTriPrimaire() }, { it.cleTriSecondaire() })
        )
        LocalStore.saveMatieres(catalogueMatieres)
    }

    /** Vrai quand l'historique partagé provient du carnet actuellement configuré :
     *  les envois sont alors mis en cache à part. */
    private val historiqueServeur: Boolean
        get() = settings.envoisPartages && settings.historiqueCopieVers == settings.urlCarnet.trim()

    /**
     * The cache is picked the same way majEnvois picks it, so reads and writes stay on the same
     * store.
     */
    private fun envoisEnCache(): List<EnvoiLocal> =
        if (historiqueServeur) LocalStore.loadEnvoisPartages() else LocalStore.loadEnvois()

    private fun majEnvois(liste: List<EnvoiLocal>) {
        envois = liste
        if (historiqueServeur) LocalStore.saveEnvoisPartages(liste) else LocalStore.saveEnvois(liste)
    }

    /** Remplace dans l'historique les envois retraités ; ceux qui n'y figuraient
     *  pas encore sont ajoutés en tête. En mode partagé, ils sont aussi mis en
     *  attente de transmission. */
    private fun enregistrerEnvois(modifies: List<EnvoiLocal>) {
        // An empty list returns early, so nothing is saved and no transmission is started.
        if (modifies.isEmpty()) return
        val parNo = modifies.associateBy { it.noSuivi }
        val nouveaux = modifies.filter { m -> envois.none { it.noSuivi == m.noSuivi } }
        // Entries that already exist keep their place, and new ones go first. For example, history
        // [A, B] with changes [B', C] becomes [C, A, B'].
        majEnvois(nouveaux + envois.map { parNo[it.noSuivi] ?: it })
        if (!settings.envoisPartages) return

        // Older queued entries with the same tracking number are replaced, so each shipment is
        // queued only once, in its latest version.
        val nouveauLot = LocalStore.loadEnvoisAPartager()
            .filterNot { parNo.containsKey(it.noSuivi) } + modifies
        LocalStore.saveEnvoisAPartager(nouveauLot)
        // The lock stops two launches from running transmettreEnAttente at the same time.
        viewModelScope.launch { verrouHistorique.withLock { transmettreEnAttente() } }
    }

}
