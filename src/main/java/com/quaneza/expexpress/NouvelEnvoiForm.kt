/*
 * Holds the state of a new-shipment form as an immutable serializable value, and every change
 * returns a copy. Choosing delivery option "BRT" turns on pickup mode. avecOptionLivraison detects
 * when pickup mode switches on or off and passes to avecRetrait, which fills in or clears the
 * pickup instruction and the recipient notification contacts. Those fields change only while they
 * are blank or still hold their automatic value. pourHistorique trims a form before it is stored,
 * and pourReprise builds on it to clear dates, references and declaration details for reuse.
 */
package com.quaneza.expexpress

import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.geodis.Tiers
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a bare constructor call gives a blank form with one empty
 * LigneColis and dateDepart from dateIso(). The getters retrait and entame have no backing field,
 * so serialization does not store them.
 */
@Serializable
data class NouvelEnvoiForm(
    val expediteur: Tiers = Tiers(),
    val destinataire: Tiers = Tiers(),
    val enregistrerDestinataire: Boolean = true,
    val codeProduit: String = "",
    val dateDepart: String = dateIso(),
    val reference1: String = "",
    val reference2: String = "",
    val colis: List<LigneColis> = listOf(LigneColis()),
    val natureMarchandise: String = "",
    val instructionEnlevement: String = "",
    val instructionLivraison: String = "",
    val optionLivraison: String = "",
    val codeSaBureauRestant: String = "",
    val dateLivraison: String = "",
    val periodeEnlevement: String = "",
    val emailConfirmationEnlevement: String = "",
    val emailPriseEnChargeEnlevement: String = "",
    val livraisonEtage: Boolean = false,
    val miseEnLieuSur: Boolean = false,
    val depotagePalette: Boolean = false,
    val repriseEmballage: Boolean = false,
    val echange: Boolean = false,
    val codeSecret: Boolean = false,
    val livraisonTopH: Boolean = false,
    val heureLivraison: String = "",
    val matieresDangereuses: MatieresDangereusesForm = MatieresDangereusesForm(),
    val vins: VinsForm = VinsForm(),
    val douane: DouaneForm = DouaneForm(),
    val piecesJointes: List<PieceJointe> = emptyList(),
    val emailNotification: String = "",
    val smsNotification: String = "",
    val contreRemboursement: String = "",
    val valeurDeclaree: String = "",
    val valider: Boolean = false,
    val imprimerEtiquette: Boolean = true,
) {
    /** Retrait demandé : c'est l'option de livraison BRT qui le commande. */
    val retrait: Boolean get() = optionLivraison == "BRT"

    // Préinformation du destinataire : la valeur saisie, sinon celle du
    // destinataire lorsque l'envoi part en retrait.
    fun emailPreinformation(): String = emailNotification.trim()
        .ifBlank { if (retrait) destinataire.email.trim() else "" }

    /**
     * Falls back to the recipient's trimmed mobile number only in pickup mode, as the email does.
     * For example, a whitespace-only smsNotification with option "BRT" and telMobile " 0612 "
     * gives "0612", while the same input with any other option gives "".
     */
    fun smsPreinformation(): String = smsNotification.trim()
        .ifBlank { if (retrait) destinataire.telMobile.trim() else "" }

    /** Change l'option de livraison et aligne les champs liés au retrait
     *  lorsque celui-ci s'active ou se désactive. */
    fun avecOptionLivraison(code: String): NouvelEnvoiForm {
        // f carries the new option while this keeps the old one, so f.retrait and retrait together
        // show whether pickup mode changes.
        val f = copy(optionLivraison = code)
        // Pickup mode after the change gives avecRetrait(true), and pickup mode only before the
        // change gives avecRetrait(false). Moving between two non-pickup codes only replaces
        // optionLivraison. Re-selecting "BRT" rewrites automatic values to themselves.
        return if (f.retrait) f.avecRetrait(true) else if (retrait) f.avecRetrait(false) else f
    }

    /** Aligne les champs qui suivent le retrait : préinformation du
     *  destinataire et instruction d'enlèvement. Elles ne sont touchées que
     *  tant qu'elles sont vides ou restent à leur valeur automatique, à partir
     *  de l'ancien destinataire — une valeur tapée à la main n'est jamais écrasée. */
    fun avecRetrait(actif: Boolean, ancien: Tiers = destinataire): NouvelEnvoiForm = copy(
        instructionEnlevement = avecRetraitMaj(
            instructionEnlevement, "Récupération par technicien Société Exemple",
            if (actif) "Récupération par technicien Société Exemple" else "",
        ),
        emailNotification = avecRetraitMaj(
            emailNotification, ancien.email.trim(),
            if (actif) destinataire.email.trim() else "",
        ),
        smsNotification = avecRetraitMaj(
            smsNotification, ancien.telMobile.trim(),
            if (actif) destinataire.telMobile.trim() else "",
        ),
    )

    /** Version conservée dans l'historique : sans pièces jointes, avec le
     *  dernier champ des vins et de la douane remis à null. */
    fun pourHistorique(): NouvelEnvoiForm = copy(
        vins = vins.copy(document = null),
        douane = douane.copy(factureJointe = null),
        piecesJointes = emptyList(),
        valider = false,
        imprimerEtiquette = true,
    )

    /** Reprise d'un envoi passé comme nouvelle saisie : la date de départ, les
     *  références, la date de livraison et une partie de la déclaration
     *  douanière sont vidées. */
    fun pourReprise(): NouvelEnvoiForm = pourHistorique().copy(
        dateDepart = "",
        reference1 = "",
        reference2 = "",
        dateLivraison = "",
        douane = douane.copy(
            noFacture = "",
            montantFacture = "",
            dateFacture = "",
            factureJointe = null,
        ),
    )

    /** Vrai dès qu'un nom de destinataire ou un poids de colis a été saisi. */
    val entame: Boolean
        get() = destinataire.nom.isNotBlank() || colis.any { it.poids.isNotBlank() }

    private fun avecRetraitMaj(
        valeur: String,
        automatique: String,
        nouvelle: String,
    ): String = if (valeur.isNotBlank() && valeur.trim() != automatique) valeur else nouvelle
}
