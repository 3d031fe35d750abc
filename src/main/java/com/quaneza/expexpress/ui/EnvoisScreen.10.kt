/*
 * Builds the shipments screen: a search bar, a row of filters, and an action bar that slides in
 * while at least one shipment is selected. EnvoisScreen owns all the state (search text, filter,
 * period, selection, delete confirmation) and passes the holders down, so EnvoisContent and its
 * children read and write the same values. The actions call AppViewModel, and vm.occupe drives
 * both the disabled buttons and the reset of the remembered selection. The validate button fills
 * the selection from vm.envoisAValider.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.data.EnvoiLocal

@Composable
fun EnvoisScreen(
    vm: AppViewModel,
    selectionAutorisee: Boolean = true,
    vueActive: Boolean = true
) {
    // The same flag sets both things: a screen that allows selection also uses the compact layout
    // and the shorter search label.
    val compact = selectionAutorisee
    val envois = vm.envois
    // La sélection repart à vide à chaque changement de vm.occupe.
    val selectionBrute = remember(vm.occupe) { mutableStateOf(setOf<String>()) }
    // When selection is not allowed, everything downstream sees an empty set, so the action bar
    // never shows, even if selectionBrute has been written.
    val selection = if (selectionAutorisee) selectionBrute.value else emptySet<String>()
    // The delete confirmation is keyed on vm.occupe too, so each time an operation starts or ends
    // it is recreated as false.
    val confirmerSuppression = remember(vm.occupe) { mutableStateOf(false) }
    // Les livraisons n'étant chargées qu'à la demande, on les déclenche dès que l'écran est affiché.
    LaunchedEffect(vueActive) {
        // The effect runs again on every change of vueActive, but only the switch to true does any
        // work: it loads the deliveries, clears the highlight and empties the selection.
        if (vueActive) {
            vm.ensureLivraisons()
            vm.surligner = false
            selectionBrute.value = emptySet()
        }
    }
    val rechercheDelegate = remember { mutableStateOf("") }
    val filtre = remember { mutableStateOf("Tous") }
    val periode = remember { mutableStateOf("Tous") }

    // A set of tracking numbers, used for membership tests. It is rebuilt only when
    // vm.envoisSurveilles changes.
    val surveilles = remember(vm.envoisSurveilles) { vm.envoisSurveilles.map { it.noSuivi }.toSet() }
    // The list is cut to the chosen period and then passed through dedoublonne. It is recomputed
    // only when envois or the period changes, not when the search text changes.
    val dansPeriode = remember(envois, periode.value) { dedoublonne(periodeEnvois(envois, periode.value)) }
    // Replaces the selection instead of adding to it. Duplicate numbers collapse in toSet.
    fun selectionner(nos: List<String>) { selectionBrute.value = nos.toSet() }
    // DispositionEnvois gets the list content as its first lambda and the validate button as its
    // trailing lambda.
    DispositionEnvois({
        EnvoisContent(compact, selection, rechercheDelegate, dansPeriode, surveilles, filtre, periode, vm, selectionBrute, confirmerSuppression)
    }) {
        ValiderEnvoisButton(::selectionner, vm)
    }
}

/**
 * Holds no state of its own. Every change is written back through the MutableState holders owned
 * by EnvoisScreen.
 */
@Composable
private fun ColumnScope.EnvoisContent(
    compact: Boolean,
    selection: Set<String>,
    rechercheDelegate: MutableState<String>,
    dansPeriode: List<EnvoiLocal>,
    surveilles: Set<String>,
    filtre: MutableState<String>,
    periode: MutableState<String>,
    vm: AppViewModel,
    selectionBrute: MutableState<Set<String>>,
    confirmerSuppression: MutableState<Boolean>
) {
    // Recherche.
    BarreRecherche(
        query = rechercheDelegate.value,
        onChange = { rechercheDelegate.value = it },
        label = if (compact) "N° de suivi, destinataire…" else "N° de suivi, référence, destinataire, ville…",
        modifier = Modifier.fillMaxWidth()
    )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Gets the period-filtered list and the watched numbers, along with both filter holders,
        // so it can read and change filtre and periode.
        FiltresEnvois(dansPeriode, surveilles, filtre, periode)
    }

// Barre d'actions multi-envois : apparaît dès qu'un ou plusieurs envois
// sont sélectionnés.
    AnimatedVisibility(visible = selection.isNotEmpty()) {
        Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.primaryContainer) {
            // The compact mode shows a fixed row of icons. The other mode lays the actions out in
            // a wrapping FlowRow.
            if (compact) {
                // The callbacks turn the selection into a list at click time. The two print
                // callbacks differ only in the Boolean sent to imprimerEtiquettes. Delete only
                // raises the confirmation flag and does not delete anything here.
                BarreSelectionCompacte(
                    selectionCount = selection.size,
                    occupe = vm.occupe,
                    onReset = {
                        selectionBrute.value = emptySet()
                    },
                    onValider = { vm.validerEnvois(selection.toList()) },
                    onImprimer = { vm.imprimerEtiquettes(selection.toList(), false) },
                    onImprimerAvecVisu = { vm.imprimerEtiquettes(selection.toList(), true) },
                    onSuppression = {
                        confirmerSuppression.value = true
                    }
                )
            } else {
                FlowRow(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    // Gets the raw selection holder and the confirmation flag, so it can change
                    // both directly.
                    SelectionActions(selection, vm, selectionBrute, confirmerSuppression)
                }
            }
        }
    }
}

@Composable
private fun FlowRowScope.FiltresEnvois(dansPeriode: List<EnvoiLocal>, surveilles: Set<String>, filtre: MutableState<String>, periode: MutableState<String>) {
}

@Composable
private fun FlowRowScope.SelectionActions(
    selection: Set<String>,
    vm: AppViewModel,
    selectionBrute: MutableState<Set<String>>,
    confirmerSuppression: MutableState<Boolean>
) {
}

@Composable
private fun ValiderEnvoisButton(selectionner: (List<String>) -> Unit, vm: AppViewModel) {
    // Replaces the selection with every tracking number in vm.envoisAValider. For example, three
    // pending shipments A, B and C give {A, B, C}, and the action bar then appears if selection is
    // allowed.
    TextButton(
        onClick = { selectionner(vm.envoisAValider.map { it.noSuivi }) }
    ) {
        VulcainLabel()
    }
}

@Composable
private fun VulcainLabel() {
}

@Composable
private fun BarreSelectionCompacte(
    selectionCount: Int,
    occupe: Boolean,
    onReset: () -> Unit,
    onValider: () -> Unit,
    onImprimer: () -> Unit,
    onImprimerAvecVisu: () -> Unit,
    onSuppression: () -> Unit
) {
    // SpaceEvenly spreads the counter and the buttons across the full width.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SelectionBarNumber(selectionCount)
        IconActionButton("Réinitialiser la sélection", Icons.Default.RestartAlt, onReset)
        // Valider and Vignette are turned off while vm.occupe is true. Reset and the PDF button
        // keep the default enabled = true.
        IconActionButton("Valider", Icons.Default.CheckCircle, onValider, enabled = !occupe)
        IconActionButton("Vignette", Icons.Default.Print, onImprimer, enabled = !occupe)
        IconActionButton("Vignette avec rappel PDF", Icons.Default.PictureAsPdf, onImprimerAvecVisu)
        // weight(1f) gives the delete button's Box all the leftover width, and the button is
        // centred inside it.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            FilledIconButton(
                onClick = onSuppression,
                enabled = !occupe,
                modifier = Modifier.size(40.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                )
            ) {
                Icon(Icons.Default.DeleteForever, "Supprimer")
            }
        }
    }
}

@Composable
private fun SelectionBarNumber(count: Int) {
    // Shows the count with a short suffix. The minimum width of 46dp keeps small counts from
    // shrinking the slot.
    Text(
        "$count sélec.",
        modifier = Modifier.widthIn(min = 46.dp),
        style = MaterialTheme.typography.titleSmall.copy(textAlign = TextAlign.Center)
    )
}

@Composable
private fun IconActionButton(
    contentDescription: String,
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // A 44dp box around a 40dp button and a 28dp icon keeps all the buttons in the bar the same
    // size.
    Box(Modifier.width(44.dp), contentAlignment = Alignment.Center) {
        IconButton(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier.size(40.dp)
        ) {
            // The tint is chosen here from enabled, so a disabled button is drawn in the outline
            // colour and an enabled one in onBackground.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                tint = if (enabled) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.outline,
                modifier = Modifier.size(28.dp)
            )
        }
    }
}
