/*
 * Renders a search panel whose first button only opens or closes a collapsible form. The four
 * field values are saveable state declared outside the animated block, so they survive
 * recomposition and configuration changes and are kept while the form is hidden. Only the second
 * button reads them, building a FiltreRechercheEnvois that it passes to vm.rechercher. Both
 * buttons are disabled while vm.occupe is true, so a new search cannot start while the view model
 * reports it is busy.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.geodis.FiltreRechercheEnvois

// The search screen shows a form when it is animated in: the date fields, the
// reference and destination fields, and the search button, which submits the
// filter built from the current field values (blank fields are left out).

/** Recherche : bouton + formulaire dévoilé par AnimatedVisibility. */
@OptIn(ExperimentalLayoutApi::class)
@Composable private fun Recherche(vm: AppViewModel) {
    // formVisible starts false, so the form stays hidden until the first tap; because the value is
    // saveable, an open form stays open after rotation.
    var formVisible by rememberSaveable { mutableStateOf(false) }
    // debut and fin hold the raw strings from the date fields, and nothing here parses or orders
    // them, so an end date before the start date is sent exactly as typed.
    var debut by rememberSaveable { mutableStateOf("") }
    var fin by rememberSaveable { mutableStateOf("") }
    var reference by rememberSaveable { mutableStateOf("") }
    var nomDest by rememberSaveable { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BoutonDegrade(
            texte = "Rechercher",
            onClick = { formVisible = !formVisible },
            enabled = !vm.occupe,
        )
        // Expanding from the top and shrinking back toward it keeps the toggle button fixed while
        // the form slides open or closed beneath it.
        AnimatedVisibility(
            visible = formVisible,
            enter = expandVertically(expandFrom = Alignment.Top) + fadeIn(),
            exit = shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut(),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Clearing both dates makes them blank, so the next submission sends null for
                    // debut and fin instead of an empty string.
                    TextButton(onClick = { debut = ""; fin = "" }) {
                        Text("Toutes les dates")
                    }
                }
                // weight(1f) on each date field makes the two fields share the row width equally.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChampDate(
                        libelle = "Départ du", valeur = debut,
                        onValeurChange = { debut = it },
                        pleine = true, modifier = Modifier.weight(1f),
                    )
                    ChampDate(
                        libelle = "au", valeur = fin,
                        onValeurChange = { fin = it },
                        pleine = true, modifier = Modifier.weight(1f),
                    )
                }
                LigneAdaptative {
                    ChampTexte(
                        libelle = "Référence", valeur = reference,
                        onValeurChange = { reference = it },
                    )
                    ChampTexte(
                        libelle = "Destinataire", valeur = nomDest,
                        onValeurChange = { nomDest = it },
                    )
                }
                // ifBlank turns an empty or whitespace-only value such as "  " into null, but a
                // non-blank value is sent untrimmed, so " A12 " stays " A12 ". Submitting does not
                // close the form.
                BoutonDegrade(
                    texte = "Rechercher",
                    onClick = {
                        vm.rechercher(
                            FiltreRechercheEnvois(
                                debut = debut.ifBlank { null },
                                fin = fin.ifBlank { null },
                                reference = reference.ifBlank { null },
                                nomDest = nomDest.ifBlank { null },
                            )
                        )
                    },
                    enabled = !vm.occupe,
                )
            }
        }
    }
}
