/*
 * Renders the incident form body and keeps its shared MutableState fields in step with user input.
 * The composable always shows the shipment section and adds the new address section only when
 * modification is true, handing the same adresse, texte and texteRetouche states down to that
 * content. The change handlers write input straight into those states. texteChanged also flags the
 * text as hand-edited, while resetTexte clears that flag and rebuilds subject and text from
 * mailAuto.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.data.ResponsableGeodis
import com.quaneza.expexpress.geodis.EnvoiDetail

// Body column of the incident form: the envoi section, and the new delivery address section
// when a modification is made, with the helpers that update the form state.

/** Corps du formulaire : section de l'envoi concerné, puis nouvelle adresse si modification. */
@Composable
private fun corpsIncident(
    modification: Boolean,
    detail: EnvoiDetail,
    responsable: ResponsableGeodis,
    adresse: MutableState<NouvelleAdresse>,
    texteRetouche: MutableState<Boolean>,
    texte: MutableState<String>,
    m: Modifier,
) {
    Column(
        modifier = m,
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Sections des cartes demandées : « Envoi concerné », puis « Nouvelle adresse de livraison »
        // UNIQUEMENT si l'opérateur coche la modification.
        SectionFiche("Envoi concerné", AppIcons.`package`, Logistique.kraftFonce, Modifier.fillMaxWidth()) {
            // The section's own scope is passed in, so the shipment rows are laid out inside this
            // card.
            envoiContent(detail, this)
        }

        // When modification is false the address section is not composed at all, so its content
        // neither reads nor writes adresse.
        if (modification) {
            SectionFiche(
                "Nouvelle adresse de livraison",
                AppIcons.pin,
                Primary,
                Modifier.fillMaxWidth(),
                "Même destinataire, livré à l'adresse ci-dessous.",
            ) {
                nouvelleAdresseContent(detail, modification, responsable, adresse, texteRetouche, texte, this)
            }
        }
    }
}

internal fun copiesChanged(copies: MutableState<String>, newValue: String) {
    copies.value = newValue
}

internal fun objetChanged(objet: MutableState<String>, newValue: String) {
    objet.value = newValue
}

/**
 * Every keystroke sets texteRetouche, even if the operator types back exactly the generated
 * wording.
 */
internal fun texteChanged(texte: MutableState<String>, texteRetouche: MutableState<Boolean>, newValue: String) {
    texte.value = newValue
    texteRetouche.value = true
}

// Restores the generated mail text and subject, discarding the operator's edits.
internal fun resetTexte(
    texteRetouche: MutableState<Boolean>,
    modification: Boolean,
    detail: EnvoiDetail,
    responsable: ResponsableGeodis,
    adresse: MutableState<NouvelleAdresse>,
    texte: MutableState<String>,
    objet: MutableState<String>,
) {
    texteRetouche.value = false
    // Text and subject are both rebuilt from the current adresse state, so a reset reflects the
    // latest address entered.
    texte.value = mailAuto(modification, detail, responsable, adresse).texte
    objet.value = mailAuto(modification, detail, responsable, adresse).objet
}
