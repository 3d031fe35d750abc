/*
 * Holds one shipment's returned result: identifiers, tracking data, two documents and five
 * optional error messages.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys missing from the serialized input decode as null
 * instead of failing.
 */
@Serializable
data class RetourEnvoi(
    val index: Int? = null,
    val reference1: String? = null,
    val dateDepartEnlevement: String? = null,
    val destinataire: Tiers? = null,
    val noRecepisse: String? = null,
    val noSuivi: String? = null,
    val urlSuiviDestinataire: String? = null,
    val docEtiquette: Document? = null,
    val docBordereau: Document? = null,
    val msgErreurEnregistrement: Message? = null,
    val msgErreurValidation: Message? = null,
    val msgErreurSuppression: Message? = null,
    val msgErreurEtiquette: Message? = null,
    val msgErreurBordereau: Message? = null,
) {
    /**
     * Recomputed on each access, it keeps only the non-null messages in this fixed order, so it is
     * empty when none are present.
     */
    val erreurs get() = listOfNotNull(
        msgErreurEnregistrement,
        msgErreurValidation,
        msgErreurSuppression,
        msgErreurEtiquette,
        msgErreurBordereau,
    )
}
