/*
 * Serializable set of optional shipment-search criteria; every field defaults to null, so callers
 * set only what they filter on.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

@Serializable
data class FiltreRechercheEnvois(
    val dateDepartDebut: String? = null,
    val dateDepartFin: String? = null,
    val noSuivi: String? = null,
    val noRecepisse: String? = null,
    val reference1: String? = null,
    val nomDest: String? = null,
    val codePostalDest: String? = null,
)
