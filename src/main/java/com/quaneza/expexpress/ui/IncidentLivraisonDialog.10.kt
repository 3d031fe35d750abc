/*
 * Builds the body of an incident email dialog. The left half holds an optional address field and a
 * large mail icon. The right half shows the sender address from the responsable, plus fields for
 * copies, subject and body text. Every edit is written straight into the MutableState holders
 * passed in, so the caller owns the values and reads them back. Nothing is sent from here, and
 * detail and envoiEnCours are not read.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.data.ResponsableGeodis
import com.quaneza.expexpress.geodis.EnvoiDetail

// Layout of the incident dialog: the two halves are placed side by side when the
// available width is large, and stacked otherwise.
@Composable
private fun ColumnScope.IncidentLivraisonDialogContent(
    modification: Boolean,
    detail: EnvoiDetail?,
    responsable: ResponsableGeodis,
    adresse: MutableState<String>,
    texteRetouche: MutableState<Boolean>,
    texte: MutableState<String>,
    copies: MutableState<String>,
    objet: MutableState<String>,
    envoiEnCours: MutableState<Boolean>,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The choice is remade whenever the measured width changes: a 900dp wide dialog gives the
        // Row layout, while a 600dp one gives the stacked Column.
        val sideBySide = maxWidth > 820.dp
        // Each half is a lambda taking a Modifier, so the same content can receive a weight inside
        // the Row or fillMaxWidth inside the Column.
        val gaucheContent: @Composable (Modifier) -> Unit = { modifier ->
            Column(
                modifier = modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The address field only appears when modification is true; otherwise the left
                // half holds the icon box alone.
                if (modification) {
                    OutlinedTextField(
                        value = adresse.value,
                        onValueChange = { adresse.value = it },
                        label = { Text("Adresse") },
                        minLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // A fixed 210dp light grey rounded box with the icon centred in it; it has no
                // input or click handling.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(210.dp)
                        .background(Color(0xFFF0F0F0), RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Email,
                        contentDescription = "boîte mail",
                        modifier = Modifier.size(150.dp),
                        tint = Color(0xFF007EFF),
                    )
                }
            }
        }
        val droiteContent: @Composable (Modifier) -> Unit = { modifier ->
            Column(
                modifier = modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Envoyer depuis :", fontWeight = FontWeight.Bold)
                // The sender address is shown as plain text and cannot be edited in this dialog.
                Text(responsable.mail)
                OutlinedTextField(
                    value = copies.value,
                    onValueChange = { copies.value = it },
                    label = { Text("En copie") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = objet.value,
                    onValueChange = { objet.value = it },
                    label = { Text("Objet") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // weight(1f, fill = false) lets the body box take leftover column space without
                // being forced to fill it, while heightIn keeps it between 190dp and 380dp
                // whatever the dialog height.
                Box(modifier = Modifier.weight(1f, fill = false).heightIn(min = 190.dp, max = 380.dp).fillMaxWidth()) {
                    // Any keystroke in the body also sets texteRetouche to true, and nothing here
                    // sets it back to false. verticalScroll lets long text scroll inside the
                    // bounded box.
                    OutlinedTextField(
                        value = texte.value,
                        onValueChange = {
                            texte.value = it
                            texteRetouche.value = true
                        },
                        label = { Text("Texte") },
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    )
                }
            }
        }
        if (sideBySide) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights split the width left after the 14dp gap in a 45/55 ratio: at 1014dp,
                // the 1000dp remaining gives 450dp to the left and 550dp to the right.
                gaucheContent(Modifier.weight(0.90f))
                droiteContent(Modifier.weight(1.10f))
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // In stacked mode both halves take the full width, with the icon half placed above
                // the mail fields.
                gaucheContent(Modifier.fillMaxWidth())
                droiteContent(Modifier.fillMaxWidth())
            }
        }
    }
}
