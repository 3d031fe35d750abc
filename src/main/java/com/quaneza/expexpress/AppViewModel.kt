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
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.expexpress.data.CarnetPartage
import com.quaneza.expexpress.data.CarnetPartageException
import com.quaneza.expexpress.data.ColisType
import com.quaneza.expexpress.data.Contact
import com.quaneza.expexpress.data.Csv
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.ExportCarnet
import com.quaneza.expexpress.data.ExportEnvois
import com.quaneza.expexpress.data.ImportCarnet
import com.quaneza.expexpress.data.ImportGeodis
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.expexpress.data.MatiereCatalogue
import com.quaneza.expexpress.data.Settings
import com.quaneza.expexpress.data.Xls
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.data.estDateIso
import com.quaneza.expexpress.geodis.Document
import com.quaneza.expexpress.geodis.DocumentEnvoi
import com.quaneza.expexpress.geodis.EnregistrementEnvois
import com.quaneza.expexpress.geodis.EnvoiDetail
import com.quaneza.expexpress.geodis.EnvoiShipment
import com.quaneza.expexpress.geodis.EnvoiSimple
import com.quaneza.expexpress.geodis.Facture
import com.quaneza.expexpress.geodis.FiltreRechercheEnvois
import com.quaneza.expexpress.geodis.GeodisClient
import com.quaneza.expexpress.geodis.ImpressionEtiquettes
import com.quaneza.expexpress.geodis.InformationDouane
import com.quaneza.expexpress.geodis.MatiereDangereuse
import com.quaneza.expexpress.geodis.QuantiteMontant
import com.quaneza.expexpress.geodis.RetourEnvoi
import com.quaneza.expexpress.geodis.RetourOperationEnvois
import com.quaneza.expexpress.geodis.SuppressionEnvois
import com.quaneza.expexpress.geodis.Tiers
import com.quaneza.expexpress.geodis.Umg
import com.quaneza.expexpress.geodis.ValidationEnvois
import com.quaneza.expexpress.geodis.VinSpiritueux
import com.quaneza.expexpress.geodis.cleTri
import com.quaneza.expexpress.geodis.geodisJson
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.roundToLong
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject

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
    /** Nom du poste de travail : identifiant de ce poste, utilisé pour reconnaître les envois qu'il a créés. */
    private val poste: String = nomPoste()
    /** Verrou de l'historique partagé : sérialise la transmission des envois en attente et les synchronisations. */
    private val verrouHistorique = Mutex()

    /**
     * Holds the dateIso day on which the reminder hour was last reached; it stays empty until that
     * first happens.
     */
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

    // ===================================================================
    /*
     * Keeps the local contact list in step with a shared address book and derives the lists the
     * screens show from it and from the shipments. Remote address-book writes run through
     * carnetDistant on the IO dispatcher, and their results come back through remplacerContact or
     * retirerContact. Both of those end in majContacts, so the in-memory list and the stored local
     * copy always change together. synchroniserCarnet replaces the whole list from the shared book; on
     * failure it keeps the last list and records an error text. Derived lists such as
     * destinatairesFrequents are recomputed on every read.
     */

    fun testerConnexionZoom() {
        tache {
            val filtre = FiltreRechercheEnvois(dateIso(-7), dateIso())
            // The count shown in the message is the size of this search result for the range
            // dateIso(-7) to dateIso().
            val liste = client.rechercherEnvois(filtre)
            message = "Connexion Zoom OK – ${liste.size} envoi(s) sur les 7 derniers jours"
        }
    }

    // ---- Carnet d'adresses ---------------------------------------------

    /**
     * Contacts les plus utilisés d'abord ; à fréquence égale, par titre alphabétique. Des titres
     * égaux à la casse près gardent leur ordre (tri stable).
     */
    val contactsTries: List<Contact>
        get() = contacts.sortedWith(
            // Comparateur par fréquence, suivi du comparateur par titre sans tenir compte de la casse.
            compareByDescending<Contact> { it.nbUtilisations }.thenBy { it.titre.lowercase() },
        )

    /** Destinataires les plus fréquents, servis en raccourci à la saisie. */
    val destinatairesFrequents: List<Contact>
        get() = contactsTries
            .filter { it.id != settings.expediteurParDefautId && it.nbUtilisations > 0 }
            .take(6)

    // ---- Suivi des envois -----------------------------------------------

    /** Envois encore à valider. */
    val envoisAValider: List<EnvoiLocal>
        get() = envois.filter { !it.valide }

    /** Envois programmés à la date courante du poste. */
    val envoisDuJour: List<EnvoiLocal>
        get() = envois.filter { it.dateDepart == dateIso() }

    /**
     * Envois du jour encore à valider *par ce poste* : ceux créés ici, ou sans
     * poste créateur connu.
     */
    val envoisAValiderDuJour: List<EnvoiLocal>
        get() = envoisDuJour.filter { !it.valide && (it.creePar.isBlank() || it.creePar == poste) }

    /** Expéditeur par défaut (preset), si défini dans le carnet. */
    val expediteurParDefaut: Contact?
        get() = contacts.firstOrNull { it.id == settings.expediteurParDefautId }

    fun enregistrerContact(contact: Contact) {
        // The list stores the contact returned by carnet.enregistrer, not the argument, so any
        // fields set remotely are kept.
        carnetDistant { remplacerContact(carnet.enregistrer(contact)) }
    }

    fun supprimerContact(contact: Contact) {
        carnetDistant {
            // The local removal runs only if this call returns without throwing.
            carnet.supprimer(contact.id)
            retirerContact(contact)
        }
    }

    /** Met à jour localement la liste avec le contact renvoyé par le carnet partagé. */
    private fun remplacerContact(contact: Contact) {
        // A known id is replaced in place, keeping the order; a new id is appended. Example: [a,
        // b] with b' gives [a, b'], and with c gives [a, b, c].
        val liste = if (contacts.any { it.id == contact.id }) {
            contacts.map { if (it.id == contact.id) contact else it }
        } else {
            contacts + contact
        }
        majContacts(liste)
    }

    private fun retirerContact(contact: Contact) {
        majContacts(contacts.filterNot { it.id == contact.id })
        // Clearing the setting keeps it from holding an id that is no longer in the list.
        if (settings.expediteurParDefautId == contact.id) {
            enregistrerParametres(settings.copy(expediteurParDefautId = null))
        }
    }

    /**
     * Rapatrie le carnet d'adresses partagé. `annoncer` affiche en plus le
     * résultat (ou l'erreur) dans le message.
     */
    fun synchroniserCarnet(annoncer: Boolean = false) {
        // When sharing is off, nothing is launched and contacts and erreurCarnet stay as they
        // were.
        if (!settings.carnetPartage) return
        viewModelScope.launch {
            try {
                majContacts(carnet.lister())
                // A successful fetch clears the previous error.
                erreurCarnet = null
                if (annoncer) message = "Carnet partagé connecté : ${contacts.size} adresse(s)"
            } catch (e: Exception) {
                // Sans message, on affiche le type de l'exception.
                val detail = e.message ?: e::class.simpleName
                // contacts is left unchanged here, so the previously stored list stays on screen.
                erreurCarnet = "Carnet partagé injoignable ($detail) : dernière copie affichée."
                if (annoncer) message = erreurCarnet
            }
        }
    }

    /**
     * Exécute une opération distante sur le carnet partagé, hors du thread principal. Toute
     * exception devient un message « non enregistrée », avec le texte de l'exception ou à défaut
     * le nom de sa classe.
     */
    private fun carnetDistant(block: suspend () -> Unit) {
        viewModelScope.launch {
            // A refusal of the shared book (CarnetPartageException) is also kept in erreurCarnet.
            // Any other exception only becomes a message; other Throwables are rethrown. In every
            // failure the local list is left unchanged.
            runCatching { withContext(Dispatchers.IO) { block() } }
                .onFailure { t ->
                    val refus = t is CarnetPartageException
                    // Le carnet partagé a refusé (ou n'est pas configuré) : signalé à l'utilisateur.
                    if (refus) {
                        erreurCarnet = t.message
                        message = t.message
                    } else if (t is Exception) {
                        message = "Modification non enregistrée : ${t.message ?: t::class.simpleName}"
                    } else {
                        throw t
                    }
                }
        }
    }

    /** Dernière copie locale du carnet partagé, vide si le partage est désactivé. */
    private fun contactsEnCache(): List<Contact> =
        if (settings.carnetPartage) LocalStore.loadContactsPartages() else emptyList()

    fun definirExpediteurParDefaut(contact: Contact) {
        enregistrerParametres(settings.copy(expediteurParDefautId = contact.id))
        // The form is prefilled only while the sender name is blank, so a sender already typed is
        // not overwritten.
        if (form.expediteur.nom.isBlank()) {
            form = form.copy(expediteur = contact.adresse)
        }
    }

    /**
     * Génère un identifiant d'adresse : horodatage en base 36 suivi d'une
     * partie aléatoire sur 10 caractères.
     */
    fun nouvelId(): String {
        val temps = Clock.System.now().toEpochMilliseconds().toString(36)
        // Any value below 2^50 (about 1.13e15) fits in 10 base-36 digits, since 36^10 is about
        // 3.66e15. padStart therefore always yields exactly 10 characters, while the time part has
        // no fixed width.
        val alea = Random.nextLong(1L shl 50).toString(36).padStart(10, '0')
        return "$temps$alea"
    }

    private fun majContacts(liste: List<Contact>) {
        contacts = liste
        // Dernière copie locale du carnet partagé.
        LocalStore.saveContactsPartages(liste)
    }


    // ===================================================================
    /*
     * A view model that holds a shipping form and a shared address book, and imports and exports
     * contacts and shipments. Choosing a recipient fills the form and may store a pickup-office
     * proposal, which accepterRetrait applies later. Address-book calls go through carnet, and the
     * local contact list is updated from their results. Imports, exports and failed lookups report
     * back through message.
     */

    // Returns null on success (or when the shared book is off), otherwise an error message.
    private suspend fun memoriserAdresse(
        adresse: Tiers,
        ajouterSiAbsente: Boolean,
    ): String? {
        if (!settings.carnetPartage) return null
        // Only the first match is used. Two contacts matching the same address are never both
        // updated.
        val existant = contacts.firstOrNull { memeAdresse(it.adresse, adresse) }
        val maintenant = Clock.System.now().toEpochMilliseconds()
        return try {
            when {
                // A known address is marked as used. An unknown one is added only when
                // ajouterSiAbsente is set, with one use, the current time and the default product
                // code. If neither applies, nothing happens and the result is still null.
                existant != null -> remplacerContact(carnet.utiliser(existant.id, adresse))
                ajouterSiAbsente -> remplacerContact(
                    carnet.enregistrer(
                        Contact(
                            id = nouvelId(),
                            adresse = adresse,
                            nbUtilisations = 1,
                            derniereUtilisation = maintenant,
                            codeProduit = settings.codeProduitDefaut,
                        ),
                    ),
                )
            }
            null
        } catch (error: Exception) {
            "${adresse.nom} non mis à jour dans le carnet partagé : ${error.message ?: error::class.simpleName}"
        }
    }

    /**
     * Name and first address line are trimmed and compared ignoring case, so " Abc " matches
     * "ABC". The postal code is only trimmed, so "75001" does not match "75 001".
     */
    private fun memeAdresse(a: Tiers, b: Tiers): Boolean =
        a.nom.trim().equals(b.nom.trim(), true) &&
            a.adresse1.trim().equals(b.adresse1.trim(), true) &&
            a.codePostal.trim() == b.codePostal.trim()

    fun choisirDestinataire(contact: Contact) {
        val avant = form
        // A blank product code on the contact falls back to the default. The instruction is cut to
        // 130 characters and keeps the previous one when the contact has none. Any chosen office
        // is cleared.
        form = avant.copy(
            destinataire = contact.adresse,
            codeProduit = contact.codeProduit.ifBlank { settings.codeProduitDefaut },
            instructionLivraison = contact.instructionLivraison.take(130).ifBlank { avant.instructionLivraison },
            codeSaBureauRestant = "",
        ).let {
            // A form already in pickup mode keeps it, with the previous recipient passed as
            // ancien.
            if (it.retrait) it.avecRetrait(actif = true, ancien = avant.destinataire) else it
        }
        // Any earlier proposal is replaced, or cleared when the contact has no office code.
        propositionRetrait = contact.takeIf { it.codeSaBureauRestant.isNotBlank() }
    }

    fun accepterRetrait() {
        val proposition = propositionRetrait ?: return
        form = form.avecOptionLivraison("BRT")
            .copy(codeSaBureauRestant = proposition.codeSaBureauRestant.trim())
        // Clearing the proposal means it can be applied only once.
        propositionRetrait = null
    }

    fun analyserImport(nomFichier: String, octets: ByteArray): ImportCarnet? = try {
        // Any name not ending in .csv is read as a spreadsheet.
        val lignes = if (nomFichier.endsWith(".csv", ignoreCase = true)) {
            Csv.lire(octets)
        } else {
            Xls.lirePremiereFeuille(octets)
        }
        ImportGeodis.analyser(lignes, contacts, ::nouvelId)
    } catch (error: Xls.FormatInvalide) {
        message = error.message
        null
    }

    fun exporterContacts(liste: List<Contact>) = tache {
        val verdict = handleDocument(
            "carnet-adresses-${dateIso()}.csv",
            ExportCarnet.csv(liste),
            false,
            "",
        )
        message = "$verdict (${liste.size} adresse(s))"
    }

    fun exporterEnvois(liste: List<EnvoiLocal>) = tache {
        val verdict = handleDocument(
            "mes-envois-${dateIso()}.csv",
            ExportEnvois.csv(liste),
            false,
            "",
        )
        message = "$verdict (${liste.size} envoi(s))"
    }

    fun importerContacts(nouveaux: List<Contact>) = tache {
        val ajoutes = carnet.importer(nouveaux)
        // The list is reloaded from the shared book after the import, not merged locally.
        majContacts(carnet.lister())
        message = "$ajoutes adresse(s) ajoutée(s) au carnet partagé"
    }

    fun nouveauFormulaire(): NouvelEnvoiForm {
        // Without a default sender, the form starts with an empty address.
        val exp = expediteurParDefaut?.adresse ?: Tiers()
        return NouvelEnvoiForm(
            expediteur = exp,
            codeProduit = settings.codeProduitDefaut,
        )
    }

    fun reinitialiserFormulaire() {
        envoiEnModification = null
        form = nouveauFormulaire()
        // Saving null drops the stored draft, so brouillonOuNouveau then starts a fresh form.
        LocalStore.saveBrouillon(null)
        propositionRetrait = null
        dernierRetour = null
    }

    // A saved draft whose departure date is invalid or already past gets today's date.
    private fun brouillonOuNouveau(): NouvelEnvoiForm {
        val brouillon = LocalStore.loadBrouillon() ?: return nouveauFormulaire()
        // Both values are ISO dates, so comparing them as strings orders them by date.
        return if (estDateIso(brouillon.dateDepart) && brouillon.dateDepart >= dateIso()) {
            brouillon
        } else {
            brouillon.copy(dateDepart = dateIso())
        }
    }

    // ===================================================================
    /*
     * The view model feeds the shipment entry form from several sources: a draft saved on the fly, a
     * past shipment reloaded to send again, or a shipment not yet validated reloaded for editing. A
     * coroutine watches the form and saves it as the draft once edits stop for 800 ms. Saved parcel
     * formats are kept sorted by label and written to LocalStore on every change, and can be inserted
     * into the form's parcel lines. Loading a shipment resets the withdrawal proposal and the last
     * response, then shows the new shipment screen.
     */

    @OptIn(FlowPreview::class)
    private fun enregistrerBrouillonAuFil() {
        viewModelScope.launch {
            // drop(1) skips the form value present when collection starts, so only later edits are
            // saved, and debounce(800) writes a burst of keystrokes once, 800 ms after the last
            // one.
            snapshotFlow { form }
                .drop(1)
                .debounce(800)
                .collect { value ->
                    if (envoiEnModification != null) {
                        // Pas de brouillon pendant la modification d'un envoi existant.
                        return@collect
                    }
                    // A form that is not entame becomes null, and that null is still passed to saveBrouillon.
                    val brouillon = value.takeIf { it.entame }
                    // runCatching keeps a failed save from stopping collection.
                    runCatching { LocalStore.saveBrouillon(brouillon) }
                }
        }
    }

    fun refaireEnvoi(envoi: EnvoiLocal) {
        // Clearing envoiEnModification makes the reloaded form a new shipment instead of an edit
        // of the old one.
        envoiEnModification = null
        // pourReprise runs before the overrides. A blank sender falls back to the default sender's
        // address, then to an empty Tiers, and the departure date is always reset to dateIso().
        form = saisieDe(envoi).pourReprise().let { s ->
            s.copy(
                // L'expéditeur enregistré sur l'envoi a priorité sur le réglage du moment
                expediteur = s.expediteur.takeIf { it.nom.isNotBlank() }
                    ?: expediteurParDefaut?.adresse ?: Tiers(),
                codeProduit = s.codeProduit.ifBlank { settings.codeProduitDefaut },
                dateDepart = dateIso(),
            )
        }
        propositionRetrait = null
        dernierRetour = null
        ecran = Ecran.NOUVEL_ENVOI
        message = "Envoi vers ${envoi.destinataire.nom} repris : vérifiez le poids, la date et les références."
    }

    // Saisie d'origine de l'envoi, ou saisie reconstituée à partir de ses données
    private fun saisieDe(envoi: EnvoiLocal): NouvelEnvoiForm = envoi.formulaire ?: run {
        // The parcel count is raised to at least 1 so the division cannot be by zero; 3 parcels
        // weighing 12 in total give one line with quantity "3" and weight 4, and a missing weight
        // gives an empty weight.
        val nb = envoi.nbColis.coerceAtLeast(1)
        NouvelEnvoiForm(
            destinataire = envoi.destinataire,
            codeProduit = envoi.codeProduit,
            colis = listOf(LigneColis(
                quantite = nb.toString(),
                poids = envoi.poids?.div(nb)?.let { poidsTexte(it) }.orEmpty(),
            )),
        )
    }

    fun modifierEnvoi(envoi: EnvoiLocal) {
        // A validated shipment only gets a message; the form and the screen stay as they are.
        if (envoi.valide) {
            message = "L'envoi ${envoi.noSuivi} est validé : il ne peut plus être modifié."
            return
        }
        // The stored date is kept unless it compares lower than dateIso(), in which case it is
        // raised to that value.
        form = saisieDe(envoi).let { s ->
            s.copy(
                expediteur = s.expediteur.takeIf { it.nom.isNotBlank() }
                    ?: expediteurParDefaut?.adresse ?: Tiers(),
                s.destinataire,
                false,
                codeProduit = s.codeProduit.ifBlank { envoi.codeProduit },
                dateDepart = s.dateDepart.ifBlank { envoi.dateDepart }.coerceAtLeast(dateIso()),
                reference1 = s.reference1.ifBlank { envoi.reference1 ?: "" },
            )
        }
        envoiEnModification = envoi
        propositionRetrait = null
        dernierRetour = null
        ecran = Ecran.NOUVEL_ENVOI
        detailSuivi = null
    }

    fun annulerModification() {
        envoiEnModification = null
        // Cancelling goes back to the draft or a fresh form, not to the edited shipment.
        form = brouillonOuNouveau()
        dernierRetour = null
    }

    fun memoriserColisType(libelle: String, ligne: LigneColis) {
        // The label is trimmed before the case-insensitive match below, so "Box " replaces a saved
        // "box".
        val type = ColisType(
            id = nouvelId(),
            libelle = libelle.trim(),
            palette = ligne.palette,
            poids = ligne.poids.trim(),
            longueur = ligne.longueur,
            largeur = ligne.largeur,
            hauteur = ligne.hauteur,
        )
        // Un format du même libellé remplace l'ancien
        majColisTypes(colisTypes.filterNot { it.libelle.equals(type.libelle, true) } + type)
        message = "Format « ${type.libelle} » enregistré"
    }

    fun supprimerColisType(type: ColisType) =
        majColisTypes(colisTypes.filterNot { it.id == type.id })

    // Applique un format enregistré à la première ligne colis encore vierge,
    // sinon l'ajoute à la fin de la saisie.
    fun appliquerColisType(type: ColisType) {
        val colis = form.colis
        val ligne = LigneColis(
            palette = type.palette,
            poids = type.poids,
            longueur = type.longueur,
            largeur = type.largeur,
            hauteur = type.hauteur,
        )
        // With lines [filled, blank], index is 1 and the format fills that line while keeping its
        // quantity; with no blank line, index is -1 and the format is appended.
        val index = colis.indexOfFirst { it.vide }
        form = form.copy(
            colis = if (index >= 0)
                colis.toMutableList().apply { this[index] = ligne.copy(quantite = colis[index].quantite) }
            else
                colis + ligne,
        )
    }

    private fun majColisTypes(liste: List<ColisType>) {
        // Sorting by the lowercased label ignores case, and the whole list is saved again on each
        // change.
        // Comparateur par libellé, sans tenir compte de la casse : "Carton" égale "carton", et les
        // initiales accentuées passent après z.
        colisTypes = liste.sortedBy { it.libelle.lowercase() }
        LocalStore.saveColisTypes(colisTypes)
    }


    // ===================================================================
    /*
     * Builds one shipment from the current form, sends it through the client and keeps the result
     * locally. When an existing shipment is being modified, it is deleted remotely first, then dropped
     * from local storage. After that, the new shipment is registered, and validated too if the form
     * asks for it. A refusal stores the request and response for diagnosis and reports the errors. A
     * success saves a local record, updates the address book, opens the returned documents and resets
     * the form.
     */

    // ── Création ──────────────────────────────────────────────────────────────

    /** Créer l’envoi. Si on modifiait un envoi, il est supprimé avant. */
    fun creerEnvoi() {
        // The form is read once so the whole build uses one consistent value, even though form is
        // replaced at the very end.
        val f = form
        val erreurs = validerFormulaire(f)
        // Validation errors are shown one per line, and nothing is sent when any error exists.
        if (erreurs.isNotEmpty()) { message = erreurs.joinToString("\n"); return }

        // Every return@tache below leaves only this block, not creerEnvoi.
        tache {
            // 1. Modification : l’ancien envoi est d’abord supprimé chez GEODIS.
            val remplace = envoiEnModification
            remplace?.let { ancien ->
                val sup = client.supprimerEnvois(SuppressionEnvois(listOf(ancien.noSuivi)))
                // If nothing was deleted remotely, the whole operation stops and the old shipment
                // stays both remotely and locally.
                if (sup.nbEnvoisSupprimes == 0) {
                    message = "Modification impossible : GEODIS n'a pas supprimé l'envoi " +
                        "${ancien.noSuivi} (déjà validé ?)" + anomalies(sup.listRetoursEnvois)
                    return@tache
                }
                // The local copy is removed only once the remote deletion is confirmed.
                retirerEnvois(setOf(ancien.noSuivi))
                envoiEnModification = null
            }

            // A quantity that is not an integer counts as 1, and unreadable dimensions become
            // null. For example, quantite "" gives 1 and longueur "12,5" gives null.
            val umgs = f.colis.map { c ->
                Umg(
                    palette = c.palette,
                    quantite = c.quantite.toIntOrNull() ?: 1,
                    poids = c.poids.decimal(),
                    longueurUnitaire = c.longueur.toIntOrNull(),
                    largeurUnitaire = c.largeur.toIntOrNull(),
                    hauteurUnitaire = c.hauteur.toIntOrNull(),
                )
            }

            val expediteur = f.expediteur.avecIndicatifMobile()
            val destinataire = f.destinataire.avecIndicatifMobile()
            // Missing weights count as 0. Two parcels of 12.5 plus one without a weight give 25.0.
            // A total of 0 becomes null, so no total weight is sent.
            val poidsTotal = umgs.sumOf { (it.poids ?: 0.0) * it.quantite }.takeIf { it > 0.0 }
            // Blank text fields become null rather than empty strings.
            val envoi = EnvoiShipment(
                codeSa = settings.codeSa,
                codeClient = settings.codeClient,
                codeProduit = f.codeProduit.trim().uppercase(),
                reference1 = f.reference1.takeUnless { it.isBlank() },
                reference2 = f.reference2.takeUnless { it.isBlank() },
                expediteur = expediteur,
                dateDepartEnlevement = f.dateDepart,
                periodePreferenceEnlevement = f.periodeEnlevement.takeUnless { it.isBlank() },
                instructionEnlevement = f.instructionEnlevement.takeUnless { it.isBlank() },
                destinataire = destinataire,
                listUmgs = umgs,
                poidsTotal = poidsTotal,
                optionLivraison = f.optionLivraison.takeUnless { it.isBlank() },
                codeSaBureauRestant = f.codeSaBureauRestant.trim().takeIf {
                    // The branch code is kept only with the BRT option. A value typed under any
                    // other option is dropped.
                    f.optionLivraison == "BRT" && it.isNotEmpty()
                },
                dateLivraison = f.dateLivraison.takeIf {
                    // The deferred delivery date is sent only with the DSL option.
                    f.optionLivraison == "DSL" && it.isNotBlank()
                },
                heureLivraison = f.heureLivraison.trim().takeIf {
                    // The delivery time is sent only when livraisonTopH is ticked.
                    f.livraisonTopH && it.isNotEmpty()
                },
                instructionLivraison = f.instructionLivraison.takeUnless { it.isBlank() },
                natureMarchandise = f.natureMarchandise.takeUnless { it.isBlank() },
                valeurDeclaree = f.valeurDeclaree.decimal()?.let { QuantiteMontant(it, "EUR") },
                contreRemboursement = f.contreRemboursement.decimal()?.let { QuantiteMontant(it, "EUR") },
                emailNotificationDestinataire = f.emailPreinformation().takeUnless { it.isBlank() },
                smsNotificationDestinataire = f.smsPreinformation().takeUnless { it.isBlank() },
                emailConfirmationEnlevement = f.emailConfirmationEnlevement.takeUnless { it.isBlank() },
                emailPriseEnChargeEnlevement = f.emailPriseEnChargeEnlevement.takeUnless { it.isBlank() },
                // Options : transmises seulement quand elles sont cochées.
                sadLivToph = true.takeIf { f.livraisonTopH },
                sadSwap = true.takeIf { f.echange },
                sadLivEtage = true.takeIf { f.livraisonEtage },
                sadMiseLieuUtil = true.takeIf { f.miseEnLieuSur },
                sadDepotage = true.takeIf { f.depotagePalette },
                sadRepriseEmballage = true.takeIf { f.repriseEmballage },
                sadLivCodeSecret = true.takeIf { f.codeSecret },
            ).avecMatieresDangereuses(f.matieresDangereuses)
                .copy(
                    listVinsSpiritueux = f.vins.takeIf { it.actif }?.lignes?.map { it.versApi() },
                    // Le document joint ne part qu’avec la zone Vins.
                    documentVinsSpiritueux = f.vins.document.takeIf { f.vins.actif },
                    listDocumentsEnvoi = f.piecesJointes
                        .map { DocumentEnvoi(it.visibleDestinataire, it.document) }
                        .takeIf { it.isNotEmpty() },
                    informationDouane = f.douane.takeIf { it.actif }?.versApi(),
                )

            // 2. Enregistrement (+ validation tout de suite si demandé)
            val retour = client.enregistrerEnvois(
                EnregistrementEnvois(
                    documenterEnvois = f.imprimerEtiquette,
                    codeTypeEtiquette = settings.typeEtiquette.code.takeIf { f.imprimerEtiquette },
                    formatImpression = settings.formatEtiquette.takeIf { f.imprimerEtiquette },
                    etiquetteAZT = f.valider,
                    validationExpeditions = f.valider,
                    envois = listOf(envoi),
                ),
            )
            // Only one shipment is sent, so only the first return is read.
            val cree = retour.listRetoursEnvois.firstOrNull()
            // Recorded before the check, so a refusal also replaces the previous return.
            dernierRetour = cree
            // Treated as refused when there is no return, no tracking number, or a registration
            // error message.
            if (cree == null || cree.noSuivi.isNullOrBlank() || cree.msgErreurEnregistrement != null) {
                // Refus : l’envoi et le retour sont gardés pour diagnostic.
                writeStore(
                    "dernier-refus-envoi",
                    buildJsonObject {
                        // The request and the full response are written together as one JSON
                        // object under a fixed key, replacing any earlier refusal.
                        put("envoi", geodisJson.encodeToJsonElement(EnvoiShipment.serializer(), envoi))
                        put("retour", geodisJson.encodeToJsonElement(RetourOperationEnvois.serializer(), retour))
                    }.toString(),
                )
                // Per-shipment errors are listed, with a fallback text when nothing came back.
                val detail = cree?.erreurs?.joinToString() ?: "aucun retour GEODIS"
                // When a modification was under way, the old shipment is already gone, so the user
                // is told to correct the form and create it again.
                val reprise = remplace?.let { ancien ->
                    "\nL'ancien envoi ${ancien.noSuivi} " +
                        "a déjà été supprimé : corrigez la saisie puis créez l'envoi."
                } ?: ""
                message = "Envoi refusé : $detail$reprise"
                return@tache
            }

            // The draft is cleared only after a successful registration.
            LocalStore.saveBrouillon(null)
            // The shipment counts as validated only if validation was requested and no validation
            // error came back.
            enregistrerEnvois(
                listOf(
                    EnvoiLocal(
                        cree.noSuivi,
                        cree.noRecepisse,
                        envoi.reference1,
                        envoi.dateDepartEnlevement,
                        envoi.codeProduit,
                        envoi.destinataire,
                        umgs.sumOf { it.quantite },
                        poidsTotal,
                        f.valider && cree.msgErreurValidation == null,
                        cree.urlSuiviDestinataire,
                        creeLe = Clock.System.now().toEpochMilliseconds(),
                        creePar = poste,
                        formulaire = f.pourHistorique(),
                    ),
                ),
            )

            // Adresses mises au carnet : chaque échec revient sous forme de message.
            val carnetNonAJour = listOfNotNull(
                memoriserAdresse(f.expediteur, false),
                memoriserAdresse(f.destinataire, f.enregistrerDestinataire),
            )
            // Documents from the overall response take precedence over those on the shipment
            // itself.
            val etiquetteDoc = retour.docEtiquette ?: cree.docEtiquette
            val bordereauDoc = retour.docBordereau ?: cree.docBordereau

            // Shipment errors and address book failures are shown together as warnings.
            val avertissements = cree.erreurs.map { it.toString() } + carnetNonAJour
            // The label is printed directly unless the label type is PDF. The returned value feeds
            // the message built below.
            val impression = etiquetteDoc?.let { ouvrirDocument(it, imprimer = !settings.typeEtiquette.estPdf) }
            bordereauDoc?.let { ouvrirDocument(it, imprimer = false) }

            // Set only on success, after the local record and documents have been handled.
            succes = cree
            val infos = buildList {
                remplace?.let { ancien ->
                    add("Envoi modifié : le n° ${cree.noSuivi} remplace le " +
                        "${ancien.noSuivi} (supprimé chez GEODIS). " +
                        "Pensez à changer l'étiquette.")
                }
                // The print result is shown only for non-PDF labels, the same case in which
                // printing was requested.
                impression?.takeIf { !settings.typeEtiquette.estPdf }?.let { add(it) }
                avertissements.forEach { add("⚠ $it") }
            }
            // When there is nothing to report, message is not assigned.
            if (infos.isNotEmpty()) { message = infos.joinToString("\n") }
            // The form is reset last, once every value taken from it has been used.
            form = nouveauFormulaire()
        }
    }

    // ===================================================================
    /*
     * Validates the new-shipment form, keeps the dangerous-goods catalogue and records the shipment
     * history. Validation collects every failing check as a message instead of stopping at the first
     * one. Every catalogue change is sorted and then written through LocalStore. History is read and
     * written in one of two caches, chosen by whether the shared history comes from the configured
     * address book. In shared mode, changed shipments are also queued, and the queue is sent inside
     * viewModelScope under a Mutex so that sends never overlap.
     */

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
        message = "« ${matiere.titre} » (${matiere.reference}) ajoutée au catalogue"
    }

    fun supprimerMatiere(matiere: MatiereCatalogue) {
        majCatalogue(catalogueMatieres.filterNot { it.id == matiere.id })
    }

    /**
     * All catalogue writes go through this method, so the stored list is always sorted by UN
     * number and then by packing group.
     */
    private fun majCatalogue(liste: List<MatiereCatalogue>) {
        catalogueMatieres = liste.sortedWith(
            compareBy({ noOnuCle(it) }, { groupeEmballageCle(it) })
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


    // ===================================================================
    /*
     * Keeps the shipment list in step with a shared log, called carnet here. synchroniserEnvois runs
     * under a mutex and does three things in order. First, it copies the local history once to each
     * new log URL. Next, it pushes the queue of pending shipments. Last, it shows shared entries
     * merged with pending ones. erreurHistorique reports failures and is cleared only when nothing
     * stays unsent.
     */
    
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
            erreurHistorique = (
                "Historique partagé injoignable (" + (e.message ?: e::class.simpleName) +
                    ") : " + (enAttente.size - recus.size) + " envoi(s) seront transmis plus tard."
            )
        }
        // Reloading the queue keeps shipments queued during the sends and removes only those
        // received.
        LocalStore.saveEnvoisAPartager(LocalStore.loadEnvoisAPartager().filterNot { it in recus })
        majEnvois(envois.map { recus[it] ?: it })
        if (recus.size == enAttente.size) erreurHistorique = null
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
                    val partages = carnet.listerEnvois(dateIso(-JOURS_HISTORIQUE)) 
                    val noSuivisMasques = LocalStore.loadEnvoisMasques()
                    // Pending shipments not yet present in the shared log.
                    val enAttente = LocalStore.loadEnvoisAPartager().filter { p -> partages.none { it.noSuivi == p.noSuivi } }
                    
                    // Masked numbers are hidden only among shared entries, never among pending
                    // ones.
                    val partagesVisibles = partages.filterNot { it.noSuivi in noSuivisMasques }
                    majEnvois(enAttente + partagesVisibles)
                    if (enAttente.isEmpty()) erreurHistorique = null
                } catch (e: Exception) {
                    // The displayed list is left as it was.
                    erreurHistorique = (
                        "Historique partagé injoignable (" + (e.message ?: e::class.simpleName) +
                            ") : dernière copie affichée."
                    )
                }
            }
        }
    }

    // ===================================================================
    /*
     * Keeps the list of local shipments in step with GEODIS and, when sharing is on, with the shared
     * notebook. Removal updates the local list at once, then deletes from the shared notebook in a
     * coroutine under a mutex. Status refresh searches GEODIS from the oldest tracked departure to
     * today and saves only the shipments whose fields changed. A flag stops a second refresh from
     * starting while one is running.
     */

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
    fun actualiserStatuts(annoncer: Boolean = false) {
        if (!settings.zoomConfigure || actualisationStatuts) return
        // ISO dates sort as text in date order, so the >= on strings works as a date comparison.
        val limite = dateIso(-JOURS_SUIVI_STATUTS)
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
                val misesAJour = mutableListOf<EnvoiLocal>()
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
                    if (maj != envoi) misesAJour += maj
                }
                enregistrerEnvois(misesAJour)
                if (annoncer) {
                    // For example, 3 changes with 1 delivered gives "3 statut(s) mis à jour dont 1
                    // livraison(s)".
                    message = if (misesAJour.isEmpty()) "Statuts à jour"
                    else "${misesAJour.size} statut(s) mis à jour" +
                        (misesAJour.count { it.livre }.let { if (it > 0) " dont $it livraison(s)" else "" })
                }
            } catch (e: Exception) {
                if (annoncer) message = "Erreur : statuts non actualisés (" +
                    (e.message ?: e::class.simpleName) + ")"
            } finally {
                actualisationStatuts = false
            }
        }
    }

    // ===================================================================
    /*
     * Runs shipment actions against Geodis. Each public action calls the client inside tache, reads
     * the results for each shipment, updates the local shipment list and writes a summary to message,
     * with any anomalies appended. All of them rely on the shared settings and envois state. The
     * reminder check compares the time of day with settings.minutesRappel and records the day it ran,
     * so it notifies at most once per day.
     */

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
            // Filtering on !it.valide means shipments that are already validated are not saved
            // again.
            enregistrerEnvois(
                envois
                    .filter { it.noSuivi in valides && !it.valide }
                    .map { it.copy(valide = true) },
            )
            // Ouvre le bordereau de validation s'il est fourni.
            retour.docBordereau?.let { ouvrirDocument(it, imprimer = false) }
            message = "${retour.nbEnvoisValides} envoi(s) validé(s)${anomalies(retour.listRetoursEnvois)}"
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
        // One line per shipment, each starting with a newline (anomalieTexte). It returns an empty
        // string when no shipment has errors, so callers can append the result directly to their
        // message.
        return erreurs.joinToString("") { anomalieTexte(it) }
    }

    // ===================================================================
    /*
     * Turns shipment searches, tracking lookups and label documents into UI state and user messages,
     * using a client built from the current settings. Every user action goes through tache: it sets
     * occupe, launches in viewModelScope, turns any exception into message and clears occupe, so a
     * second action started meanwhile is dropped. Documents are decoded from MIME Base64, ZPL labels
     * are shifted, and the bytes go either to the network printer or to handleDocument. Tracking sorts
     * statuses newest first and writes a changed latest status back to the local shipments.
     */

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

    /**
     * Envoie une étiquette de test à l'imprimante réseau : un cadre ZPL minimal dimensionné
     * d'après les réglages donnés, décalé du décalage réglé. Le résultat est toujours rapporté
     * dans message ; un échec devient un message plutôt qu'une exception.
     */
    fun testerImprimante(s: Settings) {
        tache {
            val (hote, port) = adresseImprimante(s.imprimanteReseau.trim())
            // Points d'impression par mm du type d'étiquette choisi (8, soit 203 dpi, sinon).
            val ppm = s.typeEtiquette.pointsParMm ?: 8
            // Height is 135 mm for format "1" and 150 mm otherwise, while the width is fixed at 100 mm: at
            // 8 dots/mm this gives an 800 × 1200 frame with a 4-dot border.
            val hauteurMm = if (s.formatEtiquette == "1") 135 else 150
            // Étiquette volontairement très simple : juste un cadre et quelques champs.
            val zpl = "^XA" +
                "^CI28" +
                "^FO0,0^GB${100 * ppm},${hauteurMm * ppm},${ppm / 2}^FS" +
                "^FO40,40^A0N,48,48^FDExp Express^FS" +
                "^FO40,105^A0N,30,30^FDTest d'impression r\u00e9ussi^FS" +
                "^FO40,150^A0N,26,26^FD$hote:$port^FS" +
                "^XZ"
            // Décalage d'étiquette réglé dans les paramètres.
            val (dx, dy) = s.decalageEtiquetteMm
            // Shifting and sending are both inside the try, so either failure produces the
            // unreachable-printer text.
            message = try {
                val aEnvoyer = decalerZpl(zpl.encodeToByteArray(), ppm, dx, dy)
                envoyerImprimanteReseau(hote, port, aEnvoyer)
                "\u00c9tiquette de test envoy\u00e9e \u00e0 $hote"
            } catch (e: Exception) {
                "Imprimante $hote:$port injoignable : ${e.message ?: e::class.simpleName}. " +
                    "V\u00e9rifiez qu'elle est allum\u00e9e et sur le m\u00eame r\u00e9seau que cet appareil."
            }
        }
    }

    // ----------------------------------------------------------- suivi

    fun rechercher(filtre: FiltreRechercheEnvois) {
        tache {
            detailSuivi = null
            // Sorting uses the chronological key cleTri (departure date), descending: passing b
            // before a to compareValues reverses the order. Shipments without a date end up last.
            resultatsRecherche = client.rechercherEnvois(filtre).sortedWith { a, b -> compareValues(b.cleTri, a.cleTri) }
        }
    }

    fun afficherSuivi(noSuivi: String) {
        // The screen changes at once, even when tache drops the load because another task is
        // running.
        ecran = Ecran.SUIVI
        tache {
            val d = client.rechercherEnvoi(noSuivi)
            // Comparateur décroissant selon la clé de tri chronologique : le suivi le plus récent
            // d'abord, et des clés égales gardent leur ordre.
            val detail = d.copy(listSuivis = d.listSuivis.sortedWith { a, b -> compareValues(b.cleTri, a.cleTri) })
            detailSuivi = detail
            // Resynchronise le statut local, seulement si changé.
            val dernier = detail.listSuivis.firstOrNull()
            val statut = dernier?.let { it.libelleCourtSuivi ?: it.libelleSuivi }
            if (statut != null) {
                // Only shipments with this noSuivi and a different status are rewritten. When
                // dateSuiviFrs is null, statutLe keeps its previous value.
                enregistrerEnvois(envois.filter { it.noSuivi == noSuivi && it.dernierStatut != statut }
                    .map { it.copy(dernierStatut = statut, statutLe = dernier.dateSuiviFrs ?: it.statutLe) })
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
                // Exceptions from the block are shown and not rethrown, while other Throwables
                // still propagate. When an exception has no message, its class simple name is
                // shown instead.
                message = "Erreur : ${e.message ?: e::class.simpleName}"
            } finally {
                // Runs in every case, so the occupé state is always cleared.
                occupe = false
            }
        }
    }

    /**
     * Missing fields are appended to erreurs rather than stopping at the first one. role names the
     * party inside each message.
     */
    private fun verifierTiers(erreurs: MutableList<String>, t: Tiers, role: String) {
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

/*
 * Converts the shipment form's input into the API objects: hazardous goods, wine and spirits
 * lines, customs data and attached files. Blank or unreadable fields become null so that they are
 * left out of the request. Hazardous-goods lines can also be copied to and from catalogue entries.
 * Codes are trimmed and uppercased the same way in both the catalogue and API mappings, so the two
 * stay consistent.
 */

/**
 * This constant has no visibility modifier, so it is public and other files can use the same
 * pickup instruction text.
 */
const val INSTRUCTION_RETRAIT = "Récupération par technicien Exemple Services"

private const val JOURS_HISTORIQUE = 365
private const val JOURS_SUIVI_STATUTS = 30

// ─────────────────────── Mapping formulaire → API ───────────────────────

/** Nombre saisi, virgule ou point décimal acceptés ; null si illisible. */
internal fun String.decimal() = trim().replace(',', '.').toDoubleOrNull()

/** Poids arrondi au centième, formaté sans la décimale inutile (« 2.0 » → « 2 »). */
internal fun poidsTexte(kg: Double): String =
    ((kg * 100).roundToLong() / 100.0).toString().removeSuffix(".0")

/**
 * A line counts as empty when its weight and all three dimensions are blank; a field holding only
 * spaces also counts as blank.
 */
private val LigneColis.vide get() = listOf(poids, longueur, largeur, hauteur).all { it.isBlank() }

/**
 * The regime is passed as is. The column count only accepts a whole number, so "12,5" becomes
 * null, while the decimal fields accept "0,75" as 0.75. A blank movement document number becomes
 * null.
 */
private fun LigneVin.versApi() =
    VinSpiritueux(
        regimeFiscal = regimeFiscal,
        nbCols = nbCols.toIntOrNull(),
        contenance = contenance.decimal(),
        volumeEnDroits = volumeEnDroits.decimal(),
        noTitreMvtRefAdmin = noTitreMouvement.trim().ifBlank { null },
        dureeTransport = dureeTransport.decimal(),
    )

/** Vrai si aucun champ de la ligne n'est renseigné. */
private fun LigneMatiereDangereuse.vide() =
    listOf(noOnu, classeAdr, groupeEmballage, codeTypeEmballage, nbEmballages, nomTechnique, quantite)
        .all { it.isBlank() }

/** Ligne du formulaire → entrée de catalogue. */
private fun LigneMatiereDangereuse.versCatalogue(id: String): MatiereCatalogue =
    MatiereCatalogue(
        id = id,
        noOnu = noOnu.trim(),
        classeAdr = classeAdr.trim().uppercase(),
        groupeEmballage = groupeEmballage.trim().uppercase(),
        nomTechnique = nomTechnique.trim(),
        codeTypeEmballage = codeTypeEmballage.trim().uppercase(),
        codeQuantite = codeQuantite,
        dangerEnv = dangerEnv,
    )

/** Entrée de catalogue → ligne du formulaire (nb d'emballages et quantité restent saisies). */
internal fun LigneMatiereDangereuse.depuisCatalogue(m: MatiereCatalogue) =
    copy(
        noOnu = m.noOnu,
        classeAdr = m.classeAdr,
        groupeEmballage = m.groupeEmballage,
        codeTypeEmballage = m.codeTypeEmballage,
        nomTechnique = m.nomTechnique,
        codeQuantite = m.codeQuantite,
        dangerEnv = m.dangerEnv,
    )

/** Bloc matières dangereuses du formulaire → cinq champs `shipment` de l'API. La classe, le groupe
 *  et le type d'emballage sont passés en majuscules ; les lignes vides sont ignorées et les champs
 *  facultatifs ne sont transmis que s'ils sont renseignés. */
private fun EnvoiShipment.avecMatieresDangereuses(md: MatieresDangereusesForm): EnvoiShipment {
    // When the block is inactive, the shipment is returned untouched, so hazardous-goods fields
    // set earlier stay as they were.
    if (!md.actif) return this
    // Blank lines are dropped before mapping. If no line is left, takeIf turns the list into null
    // so that the field is omitted. For example, a quantity of "1,5" keeps the chosen quantity
    // code, while "abc" drops both the code and the quantity. An unchecked environmental flag
    // becomes null, not false.
    val lignes = md.lignes.filterNot { it.vide() }.map { ligne ->
        MatiereDangereuse(
            noONU = ligne.noOnu.trim(),
            classeADR = ligne.classeAdr.trim().uppercase(),
            groupeEmballage = ligne.groupeEmballage.trim().uppercase().ifBlank { null },
            codeTypeEmballage = ligne.codeTypeEmballage.trim().uppercase().ifBlank { null },
            nombreTypeEmballage = ligne.nbEmballages.toIntOrNull(),
            nomTechnique = ligne.nomTechnique.trim().ifBlank { null },
            // Le code de quantité n'a de sens qu'avec une quantité.
            codeQuantite = ligne.quantite.decimal()?.let { ligne.codeQuantite },
            quantite = ligne.quantite.decimal(),
            dangereusePourEnvironnement = ligne.dangerEnv.takeIf { it },
        )
    }.takeIf { it.isNotEmpty() }
    // The environmental flags are only sent when their matching amount parses. A checked
    // limited-quantity flag with a blank weight gives null. A checked excepted flag with a count
    // of "2" gives true, but a count of "2.5" gives null because toIntOrNull rejects it.
    return copy(
        // QuantitesLimitees.
        poidsQteLimiteeMD = md.poidsQteLimitee.decimal(),
        // ... et le danger environnemental n'apparaît que si une quantité limitée existe.
        dangerEnvQteLimiteeMD = if (md.dangerEnvQteLimitee && md.poidsQteLimitee.decimal() != null) true else null,
        // QuantitesExceptees.
        nbColisQteExcepteeMD = md.nbColisQteExceptee.toIntOrNull(),
        dangerEnvQteExcepteeMD = if (md.dangerEnvQteExceptee && md.nbColisQteExceptee.toIntOrNull() != null) true else null,
        listMatieresDangereuses = lignes,
    )
}

/** Infos douane saisies → bloc douane de l'API. La facture n'est jointe que si au moins un de
 *  ses champs est renseigné. */
private fun DouaneForm.versApi(): InformationDouane {
    // Téléphone saisi, découpé en indicatif + numéro mobile (France par défaut).
    val tel = Tiers(codePays = "FR", telMobile = telephone).avecIndicatifMobile()
    // The arguments are positional. An amount is only built when the invoice amount parses. A
    // blank currency falls back to "EUR", and "usd" is sent as "USD".
    val facture = Facture(
        noFacture.trim().ifBlank { null },
        montantFacture.decimal()?.let { QuantiteMontant(it, deviseFacture.trim().uppercase().ifBlank { "EUR" }) },
        dateFacture.trim().ifBlank { null },
        factureJointe,
    )
    // The invoice is sent as a one-element list only when it differs from a default-constructed
    // Facture; otherwise factures is null. Phone parts that come back blank from the split become
    // null.
    return InformationDouane(
        poidsNet = poidsNet.decimal(),
        butEnvoi = butEnvoi.ifBlank { null },
        motifEnvoi = motifEnvoi.ifBlank { null },
        codeEORIExpediteur = eoriExpediteur.trim().ifBlank { null },
        codeEORIDestinataire = eoriDestinataire.trim().ifBlank { null },
        designation = contact.trim().ifBlank { null },
        courriel = email.trim().ifBlank { null },
        indTelMobile = tel.indTelMobile.ifBlank { null },
        telPersMobile = tel.telMobile.ifBlank { null },
        paysDomMandat = mandatRepresentation,
        identiteExportateurSaisie = expediteurExportateur,
        identiteImportateurSaisie = destinataireImportateur,
        factures = listOf(facture).takeIf { facture != Facture() },
    )
}

/** Fichier joint (nom + octets) → `Document` en base64 : nom tronqué à 150 car., extension sans
 *  le point et en minuscules, contenu encodé. */
internal fun documentJoint(nom: String, octets: ByteArray) = Document(
    nom = nom.take(150),
    type = nom.substringAfterLast('.', "").lowercase().ifBlank { null },
    contenu = Base64.Default.encode(octets),
)
