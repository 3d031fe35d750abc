/*
 * Holds one shipment's decoded detail, with its tracking events, timeline and receipt images, and
 * derives a single proof-of-delivery link from those images.
 */
package com.quaneza.expexpress.geodis

import kotlinx.serialization.Serializable

/**
 * Every property has a null or empty default, so JSON that lacks a key still decodes.
 */
@Serializable
data class EnvoiDetail(
    val noSuivi: String? = null,
    val noRecepisse: String? = null,
    val dateDepartFrs: String? = null,
    val prestationCommerciale: PrestationCommerciale? = null,
    val expediteur: TiersZoom? = null,
    val destinataire: TiersZoom? = null,
    val reference1: String? = null,
    val reference2: String? = null,
    val dateLivraisonPrevueFrs: String? = null,
    val libelleLivraison: String? = null,
    val nbColis: Int? = null,
    val nbPalettes: Int? = null,
    val poids: Double? = null,
    val natureMarchandises: String? = null,
    val instructionsLivraison1: String? = null,
    val listSuivis: List<Suivi> = emptyList(),
    val timeline: Timeline? = null,
    val urlSuiviDestinataire: String? = null,
    val listImagesRecepEmarge: List<Image> = emptyList()
) {
    /** URL of the proof-of-delivery image, preferring POD, then REC, then STR, then any other type. */
    val urlPreuveLivraison: String?
        get() {
            // A type outside this list gets rank 3, so it only wins when no POD, REC or STR image
            // has a URL.
            val order = listOf("POD", "REC", "STR")
            // An empty or all-blank list yields null, and ties keep the earlier image; for
            // example, types X and REC rank 3 and 1, so REC wins.
            return listImagesRecepEmarge
                .filter { !it.urlAcces.isNullOrBlank() }
                .minByOrNull { order.indexOf(it.typeImage).let { i -> if (i < 0) 3 else i } }
                ?.urlAcces
        }
}
