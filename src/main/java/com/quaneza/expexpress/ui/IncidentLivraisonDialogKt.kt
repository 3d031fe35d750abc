/*
 * Builds the editable message field of a delivery incident dialog and keeps its mail text in step
 * with the chosen address. ChampMessage only draws the field and passes edits out through
 * onChange. changerAdresse writes the new address into shared state and, while the texteRetouche
 * flag is false, replaces the text with the body built by mailAuto. mailAuto builds a modification
 * mail from the current address or a default delivery mail that does not use it.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.expexpress.data.MailSortant
import com.quaneza.expexpress.data.NouvelleAdresse
import com.quaneza.expexpress.data.ResponsableGeodis
import com.quaneza.expexpress.data.mailDefautLivraison
import com.quaneza.expexpress.data.mailModificationLivraison
import com.quaneza.expexpress.geodis.EnvoiDetail

// Message input whose label and border colours follow the field focus.
@Composable
private fun ChampMessage(valeur: String, onChange: (String) -> Unit, enabled: Boolean) {
    // The same interaction source is handed to BasicTextField below, so the focus collected here
    // is that field's focus.
    val interactions = remember { MutableInteractionSource() }
    val focus by interactions.collectIsFocusedAsState()
    // Fades between the two colours when focus changes instead of switching at once.
    val bordure by animateColorAsState(if (focus) primary else line)
    val fond by animateColorAsState(surfaceCarte)
    val forme = MaterialTheme.shapes.small
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Message",
            color = if (focus) primary else textSecondary,
            style = MaterialTheme.typography.labelMedium
        )
        Spacer(Modifier.height(6.dp))
        // The bare text field draws no background or border of its own; the decoration lambda
        // below supplies both.
        BasicTextField(
            value = valeur,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = textDark, lineHeight = 20.sp),
            interactionSource = interactions,
            cursorBrush = SolidColor(primary)
        ) { saisie ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(fond, forme)
                    .border(if (focus) 2.dp else 1.dp, bordure, forme)
                    .padding(12.dp)
            ) {
                // The inner text field must be called exactly once inside the decoration box, or
                // no editable text appears.
                saisie()
            }
        }
    }
}

/**
 * Receives the address state rather than its value, so it reads whichever address is current when
 * it is called.
 */
private fun mailAuto(
    modification: Boolean,
    detail: EnvoiDetail,
    responsable: ResponsableGeodis,
    adresse: MutableState<NouvelleAdresse>
): MailSortant {
    // With modification true the mail is built from adresse.value; with false the default mail is
    // built and the address is never read.
    return if (modification) {
        mailModificationLivraison(detail, adresse.value, responsable)
    } else {
        mailDefautLivraison(detail, responsable)
    }
}

// Regenerates the mail text for the new address unless the user has edited it.
private fun changerAdresse(
    adresse: MutableState<NouvelleAdresse>,
    texteRetouche: MutableState<Boolean>,
    modification: Boolean,
    detail: EnvoiDetail,
    responsable: ResponsableGeodis,
    texte: MutableState<String>,
    nouvelle: NouvelleAdresse
) {
    // The address is stored before the mail is built because mailAuto reads adresse.value;
    // swapping the steps would build the text from the previous address.
    adresse.value = nouvelle
    // Once the user has edited the text, later address changes update only the address and leave
    // the typed text intact.
    if (!texteRetouche.value) {
        texte.value = mailAuto(modification, detail, responsable, adresse).texte
    }
}
