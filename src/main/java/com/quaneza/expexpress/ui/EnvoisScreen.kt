/*
 * Holds fixed dp widths and spacing for the envois screen layout, and maps a date string to a day
 * label by exact comparison with dateIso results, falling back to a capitalized dateLongue.
 */
package com.quaneza.expexpress.ui

import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.data.dateLongue

// This file holds part of the top-level declarations of the envois screen: layout widths
// as dp constants and a helper that turns a date string into a French day label.

/** Largeur du panneau latéral. */
private val LARGEUR_PANNEAU_COTE = 300.dp

/** Largeur minimale du tableau. */
private val LARGEUR_MIN_TABLEAU = 700.dp

private val LARGEUR_COLONNE_STATUT = 130.dp
private val LARGEUR_COLONNE_ACTIONS = 76.dp
private val LARGEUR_CASE = 48.dp

private val ESPACE_COLONNES = 12.dp
private val LARGEUR_LISERE = 4.dp

/** Libellé français du jour (relatif à « aujourd'hui » quand c'est le cas). */
private fun libelleJour(date: String): String = when (date) {
    // Only exact string equality matches, so the input must be formatted like dateIso's output.
    dateIso() -> "Aujourd'hui"
    dateIso(-1) -> "Hier"
    dateIso(1) -> "Demain"
    else -> dateLongue(date).replaceFirstChar { it.uppercase() }
}
