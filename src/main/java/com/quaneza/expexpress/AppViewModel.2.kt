/*
 * Keeps the local contact list in step with a shared address book and derives the lists the
 * screens show from it and from the shipments. Remote address-book writes run through
 * carnetDistant on the IO dispatcher, and their results come back through remplacerContact or
 * retirerContact. Both of those end in majContacts, so the in-memory list and the stored local
 * copy always change together. synchroniserCarnet replaces the whole list from the shared book; on
 * failure it keeps the last list and records an error text. Derived lists such as
 * destinatairesFrequents are recomputed on every read.
 */
package com.quaneza.expexpress

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.expexpress.data.CarnetPartage
import com.quaneza.expexpress.data.Contact
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.geodis.FiltreRechercheEnvois
import com.quaneza.expexpress.geodis.GeodisClient
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel : ViewModel() {
    /**
     * The client and the address book get a lambda, not a value, so settings is read whenever they
     * invoke it rather than being fixed at construction.
     */
    private val client = GeodisClient { settings }

    /** Lecture + écriture du carnet d'adresses partagé. */
    private val carnet = CarnetPartage { settings }

    /** Identifiant de ce poste, utilisé pour reconnaître les envois qu'il a créés. */
    private val poste = nomPoste()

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

    val contactsTries: List<Contact>
        get() = contacts.sortedWith(
            compareByDescending<Contact> { it.nbUtilisations }.thenBy { it.nom.lowercase() },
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
                val liste = carnet.lister()
                majContacts(liste)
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

    /** Exécute une opération distante sur le carnet partagé, hors du thread principal. */
    private fun carnetDistant(block: suspend () -> Unit) {
        viewModelScope.launch {
            // Only FichierCarnetVerrouille is turned into messages. Any other failure is rethrown
            // out of the coroutine, and the local list is left unchanged.
            runCatching { withContext(Dispatchers.IO) { block() } }
                .onFailure { t ->
                    val verrou = t is FichierCarnetVerrouille
                    // Seul un fichier verrouillé est signalé à l'utilisateur ; le reste est relancé.
                    if (!verrou) throw t
                    erreurCarnet = t.message
                    message = t.message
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

}
