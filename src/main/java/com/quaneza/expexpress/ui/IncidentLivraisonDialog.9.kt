/*
 * Builds the "Aperçu du mail" card of the incident dialog: a section whose column shows the mail
 * header, the copy, subject and message fields, and a signature notice. All values live in
 * caller-owned MutableState holders, read through the *Value helpers and written through the
 * *Changed helpers. Edits to the message go through texteChanged together with texteRetouche, and
 * that flag decides whether the reset button appears.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.expexpress.data.ResponsableGeodis
import com.quaneza.expexpress.geodis.EnvoiDetail

// Contenu de la section Aperçu : en-tête du mail + tous les champs.
@Composable
private fun ColumnScope.apercuMailContent(resp: ResponsableGeodis, copies: MutableState<String>, objet: MutableState<String>, texte: MutableState<String>, texteRetouche: MutableState<Boolean>, envoiEnCours: MutableState<Boolean>, estEnModeModification: Boolean, detail: EnvoiDetail, destinataire: MutableState<String>) {
    EnTeteMail(resp)
    Champ(
        "Copie à (facultatif)",
        copiesValue(copies),
        { copiesChanged(copies, it) },
        m = Modifier.fillMaxWidth(),
        icone = AppIcons.ajoutPersonne,
        placeholder = "adresse@exemple.fr",
    )
    Champ("Objet", objetValue(objet), { objetChanged(objet, it) }, m = Modifier.fillMaxWidth(), icone = AppIcons.etiquette)
    // The last argument is the negation of envoiEnCours, so it is true only while no send is
    // marked as in progress.
    ChampMessage(texteValue(texte), { texteChanged(texte, texteRetouche, it) }, !envoiEnCoursValue(envoiEnCours))

    // Mention de signature ajoutée automatiquement + accès rapide au texte d'origine si retouché.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The null content description leaves the icon out of accessibility, since the text beside
        // it carries the meaning.
        Icon(AppIcons.info, null, Modifier.size(14.dp), tint = textMuted)
        // weight(1f) gives the notice all the remaining row width, so the optional reset button
        // stays at the trailing edge.
        Text(
            "Votre signature Presto Fuites est ajoutée à l'envoi.",
            Modifier.weight(1f), color = textSecondary, fontSize = 12.sp,
        )
        if (texteRetoucheValue(texteRetouche)) {
            // resetTexte receives the mode, detail, responsable and recipient as well as the text,
            // subject and flag states, so both the message and the subject can be rebuilt.
            BoutonDoux("Texte d'origine", { resetTexte(texteRetouche, estEnModeModification, detail, resp, destinataire, texte, objet) },
                icone = AppIcons.reset, couleur = textSecondary, fond = FOND_NEUTRE, hauteur = 32.dp)
        }
    }
}

@Composable
private fun apercuMailSection(
    resp: ResponsableGeodis,
    copies: MutableState<String>,
    objet: MutableState<String>,
    texte: MutableState<String>,
    texteRetouche: MutableState<Boolean>,
    envoiEnCours: MutableState<Boolean>,
    estEnModeModification: Boolean,
    detail: EnvoiDetail,
    destinataire: MutableState<String>,
    m: Modifier,
) {
    SectionFiche("Aperçu du mail", AppIcons.mail, violet, m) {
        // apercuMailContent is a ColumnScope extension, so it can only be called from this content
        // lambda's column receiver.
        apercuMailContent(resp, copies, objet, texte, texteRetouche, envoiEnCours, estEnModeModification, detail, destinataire)
    }
}
