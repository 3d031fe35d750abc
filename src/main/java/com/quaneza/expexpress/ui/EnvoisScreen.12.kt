/*
 * Compose pieces for a shipments screen. The content section passes the caller's filter and period
 * state into an overview, quick actions and a watch card. The delete and cancel buttons both clear
 * one shared confirmation flag. A draw helper paints a left stripe. A scrolling layout stacks a
 * header, a banner and one card that holds the filters and the list.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel

// Vue d'ensemble, actions rapides, puis la carte « à surveiller » s'il reste des envois à suivre.
@Composable
private fun envoisContenu(
    vm: AppViewModel,
    dansPeriode: List<EnvoiLocal>,
    surveilles: Set<String>,
    aSurveiller: List<EnvoiLocal>,
    filtreState: MutableState<Filtre>,
    periodeState: MutableState<Periode>,
    selectionneur: (Collection<String>) -> Unit,
) {
    // The overview reads the current filter and period and writes any chosen filter back into
    // filtreState, so the choice lives in caller-owned state.
    VueEnsemble(dansPeriode, surveilles, filtreState.value, periodeState.value, { filtreState.value = it })
    ActionsRapides(vm, selectionneur)
    if (aSurveiller.isNotEmpty()) {
        // Tapping the card forces the filter to A_SURVEILLER; with an empty list the card is not
        // composed at all.
        CarteASurveiller(vm, aSurveiller, { filtreState.value = Filtre.A_SURVEILLER })
    }
}

@Composable
private fun boutonSupprimer(confirmerSuppression: MutableState<Boolean>, vm: AppViewModel, selection: Set<String>) {
    // The selection is copied to a list before deletion is requested, then the flag is reset to
    // false.
    Button(
        onClick = {
            vm.supprimerEnvois(selection.toList())
            confirmerSuppression.value = false
        },
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
    ) { Text("Supprimer") }
}

@Composable
private fun boutonAnnuler(confirmerSuppression: MutableState<Boolean>) {
    // Cancel only clears the flag and leaves the selection as it is.
    TextButton(onClick = { confirmerSuppression.value = false }) { Text("Annuler") }
}

@Composable
private fun texteConfirmation(selection: Set<String>) {
    // With three selected ids this reads "Supprimer 3 envoi(s) ?".
    Text("Supprimer ${selection.size} envoi(s) ?")
}

// Bande verticale de la couleur donnée, de largeur LARGEUR_LISERE, sur le bord gauche.
private fun lisereDessin(couleur: Color, dessin: DrawScope) {
    // The dp width is converted with the draw scope's density; the rectangle starts at the origin
    // and spans the full height.
    val largeur = with(dessin) { LARGEUR_LISERE.toPx() }
    dessin.drawRect(
        color = couleur,
        size = Size(largeur, dessin.size.height),
    )
}

@Composable
private fun ecranDefilantContenu(
    enTete: @Composable () -> Unit,
    bandeau: @Composable () -> Unit,
    filtres: @Composable ColumnScope.() -> Unit,
    defilant: @Composable ColumnScope.(Boolean) -> Unit,
) {
    enTete()
    bandeau()
    // Filtres et liste dans le même cadre, séparés par une ligne.
    CarteListe(Modifier.fillMaxWidth()) {
        // Only the filters get 12dp padding and spacing; the list below the divider does not.
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { filtres() }
        HorizontalDivider(color = Line)
        // The list slot always receives false here.
        defilant(false)
    }
}
