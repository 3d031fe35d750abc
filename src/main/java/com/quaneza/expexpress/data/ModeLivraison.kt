package com.quaneza.expexpress.data

import kotlinx.serialization.Serializable

/** Un mode de livraison disponible (code + libellé affiché). */
@Serializable
data class ModeLivraison(
    val code: String,          // ex. "MES", "CXI", "DIE", "INP"
    val libelle: String = "",  // ex. "Messagerie France - Mess.plus"
)
