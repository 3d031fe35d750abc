package com.quaneza.expexpress

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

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

/**
 * Gestionnaire de mises à jour intégrées.
 * Null hors d'une arborescence qui le fournit.
 */
val LocalMisesAJour: ProvidableCompositionLocal<MisesAJour?> =
    staticCompositionLocalOf<MisesAJour?> { null }
