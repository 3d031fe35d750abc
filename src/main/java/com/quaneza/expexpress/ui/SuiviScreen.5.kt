/*
 * Draws parts of a tracking search form: a toggle for the advanced section, date-range shortcut
 * chips and two text fields, each reading and writing caller-owned MutableState through the
 * private accessors so that recomposition shows every change.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.quaneza.expexpress.data.dateIso

// State accessors used below, declared elsewhere in this file:
//   private fun isAvancee(avancee: MutableState<Boolean>): Boolean
//   private fun setAvancee(avancee: MutableState<Boolean>, value: Boolean)
//   private fun getDebut(debut: MutableState<String>): String
//   private fun setDebut(debut: MutableState<String>, value: String)
//   private fun getFin(fin: MutableState<String>): String
//   private fun setFin(fin: MutableState<String>, value: String)
//   private fun getReference(reference: MutableState<String>): String
//   private fun setReference(reference: MutableState<String>, value: String)
//   private fun getNomDest(nomDest: MutableState<String>): String
//   private fun setNomDest(nomDest: MutableState<String>, value: String)

/** Bouton qui déplie ou replie la recherche avancée. */
@Composable
private fun RowScope.boutonAvancee(avancee: MutableState<Boolean>) {
    // Each tap writes the negation of the current value, so repeated taps flip between expanded
    // and collapsed.
    IconButton({ setAvancee(avancee, !isAvancee(avancee)) }) {
        // The chevron points up while expanded, and the null description leaves the icon
        // unlabelled for accessibility.
        Icon(if (isAvancee(avancee)) AppIcons.ChevronUp else AppIcons.ChevronDown, null)
    }
}

/**
 * FlowRowScope needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.raccourcisDates(debut: MutableState<String>, fin: MutableState<String>) {
    // Raccourcis de période (calculés sur aujourd'hui)
    val datePresets = listOf(0 to "Aujourd'hui", 7 to "7 jours", 30 to "30 jours", 90 to "3 mois")
    for ((jours, libelle) in datePresets) {
        // The chip compares against the same dateIso calls its click uses, so it lights up right
        // after a tap, and also when the stored dates match in any other way.
        val actif = getDebut(debut) == dateIso(-jours) && getFin(fin) == dateIso()
        FiltrePastille(libelle, actif, {
            // Start and end are always written together, so the active test above holds for the
            // chip just tapped.
            setDebut(debut, dateIso(-jours))
            setFin(fin, dateIso())
        }, Ink, false)
    }
}

/** Saisie de la référence et du nom du destinataire. */
@Composable
private fun LigneScope.champsDestinataire(reference: MutableState<String>, nomDest: MutableState<String>) {
    // Both fields show the stored value and write every edit back, so the state holds the text.
    Champ("Votre référence", getReference(reference), { setReference(reference, it) }, Modifier.part())
    Champ("Nom du destinataire", getNomDest(nomDest), { setNomDest(nomDest, it) }, Modifier.part())
}
