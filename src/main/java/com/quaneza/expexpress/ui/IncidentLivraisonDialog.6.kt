/*
 * Draws the bottom row of the incident dialog and routes address field edits through one update
 * path. The footer reads the shared error and sending-state holders to choose between a warning, a
 * ready message, the send button or a progress pill. The Envoyer action hands those holders, plus
 * the subject and body holders, to envoyerIncident. Each field setter rebuilds a NouvelleAdresse
 * from the current value with one field replaced and passes it to changerAdresse.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.expexpress.data.NouvelleAdresse
import com.quaneza.expexpress.data.ResponsableGeodis
import com.quaneza.expexpress.geodis.EnvoiDetail
import kotlinx.coroutines.CoroutineScope

// Footer row of the incident-delivery dialog with the status text and the cancel
// and send buttons, a recap section, and the callbacks that edit the new delivery
// address. It uses these members declared elsewhere:
//
// @Composable private fun RecapEnvoi(d: EnvoiDetail)
// private fun lireAdresse(adresse: MutableState<NouvelleAdresse>): NouvelleAdresse
// private fun lireEnvoiEnCours(envoiEnCours: MutableState<Boolean>): Boolean
// private fun lireErreur(erreur: MutableState<String?>): String?
// private fun changerAdresse(adresse: MutableState<NouvelleAdresse>, texteRetouche: MutableState<String>, modification: Boolean, detail: EnvoiDetail, responsable: ResponsableGeodis, texte: MutableState<String>, nouvelle: NouvelleAdresse)
// private fun envoyerIncident(envoyeur: (String, String) -> Unit, bloquant: String?, scope: CoroutineScope, envoiEnCours: MutableState<Boolean>, erreur: MutableState<String?>, responsable: ResponsableGeodis, listeCopies: List<String>, onEnvoye: () -> Unit, objet: MutableState<String>, texte: MutableState<String>)

// Pied du dialogue : message d'état, bouton Annuler, puis Envoyer ou l'indicateur d'envoi.
@Composable
private fun RowScope.IncidentLivraisonFooter(bloquant: String?, onDismiss: () -> Unit, envoyeur: (String, String) -> Unit, scope: CoroutineScope, responsable: ResponsableGeodis, listeCopies: List<String>, onEnvoye: () -> Unit, erreur: MutableState<String?>, envoiEnCours: MutableState<Boolean>, objet: MutableState<String>, texte: MutableState<String>) {
    // An error takes priority over the blocking reason. With erreur null and bloquant set, the
    // blocking text shows; once erreur holds a message, that message replaces it.
    val alerte = lireErreur(erreur) ?: bloquant
    if (alerte != null) {
        // The colour follows erreur, not alerte, so a blocking reason alone is drawn in muted and
        // secondary tones, and only an error gets the danger colour.
        Icon(AppIcons.alert, null, Modifier.size(16.dp), tint = if (lireErreur(erreur) != null) danger else textMuted)
        // weight(1f) gives the message whatever width the buttons leave, capped at two lines with
        // an ellipsis.
        Text(alerte, modifier = Modifier.weight(1f), color = if (lireErreur(erreur) != null) danger else textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    } else {
        // Reached only when there is neither an error nor a blocking reason.
        Icon(AppIcons.cercleCoche, null, Modifier.size(16.dp), tint = Etat.succes)
        Text("Prêt à partir depuis votre boîte Gmail", modifier = Modifier.weight(1f), color = Etat.succes, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // Annuler stays disabled while envoiEnCours is true, so onDismiss cannot be triggered from
    // here mid-send.
    BoutonDoux("Annuler", onDismiss, couleur = textSecondary, fond = FOND_NEUTRE, enabled = !lireEnvoiEnCours(envoiEnCours))
    // While sending, the send button is swapped for a non-clickable pill with a spinner, so a
    // second send cannot start. RoundedCornerShape(50) means 50 percent corners.
    if (lireEnvoiEnCours(envoiEnCours)) {
        Row(Modifier.height(44.dp).clip(RoundedCornerShape(50)).background(primarySoft).padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(16.dp), color = primary, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            Text("Envoi…", color = primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    } else {
        // Only plain parameters are keys. erreur, envoiEnCours, objet and texte are passed as
        // state holders, so their changing values need no new lambda. A new bloquant or recipient
        // list rebuilds it.
        val envoyer = remember(envoyeur, bloquant, scope, responsable, listeCopies, onEnvoye) { { envoyerIncident(envoyeur, bloquant, scope, envoiEnCours, erreur, responsable, listeCopies, onEnvoye, objet, texte) } }
        // Only bloquant disables sending. An error message alone leaves Envoyer enabled, so the
        // user can retry.
        BoutonDegrade("Envoyer", envoyer, icone = AppIcons.send, enabled = bloquant == null)
    }
}

// Contenu de la section récapitulatif de l’envoi.
@Composable
private fun ColumnScope.SectionRecapEnvoi(detail: EnvoiDetail) {
    // The ColumnScope receiver limits calls to inside a Column; the body just delegates to
    // RecapEnvoi.
    RecapEnvoi(detail)
}

/**
 * Reads the current address first so the copy keeps the latest values of the other fields. Only
 * adresseLigne is replaced with v, and every other argument goes to changerAdresse unchanged, in
 * order.
 */
private fun changerRue(adresse: MutableState<NouvelleAdresse>, dejaAssezRemplie: MutableState<String>, dejaRecherchee: Boolean, chargeGeodis: EnvoiDetail, infosClient: ResponsableGeodis, recevoirAdresse: MutableState<String>, v: String) { val a = lireAdresse(adresse); changerAdresse(adresse, dejaAssezRemplie, dejaRecherchee, chargeGeodis, infosClient, recevoirAdresse, a.copy(adresseLigne = v)) }

/**
 * Same path as changerRue, replacing only complement.
 */
private fun changerComplement(adresse: MutableState<NouvelleAdresse>, dejaAssezRemplie: MutableState<String>, dejaRecherchee: Boolean, chargeGeodis: EnvoiDetail, infosClient: ResponsableGeodis, recevoirAdresse: MutableState<String>, v: String) { val a = lireAdresse(adresse); changerAdresse(adresse, dejaAssezRemplie, dejaRecherchee, chargeGeodis, infosClient, recevoirAdresse, a.copy(complement = v)) }

/**
 * Same path for ville, so every field edit gets identical follow-up handling in changerAdresse.
 */
private fun changerVille(adresse: MutableState<NouvelleAdresse>, dejaAssezRemplie: MutableState<String>, dejaRecherchee: Boolean, chargeGeodis: EnvoiDetail, infosClient: ResponsableGeodis, recevoirAdresse: MutableState<String>, v: String) { val a = lireAdresse(adresse); changerAdresse(adresse, dejaAssezRemplie, dejaRecherchee, chargeGeodis, infosClient, recevoirAdresse, a.copy(ville = v)) }
