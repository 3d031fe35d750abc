/*
 * Defines the shipment list filters, each with a label, icon and tint, plus a predicate deciding
 * which shipments it keeps. A_SURVEILLER depends only on the caller's set of watched tracking
 * numbers, not on shipment status.
 */
package com.quaneza.expexpress.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.quaneza.expexpress.data.EnvoiLocal

// Chaque entrée porte son libellé, son icône et sa teinte.
internal enum class Filtre(
    val libelle: String,
    val icone: ImageVector,
) {
    TOUS("Tous", AppIcons.`package`),
    A_VALIDER("À valider", AppIcons.sablier),
    EN_COURS("En route", AppIcons.camion),
    A_SURVEILLER("À surveiller", AppIcons.cloche),
    LIVRES("Livrés", AppIcons.cercleCoche);

    /**
     * A_VALIDER and A_SURVEILLER share the attention colour, so only label and icon tell them
     * apart.
     */
    val teinte: Color get() = when (this) {
        TOUS -> ink
        A_VALIDER -> Etat.attention
        EN_COURS -> Etat.info
        A_SURVEILLER -> Etat.attention
        LIVRES -> Etat.succes
    }

    /**
     * A shipment with livre true but valide false passes both A_VALIDER and LIVRES.
     */
    fun garde(e: EnvoiLocal, surveilles: Set<String>): Boolean = when (this) {
        TOUS -> true
        A_VALIDER -> !e.valide
        EN_COURS -> e.valide && !e.livre
        A_SURVEILLER -> e.noSuivi in surveilles
        LIVRES -> e.livre
    }
}
