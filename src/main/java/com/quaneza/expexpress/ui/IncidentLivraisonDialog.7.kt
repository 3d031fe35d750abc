/*
 * Shows a read-only tile with the recipient's name, followed by editable fields for a replacement
 * address. Every field reads from one shared MutableState<NouvelleAdresse>. Each edit goes through
 * changerAdresse together with the retouch text, the free text, the modification flag, the
 * shipment detail and the responsible party.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.data.NouvelleAdresse
import com.quaneza.expexpress.data.ResponsableGeodis
import com.quaneza.expexpress.geodis.EnvoiDetail

/**
 * The caller owns every state passed in, so edits persist when this function recomposes. It must
 * be called inside a Column.
 */
@Composable
private fun ColumnScope.ContenuAdresse(
    detail: EnvoiDetail,
    modification: Boolean,
    responsable: ResponsableGeodis?,
    adresse: MutableState<NouvelleAdresse>,
    texteRetouche: MutableState<String>,
    texte: MutableState<String>
) {
    // On ne change pas le destinataire : champ informatif (non modifiable).
    TuileInfo("Destinataire (inchangé)", detail.destinataire?.nom ?: "—", Modifier.fillMaxWidth())

    // Reading adresse.value here subscribes this composable to it, so the fields redraw after each
    // change. The snapshot is only used for display.
    val actuelle = adresse.value
    // Chaque saisie repart de l'adresse courante au moment du changement.
    Champ("Adresse", actuelle.adresse1, { changerAdresse(adresse, texteRetouche, modification, detail, responsable, texte, adresse.value.copy(adresse1 = it)) }, Modifier.fillMaxWidth(), placeholder = "N° et rue", leading = AppIcons.pin)
    Champ("Complément (facultatif)", actuelle.adresse2, { changerAdresse(adresse, texteRetouche, modification, detail, responsable, texte, adresse.value.copy(adresse2 = it)) }, Modifier.fillMaxWidth(), placeholder = "Bâtiment, étage, lieu-dit…")
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The row gives 40% of its width to the postal code and 60% to the city, and the postal
        // code is capped at 10 characters.
        Champ("Code postal", actuelle.codePostal, { changerAdresse(adresse, texteRetouche, modification, detail, responsable, texte, adresse.value.copy(codePostal = it)) }, Modifier.weight(0.4f), maxLength = 10)
        Champ("Ville", actuelle.ville, { changerAdresse(adresse, texteRetouche, modification, detail, responsable, texte, adresse.value.copy(ville = it)) }, Modifier.weight(0.6f))
    }
    Champ("Précisions (facultatif)", actuelle.commentaire, { changerAdresse(adresse, texteRetouche, modification, detail, responsable, texte, adresse.value.copy(commentaire = it)) }, Modifier.fillMaxWidth(), placeholder = "Horaires, contact sur place…")
}
