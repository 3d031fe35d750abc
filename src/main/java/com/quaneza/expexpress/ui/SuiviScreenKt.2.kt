/*
 * Shows a status pill for a label, using success colours when estStatutLivre accepts it and info
 * colours otherwise.
 */
package com.quaneza.expexpress.ui

import androidx.compose.runtime.Composable
import com.quaneza.expexpress.data.estStatutLivre

@Composable
private fun StatutZoom(libelle: String?) {
    // A null or blank label draws nothing.
    if (libelle.isNullOrBlank()) return
    if (estStatutLivre(libelle))
        PastilleStatut(libelle, Etat.succes, Etat.succesFond, false)
    else PastilleStatut(libelle, Etat.info, Etat.infoFond, false)
}
