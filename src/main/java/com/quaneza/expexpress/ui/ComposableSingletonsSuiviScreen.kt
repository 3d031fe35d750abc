/*
 * Keeps three icon composables as vals, each created once when the object loads and then reused
 * unchanged by every caller.
 */
package com.quaneza.expexpress.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/* Icon contents shared by the tracking screen's buttons. */
object `ComposableSingletons$SuiviScreenKt` {
    internal val `lambda$-986851379`: @Composable () -> Unit = {
        Icon(AppIcons.Actualiser, contentDescription = "Actualiser les statuts")
    }

    internal val `lambda$1970077097`: @Composable () -> Unit = {
        Icon(AppIcons.FlecheGauche, contentDescription = "Retour")
    }

    /**
     * Same icon as the first lambda but with a shorter label, so screen readers announce the two
     * buttons differently.
     */
    internal val `lambda$1611424734`: @Composable () -> Unit = {
        Icon(AppIcons.Actualiser, contentDescription = "Actualiser")
    }
}
