/*
 * Builds parts of the shipments screen in Compose: a reminder dialog for receipts still awaiting
 * validation, the screen header with its action buttons, and a standalone new-shipment button, all
 * reading and writing state on the shared AppViewModel. The dialog's visibility follows
 * vm.rappelValidation, so emptying that list is what closes it. Small private helpers read or
 * write the value of a passed MutableState or State, so writes reach any composable reading that
 * state. ajouterSelection merges shipment numbers into a selection through one of those setters.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.Ecran
import com.quaneza.expexpress.Envoi
import com.quaneza.expexpress.getIcone

// Reminder for shipments still waiting for validation; closing it clears the pending list.
@Composable
fun RappelValidationDialog(vm: AppViewModel) {
    // Captured at composition, so the print button still passes the full list even though fermer()
    // empties vm.rappelValidation right after.
    val envois = vm.rappelValidation
    // remember(vm) keeps one lambda across recompositions until the view model changes; the same
    // lambda serves dismiss-by-outside-tap, printing and the "Voir les envois" button.
    val fermer: () -> Unit = remember(vm) { { vm.rappelValidation = emptyList() } }
    // Title and body use plural wording only when more than one shipment is pending, so 3 gives "3
    // dépôts à finaliser" while a list of 1 or 0 gets the singular text; "Voir les envois" clears
    // the list before switching to Ecran.ENVOIS.
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {
            Button(onClick = { vm.imprimerRappelLot(envois); fermer() }) {
                Icon(AppIcons.imprimer, null, Modifier.padding(end = 6.dp))
                Text("Imprimer et finaliser")
            }
        },
        dismissButton = {
            TextButton(onClick = { fermer(); vm.ecran = Ecran.ENVOIS }) { Text("Voir les envois") }
        },
        icon = { Icon(AppIcons.imprimantePrete, null, tint = BleuPresto) },
        title = {
            val n = envois.size
            Text(
                if (n > 1) "$n dépôts à finaliser" else "Dernier dépôt à finaliser",
                fontWeight = FontWeight.SemiBold
            )
        },
        text = {
            val n = envois.size
            Text(
                "${if (n > 1) "Ces récépissés ne sont pas encore validés" else "Ce récépissé n'est pas encore validé"}. " +
                    "Imprimez-${if (n > 1) "les" else "le"} pour finaliser ${if (n > 1) "les dépôts" else "le dépôt"}.",
                style = MaterialTheme.typography.bodyMedium,
                color = SlateSoft
            )
        },
        shape = MaterialTheme.shapes.extraLarge
    )
}

// Accessors for the delegated states of the envois list and its rows.
private fun getSelectionBrute(selectionBruteDelegate: MutableState<Set<String>>): Set<String> = selectionBruteDelegate.value

/**
 * Each setter assigns the state's value directly; the getters below read it the same way.
 */
private fun setSelectionBrute(selectionBruteDelegate: MutableState<Set<String>>, set: Set<String>) {
        selectionBruteDelegate.value = set
}

private fun getConfirmerSuppression(confirmerSuppressionDelegate: MutableState<Boolean>): Boolean = confirmerSuppressionDelegate.value

private fun setConfirmerSuppression(confirmerSuppressionDelegate: MutableState<Boolean>, z: Boolean) {
        confirmerSuppressionDelegate.value = z
}

private fun getRecherche(rechercheDelegate: MutableState<String>): String = rechercheDelegate.value

private fun setRecherche(rechercheDelegate: MutableState<String>, s: String) {
        rechercheDelegate.value = s
}

private fun getFiltre(filtreDelegate: MutableState<Filtre>): Filtre = filtreDelegate.value

private fun setFiltre(filtreDelegate: MutableState<Filtre>, filtre: Filtre) {
        filtreDelegate.value = filtre
}

private fun getPeriode(periodeDelegate: MutableState<Periode>): Periode = periodeDelegate.value

private fun setPeriode(periodeDelegate: MutableState<Periode>, periode: Periode) {
        periodeDelegate.value = periode
}

private fun getMenu(menuDelegate: MutableState<Boolean>): Boolean = menuDelegate.value

private fun setMenu(menuDelegate: MutableState<Boolean>, z: Boolean) {
        menuDelegate.value = z
}

/**
 * Takes a read-only State, so only a getter exists for it and for the colour below.
 */
private fun getSurvol(survolDelegate: State<Boolean>): Boolean = survolDelegate.value

private fun getFond(fondDelegate: State<Color>): androidx.compose.ui.graphics.Color = fondDelegate.value

// Adds the given shipment numbers to the current selection.
private fun ajouterSelection(selection: Set<String>, selectionBruteDelegate: MutableState<Set<String>>, nos: Collection<String>) {
    // Builds a new set as the union of the passed selection and nos, so duplicates collapse: {"A"}
    // plus ["A","B"] gives {"A","B"}.
    setSelectionBrute(selectionBruteDelegate, (selection + nos))
}

/**
 * Header for the shipments screen; compact mode shortens the refresh label and hides the
 * new-shipment button.
 */
@Composable
private fun EnTeteEnvois(vm: AppViewModel, compact: Boolean, liste: List<Envoi>) {
                // The subtitle mentions every post only when vm.settings.envoisPartages is set.
                EnTete(
                    "Mes envois",
                    if (vm.settings.envoisPartages) {
                        "Les expéditions de tous les postes : validez, imprimez, suivez."
                    } else "Validez, imprimez et suivez vos expéditions.",
                    getIcone(Ecran.ENVOIS)
                ) {
                    // Shown only when shipments exist and zoomConfigure is set; while a refresh
                    // runs, the label changes and the button is disabled, so a second refresh
                    // cannot start from here.
                    if (vm.envois.isNotEmpty() && vm.settings.zoomConfigure) {
                        BoutonDoux(
                            if (vm.actualisationStatuts) "Actualisation…" else if (compact) "Statuts" else "Actualiser les statuts",
                            { vm.actualiserStatuts(true) },
                            icon = AppIcons.actualiser,
                            hauteur = 44.dp,
                            enabled = !vm.actualisationStatuts
                        )
                    }
                    // Visibility depends on vm.envois, but the action exports the passed liste, so
                    // an empty liste leaves the button visible yet disabled, as does vm.occupe.
                    if (vm.envois.isNotEmpty()) BoutonDoux(
                        "Exporter",
                        { vm.exporterEnvois(liste) },
                        icon = AppIcons.telecharger,
                        hauteur = 44.dp,
                        enabled = !vm.occupe && liste.isNotEmpty()
                    )
                    // Resets the form before switching screens, so the new shipment starts from a
                    // fresh form.
                    if (!compact) BoutonDegrade("Nouvel envoi", { vm.reinitialiserFormulaire(); vm.ecran = Ecran.NOUVEL_ENVOI }, icon = AppIcons.camion)
                }
}

/**
 * Only switches to Ecran.NOUVEL_ENVOI; unlike the header button, it does not call
 * reinitialiserFormulaire first.
 */
@Composable
private fun BoutonNouvelEnvoi(vm: AppViewModel) {
    Button(onClick = { vm.ecran = Ecran.NOUVEL_ENVOI }) {
        Text("Nouvel envoi")
    }
}
