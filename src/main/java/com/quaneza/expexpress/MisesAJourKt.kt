@file:JvmName("MisesAJourKt")

package com.quaneza.expexpress

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Gestionnaire de mises à jour intégrées.
 * Null hors d'une arborescence qui le fournit.
 */
val LocalMisesAJour: ProvidableCompositionLocal<MisesAJour?> =
    staticCompositionLocalOf<MisesAJour?> { null }
