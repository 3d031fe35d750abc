package com.quaneza.expexpress.data

/**
 * Un envoi local à surveiller, avec le nombre de jours ouvrés écoulés.
 */
data class EnvoiASurveiller(
    val envoi: EnvoiLocal,
    /** Jours ouvrés écoulés depuis l'envoi. */
    val joursOuvres: Int,
) {
    /** Le dernier statut signale une anomalie. */
    val anomalie: Boolean
        get() = estStatutAnomalie(envoi.dernierStatut)
}
