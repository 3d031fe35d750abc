/*
 * Builds the parts of a reminder dialog about envois that still need validation: a count label, a
 * short list of those envois with a note for any that are left out, and two action buttons. The
 * dialog host supplies the envoi list and the close callback, and the buttons use the view model
 * to change screens.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.Ecran
import com.quaneza.expexpress.data.EnvoiLocal

// Buttons of the rappel validation dialog: the first one closes it and opens the envois screen.
@Composable
private fun rappelValidationButtons(vm: AppViewModel, fermer: () -> Unit) {
    Row {
        // The dialog is closed first, and then the shared view model switches the current screen
        // to the envois list.
        TextButton(onClick = {
            fermer()
            vm.setEcran(Ecran.ENVOIS)
        }) {
            Text("Voir les envois")
        }
        TextButton(onClick = fermer) {
            Text("Plus tard")
        }
    }
}

@Composable
private fun rappelValidationCount(envois: List<EnvoiLocal>) {
    val n = envois.size
    // Only counts above one get the plural wording, so a list of 3 shows "3 envois à valider".
    val label = if (n > 1) "$n envois à valider" else "1 envoi à valider"
    Text(label)
}

@Composable
private fun rappelValidationDetails(envois: List<EnvoiLocal>) {
    val maxLines = 6
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Validez-les avant le passage du chauffeur : vous obtiendrez un seul bordereau à lui remettre.")
        // No more than six envois are listed, and each line is cut to a single line with an
        // ellipsis.
        envois.take(maxLines).forEach { e ->
            Text(
                "• ${e.destinataire.nom} – ${e.destinataire.ville} (${e.nbColis} colis)",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // With 9 envois, six lines are shown and then "… et 3 autre(s)".
        if (envois.size > maxLines) {
            Text(
                "… et ${envois.size - maxLines} autre(s)",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
