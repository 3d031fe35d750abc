package com.quaneza.expexpress.data

import com.quaneza.expexpress.NouvelEnvoiForm
import com.quaneza.expexpress.geodis.Tiers
import kotlinx.serialization.Serializable

/**
 * Un envoi conservé localement avec le résumé de son dernier statut connu.
 */
@Serializable
data class EnvoiLocal(
    val noSuivi: String,
    val noRecepisse: String? = null,
    val reference1: String? = null,
    val dateDepart: String,
    val codeProduit: String,
    val destinataire: Tiers,
    val nbColis: Int,
    val poids: Double?,
    val valide: Boolean = false,
    val urlSuivi: String? = null,
    val dernierStatut: String? = null,
    val statutLe: String? = null,
    val creeLe: Long,
    val creePar: String = "",
    val formulaire: NouvelEnvoiForm? = null
) {
    /** Vrai quand le dernier statut connu indique une livraison. */
    val livre: Boolean get() = estStatutLivre(dernierStatut)
}
