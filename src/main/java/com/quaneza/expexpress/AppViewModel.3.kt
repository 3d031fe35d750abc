/*
 * A view model that holds a shipping form and a shared address book, and imports and exports
 * contacts and shipments. Choosing a recipient fills the form and may store a pickup-office
 * proposal, which accepterRetrait applies later. Address-book calls go through carnet, and the
 * local contact list is updated from their results. Imports, exports and failed lookups report
 * back through message.
 */
package com.quaneza.expexpress

import androidx.lifecycle.ViewModel
import com.quaneza.expexpress.data.CarnetPartage
import com.quaneza.expexpress.data.Contact
import com.quaneza.expexpress.data.Csv
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.ExportCarnet
import com.quaneza.expexpress.data.ExportEnvois
import com.quaneza.expexpress.data.ImportCarnet
import com.quaneza.expexpress.data.ImportGeodis
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.expexpress.data.Xls
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.data.estDateIso
import com.quaneza.expexpress.geodis.Tiers
import kotlin.time.Clock

class AppViewModel : ViewModel() {
    private val carnet = CarnetPartage { settings }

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
                            utilisations = 1,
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
            retraitBureau = "",
        ).let {
            // A form already in pickup mode keeps it, with the previous recipient passed as
            // adresseRetraitAller.
            if (it.retrait) it.avecRetrait(retrait = true, adresseRetraitAller = avant.destinataire) else it
        }
        // Any earlier proposal is replaced, or cleared when the contact has no office code.
        propositionRetrait = contact.takeIf { it.codeSaBureauRestant.isNotBlank() }
    }

    fun accepterRetrait() {
        val proposition = propositionRetrait ?: return
        form = form.avecOptionLivraison("BRT")
            .copy(retraitBureau = proposition.codeSaBureauRestant.trim())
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
}
