package com.quaneza.expexpress.ui

import androidx.compose.ui.graphics.Color
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.estStatutAnomalie

/**
 * Présentation d'un envoi : `libelle` et couleur.
 */
class ApparenceEnvoi private constructor(
    val libelle: String,
    val couleur: Color,
) {
    companion object {
        /**
         * Apparence d'un envoi selon son état, dans l'ordre : livré, statut en anomalie, en route
         * (validé), à valider. Libellés et teintes suivent ceux des filtres de la liste.
         */
        fun de(envoi: EnvoiLocal): ApparenceEnvoi = when {
            envoi.livre -> ApparenceEnvoi("Livré", Etat.succes)
            estStatutAnomalie(envoi.dernierStatut) -> ApparenceEnvoi("À surveiller", danger)
            envoi.valide -> ApparenceEnvoi("En route", Etat.info)
            else -> ApparenceEnvoi("À valider", Etat.attention)
        }
    }
}

/** Apparence (libellé, couleur) de [envoi] dans les listes d'envois. */
fun apparenceEnvoi(envoi: EnvoiLocal): ApparenceEnvoi = ApparenceEnvoi.de(envoi)
