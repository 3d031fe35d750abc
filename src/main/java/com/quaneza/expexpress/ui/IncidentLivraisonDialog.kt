/*
 * Shows the form for reporting a delivery incident and sends it as a mail to the GEODIS contact.
 * Remembered states hold the new address, subject, body, copy field, sending flag and error. Each
 * recomposition derives the copy list and one blocking reason from these states. The reason, the
 * states and the callbacks go to the button row and the body builder, so sending reads the same
 * state the form edits.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.expexpress.data.MailSortant
import com.quaneza.expexpress.data.NouvelleAdresse
import com.quaneza.expexpress.data.ResponsableGeodis
import com.quaneza.expexpress.data.mailDefautLivraison
import com.quaneza.expexpress.data.mailModificationLivraison
import com.quaneza.expexpress.geodis.EnvoiDetail
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fiche d'un incident de livraison — défaut ou modification.
 *
 * Deux formulaires distincts selon [type] :
 *  - défaut de livraison : objet et message ;
 *  - modification de livraison : saisie en plus de la nouvelle adresse, du code
 *    postal et de la ville, obligatoires pour envoyer.
 */

/**
 * Un e-mail valide : quelque chose @ quelque chose . quelque chose, sans espace.
 */
private val ADRESSE_VALIDE = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

@Composable
fun IncidentLivraisonDialog(
    detail: EnvoiDetail,
    type: IncidentLivraison,
    responsable: ResponsableGeodis,
    onEnvoye: () -> Unit,
    onDismiss: () -> Unit,
) {
    val envoyeur = LocalEnvoyeurMail.current
    val scope = rememberCoroutineScope()

    val modification = type == IncidentLivraison.MODIFICATION

    val adresse = remember {
        mutableStateOf(NouvelleAdresse("", "", "", "", ""))
    }
    // remember has no keys, so subject and body are generated only once, at first composition,
    // from the still empty address.
    val objet = remember { mutableStateOf(mailAuto(modification, detail, responsable, adresse).objet) }
    val texte = remember { mutableStateOf(mailAuto(modification, detail, responsable, adresse).texte) }
    val texteRetouche = remember { mutableStateOf(false) }

    val copies = remember { mutableStateOf("") }
    val envoiEnCours = remember { mutableStateOf(false) }
    val erreur = remember { mutableStateOf<String?>(null) }

    val listeCopies = copies.value
        .split(',', ';', ' ')
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    // Only the first address line, postal code and city are required; the other fields of
    // NouvelleAdresse are not checked.
    val adresseComplete = adresse.value.adresse1.isNotBlank() &&
        adresse.value.codePostal.isNotBlank() &&
        adresse.value.ville.isNotBlank()

    // Raison qui empêche l'envoi, ou null si tout est prêt.
    val bloquant = when {
        // Checks run in order and only the first failing one is reported, so a missing mailer
        // hides every form error.
        envoyeur == null ->
            "L'envoi de mail n'est pas disponible ici."
        !ADRESSE_VALIDE.matches(responsable.email) ->
            "Renseignez l'e-mail du responsable GEODIS dans les paramètres."
        modification && !adresseComplete ->
            "Saisissez la nouvelle adresse, le code postal et la ville."
        listeCopies.any { !ADRESSE_VALIDE.matches(it) } ->
            "Adresse en copie invalide."
        objet.value.isBlank() -> "Indiquez l'objet du mail."
        texte.value.isBlank() -> "Le message est vide."
        else -> null
    }

    val titre = if (modification) "Modification de livraison" else "Défaut de livraison"
    // A null recipient name is dropped, so tracking number 123 without a name gives "Envoi 123",
    // while a null tracking number still leaves "Envoi ".
    val sousTitre = listOfNotNull(
        "Envoi ${detail.noSuivi.orEmpty()}",
        detail.destinataire?.nom,
    ).joinToString(" · ")

    CoqueFiche(
        titre = titre,
        sousTitre = sousTitre,
        icone = if (modification) AppIcons.pin else AppIcons.alert,
        brush = if (modification) BrandGradient else AccentGradient,
        onDismiss = { fermerSaufEnvoiEnCours(onDismiss, envoiEnCours) },
        boutons = {
            boutonsEnvoi(bloquant, onDismiss, envoyeur, scope, responsable, listeCopies, onEnvoye, erreur, envoiEnCours, objet, texte)
        },
        largeur = 1180.dp,
    ) {
        corpsDialogue(modification, detail, responsable, adresse, texteRetouche, texte, copies, objet, envoiEnCours)
    }
}

/*
 * Renders a compact shipment summary from an EnvoiDetail: a grid of label/value tiles, then a
 * destination card drawn only when a recipient exists. Core fields fall back to a dash so their
 * tiles always appear. The parcel count and departure date are dropped entirely when null. Address
 * lines are filtered so missing parts leave no empty rows.
 */
/** Récapitulatif compact de l'envoi (recépissé, suivi, prestation, poids, destinataire). */
@Composable
private fun RecapEnvoi(d: EnvoiDetail) {
    // A blank receipt number also becomes the dash, whereas the tracking number on the next line
    // is replaced only when null.
    val recepisse = d.noRecepisse?.takeIf { it.isNotBlank() } ?: "—"
    val noSuivi = d.noSuivi ?: "—"
    // Prefers the service label and falls back to the product code; the dash appears only when
    // there is no commercial service at all.
    val prestation = d.prestationCommerciale?.let { it.libelle ?: it.codeProduit } ?: "—"
    val poids = d.poids?.let { "$it kg" } ?: "—"
    // Grille de tuiles d'information (2 par ligne).
    val tuiles = listOfNotNull(
        "Récépissé" to recepisse,
        "N° de suivi" to noSuivi,
        "Prestation" to prestation,
        "Poids" to poids,
        d.nbColis?.let { "Colis" to it.toString() },
        d.dateDepartFrs?.let { "Départ" to it },
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Pairs tiles into rows of two, so six tiles give three full rows and five give rows of 2,
        // 2 and 1.
        tuiles.chunked(2).forEach { ligne ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ligne.forEach { (label, valeur) ->
                    TuileInfo(label, valeur, Modifier.weight(1f))
                }
                // A lone tile in the last row gets a weighted spacer beside it, so it keeps half
                // the width instead of stretching across.
                if (ligne.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
    d.destinataire?.let { t ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Logistique.kraftClair)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PastilleIcone(AppIcons.drapeau, Logistique.kraftFonce, 32.dp)
            Column(Modifier.weight(1f)) {
                Text(
                    text = "Destination",
                    color = Logistique.kraftFonce,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // A null name is shown as empty text rather than removing the line.
                Text(
                    text = t.nom.orEmpty(),
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The postal code and city share one line, so "69000" with a null city yields
                // "69000". When both are null the joined text is empty, ifBlank turns it into null
                // and the line is dropped. Blank entries are filtered out as well.
                listOfNotNull(
                    t.adresse1,
                    t.adresse2,
                    listOfNotNull(t.codePostal, t.ville).joinToString(" ").trim().ifBlank { null },
                    t.pays?.libelle,
                ).filter { it.isNotBlank() }.forEach { ligne ->
                    Text(text = ligne, color = textSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}

/*
 * Renders a two-line tile: a one-line label above a one-line value. The caller's modifier sets
 * size and placement, while the rounded shape, tint and inner padding are fixed here.
 */
// Tile that draws a small muted label above a bold value inside a rounded, tinted box.
@Composable
private fun TuileInfo(
    label: String,
    valeur: String,
    modifier: Modifier,
) {
    // The shape is built once so the clip and the tinted fill below share the same rounded
    // corners.
    val forme = RoundedCornerShape(12.dp)
    // Clip runs before background so the fill stays inside the rounded corners. Padding comes
    // last, so it insets the text within the tinted area.
    Column(
        modifier = modifier
            .clip(forme)
            .background(FOND_NEUTRE)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The label is held to one line with no ellipsis, so overlong text is simply cut off.
        Text(label, color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        // The value stays on one line and ends with an ellipsis when it is wider than the tile.
        Text(
            valeur,
            color = ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/*
 * Builds the recipient header card for the incident dialog from a ResponsableGeodis, reading only
 * its nom and email fields. One rounded, outlined column stacks two rows separated by a divider: a
 * gradient row with the recipient's identity and a badge, then a plain row noting where the mail
 * was sent from. Blank fields fall back to fixed labels, so no empty text is shown.
 */
// Header block of the incident delivery dialog: the responsable's avatar,
// name and e-mail, a status badge and the line saying the mail was sent from Gmail.
@Composable
private fun EnTeteMail(responsable: ResponsableGeodis) {
    // The same shape goes to clip and border, so both rows' backgrounds and the 1dp outline share
    // the 14dp corners; clipping first keeps the row backgrounds from painting past them.
    val forme = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(forme)
            .border(1.dp, line, forme)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(primarySoft, violet.copy(alpha = 0.10f))))
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("À", modifier = Modifier.width(18.dp), color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The avatar has its own short fallback, "GEODIS", separate from the longer fallback
            // label used for the name text below.
            Avatar(responsable.nom.ifBlank { "GEODIS" }, 36.dp)
            // weight(1f) gives this column whatever width is left after the fixed label, avatar
            // and badge, so the badge stays at the row's right edge however long the name or
            // e-mail is.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    responsable.nom.ifBlank { "Responsable GEODIS" },
                    color = ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // Only the e-mail line sets an ellipsis; the name line is also limited to one line
                // but keeps the default overflow.
                Text(
                    responsable.email.ifBlank { "e-mail non renseigné" },
                    color = textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            PastilleStatut("GEODIS", primary, Color.White, false)
        }
        HorizontalDivider(color = line)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(surfaceCarte)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the text beside it carries the meaning.
            Icon(AppIcons.send, contentDescription = null, modifier = Modifier.size(14.dp), tint = textMuted)
            Text("Envoyé depuis votre boîte Gmail", color = textSecondary, fontSize = 12.sp)
        }
    }
}

/*
 * Sends an incident mail through an optional suspend sender inside a coroutine. It keeps progress
 * and error text in Compose state, so a dialog can refuse both a second send and closing while one
 * is running.
 */
// Sends the incident mail to the responsible person. Does nothing when no sender is
// available, when something blocks the send, or while a send is already running.
internal fun envoyer(
    envoyeur: (suspend (MailSortant) -> Unit)?,
    bloquant: String?,
    scope: CoroutineScope,
    envoiEnCours: MutableState<Boolean>,
    erreur: MutableState<String?>,
    responsable: ResponsableGeodis,
    listeCopies: List<String>,
    onEnvoye: () -> Unit,
    objet: MutableState<String>,
    texte: MutableState<String>
) {
    val envoyer = envoyeur ?: return
    if (bloquant != null || envoiEnCours.value) return
    // The flag is set before the launch so a repeated tap is refused at once. The finally block
    // clears it whether the send succeeds, fails or is cancelled.
    envoiEnCours.value = true; erreur.value = null
    scope.launch {
        // Cancellation is rethrown so the scope can still stop the coroutine. Any other failure
        // becomes a readable error, using the exception class name when the message is null.
        try {
            envoyer(
                MailSortant(
                    listOf(responsable.email), objet.value.trim(), texte.value.trim(),
                    listeCopies
                )
            )
            // Runs only if the sender returns without throwing.
            onEnvoye()
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            erreur.value = "Envoi impossible : ${e.message ?: e::class.simpleName}"
        } finally { envoiEnCours.value = false }
    }
}

// The dialog cannot be closed while a send is running.
private fun fermerSaufEnvoiEnCours(onDismiss: () -> Unit, envoiEnCours: MutableState<Boolean>) {
    if (!envoiEnCours.value) onDismiss()
}

/*
 * Draws the bottom row of the incident dialog and routes address field edits through one update
 * path. The footer reads the shared error and sending-state holders to choose between a warning, a
 * ready message, the send button or a progress pill. The Envoyer button's lambda hands those
 * holders, plus the subject and body holders, to envoyer. Each field setter rebuilds a
 * NouvelleAdresse from the current value with one field replaced and passes it to changerAdresse.
 */
// Footer row of the incident-delivery dialog with the status text and the cancel
// and send buttons, a recap section, and the callbacks that edit the new delivery
// address.

// Pied du dialogue : message d'état, bouton Annuler, puis Envoyer ou l'indicateur d'envoi.
@Composable
private fun RowScope.boutonsEnvoi(bloquant: String?, onDismiss: () -> Unit, envoyeur: (suspend (MailSortant) -> Unit)?, scope: CoroutineScope, responsable: ResponsableGeodis, listeCopies: List<String>, onEnvoye: () -> Unit, erreur: MutableState<String?>, envoiEnCours: MutableState<Boolean>, objet: MutableState<String>, texte: MutableState<String>) {
    // An error takes priority over the blocking reason. With erreur null and bloquant set, the
    // blocking text shows; once erreur holds a message, that message replaces it.
    val alerte = erreur.value ?: bloquant
    if (alerte != null) {
        // The colour follows erreur, not alerte, so a blocking reason alone is drawn in muted and
        // secondary tones, and only an error gets the danger colour.
        Icon(AppIcons.alert, null, Modifier.size(16.dp), tint = if (erreur.value != null) danger else textMuted)
        // weight(1f) gives the message whatever width the buttons leave, capped at two lines with
        // an ellipsis.
        Text(alerte, modifier = Modifier.weight(1f), color = if (erreur.value != null) danger else textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    } else {
        // Reached only when there is neither an error nor a blocking reason.
        Icon(AppIcons.cercleCoche, null, Modifier.size(16.dp), tint = Etat.succes)
        Text("Prêt à partir depuis votre boîte Gmail", modifier = Modifier.weight(1f), color = Etat.succes, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // Annuler stays disabled while envoiEnCours is true, so onDismiss cannot be triggered from
    // here mid-send.
    BoutonDoux("Annuler", onDismiss, couleur = textSecondary, fond = FOND_NEUTRE, enabled = !envoiEnCours.value)
    // While sending, the send button is swapped for a non-clickable pill with a spinner, so a
    // second send cannot start. RoundedCornerShape(50) means 50 percent corners.
    if (envoiEnCours.value) {
        Row(Modifier.height(44.dp).clip(RoundedCornerShape(50)).background(primarySoft).padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(16.dp), color = primary, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            Text("Envoi…", color = primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    } else {
        // Only plain parameters are keys. erreur, envoiEnCours, objet and texte are passed as
        // state holders, so their changing values need no new lambda. A new bloquant or recipient
        // list rebuilds it.
        val envoyer = remember(envoyeur, bloquant, scope, responsable, listeCopies, onEnvoye) { { envoyer(envoyeur, bloquant, scope, envoiEnCours, erreur, responsable, listeCopies, onEnvoye, objet, texte) } }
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
 * adresse1 is replaced with valeur, and every other argument goes to changerAdresse unchanged, in
 * order.
 */
private fun changerRue(adresse: MutableState<NouvelleAdresse>, texteRetouche: MutableState<Boolean>, modification: Boolean, detail: EnvoiDetail, responsable: ResponsableGeodis, texte: MutableState<String>, valeur: String) { changerAdresse(adresse, texteRetouche, modification, detail, responsable, texte, adresse.value.copy(adresse1 = valeur)) }

/**
 * Same path as changerRue, replacing only adresse2.
 */
private fun changerComplement(adresse: MutableState<NouvelleAdresse>, texteRetouche: MutableState<Boolean>, modification: Boolean, detail: EnvoiDetail, responsable: ResponsableGeodis, texte: MutableState<String>, valeur: String) { changerAdresse(adresse, texteRetouche, modification, detail, responsable, texte, adresse.value.copy(adresse2 = valeur)) }

/**
 * Same path for ville, so every field edit gets identical follow-up handling in changerAdresse.
 */
private fun changerVille(adresse: MutableState<NouvelleAdresse>, texteRetouche: MutableState<Boolean>, modification: Boolean, detail: EnvoiDetail, responsable: ResponsableGeodis, texte: MutableState<String>, valeur: String) { changerAdresse(adresse, texteRetouche, modification, detail, responsable, texte, adresse.value.copy(ville = valeur)) }

/*
 * Shows a read-only tile with the recipient's name, followed by editable fields for a replacement
 * address. Every field reads from one shared MutableState<NouvelleAdresse>. Each edit goes through
 * changerAdresse together with the retouch text, the free text, the modification flag, the
 * shipment detail and the responsible party.
 */
/**
 * The caller owns every state passed in, so edits persist when this function recomposes. It must
 * be called inside a Column.
 */
@Composable
private fun ColumnScope.ContenuAdresse(
    detail: EnvoiDetail,
    modification: Boolean,
    responsable: ResponsableGeodis,
    adresse: MutableState<NouvelleAdresse>,
    texteRetouche: MutableState<Boolean>,
    texte: MutableState<String>
) {
    // On ne change pas le destinataire : champ informatif (non modifiable).
    TuileInfo("Destinataire (inchangé)", detail.destinataire?.nom ?: "—", Modifier.fillMaxWidth())

    // Reading adresse.value here subscribes this composable to it, so the fields redraw after each
    // change. The snapshot is only used for display.
    val actuelle = adresse.value
    // Chaque saisie repart de l'adresse courante au moment du changement.
    Champ("Adresse", actuelle.adresse1, { changerRue(adresse, texteRetouche, modification, detail, responsable, texte, it) }, Modifier.fillMaxWidth(), placeholder = "N° et rue", icone = AppIcons.pin)
    Champ("Complément (facultatif)", actuelle.adresse2, { changerComplement(adresse, texteRetouche, modification, detail, responsable, texte, it) }, Modifier.fillMaxWidth(), placeholder = "Bâtiment, étage, lieu-dit…")
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The row gives 40% of its width to the postal code and 60% to the city, and the postal
        // code is capped at 10 characters.
        Champ("Code postal", actuelle.codePostal, { changerAdresse(adresse, texteRetouche, modification, detail, responsable, texte, adresse.value.copy(codePostal = it)) }, Modifier.weight(0.4f), maxLength = 10)
        Champ("Ville", actuelle.ville, { changerVille(adresse, texteRetouche, modification, detail, responsable, texte, it) }, Modifier.weight(0.6f))
    }
    Champ("Précisions (facultatif)", actuelle.commentaire, { changerAdresse(adresse, texteRetouche, modification, detail, responsable, texte, adresse.value.copy(commentaire = it)) }, Modifier.fillMaxWidth(), placeholder = "Horaires, contact sur place…")
}

/*
 * Renders the incident form body and keeps its shared MutableState fields in step with user input.
 * The composable always shows the shipment section and adds the new address section only when
 * modification is true, handing the same adresse, texte and texteRetouche states down to that
 * content. The change handlers write input straight into those states. texteChanged also flags the
 * text as hand-edited, while resetTexte clears that flag and rebuilds subject and text from
 * mailAuto.
 */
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
            SectionRecapEnvoi(detail)
        }

        // When modification is false the address section is not composed at all, so its content
        // neither reads nor writes adresse.
        if (modification) {
            SectionFiche(
                "Nouvelle adresse de livraison",
                AppIcons.pin,
                primary,
                Modifier.fillMaxWidth(),
                "Même destinataire, livré à l'adresse ci-dessous.",
            ) {
                ContenuAdresse(detail, modification, responsable, adresse, texteRetouche, texte)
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

/*
 * Builds the "Aperçu du mail" card of the incident dialog: a section whose column shows the mail
 * header, the copy, subject and message fields, and a signature notice. All values live in
 * caller-owned MutableState holders, read through their values and written through the
 * *Changed helpers. Edits to the message go through texteChanged together with texteRetouche, and
 * that flag decides whether the reset button appears.
 */
// Contenu de la section Aperçu : en-tête du mail + tous les champs.
@Composable
private fun ColumnScope.apercuMailContent(resp: ResponsableGeodis, copies: MutableState<String>, objet: MutableState<String>, texte: MutableState<String>, texteRetouche: MutableState<Boolean>, envoiEnCours: MutableState<Boolean>, estEnModeModification: Boolean, detail: EnvoiDetail, adresse: MutableState<NouvelleAdresse>) {
    EnTeteMail(resp)
    Champ(
        "Copie à (facultatif)",
        copies.value,
        { copiesChanged(copies, it) },
        m = Modifier.fillMaxWidth(),
        icone = AppIcons.ajoutPersonne,
        placeholder = "adresse@exemple.fr",
    )
    Champ("Objet", objet.value, { objetChanged(objet, it) }, m = Modifier.fillMaxWidth(), icone = AppIcons.etiquette)
    // The last argument is the negation of envoiEnCours, so it is true only while no send is
    // marked as in progress.
    ChampMessage(texte.value, { texteChanged(texte, texteRetouche, it) }, !envoiEnCours.value)

    ligneSignature(resp, objet, texte, texteRetouche, estEnModeModification, detail, adresse)
}

// Mention de signature ajoutée automatiquement + accès rapide au texte d'origine si retouché.
@Composable
private fun ligneSignature(resp: ResponsableGeodis, objet: MutableState<String>, texte: MutableState<String>, texteRetouche: MutableState<Boolean>, estEnModeModification: Boolean, detail: EnvoiDetail, adresse: MutableState<NouvelleAdresse>) {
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
        if (texteRetouche.value) {
            // resetTexte receives the mode, detail, responsable and address as well as the text,
            // subject and flag states, so both the message and the subject can be rebuilt.
            BoutonDoux("Texte d'origine", { resetTexte(texteRetouche, estEnModeModification, detail, resp, adresse, texte, objet) },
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
    adresse: MutableState<NouvelleAdresse>,
    m: Modifier,
) {
    SectionFiche("Aperçu du mail", AppIcons.mail, violet, m) {
        // apercuMailContent is a ColumnScope extension, so it can only be called from this content
        // lambda's column receiver.
        apercuMailContent(resp, copies, objet, texte, texteRetouche, envoiEnCours, estEnModeModification, detail, adresse)
    }
}

/*
 * Builds the body of an incident email dialog. The left half holds the shipment section and, for a
 * modification, the new address (corpsIncident). The right half is the mail preview
 * (apercuMailSection): the header with the responsable, the fields for copies, subject and body
 * text. Every edit is written straight into the MutableState holders passed in, so the caller owns
 * the values and reads them back. Nothing is sent from here.
 */
// Layout of the incident dialog: the two halves are placed side by side when the
// available width is large, and stacked otherwise.
@Composable
private fun ColumnScope.corpsDialogue(
    modification: Boolean,
    detail: EnvoiDetail,
    responsable: ResponsableGeodis,
    adresse: MutableState<NouvelleAdresse>,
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
            corpsIncident(modification, detail, responsable, adresse, texteRetouche, texte, modifier)
        }
        val droiteContent: @Composable (Modifier) -> Unit = { modifier ->
            apercuMailSection(responsable, copies, objet, texte, texteRetouche, envoiEnCours, modification, detail, adresse, modifier)
        }
        if (sideBySide) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights split the width left after the 14dp gap in a 45/55 ratio: at 1014dp,
                // the 1000dp remaining gives 450dp to the left and 550dp to the right.
                Column(Modifier.weight(0.90f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    gaucheContent(Modifier.fillMaxWidth())
                    // Side by side, the left half ends with a large mail icon.
                    boiteMail()
                }
                droiteContent(Modifier.weight(1.10f))
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // In stacked mode both halves take the full width, with the shipment half placed
                // above the mail fields.
                gaucheContent(Modifier.fillMaxWidth())
                champsMailEmpiles(modification, detail, responsable, adresse, texteRetouche, texte, copies, objet, Modifier.fillMaxWidth())
            }
        }
    }
}

/*
 * Mail fields of the stacked (narrow) dialog: the sender address from the responsable, then plain
 * fields for copies, subject and body text, the body kept in a bounded scrolling box. Every edit is
 * written straight into the MutableState holders passed in; nothing is sent from here.
 */
@Composable
private fun champsMailEmpiles(
    modification: Boolean,
    detail: EnvoiDetail,
    responsable: ResponsableGeodis,
    adresse: MutableState<NouvelleAdresse>,
    texteRetouche: MutableState<Boolean>,
    texte: MutableState<String>,
    copies: MutableState<String>,
    objet: MutableState<String>,
    modifier: Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Envoyer depuis :", fontWeight = FontWeight.Bold)
        // The sender address is shown as plain text and cannot be edited in this dialog.
        Text(responsable.email)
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
        ligneSignature(responsable, objet, texte, texteRetouche, modification, detail, adresse)
    }
}

/*
 * Wraps a caller-supplied message input in a full-width frame at least 300 dp tall. Colours and
 * focus arrive as the values ChampMessage reads from its animated states, so the frame is redrawn
 * when they change.
 */
// Framed box drawn around the message input; the border thickens while the field has focus.
@Composable
private fun champMessageBox(
    forme: CornerBasedShape,
    fond: Color,
    focus: Boolean,
    bordure: Color,
    saisie: @Composable () -> Unit,
) {
    // Order matters: clip precedes background so the fill stays inside the shape, the border
    // reuses that shape, and padding comes last to inset content 14 dp inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 300.dp)
            .clip(forme)
            .background(fond)
            .border(
                width = if (focus) 2.dp else 1.dp,
                color = bordure,
                shape = forme,
            )
            .padding(14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Top-start alignment keeps short text at the upper left of the tall area rather than
        // centred.
        saisie()
    }
}

/*
 * Builds the editable message field of a delivery incident dialog and keeps its mail text in step
 * with the chosen address. ChampMessage only draws the field and passes edits out through
 * onChange. changerAdresse writes the new address into shared state and, while the texteRetouche
 * flag is false, replaces the text with the body built by mailAuto. mailAuto builds a modification
 * mail from the current address or a default delivery mail that does not use it.
 */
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
        // below (champMessageBox) supplies both.
        BasicTextField(
            value = valeur,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = textDark, lineHeight = 20.sp),
            interactionSource = interactions,
            cursorBrush = SolidColor(primary)
        ) { saisie ->
            // The inner text field must be called exactly once inside the decoration box, or
            // no editable text appears.
            champMessageBox(forme, fond, focus, bordure, saisie)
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

// A fixed 210dp light grey rounded box with the icon centred in it; it has no
// input or click handling.
@Composable
private fun boiteMail() {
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
