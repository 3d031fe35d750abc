package com.quaneza.expexpress

import com.quaneza.expexpress.geodis.Document
import kotlinx.serialization.Serializable

/** État de persistance du formulaire « Expédition de vins ». */
@Serializable
data class VinsForm(
    val actif: Boolean = false,
    val lignes: List<LigneVin> = listOf(LigneVin()),
    /** Document associé au formulaire, `null` par défaut. */
    val document: Document? = null,
)
