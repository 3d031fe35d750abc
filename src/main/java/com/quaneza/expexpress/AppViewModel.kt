/*
 * Holds all screen state for the app as Compose state, so the UI redraws when a field changes.
 * Settings, contacts, shipments, the material catalogue and parcel types are first loaded from
 * LocalStore. They are then refreshed from the shared address book and from the Geodis client,
 * both of which read the current settings through lambdas. Screen changes go through the ecran
 * setter, which keeps a back stack for retour. A single coroutine timer, started in init, runs the
 * reminder check and periodic refreshes for as long as viewModelScope is active.
 */
package com.quaneza.expexpress

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.expexpress.data.CarnetPartage
import com.quaneza.expexpress.data.Contact
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.expexpress.data.Settings
import com.quaneza.expexpress.geodis.EnvoiDetail
import com.quaneza.expexpress.geodis.EnvoiSimple
import com.quaneza.expexpress.geodis.GeodisClient
import com.quaneza.expexpress.geodis.RetourEnvoi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class AppViewModel : ViewModel() {

    /**
     * Read synchronously at construction, before init runs, so every later property and both
     * clients start from stored settings.
     */
    var settings by mutableStateOf(LocalStore.loadSettings())
        private set
    var contacts by mutableStateOf(contactsEnCache())
        private set
    var envois by mutableStateOf(envoisEnCache())
        private set
    /** Catalogue des matières. */
    var catalogueMatieres by mutableStateOf(LocalStore.loadMatieres())
        private set
    /** Types de colis. */
    var colisTypes by mutableStateOf(LocalStore.loadColisTypes())
        private set

    private var ecranCourant by mutableStateOf(Ecran.ACCUEIL)

    var ecran: Ecran
        get() = ecranCourant
        set(valeur) {
            // Re-selecting the current screen does nothing: the stack is left alone and no refresh
            // is triggered.
            if (valeur == ecranCourant) return
            // L'historique sert le bouton « retour » : on pile l'écran qu'on quitte.
            historique.remove(valeur)          // pas de doublon dans la pile
            if (valeur == Ecran.ACCUEIL) historique.clear()   // racine = on remet la pile à zéro
            else historique.add(ecranCourant)
            // Example: from ENVOIS with stack [ACCUEIL], moving to a third screen gives stack
            // [ACCUEIL, ENVOIS]; retour then pops ENVOIS.
            ecranCourant = valeur
            // Rafraîchir la liste des envois à l'entrée des écrans qui l'affichent.
            if (valeur == Ecran.ENVOIS || valeur == Ecran.ACCUEIL) synchroniserEnvois()
        }

    /** Un retour « intérieur » existe s'il y a une fiche de détail à fermer ou un écran empilé. */
    val retourPossible: Boolean
        get() = detailSuivi != null || historique.isNotEmpty()

    /** Retour interne, dans la logique : un écran en arrière (ou ferme le détail). */
    fun retour() {
        when {
            detailSuivi != null -> fermerDetail()
            // Assigns the backing field directly and skips the setter, so going back neither
            // pushes onto the stack nor triggers a shipment refresh.
            historique.isNotEmpty() -> ecranCourant = historique.removeAt(historique.lastIndex)
            else -> Unit
        }
    }
    /**
     * Declared below the ecran accessors, but it is still initialised before init runs, because
     * property initialisers and init blocks run in source order.
     */
    private val historique = mutableStateListOf<Ecran>()
    var occupe by mutableStateOf(false)
    var message by mutableStateOf<String?>(null)

    /** Saisie en cours du nouvel envoi. */
    var form by mutableStateOf(brouillonOuNouveau())

    /** Envoi en cours de modification. */
    var envoiEnModification by mutableStateOf<EnvoiLocal?>(null)
        private set
    /** Dernier retour de l'API. */
    var dernierRetour by mutableStateOf<RetourEnvoi?>(null)
        private set
    /** Envoi créé avec succès. */
    var succes by mutableStateOf<RetourEnvoi?>(null)
    /** Contact dont le retrait est proposé. */
    var propositionRetrait by mutableStateOf<Contact?>(null)
    /** Résultats de la recherche d'envoi. */
    var resultatsRecherche by mutableStateOf<List<EnvoiSimple>?>(null)
        private set
    /** Détail de suivi affiché (fermé par le retour). */
    var detailSuivi by mutableStateOf<EnvoiDetail?>(null)
        private set
    /** Dernière erreur du carnet partagé. */
    var erreurCarnet by mutableStateOf<String?>(null)
        private set
    /** Dernière erreur de l'historique partagé. */
    var erreurHistorique by mutableStateOf<String?>(null)
        private set
    /** Rafraîchissement des statuts en cours. */
    var actualisationStatuts by mutableStateOf(false)
        private set
    /** Envois à rappeler pour validation. */
    var rappelValidation by mutableStateOf<List<EnvoiLocal>>(emptyList())

    /**
     * The lambdas read settings on each call, so saving new parameters takes effect without
     * rebuilding the clients.
     */
    private val client = GeodisClient { settings }
    private val carnet = CarnetPartage { settings }
    /** Nom du poste de travail. */
    private val poste: String = nomPoste()
    /** Verrou de l'historique partagé. */
    private val verrouHistorique = Mutex()
    private var rappelFaitLe: String = ""

    init {
        // Purge du carnet local, puis lecture du carnet partagé.
        LocalStore.effacerCarnetLocal()
        synchroniserCarnet()
        synchroniserEnvois()
        actualiserStatuts()
        // Brouillon retrouvé : on prévient, sans l'effacer.
        if (form.entame) {
            // A name of "Atelier" gives " vers Atelier"; a blank name gives an empty suffix and so
            // no destination in the message.
            val dest = form.destinataire.nom.ifBlank { null }?.let { " vers $it" } ?: ""
            message = "Envoi$dest en cours de saisie retrouvé : il vous attend dans « Nouvel envoi »."
        }
        // Sauvegarde du brouillon au fil de la saisie.
        enregistrerBrouillonAuFil()
        // Minuterie unique : rappel chaque minute ; toutes les 15 minutes, la liste des
        // envois et les statuts sont rafraîchis.
        viewModelScope.launch {
            // Counts minutes since launch; the remainder test fires at 15, 30, 45 and so on, so
            // lists refresh every fifteen minutes while the reminder check runs every minute.
            var compteur = 0
            while (true) {
                delay(60_000)
                verifierRappel()
                compteur++
                if (compteur % 15 == 0) {
                    synchroniserEnvois()
                    actualiserStatuts()
                }
            }
        }
    }

    fun enregistrerParametres(nouveaux: Settings) {
        // Compared against the old settings before they are replaced, so this must stay ahead of
        // the assignment below.
        val carnetChange = nouveaux.urlCarnet != settings.urlCarnet ||
            nouveaux.cleCarnet != settings.cleCarnet
        // Tout changement de la source d'historique (URL, clé ou « envois partagés ») recharge
        // les envois affichés depuis la bonne source.
        val historiqueChange = carnetChange || nouveaux.envoisPartages != settings.envoisPartages
        settings = nouveaux
        LocalStore.saveSettings(nouveaux)
        message = "Paramètres enregistrés"
        if (carnetChange) {
            // Shows cached contacts and clears the previous error right away, while the shared
            // address book is read again from the new source.
            contacts = contactsEnCache()
            erreurCarnet = null
            synchroniserCarnet()
        }
        if (historiqueChange) {
            // Same pattern for shipments, which also reload when only the shared-shipments flag
            // changes.
            envois = envoisEnCache()
            erreurHistorique = null
            synchroniserEnvois()
        }
    }

}
