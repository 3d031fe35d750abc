/*
 * Shows the list of the user's shipments, built from vm.envois and narrowed by the local search
 * text, filter, period and multiple selection. Each recomposition derives the list in steps:
 * shipments to watch, shipments within the period, then the list that also passes the filter and
 * search. The selection is kept as raw tracking numbers and trimmed against current shipments
 * before every use. An empty store shows only the header on a scrolling screen, while a non-empty
 * one fills the slots of DispositionEnvois. Deletion waits on a dialog, which then passes the
 * trimmed selection to the view model.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.EcranDefilant
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.data.envoisASurveiller

/** "Mes expéditions" : liste des envois avec recherche, filtres, période et sélection multiple. */
@Composable
fun EnvoisScreen(vm: AppViewModel) {
    val uri = LocalUriHandler.current
    // Holds checked tracking numbers (noSuivi), which may still name shipments that no longer
    // exist; only the trimmed selection below is read or acted on.
    var selectionBrute by remember { mutableStateOf(emptySet<String>()) }
    var confirmerSuppression by remember { mutableStateOf(false) }
    var recherche by remember { mutableStateOf("") }
    var filtre by remember { mutableStateOf(Filtre.TOUS) }
    var periode by remember { mutableStateOf(Periode.TOUT) }
    val envois = vm.envois
    // Recomputed only when envois changes, so the watch list is not rebuilt on every keystroke in
    // the search field.
    val aSurveiller = remember(envois) { envoisASurveiller(vm.envois) }
    // Tracking numbers of watched shipments as a set, so filter.garde and the footer can test
    // membership directly.
    val surveilles = remember(aSurveiller) { aSurveiller.map { it.envoi.noSuivi }.toSet() }
    // Ne garde que les cases des envois encore connus (pas de sélection d'un envoi effacé).
    val selection = selectionBrute.filter { sel -> vm.envois.any { it.noSuivi == sel } }.toSet()
    // Envois partis dans la période choisie (sans limite de jours : tous).
    val dansPeriode = vm.envois.filter { e ->
        periode.jours?.let { e.dateDepart >= dateIso(-it) } ?: true
    }
    // Null fields are dropped by listOfNotNull before matching, and a blank search keeps every
    // shipment the filter accepts; for example "lyon" matches a recipient city of "Lyon" because
    // case is ignored.
    val liste = dansPeriode.filter { e ->
        filtre.garde(e, surveilles)
            && (recherche.isBlank() || listOfNotNull(e.noSuivi, e.noRecepisse, e.reference1,
                    e.destinataire.nom, e.destinataire.ville)
                .any { it.contains(recherche, ignoreCase = true) })
    }
    // Toggles a group as a whole: with selection {A}, passing [A, B] gives {A, B}, and passing [A,
    // B] again gives {}. Keyed on selection so the lambda reads the current trimmed set, which
    // means stale numbers are dropped on the next write.
    val selectionner: (Collection<String>) -> Unit = remember(selection) {
        { nos ->
            // Tous déjà cochés : on les décoche, sinon on les ajoute.
            selectionBrute = selection.let { actuelle ->
                if (nos.all { it in actuelle }) actuelle - nos.toSet() else actuelle + nos
            }
        }
    }
    // Read once and shared by the header, content, bar and footer so every part agrees on compact
    // mode.
    val compact = LocalCompact.current

    // Kept as a lambda so the same header serves both the empty screen and the full layout;
    // enTeteContent gets the filtered list, not the whole store.
    val enTete: @Composable () -> Unit = {
        if (compact) {
            // Mode compact : titre et note sur une seule rangée.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Mes expéditions", style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.width(8.dp))
                // Single line with ellipsis so the note never pushes the compact row onto a second
                // line.
                Text(
                    "(Expéditions suivies, créées ou récupérées)",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        } else {
            Text(
                "Mes expéditions", style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                "(Expéditions effectuées avec l'app, suivies, créées ou récupérées)",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        enTeteContent(vm, compact, liste)
    }

    // Tested on the full store rather than the filtered list, so a search or filter that matches
    // nothing still keeps the normal layout and its controls.
    if (vm.envois.isEmpty()) {
        EcranDefilant {
            enTete()
            envoisVides(vm, compact)
        }
    } else {
        // Six composable slots are passed in order; the fifth receives a value b that is only
        // forwarded to dispositionBarre.
        DispositionEnvois(
            enTete,
            { enTeteResume(vm) },
            {
                dispositionContenu(
                    compact = compact, selection = selection,
                    recherche = recherche, onRecherche = { recherche = it },
                    dansPeriode = dansPeriode, surveilles = surveilles,
                    filtre = filtre, onFiltre = { filtre = it },
                    periode = periode, onPeriode = { periode = it }, vm = vm,
                    onViderSelection = { selectionBrute = emptySet() },
                    onSupprimer = { confirmerSuppression = true },
                )
            },
            { HorizontalDivider() },
            { b ->
                dispositionBarre(
                    vm, selection, liste, compact, selectionner, b, uri,
                    onViderSelection = { selectionBrute = emptySet() },
                )
            },
            {
                // The footer works from the period-filtered shipments and the full watch list, not
                // from the searched list.
                dispositionPied(
                    vm, dansPeriode, surveilles, aSurveiller, selectionner, filtre, periode,
                )
            },
        )
    }

    // Confirmation avant suppression des envois sélectionnés.
    if (confirmerSuppression) {
        // Placed outside both branches so it can open over either layout; the title counts the
        // trimmed selection. Confirming deletes and then closes, while dismissing only closes and
        // leaves the selection unchanged.
        AlertDialog(
            onDismissRequest = { confirmerSuppression = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.supprimerEnvoisSelectionnes(selection)
                    confirmerSuppression = false
                }) { Text("Supprimer", color = VulcainRed) }
            },
            dismissButton = {
                TextButton(onClick = { confirmerSuppression = false }) { Text("Annuler") }
            },
            icon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
            title = {
                Text(
                    if (selection.size == 1) "Supprimer cet envoi ?"
                    else "Supprimer ${selection.size} envois ?",
                    fontWeight = FontWeight.SemiBold,
                )
            },
            text = {
                Text(
                    "Il disparaît de la liste et de l'historique. Pour le retrouver tu pourras " +
                        "le rechercher une par une via le panneau « Récupération ». " +
                        "Les clôtures de réclamation ne seront plus synchronisées.",
                )
            },
            shape = MaterialTheme.shapes.extraLarge,
        )
    }
}

/** Liseré de couleur dessiné derrière le contenu, le long du bord gauche. */
private fun Modifier.lisere(couleur: Color): Modifier =
    drawBehind { drawRect(color = couleur, size = Size(3.dp.toPx(), size.height)) }
