/*
 * Shows the form for reporting a delivery incident and sends it as a mail to the GEODIS contact.
 * Remembered states hold the new address, subject, body, copy field, sending flag and error. Each
 * recomposition derives the copy list and one blocking reason from these states. The reason, the
 * states and the callbacks go to the button row and the body builder, so sending reads the same
 * state the form edits.
 */
package com.quaneza.expexpress.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.data.NouvelleAdresse
import com.quaneza.expexpress.data.ResponsableGeodis
import com.quaneza.expexpress.geodis.EnvoiDetail

/**
 * Fiche d'un incident de livraison — défaut ou modification.
 *
 * Deux formulaires distincts selon [type] :
 *  - défaut de livraison : objet et message ;
 *  - modification de livraison : saisie en plus de la nouvelle adresse, du code
 *    postal et de la ville, obligatoires pour envoyer.
 */

/**
 * Un e-mail valide : quelque chose @ quelque chose . quelque chose, sans espace.
 */
private val ADRESSE_VALIDE = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

@Composable
fun IncidentLivraisonDialog(
    detail: EnvoiDetail,
    type: IncidentLivraison,
    responsable: ResponsableGeodis,
    onEnvoye: () -> Unit,
    onDismiss: () -> Unit,
) {
    val envoyeur = LocalEnvoyeurMail.current
    val scope = rememberCoroutineScope()

    val modification = type == IncidentLivraison.MODIFICATION

    val adresse = remember {
        mutableStateOf(NouvelleAdresse("", "", "", "", ""))
    }
    // remember has no keys, so subject and body are generated only once, at first composition,
    // from the still empty address.
    val objet = remember { mutableStateOf(mailAuto(modification, detail, responsable, adresse).objet) }
    val texte = remember { mutableStateOf(mailAuto(modification, detail, responsable, adresse).texte) }
    val texteRetouche = remember { mutableStateOf(false) }

    val copies = remember { mutableStateOf("") }
    val envoiEnCours = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }

    val listeCopies = copies.value
        .split(',', ';', ' ')
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    // Only the first address line, postal code and city are required; the other fields of
    // NouvelleAdresse are not checked.
    val adresseComplete = adresse.value.adresse1.isNotBlank() &&
        adresse.value.codePostal.isNotBlank() &&
        adresse.value.ville.isNotBlank()

    // Raison qui empêche l'envoi, ou null si tout est prêt.
    val bloquant = when {
        // Checks run in order and only the first failing one is reported, so a missing mailer
        // hides every form error.
        envoyeur == null ->
            "L'envoi de mail n'est pas disponible ici."
        !ADRESSE_VALIDE.matches(responsable.email) ->
            "Renseignez l'e-mail du responsable GEODIS dans les paramètres."
        modification && !adresseComplete ->
            "Saisissez la nouvelle adresse, le code postal et la ville."
        listeCopies.any { !ADRESSE_VALIDE.matches(it) } ->
            "Adresse en copie invalide."
        objet.value.isBlank() -> "Indiquez l'objet du mail."
        texte.value.isBlank() -> "Le message est vide."
        else -> null
    }

    val titre = if (modification) "Modification de livraison" else "Défaut de livraison"
    // A null recipient name is dropped, so tracking number 123 without a name gives "Envoi 123",
    // while a null tracking number still leaves "Envoi ".
    val sousTitre = listOfNotNull(
        "Envoi ${detail.noSuivi.orEmpty()}",
        detail.destinataire?.nom,
    ).joinToString(" · ")

    CoqueFiche(
        titre = titre,
        sousTitre = sousTitre,
        icone = if (modification) AppIcons.pin else AppIcons.alert,
        brush = if (modification) brandGradient else accentGradient,
        onDismiss = { dismissApres(onDismiss, envoiEnCours) },
        boutons = {
            boutonsEnvoi(bloquant, onDismiss, envoyeur, scope, responsable, listeCopies, onEnvoye, erreur, envoiEnCours, objet, texte)
        },
        largeur = 1180.dp,
    ) {
        corpsDialogue(modification, detail, responsable, adresse, texteRetouche, texte, copies, objet, envoiEnCours)
    }
}
