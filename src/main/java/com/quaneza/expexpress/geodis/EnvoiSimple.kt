/*
 * Holds one shipment record for kotlinx.serialization: tracking numbers, departure dates,
 * recipient, parcel count and weight, current status and a tracking link.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload that leaves out any key still decodes. Dates stay
 * as raw strings and are never parsed here.
 */
@Serializable
data class EnvoiSimple(
    val noSuivi: String? = null,
    val noRecepisse: String? = null,
    val reference1: String? = null,
    val libellePrestation: String? = null,

    val dateDepart: String? = null,
    val dateDepartFrs: String? = null,

    val nomDest: String? = null,
    val codePostalDest: String? = null,
    val villeDest: String? = null,
    val nbColis: Int? = null,
    val poids: Double? = null,

    val libelleEtat: String? = null,
    val dateEtatFrs: String? = null,
    val dateLivraisonFrs: String? = null,

    val urlSuiviDestinataire: String? = null
)
