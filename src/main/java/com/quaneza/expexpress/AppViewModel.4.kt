/*
 * The view model feeds the shipment entry form from several sources: a draft saved on the fly, a
 * past shipment reloaded to send again, or a shipment not yet validated reloaded for editing. A
 * coroutine watches the form and saves it as the draft once edits stop for 800 ms. Saved parcel
 * formats are kept sorted by label and written to LocalStore on every change, and can be inserted
 * into the form's parcel lines. Loading a shipment resets the withdrawal proposal and the last
 * response, then shows the new shipment screen.
 */
package com.quaneza.expexpress

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quaneza.expexpress.data.ColisType
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.geodis.Tiers
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class AppViewModel : ViewModel() {

    private fun enregistrerBrouillonAuFil() {
        viewModelScope.launch {
            // drop(1) skips the form value present when collection starts, so only later edits are
            // saved, and debounce(800) writes a burst of keystrokes once, 800 ms after the last
            // one.
            snapshotFlow { form }
                .drop(1)
                .debounce(800)
                .collect {
                    brouillon = it
                    LocalStore.saveBrouillon(it)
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
        colisTypes = liste.sortedBy { it.libelle.lowercase() }
        LocalStore.saveColisTypes(colisTypes)
    }

}
