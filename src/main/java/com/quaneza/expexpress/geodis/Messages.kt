/*
 * L'enveloppe commune des réponses GEODIS, les corps des requêtes d'enregistrement, de
 * validation et de suppression, et les types imbriqués des envois et de leur suivi.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

/** Enveloppe de toute réponse GEODIS : `contenu` n'est lu que si `ok`. */
@Serializable
data class Reponse<T>(
    val ok: Boolean = false,
    val codeErreur: String? = null,
    val texteErreur: String? = null,
    val contenu: T? = null,
)

/** Message d'erreur renvoyé par un service ; son texte sert tel quel dans les messages. */
@Serializable
data class Message(val message: String? = null) {
    override fun toString() = message.orEmpty()
}

/** Montant et devise (valeur déclarée, contre-remboursement, facture). */
@Serializable
data class QuantiteMontant(val quantite: Double, val devise: String = "EUR")

/** Une ligne de matière dangereuse de l'envoi. */
@Serializable
data class MatiereDangereuse(
    val noONU: String,
    val classeADR: String,
    val groupeEmballage: String? = null,
    val codeTypeEmballage: String? = null,
    val nombreTypeEmballage: Int? = null,
    val nomTechnique: String? = null,
    val codeQuantite: String? = null,
    val quantite: Double? = null,
    val dangereusePourEnvironnement: Boolean? = null,
)

/** Bloc douane de l'envoi. */
@Serializable
data class InformationDouane(
    val poidsNet: Double? = null,
    val butEnvoi: String? = null,
    val motifEnvoi: String? = null,
    val codeEORIExpediteur: String? = null,
    val codeEORIDestinataire: String? = null,
    val designation: String? = null,
    val courriel: String? = null,
    val indTelMobile: String? = null,
    val telPersMobile: String? = null,
    val paysDomMandat: Boolean? = null,
    val identiteExportateurSaisie: Boolean? = null,
    val identiteImportateurSaisie: Boolean? = null,
    val factures: List<Facture>? = null,
)

/** Corps de `enregistrement-envois`. */
@Serializable
data class EnregistrementEnvois(
    val documenterEnvois: Boolean,
    val codeTypeEtiquette: String? = null,
    val formatImpression: String? = null,
    val etiquetteAZT: Boolean,
    val validationExpeditions: Boolean,
    val envois: List<EnvoiShipment>,
)

/** Corps de `validation-envois` ; avec [editionBordereau], le bordereau est renvoyé. */
@Serializable
data class ValidationEnvois(val editionBordereau: Boolean, val listNosSuivis: List<String>)

/** Corps de `suppression-envois`. */
@Serializable
data class SuppressionEnvois(val listNosSuivis: List<String>)

/** Prestation d'un envoi consulté. */
@Serializable
data class PrestationCommerciale(val codeProduit: String? = null, val libelle: String? = null)

/** Pays d'une adresse consultée. */
@Serializable
data class Pays(val code: String? = null, val libelle: String? = null)

/** Adresse d'un envoi consulté (expéditeur ou destinataire). */
@Serializable
data class TiersZoom(
    val nom: String? = null,
    val adresse1: String? = null,
    val adresse2: String? = null,
    val codePostal: String? = null,
    val ville: String? = null,
    val pays: Pays? = null,
)

/** Un événement de suivi. */
@Serializable
data class Suivi(
    val dateSuivi: String? = null,
    val dateSuiviFrs: String? = null,
    val heureSuivi: String? = null,
    val heureSuiviFrs: String? = null,
    val libelleSuivi: String? = null,
    val libelleCourtSuivi: String? = null,
    val libelleCentre: String? = null,
    val listInformationsComplementaires: List<String>? = null,
)
