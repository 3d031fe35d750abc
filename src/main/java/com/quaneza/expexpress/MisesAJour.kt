package com.quaneza.expexpress

/**
 * Cycle de vérification et d'installation de la mise à jour intégrée.
 */
interface MisesAJour {
    /**
     * La fonctionnalité est-elle active dans ce build ?
     */
    val actives: Boolean

    /** État courant du cycle. */
    val etat: EtatMiseAJour

    /** Version disponible, si connue. */
    val version: String?

    /**
     * Lance la vérification de la mise à jour.
     */
    fun verifier()

    /**
     * Installe la version vérifiée.
     */
    fun installer()
}
