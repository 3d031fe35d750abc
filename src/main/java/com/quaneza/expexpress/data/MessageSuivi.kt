/*
 * Builds French email texts about a shipment: a mailto link that writes to the recipient of a
 * locally stored shipment, and two templated messages to a configured contact built from detailed
 * shipment data. For the recipient, ecrireAuDestinataire passes the link from lienMailSuivi to the
 * UriHandler and turns any failure into a message it can show. For the templates,
 * responsableGeodis reads the contact from Settings. mailDefautLivraison and
 * mailModificationLivraison then build the subject with refEnvoi and the body with recapEnvoi and
 * adresseTexte, and return them as a MailSortant. No state is shared between calls.
 */
package com.quaneza.expexpress.data

import androidx.compose.ui.platform.UriHandler
import com.quaneza.expexpress.geodis.EnvoiDetail
import com.quaneza.expexpress.geodis.TiersZoom
import io.ktor.http.encodeURLParameter

/** "2026-05-29" → "29/05/2026" (si la date est au format ISO). */
fun dateFr(iso: String): String =
    if (estDateIso(iso)) iso.split('-').reversed().joinToString("/") else iso

/**
 * Construit le lien `mailto:` qui ouvre la messagerie de l'utilisateur avec un email
 * prêt à envoyer au destinataire : sujet et corps (avec le n° de suivi) préremplis, encodés.
 */
fun lienMailSuivi(e: EnvoiLocal): String {
    val sujet = "Votre colis est en route (n° ${e.noSuivi})"
    val corps = buildString {
        // The body uses CRLF line endings, as mailto bodies expect, while the templates below use
        // plain LF.
        append("Bonjour,\r\n\r\n")
        append("Votre envoi")
        if (!e.reference1.isNullOrBlank()) append(" (réf. ${e.reference1})")
        append(" a été remis à GEODIS le ${dateFr(e.dateDepart)}")
        // With 3 parcels this gives " : 3 colis." and with 1 it gives just "."; the count appears
        // only when above one.
        append(if (e.nbColis > 1) " : ${e.nbColis} colis.\r\n" else ".\r\n")
        append("N° de suivi : ${e.noSuivi}\r\n")
        if (!e.urlSuivi.isNullOrBlank()) append("Suivre la livraison : ${e.urlSuivi}\r\n")
        append("\r\nCordialement")
    }
    // On retire de l'adresse les espaces et les caractères réservés de l'URI ("?", "&", "#").
    val adresse = e.destinataire.email.filterNot { it in " ?&#" }
    // Only the subject and body are percent-encoded, so accents, spaces and line breaks survive in
    // the query; the address is filtered but not encoded.
    return "mailto:$adresse?subject=${sujet.encodeURLParameter()}&body=${corps.encodeURLParameter()}"
}

/**
 * Ouvre la messagerie pour écrire au destinataire via le [UriHandler] (`openUri("mailto:…")`).
 * Renvoie un message d'erreur affichable si aucune messagerie n'a pu s'ouvrir, sinon null.
 */
fun UriHandler.ecrireAuDestinataire(e: EnvoiLocal): String? {
    return try {
        // If no app handles mailto, openUri throws, and the catch below turns that into a message
        // that still shows the tracking number.
        openUri(lienMailSuivi(e))
        null
    } catch (ex: Exception) {
        "Aucune messagerie n'a pu s'ouvrir (${ex.message ?: ex::class.simpleName}). N° de suivi : ${e.noSuivi}"
    }
}

/** Responsable récupéré depuis la configuration (formule vide → "Bonjour," par défaut). */
val Settings.responsableGeodis: ResponsableGeodis
    get() {
        val nom = responsableGeodisNom.trim()
        val email = responsableGeodisEmail.trim()
        // The name and email are only trimmed and may stay empty; only the greeting has a
        // fallback.
        val formule = responsableGeodisFormule.trim().ifBlank { "Bonjour," }
        return ResponsableGeodis(nom = nom, email = email, formule = formule)
    }

/** Récapitulatif d'un envoi (texte brut) injecté dans les emails modèles. */
private fun recapEnvoi(d: EnvoiDetail): String = buildString {
    // A blank receipt number is treated like a missing one, but a null tracking number prints as
    // an empty value.
    append("N° de récépissé : ${d.noRecepisse?.takeIf { it.isNotBlank() } ?: "non communiqué"}\n")
    append("N° de suivi : ${d.noSuivi ?: ""}\n")
    // The label is tried first, then the product code, then the "non communiquée" placeholder.
    append("Prestation : ${d.prestationCommerciale?.libelle ?: d.prestationCommerciale?.codeProduit ?: "non communiquée"}\n")
    append("Poids : ${d.poids?.let { "$it kg" } ?: "non communiqué"}\n")
    // Unlike the fields above, missing optional fields drop the whole line instead of printing a
    // placeholder.
    d.nbColis?.let { append("Nombre de colis : $it\n") }
    d.dateDepartFrs?.let { append("Date de départ : $it\n") }
    if (!d.reference1.isNullOrBlank()) append("Référence : ${d.reference1}\n")
    append("\nDestination :\n")
    append(adresseTexte(d.destinataire).ifBlank { "non communiquée" })
}

/** Adresse d'un tiers sur plusieurs lignes (lignes vides omises ; tiers absent → ""). */
private fun adresseTexte(t: TiersZoom?): String =
    if (t == null) {
        ""
    } else {
        // Null fields are dropped, and the postal code and city share one trimmed line, so a city
        // alone gives "Lyon" and both missing give "", which the blank filter then removes.
        listOfNotNull(
            t.nom,
            t.adresse1,
            t.adresse2,
            "${t.codePostal ?: ""} ${t.ville ?: ""}".trim(),
            t.pays?.libelle,
        )
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }

/** Référence courte de l'envoi pour le sujet (n° de récépissé, à défaut le n° de suivi). */
private fun refEnvoi(d: EnvoiDetail): String =
    d.noRecepisse?.takeIf { it.isNotBlank() }?.let { "récépissé $it" }
        ?: "suivi ${d.noSuivi ?: ""}"

/**
 * Modèle "défaut de livraison" : email au [ResponsableGeodis] pour qu'il indique où en est
 * la livraison.
 */
fun mailDefautLivraison(d: EnvoiDetail, r: ResponsableGeodis): MailSortant {
    val to = listOf(r.email)
    // refEnvoi gives "récépissé 123" when receipt number 123 is present, and otherwise "suivi "
    // followed by the tracking number.
    val subject = "Défaut de livraison – ${refEnvoi(d)}"
    val body = buildString {
        append("${r.formule}\n\n")
        append("Nous constatons un défaut de livraison sur l'envoi ci-dessous. ")
        append("Pourriez-vous nous indiquer où en est cette livraison ?\n\n")
        append(recapEnvoi(d))
        append("\n\nMerci par avance pour votre retour.\n\nCordialement,")
    }
    return MailSortant(to, subject, body)
}

/**
 * Modèle "modification de livraison" : email au [ResponsableGeodis] avec la nouvelle adresse
 * (même destinataire).
 */
fun mailModificationLivraison(
    d: EnvoiDetail,
    nouvelle: NouvelleAdresse,
    r: ResponsableGeodis,
): MailSortant {
    val to = listOf(r.email)
    val subject = "Modification de livraison – ${refEnvoi(d)}"
    val body = buildString {
        append("${r.formule}\n\n")
        append("Pourriez-vous modifier l'adresse de livraison de l'envoi ci-dessous ?\n\n")
        append(recapEnvoi(d))
        append("\n\nNouvelle adresse de livraison (même destinataire) :\n")
        // The original recipient's name is kept above the new address lines, which matches the
        // "same recipient" wording.
        append(
            listOf(
                d.destinataire?.nom,
                nouvelle.adresse1,
                nouvelle.adresse2,
                "${nouvelle.codePostal} ${nouvelle.ville}".trim(),
            )
                .filterNotNull()
                .filter { it.isNotBlank() }
                .joinToString("\n"),
        )
        // The extra details section is added only when the comment is non-blank.
        if (!nouvelle.commentaire.isNullOrBlank()) append("\n\nPrécisions : ${nouvelle.commentaire}")
        append("\n\nMerci par avance pour votre retour.\n\nCordialement,")
    }
    return MailSortant(to, subject, body)
}
