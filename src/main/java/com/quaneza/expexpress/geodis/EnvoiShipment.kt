/*
 * Models one shipment as a single immutable value that kotlinx.serialization can encode and
 * decode. Seven properties have no default and must be supplied: the three code strings, the two
 * Tiers values, the departure date string and the Umg list. Every other property defaults to null.
 * Nested types such as Tiers, Umg and QuantiteMontant must themselves be serializable for the
 * generated serializer to compile.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing nullable property takes its null default, while a missing required one
 * makes decoding fail. Dates and times stay plain strings, so no format is checked here, and an
 * empty listUmgs is accepted.
 */
@Serializable
data class EnvoiShipment(
    val noRecepisse: String? = null,
    val noSuivi: String? = null,
    val horsSite: Boolean? = null,
    val codeSa: String,
    val codeClient: String,
    val codeProduit: String,
    val reference1: String? = null,
    val reference2: String? = null,
    val reference3: String? = null,
    val expediteur: Tiers,
    val dateDepartEnlevement: String,
    val periodePreferenceEnlevement: String? = null,
    val instructionEnlevement: String? = null,
    val destinataire: Tiers,
    val listUmgs: List<Umg>,
    val natureEnvoi: String? = null,
    val poidsTotal: Double? = null,
    val volumeTotal: Double? = null,
    val optionLivraison: String? = null,
    val codeSaBureauRestant: String? = null,
    val dateLivraison: String? = null,
    val heureLivraison: String? = null,
    val instructionLivraison: String? = null,
    val natureMarchandise: String? = null,
    val valeurDeclaree: QuantiteMontant? = null,
    val contreRemboursement: QuantiteMontant? = null,
    val codeIncotermConditionLivraison: String? = null,
    val emailNotificationDestinataire: String? = null,
    val smsNotificationDestinataire: String? = null,
    val emailNotificationExpediteur: String? = null,
    val emailConfirmationEnlevement: String? = null,
    val emailPriseEnChargeEnlevement: String? = null,
    val sadLivToph: Boolean? = null,
    val sadSwap: Boolean? = null,
    val sadLivEtage: Boolean? = null,
    val sadMiseLieuUtil: Boolean? = null,
    val sadDepotage: Boolean? = null,
    val sadRepriseEmballage: Boolean? = null,
    val sadLivCodeSecret: Boolean? = null,
    val poidsQteLimiteeMD: Double? = null,
    val dangerEnvQteLimiteeMD: Boolean? = null,
    val nbColisQteExcepteeMD: Int? = null,
    val dangerEnvQteExcepteeMD: Boolean? = null,
    val listMatieresDangereuses: List<MatiereDangereuse>? = null,
    val listVinsSpiritueux: List<VinSpiritueux>? = null,
    val documentVinsSpiritueux: Document? = null,
    val listDocumentsEnvoi: List<DocumentEnvoi>? = null,
    val informationDouane: InformationDouane? = null,
)
