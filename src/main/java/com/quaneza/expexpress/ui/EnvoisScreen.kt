/*
 * Écran « Mes envois » (EnvoisScreen) et rappel de validation (RappelValidationDialog).
 *
 * Holds fixed dp widths and spacing for the envois screen layout, and maps a date string to a day
 * label by exact comparison with dateIso results, falling back to a capitalized dateLongue.
 *
 * Shows the list of the user's shipments, built from vm.envois and narrowed by the local search
 * text, filter, period and multiple selection. Each recomposition derives the list in steps:
 * shipments to watch, shipments within the period, then the list that also passes the filter and
 * search. The selection is kept as raw tracking numbers and trimmed against current shipments
 * before every use. An empty store shows only the header on a scrolling screen, while a non-empty
 * one fills the slots of DispositionEnvois. Deletion waits on a dialog, which then passes the
 * trimmed selection to the view model.
 *
 * Les actions de l'écran appellent chacune le membre d'AppViewModel qui les fait :
 * validerEnvois, imprimerEtiquettes, supprimerEnvois, oublierEnvoi, modifierEnvoi, refaireEnvoi,
 * afficherSuivi, afficherPreuveLivraison, exporterEnvois, actualiserStatuts, synchroniserEnvois ;
 * l'écriture au destinataire passe par UriHandler.ecrireAuDestinataire.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.Ecran
import com.quaneza.expexpress.EcranDefilant
import com.quaneza.expexpress.icone
import com.quaneza.expexpress.data.EnvoiASurveiller
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.data.dateLongue
import com.quaneza.expexpress.data.ecrireAuDestinataire
import com.quaneza.expexpress.data.envoisASurveiller
import com.quaneza.expexpress.data.estStatutAnomalie
import kotlin.math.roundToLong

// ── Modèle ──────────────────────────────────────────────────────────────────────

// Top-level declarations of the envois screen: layout widths as dp constants and a helper
// that turns a date string into a French day label.

/** Largeur du panneau latéral. */
private val LARGEUR_PANNEAU_COTE = 300.dp

/** Largeur minimale du tableau. */
private val LARGEUR_MIN_TABLEAU = 700.dp

/**
 * Largeur à partir de laquelle le panneau latéral s'affiche à côté de la liste : à 1000.dp, le
 * panneau de 300.dp laisse 684.dp à la liste.
 */
private val LARGEUR_DEUX_COLONNES = 1000.dp

/**
 * Largeur à partir de laquelle DispositionEnvoisLarge remplace EnvoisContenuBoite : à 1200.dp, la
 * colonne latérale reçoit 536.dp et la carte de liste 644.dp.
 */
private val LARGEUR_DISPOSITION_LARGE = 1200.dp

// Largeurs fixes des colonnes du tableau.
private val LARGEUR_COLONNE_STATUT = 130.dp
/**
 * The header row ends with an empty spacer of this width, so that it lines up with the actions
 * column (two 32dp buttons and the space between them).
 */
private val LARGEUR_COLONNE_ACTIONS = 76.dp
/**
 * The header row starts with an empty spacer of this width, so that it lines up with the checkbox
 * column.
 */
private val LARGEUR_CASE = 48.dp

// Espacement horizontal entre les colonnes du tableau.
private val ESPACE_COLONNES = 12.dp
private val LARGEUR_LISERE = 4.dp

/** Libellé français du jour (relatif à « aujourd'hui » quand c'est le cas). */
private fun libelleJour(date: String): String = when (date) {
    // Only exact string equality matches, so the input must be formatted like dateIso's output.
    dateIso() -> "Aujourd'hui"
    dateIso(-1) -> "Hier"
    dateIso(1) -> "Demain"
    else -> dateLongue(date).replaceFirstChar { it.uppercase() }
}

// ── Écran ───────────────────────────────────────────────────────────────────────

/** "Mes expéditions" : liste des envois avec recherche, filtres, période et sélection multiple. */
@Composable
fun EnvoisScreen(vm: AppViewModel) {
    val uriHandler = LocalUriHandler.current
    // Holds checked tracking numbers (noSuivi), which may still name shipments that no longer
    // exist; only the trimmed selection below is read or acted on.
    // La sélection repart à vide à chaque changement de vm.occupe.
    val selectionBruteState = remember(vm.occupe) { mutableStateOf(emptySet<String>()) }
    var selectionBrute by selectionBruteState
    // The delete confirmation is keyed on vm.occupe too, so each time an operation starts or ends
    // it is recreated as false.
    val confirmerSuppressionState = remember(vm.occupe) { mutableStateOf(false) }
    var confirmerSuppression by confirmerSuppressionState
    val rechercheState = remember { mutableStateOf("") }
    val recherche by rechercheState
    val filtreState = remember { mutableStateOf(Filtre.TOUS) }
    val filtre by filtreState
    val periodeState = remember { mutableStateOf(Periode.TOUT) }
    val periode by periodeState
    val envois = vm.envois
    // Recomputed only when envois changes, so the watch list is not rebuilt on every keystroke in
    // the search field.
    val aSurveiller = remember(envois) { envoisASurveiller(vm.envois) }
    // Tracking numbers of watched shipments as a set, so filter.garde and the footer can test
    // membership directly.
    val surveilles = remember(aSurveiller) { aSurveiller.map { it.envoi.noSuivi }.toSet() }
    // Ne garde que les cases des envois encore connus (pas de sélection d'un envoi effacé).
    val selection = selectionBrute.filter { sel -> vm.envois.any { it.noSuivi == sel } }.toSet()
    // Envois partis dans la période choisie (sans limite de jours : tous).
    val dansPeriode = vm.envois.filter { e ->
        periode.jours?.let { e.dateDepart >= dateIso(-it) } ?: true
    }
    // Null fields are dropped by listOfNotNull before matching, and a blank search keeps every
    // shipment the filter accepts; for example "lyon" matches a recipient city of "Lyon" because
    // case is ignored.
    val liste = dansPeriode.filter { e ->
        filtre.garde(e, surveilles)
            && (recherche.isBlank() || listOfNotNull(e.noSuivi, e.noRecepisse, e.reference1,
                    e.destinataire.nom, e.destinataire.ville)
                .any { it.contains(recherche, ignoreCase = true) })
    }
    // Toggles a group as a whole: with selection {A}, passing [A, B] gives {A, B}, and passing [A,
    // B] again gives {}. Keyed on selection so the lambda reads the current trimmed set, which
    // means stale numbers are dropped on the next write, and on the state it writes, which is new
    // after each action.
    val selectionner: (Collection<String>) -> Unit = remember(selection, selectionBruteState) {
        { nos ->
            // Tous déjà cochés : on les décoche, sinon on les ajoute.
            selectionBrute = selection.let { actuelle ->
                if (nos.all { it in actuelle }) actuelle - nos.toSet() else actuelle + nos
            }
        }
    }
    // Read once and shared by the header, content, bar and footer so every part agrees on compact
    // mode.
    val compact = LocalCompact.current

    // Kept as a lambda so the same header serves both the empty screen and the full layout;
    // EnTeteEnvois gets the filtered list, not the whole store.
    val enTete: @Composable () -> Unit = {
        EnTeteEnvois(vm, compact, liste)
    }

    // Tested on the full store rather than the filtered list, so a search or filter that matches
    // nothing still keeps the normal layout and its controls.
    if (vm.envois.isEmpty()) {
        EcranDefilant {
            contenuEcran(enTete, compact, vm, this)
        }
    } else {
        // Six composable slots are passed in order; the fifth receives the table layout flag,
        // which is only forwarded to EnvoisScreenColumn.
        DispositionEnvois(
            enTete,
            { bandeauErreur(vm) },
            {
                EnvoisContent(
                    compact, selection, rechercheState, dansPeriode, surveilles,
                    filtreState, periodeState, vm, selectionBruteState, confirmerSuppressionState,
                )
            },
            { EnTeteTableauEnvois() },
            { tableau ->
                EnvoisScreenColumn(vm, selection, liste, compact, selectionner, selectionBruteState, uriHandler, tableau)
            },
            {
                // The footer works from the period-filtered shipments and the full watch list, not
                // from the searched list.
                contenuPanneauLateral(
                    vm, dansPeriode, surveilles, aSurveiller, filtreState, periodeState, selectionner,
                )
            },
        )
    }

    // Confirmation avant suppression des envois sélectionnés.
    if (confirmerSuppression) {
        // Placed outside both branches so it can open over either layout; the title counts the
        // trimmed selection. Confirming deletes and then closes, while dismissing only closes and
        // leaves the selection unchanged.
        AlertDialog(
            onDismissRequest = { confirmerSuppression = false },
            confirmButton = { boutonSupprimer(confirmerSuppressionState, vm, selection) },
            dismissButton = { boutonAnnuler(confirmerSuppressionState) },
            icon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
            title = {
                // En mode compact, le titre court compte les envois sans accord du singulier.
                if (compact) texteConfirmation(selection)
                else Text(
                    if (selection.size == 1) "Supprimer cet envoi ?"
                    else "Supprimer ${selection.size} envois ?",
                    fontWeight = FontWeight.SemiBold,
                )
            },
            text = {
                Text(
                    "Il est supprimé chez GEODIS, puis disparaît de la liste et de l'historique.",
                )
            },
            shape = MaterialTheme.shapes.extraLarge,
        )
    }
}

/*
 * Compose parts for a shipments screen. The content section passes the caller's filter and period
 * state into an overview, quick actions and a watch card. The delete and cancel buttons both clear
 * one shared confirmation flag. A draw helper paints a left stripe. A scrolling layout stacks a
 * header, a banner and one card that holds the filters and the list.
 */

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

/** Liseré de couleur dessiné derrière le contenu, le long du bord gauche. */
private fun Modifier.lisere(couleur: Color): Modifier =
    drawBehind { lisereDessin(couleur, this) }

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

// ── Disposition ─────────────────────────────────────────────────────────────────

/*
 * Arranges the shipments screen and draws the header row of its table. DispositionEnvois takes
 * each part of the screen as a composable slot and places it. In compact mode, read from
 * LocalCompact, everything stacks inside one scrolling screen. Otherwise a padded full-size column
 * hands its remaining height to the list card and a side column, arranged according to the
 * available width. The Boolean given to defilant is true when the list uses the table layout and
 * false for the stacked list layout.
 */

// Disposition défilante en mode compact, sinon en colonne occupant tout l'écran.
@Composable
private fun DispositionEnvois(
    enTete: @Composable () -> Unit,
    bandeau: @Composable () -> Unit,
    filtres: @Composable ColumnScope.() -> Unit,
    enTeteTableau: @Composable () -> Unit,
    defilant: @Composable ColumnScope.(Boolean) -> Unit,
    cote: @Composable ColumnScope.() -> Unit,
) {
    // This flag alone chooses between the scrolling layout and the full-height layout.
    val compact = LocalCompact.current
    if (compact) {
        EcranDefilant {
            // The compact branch never calls enTeteTableau nor cote, so the list shows below the
            // filters with no column header.
            ecranDefilantContenu(enTete, bandeau, filtres, defilant)
        }
    } else {
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = 32.dp, top = 24.dp, end = 32.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            enTete()
            bandeau()
            // Through weight(1f), this box takes the height left after the header and the banner,
            // and its maxWidth chooses the arrangement.
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                // From LARGEUR_DISPOSITION_LARGE on, the side column moves to the left of a card
                // that always shows the table; below it, the list card keeps the panel on its right.
                if (maxWidth >= LARGEUR_DISPOSITION_LARGE) {
                    DispositionEnvoisLarge(
                        { Column(Modifier.fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(20.dp), content = cote) },
                        filtres,
                        enTeteTableau,
                        // The card bounds the list, so it scrolls by itself, in table rows under
                        // the table header.
                        { _ -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { defilant(true) } },
                    )
                } else {
                    EnvoisContenuBoite(cote, filtres, enTeteTableau, defilant)
                }
            }
        }
    }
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
        HorizontalDivider(color = line)
        // The list slot always receives false here.
        defilant(false)
    }
}

/*
 * Lays out the shipments screen from the width measured by the enclosing BoxWithConstraints,
 * deciding whether a fixed-width side column appears and whether the list card uses a table
 * layout. All content arrives as caller-supplied slots; this code only places them and passes the
 * table flag on to carteListeContent.
 */

// Layout of the envois screen: the list card, with a side column beside it
// when the available width allows two columns.
@Composable
private fun BoxWithConstraintsScope.EnvoisContenuBoite(
    cote: @Composable ColumnScope.() -> Unit,
    filtres: @Composable ColumnScope.() -> Unit,
    enTeteTableau: @Composable () -> Unit,
    defilant: @Composable ColumnScope.(Boolean) -> Unit,
) {
    val avecCote = maxWidth >= LARGEUR_DEUX_COLONNES
    // Subtracting 16.dp matches the Row spacing, so this is the width the weighted card really
    // gets; for example, 1000.dp wide with a 300.dp panel leaves 684.dp.
    val largeurListe = if (avecCote) maxWidth - LARGEUR_PANNEAU_COTE - 16.dp else maxWidth
    // The table test uses the list width after the panel is removed, so a wide screen showing the
    // panel can still fall back to the compact list.
    val avecTableau = largeurListe >= LARGEUR_MIN_TABLEAU

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Liste principale.
        CarteListe(modifier = Modifier.weight(1f).fillMaxHeight()) {
            carteListeContent(
                filtres = filtres,
                tableau = avecTableau,
                enTeteTableau = enTeteTableau,
                defilant = defilant,
            )
        }

        if (avecCote) {
            // The vertical scroll lets side content taller than the screen scroll on its own,
            // separately from the list card.
            Column(
                modifier = Modifier
                    .width(LARGEUR_PANNEAU_COTE)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                cote()
            }
        }
    }
}

/*
 * Lays out a list card as a padded filter area, a divider, an optional table header and a
 * scrolling body that fills the remaining height. The tableau flag both shows the header and is
 * passed to the body, so the two stay in step.
 */
@Composable
private fun ColumnScope.carteListeContent(
    filtres: @Composable ColumnScope.() -> Unit,
    tableau: Boolean,
    enTeteTableau: @Composable () -> Unit,
    defilant: @Composable ColumnScope.(Boolean) -> Unit
) {
    // Filtres en haut, puis l'en-tete du tableau (si affiche) et le contenu defilant qui occupe
    // tout l'espace restant de la carte.
    Column(
        Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        filtres()
    }
    HorizontalDivider(color = line)
    // The header sits outside the scrolling column, so it stays fixed while the rows scroll.
    if (tableau) enTeteTableau()
    // weight(1f) gives the body all the height left after the filters and header, and the
    // remembered scroll state keeps its position across recompositions.
    Column(
        Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
    ) { defilant(tableau) }
}

// En-tête du tableau des envois, suivi d'un séparateur.
@Composable
internal fun EnTeteTableauEnvois() {
    // The weights 2.4, 1.5, 1.0 and 0.9 share what remains after the 16dp of padding, the fixed
    // 254dp of widths and the six 12dp spaces. On a 1000dp row that leaves 658dp, so Destinataire
    // gets 658 × 2.4/5.8 ≈ 272dp.
    Row(
        Modifier.fillMaxWidth().background(tableHeaderBg).padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ESPACE_COLONNES),
    ) {
        Spacer(Modifier.width(LARGEUR_CASE))
        CelluleEnTete("Destinataire", Modifier.weight(2.4f))
        CelluleEnTete("N° de suivi", Modifier.weight(1.5f))
        CelluleEnTete("Référence", Modifier.weight(1.0f))
        CelluleEnTete("Colis", Modifier.weight(0.9f))
        CelluleEnTete("Statut", Modifier.width(LARGEUR_COLONNE_STATUT))
        Spacer(Modifier.width(LARGEUR_COLONNE_ACTIONS))
    }
    HorizontalDivider(color = line)
}

// ── En-tête, écran vide, bandeau d'erreur ───────────────────────────────────────

/**
 * Header for the shipments screen; compact mode shortens the refresh label and hides the
 * new-shipment button.
 */
@Composable
private fun EnTeteEnvois(vm: AppViewModel, compact: Boolean, liste: List<EnvoiLocal>) {
                // The subtitle mentions every post only when vm.settings.envoisPartages is set.
                EnTete(
                    "Mes envois",
                    if (vm.settings.envoisPartages) {
                        "Les expéditions de tous les postes : validez, imprimez, suivez."
                    } else "Validez, imprimez et suivez vos expéditions.",
                    Ecran.ENVOIS.icone
                ) {
                    // Shown only when shipments exist and zoomConfigure is set; while a refresh
                    // runs, the label changes and the button is disabled, so a second refresh
                    // cannot start from here.
                    if (vm.envois.isNotEmpty() && vm.settings.zoomConfigure) {
                        BoutonDoux(
                            if (vm.actualisationStatuts) "Actualisation…" else if (compact) "Statuts" else "Actualiser les statuts",
                            { vm.actualiserStatuts(true) },
                            icone = AppIcons.actualiser,
                            hauteur = 44.dp,
                            enabled = !vm.actualisationStatuts
                        )
                    }
                    // Visibility depends on vm.envois, but the action exports the passed liste, so
                    // an empty liste leaves the button visible yet disabled, as does vm.occupe.
                    if (vm.envois.isNotEmpty()) BoutonDoux(
                        "Exporter",
                        { vm.exporterEnvois(liste) },
                        icone = AppIcons.telecharger,
                        hauteur = 44.dp,
                        enabled = !vm.occupe && liste.isNotEmpty()
                    )
                    // Resets the form before switching screens, so the new shipment starts from a
                    // fresh form.
                    if (!compact) BoutonDegrade("Nouvel envoi", { vm.reinitialiserFormulaire(); vm.ecran = Ecran.NOUVEL_ENVOI }, icone = AppIcons.camion)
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

/*
 * Builds parts of the shipments screen in Compose: an empty-state body, an error banner driven by
 * the view model, and a flow row of filter and period chips. Selection and search live in
 * MutableState holders owned by the caller, and chip clicks write straight into them, so the
 * caller recomposes with the new choice. The banner shows only while the view model holds a
 * history error.
 */

/**
 * Draws the caller's header above the empty state; when present, the action lambda renders
 * BoutonNouvelEnvoi with the same view model.
 */
@Composable
private fun contenuEcran(
    enTete: @Composable () -> Unit,
    compact: Boolean,
    vm: AppViewModel,
    colonne: ColumnScope,
) {
    enTete()
    // En mode compact, l'état vide ne propose pas d'action.
    EtatVide(
        icone = AppIcons.camion,
        titre = "Le camion est vide",
        texte = "Les envois que vous créez apparaissent ici. Vous pourrez les valider en lot et réimprimer leurs étiquettes.",
        action = if (compact) null else ({ BoutonNouvelEnvoi(vm) }),
    )
}

/** Bandeau affiché tant que le chargement de l'historique est en erreur. */
@Composable
private fun bandeauErreur(vm: AppViewModel) {
    // With let, nothing is drawn while erreurHistorique is null; otherwise the message is the
    // error string itself.
    vm.erreurHistorique?.let { erreur ->
        Surface(shape = MaterialTheme.shapes.large, color = Etat.attentionFond) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(AppIcons.horsLigne, contentDescription = null, tint = Etat.attention)
                // Weight 1f gives the message the leftover width, keeping the button pinned to
                // the right edge.
                Text(
                    text = erreur,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The view model clears the error itself once a synchronisation succeeds, so the
                // button retries rather than hiding the banner.
                TextButton(onClick = { vm.synchroniserEnvois() }) { Text("Réessayer") }
            }
        }
    }
}

// ── Recherche, filtres et barre de sélection ────────────────────────────────────

/*
 * Builds the shipments screen: a search bar, a row of filters, and an action bar that slides in
 * while at least one shipment is selected. EnvoisScreen owns all the state (search text, filter,
 * period, selection, delete confirmation) and passes the holders down, so EnvoisContent and its
 * children read and write the same values. The actions call AppViewModel, and vm.occupe drives
 * both the disabled buttons and the reset of the remembered selection. The select-all button fills
 * the selection from vm.envoisAValider.
 */

/**
 * Holds no state of its own. Every change is written back through the MutableState holders owned
 * by EnvoisScreen.
 */
@Composable
private fun ColumnScope.EnvoisContent(
    compact: Boolean,
    selection: Set<String>,
    recherche: MutableState<String>,
    dansPeriode: List<EnvoiLocal>,
    surveilles: Set<String>,
    filtre: MutableState<Filtre>,
    periode: MutableState<Periode>,
    vm: AppViewModel,
    selectionBrute: MutableState<Set<String>>,
    confirmerSuppression: MutableState<Boolean>
) {
    // Recherche.
    BarreRecherche(
        query = recherche.value,
        onChange = { saisirRecherche(recherche, it) },
        label = if (compact) "N° de suivi, destinataire…" else "N° de suivi, référence, destinataire, ville…",
        modifier = Modifier.fillMaxWidth()
    )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Gets the period-filtered list and the watched numbers, along with both filter holders,
        // so it can read and change filtre and periode.
        filtresEtPeriodes(dansPeriode, surveilles, filtre, periode)
    }

// Barre d'actions multi-envois : apparaît dès qu'un ou plusieurs envois
// sont sélectionnés.
    AnimatedVisibility(visible = selection.isNotEmpty()) {
        Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.primaryContainer) {
            // The compact mode shows a fixed row of icons. The other mode lays the actions out in
            // a wrapping FlowRow.
            if (compact && vm.envois.any { it.noSuivi in selection && !it.valide }) {
                // Tant que la sélection compte des envois à valider, le bouton Valider prend
                // toute une seconde ligne.
                BarreSelectionDeuxLignes(
                    nb = selection.size,
                    occupe = vm.occupe,
                    onFermer = {
                        selectionBrute.value = emptySet()
                    },
                    onValider = { vm.validerEnvois(selection.toList()) },
                    onEtiquettes = { vm.imprimerEtiquettes(selection.toList(), false) },
                    onImprimer = { vm.imprimerEtiquettes(selection.toList(), true) },
                    onSupprimer = { confirmerSuppression.value = true },
                )
            } else if (compact) {
                // The callbacks turn the selection into a list at click time. The two print
                // callbacks differ only in the Boolean sent to imprimerEtiquettes. Delete only
                // raises the confirmation flag and does not delete anything here.
                BarreSelectionCompacte(
                    selectionCount = selection.size,
                    occupe = vm.occupe,
                    onReset = {
                        selectionBrute.value = emptySet()
                    },
                    onValider = { vm.validerEnvois(selection.toList()) },
                    onImprimer = { vm.imprimerEtiquettes(selection.toList(), true) },
                    onImprimerAvecVisu = { vm.imprimerEtiquettes(selection.toList(), false) },
                    onSuppression = {
                        confirmerSuppression.value = true
                    }
                )
            } else {
                FlowRow(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    // Gets the raw selection holder and the confirmation flag, so it can change
                    // both directly.
                    envoisActions(selection, vm, selectionBrute, confirmerSuppression)
                }
            }
        }
    }
}

/**
 * Assigning value replaces the whole search text, and composables reading this state recompose.
 */
private fun saisirRecherche(recherche: MutableState<String>, texte: String) {
    recherche.value = texte
}

/*
 * Builds the action row for the current selection of envoi tracking numbers; every button hands
 * the selection to AppViewModel, and the buttons are disabled while vm.occupe is true.
 */
// Action row of the envois screen: the selection summary, the icon button and the buttons
// that validate, print, export and delete the selected envois.
@Composable
private fun FlowRowScope.envoisActions(
    selection: Set<String>, vm: AppViewModel,
    selectionBrute: MutableState<Set<String>>,
    confirmerSuppression: MutableState<Boolean>
) {
    // Clearing writes an empty set to the shared raw selection state, so every composable reading
    // it recomposes with nothing selected.
    IconButton(onClick = { selectionBrute.value = emptySet() }, content = { Icon(AppIcons.fermer, null) })
    // The lambdas below capture this list, so each action uses the selection as of the latest
    // composition.
    val sel = selection.toList()
    // Tracking numbers with no matching envoi are dropped here; for example, three selected ids
    // with two matches holding 2 and 4 colis show "3 sélectionné(s) · 6 colis".
    val choisis = vm.envois.filter { it.noSuivi in selection }
    Text("${selection.size} sélectionné(s) · ${choisis.sumOf { it.nbColis }} colis", modifier = Modifier.align(Alignment.CenterVertically), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.width(8.dp))
    BoutonDegrade("Valider", { vm.validerEnvois(sel) }, modifier = Modifier.align(Alignment.CenterVertically), icone = AppIcons.cercleCoche, hauteur = 36.dp, enabled = !vm.occupe)
    // Both label buttons call the same method, and only the boolean differs: false here, true for
    // Imprimer.
    BoutonDoux("Voir les étiquettes", { vm.imprimerEtiquettes(sel, false) }, modifier = Modifier.align(Alignment.CenterVertically), icone = AppIcons.file, hauteur = 36.dp, fond = surfaceCarte, enabled = !vm.occupe)
    BoutonDoux("Imprimer", { vm.imprimerEtiquettes(sel, true) }, modifier = Modifier.align(Alignment.CenterVertically), icone = AppIcons.printer, hauteur = 36.dp, fond = surfaceCarte, enabled = !vm.occupe)
    // Export receives the matched envoi objects rather than the id list.
    BoutonDoux("Exporter", { vm.exporterEnvois(choisis) }, modifier = Modifier.align(Alignment.CenterVertically), icone = AppIcons.telecharger, hauteur = 36.dp, fond = surfaceCarte, enabled = !vm.occupe)
    // This button deletes nothing; it only sets the confirmation flag to true.
    BoutonDoux("Supprimer", { confirmerSuppression.value = true }, modifier = Modifier.align(Alignment.CenterVertically), icone = AppIcons.trash, couleur = danger, fond = dangerSoft, hauteur = 36.dp, enabled = !vm.occupe)
}

/** Pastilles de filtre (avec leur nombre d'envois), séparateur, puis pastilles de période. */
@Composable
private fun FlowRowScope.filtresEtPeriodes(
    dansPeriode: List<EnvoiLocal>,
    surveilles: Set<String>,
    filtre: MutableState<Filtre>,
    periode: MutableState<Periode>,
) {
    // Every count uses the same period-limited list, so with 5 shipments in the period of which 2
    // pass garde, the chip reads "libelle (2)" whatever filter is active.
    Filtre.entries.forEach { f ->
        val nb = dansPeriode.count { f.garde(it, surveilles) }
        // « À surveiller » reste masqué s'il est vide, sauf s'il est sélectionné.
        if (f == Filtre.A_SURVEILLER && nb == 0 && filtre.value != f) return@forEach
        FiltrePastille(
            "${f.libelle} ($nb)",
            filtre.value == f,
            { filtre.value = f },
            f.teinte,
            f != Filtre.TOUS,
        )
    }
    // A 1 by 22 dp bar in the line colour, vertically centred, separates filters from periods.
    Box(
        Modifier
            .align(Alignment.CenterVertically)
            .padding(horizontal = 4.dp)
            .size(1.dp, 22.dp)
            .background(line)
    )
    // Period chips show no count and always use the ink tint.
    Periode.entries.forEach { p ->
        FiltrePastille(
            p.libelle,
            periode.value == p,
            { periode.value = p },
            ink,
            false,
        )
    }
}

/*
 * Draws a compact selection bar: the selected count, then one icon button per action. The caller
 * owns all state, passing the count, a busy flag and one callback per action, and the bar only
 * forwards clicks.
 */

/**
 * selectionCount is printed as given, so zero shows "0 sélec."; hiding the bar when nothing is
 * selected is up to the caller.
 */
@Composable
private fun BarreSelectionCompacte(
    selectionCount: Int,
    occupe: Boolean,
    onReset: () -> Unit,
    onValider: () -> Unit,
    onImprimer: () -> Unit,
    onImprimerAvecVisu: () -> Unit,
    onSuppression: () -> Unit
) {
    // SpaceEvenly spreads the counter and the buttons across the full width.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SelectionBarNumber(selectionCount)
        // Reset ignores occupe, so selection mode can always be left, even while an action is
        // running.
        IconActionButton("Réinitialiser la sélection", Icons.Default.RestartAlt, onReset)
        // Valider and Imprimer are turned off while vm.occupe is true. Reset and the PDF button
        // keep the default enabled = true.
        IconActionButton("Valider", Icons.Default.CheckCircle, onValider, enabled = !occupe)
        IconActionButton("Imprimer", Icons.Default.Print, onImprimer, enabled = !occupe)
        IconActionButton("Voir les étiquettes", Icons.Default.PictureAsPdf, onImprimerAvecVisu)
        // weight(1f) gives the delete button's Box all the leftover width, and the button is
        // centred inside it.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            FilledIconButton(
                onClick = onSuppression,
                enabled = !occupe,
                modifier = Modifier.size(40.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                )
            ) {
                Icon(Icons.Default.DeleteForever, "Supprimer")
            }
        }
    }
}

@Composable
private fun SelectionBarNumber(count: Int) {
    // Shows the count with a short suffix. The minimum width of 46dp keeps small counts from
    // shrinking the slot.
    Text(
        "$count sélec.",
        modifier = Modifier.widthIn(min = 46.dp),
        style = MaterialTheme.typography.titleSmall.copy(textAlign = TextAlign.Center)
    )
}

@Composable
private fun IconActionButton(
    contentDescription: String,
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    // A 44dp box around a 40dp button and a 28dp icon keeps all the buttons in the bar the same
    // size.
    Box(Modifier.width(44.dp), contentAlignment = Alignment.Center) {
        IconButton(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier.size(40.dp)
        ) {
            // The tint is chosen here from enabled, so a disabled button is drawn in the outline
            // colour and an enabled one in onBackground.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                tint = if (enabled) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.outline,
                modifier = Modifier.size(28.dp)
            )
        }
    }
}

// ── Liste des envois ────────────────────────────────────────────────────────────

/*
 * Renders the body of the shipments screen inside a column: a warning surface, an empty-list
 * message, then the shipments grouped by departure date. Selection arrives two ways: as a
 * read-only set used for display, and as the raw MutableState. Each date header and each row gets
 * a remembered lambda that passes both to toggleAllEnvois or toggleEnvoi, which write the new set
 * back. Row actions forward the row's tracking number, or the whole shipment, to AppViewModel
 * methods.
 */

// Contenu de l'écran des envois : bandeau des envois à valider, message de liste vide,
// puis les envois groupés par date de départ, chaque groupe avec son en-tête et ses lignes.
@Composable
private fun ColumnScope.EnvoisScreenColumn(
    vm: AppViewModel,
    selection: Set<String>,
    liste: List<EnvoiLocal>,
    compact: Boolean,
    selectionner: (Collection<String>) -> Unit,
    selectionBruteState: MutableState<Set<String>>,
    uriHandler: UriHandler,
    tableau: Boolean,
) {
    // Bandeau des envois à valider, masqué pendant une sélection.
    if (vm.envoisAValider.isNotEmpty() && selection.isEmpty()) {
        Surface(
            modifier = Modifier.padding(12.dp),
            shape = MaterialTheme.shapes.large,
            color = Etat.attentionFond,
        ) {
            EnvoisEnTete(compact, selectionner, vm)
        }
    }

    if (liste.isEmpty()) {
        // When the list is empty this text is shown, and the grouping below produces no groups, so
        // nothing else follows it.
        Text("Aucun envoi ne correspond.", modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 22.dp), color = textMuted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
    }

    // Liste plate : un séparateur épais entre chaque groupe de date de départ.
    val groupes = liste.groupBy { it.dateDepart }
    // Groups are ordered by descending dateDepart key. Inside a group, rows keep their order from
    // liste, because groupBy preserves encounter order. The index only serves to skip the spacer
    // before the first group.
    groupes.entries.sortedByDescending { it.key }.forEachIndexed { index, (date, envois) ->
        if (index > 0) {
            Spacer(Modifier.fillMaxWidth().height(14.dp).background(canvas))
        }
        // Groups from groupBy are never empty, so the header is checked only when every row in the
        // group is selected. For example, with 2 of 3 rows selected it is false.
        val toutSelectionne = envois.all { it.noSuivi in selection }
        // The lambda is keyed on selection and on the state it writes, so it is rebuilt each time
        // either changes and always works from the current snapshot.
        val onSelectionner = remember(selection, envois, selectionBruteState) { { coche: Boolean -> toggleAllEnvois(selection, envois, selectionBruteState, coche) } }
        EnTeteJour(date, envois, toutSelectionne, onSelectionner)
        HorizontalDivider(color = line)
        // The creator name is passed only when shared shipments are enabled and creePar is not
        // blank; otherwise the row gets null.
        envois.forEach { envoi ->
            val createur = envoi.creePar.takeIf { vm.settings.envoisPartages && it.isNotBlank() }
            val selectionne = envoi.noSuivi in selection
            val onSelectionnerEnvoi = remember(selection, envoi, selectionBruteState) { { coche: Boolean -> toggleEnvoi(selection, envoi, selectionBruteState, coche) } }
            // Keyed on vm and envoi, these action lambdas keep the same instance across
            // recompositions as long as the row's shipment is unchanged.
            val onAfficher = remember(vm, envoi) { { vm.afficherSuivi(envoi.noSuivi) } }
            val onImprimer = remember(vm, envoi) { { vm.imprimerEtiquettes(listOf(envoi.noSuivi), false) } }
            val onPreuve = remember(vm, envoi, uriHandler) { { vm.afficherPreuveLivraison(envoi.noSuivi, uriHandler::openUri) } }
            val onOublier = remember(vm, envoi) { { vm.oublierEnvoi(envoi.noSuivi) } }
            val onRefaire = remember(vm, envoi) { { vm.refaireEnvoi(envoi) } }
            val onModifier = remember(vm, envoi) { { vm.modifierEnvoi(envoi) } }
            // A non-null result of ecrireAuDestinataire becomes vm.message. The trailing Unit
            // makes the lambda return Unit whatever let returns.
            val onMessage = remember(uriHandler, envoi, vm) { { uriHandler.ecrireAuDestinataire(envoi)?.let { vm.message = it }; Unit } }
            // En mode compact, chaque envoi est une carte cochable, avec le suivi dans son menu.
            if (compact) LigneEnvoiCarte(
                envoi = envoi,
                tableau = true,
                poste = createur.orEmpty(),
                selectionne = selectionne,
                onSelect = { onSelectionnerEnvoi(!selectionne) },
                onSuivi = onAfficher,
                onEtiquette = onImprimer,
                onPreuve = onPreuve,
                onOublier = onOublier,
                onRefaire = onRefaire,
                onModifier = onModifier,
                onMail = onMessage,
            ) else LigneEnvoi(
                envoi = envoi,
                tableau = tableau,
                poste = createur,
                selectionne = selectionne,
                onSelect = onSelectionnerEnvoi,
                onSuivi = onAfficher,
                onEtiquette = onImprimer,
                onPreuve = onPreuve,
                onOublier = onOublier,
                onRefaire = onRefaire,
                onModifier = onModifier,
                onMail = onMessage,
            )
            // A divider follows every row, including the last row of a group, before the next
            // group's spacer.
            HorizontalDivider(color = line)
        }
    }
}

/*
 * Writes a new set of selected noSuivi values into a Compose state, adding or removing either a
 * whole list of envois or a single one.
 */
private fun toggleAllEnvois(
    selection: Set<String>,
    envois: List<EnvoiLocal>,
    selectionBrute: MutableState<Set<String>>,
    coche: Boolean
) {
    // Set arithmetic ignores duplicates, so adding an already selected noSuivi or removing an
    // absent one leaves the selection unchanged.
    selectionBrute.value = if (coche) {
        selection + envois.map { it.noSuivi }
    } else {
        selection - envois.map { it.noSuivi }.toSet()
    }
}

private fun toggleEnvoi(
    selection: Set<String>,
    envoi: EnvoiLocal,
    selectionBrute: MutableState<Set<String>>,
    coche: Boolean
) {
    selectionBrute.value =
        if (coche) selection + envoi.noSuivi else selection - envoi.noSuivi
}

/** Bouton « Tout sélectionner » du bandeau des envois à valider. */
@Composable
internal fun ValiderEnvoisButton(selectionner: (Collection<String>) -> Unit, vm: AppViewModel) {
    // Hands every tracking number in vm.envoisAValider to selectionner, which toggles them as a
    // group. For example, three pending shipments A, B and C give {A, B, C}, and the action bar
    // then appears.
    TextButton(
        onClick = { selectionner(vm.envoisAValider.map { it.noSuivi }) }
    ) {
        Text("Tout sélectionner")
    }
}

/*
 * Draws the header row above one day's shipments. The checkbox reports a whole-day selection
 * change through the caller's callback. The title takes a highlight tint when the date matches
 * dateIso(). A summary line shows totals, and a badge counts shipments that are not yet validated.
 * The compact flag shrinks the spacing between children.
 */

/** En-tete visuel d'un jour : gros titre + compteurs, et case de selection de toute la journee. */
@Composable
private fun EnTeteJour(
    date: String,
    envois: List<EnvoiLocal>,
    toutSelectionne: Boolean,
    onSelectionner: (Boolean) -> Unit,
) {
    val compact = LocalCompact.current
    val aValider = envois.count { !it.valide }
    // Null weights count as zero, so a day with no known weight sums to 0.0 and the weight item
    // is dropped from the summary.
    val poids = envois.sumOf { it.poids ?: 0.0 }
    // The highlight applies only on an exact string match, so both dates must use the same format.
    val aujourdhui = date == dateIso()
    val teinte = if (aujourdhui) Logistique.signal else primaryDeep
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(primarySoft)
            .lisere(teinte)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else ESPACE_COLONNES),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = toutSelectionne, onCheckedChange = onSelectionner)
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = libelleJour(date),
                style = MaterialTheme.typography.titleLarge,
                color = teinte,
            )
            Text(
                text = listOfNotNull(
                    "${envois.size} envoi(s)",
                    "${envois.sumOf { it.nbColis }} colis",
                    if (poids > 0) "${((poids * 10).roundToLong() / 10.0).toString().removeSuffix(".0")} kg" else null,
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The badge appears only when at least one shipment is unvalidated.
        if (aValider > 0) PastilleStatut("$aValider à valider", Etat.attention, Etat.attentionFond)
    }
}

/*
 * Draws one shipment as a selectable row in two layouts: a dense column layout when tableau is
 * true, and a stacked list layout otherwise. The caller owns the selection: the row only reports
 * the requested value through onSelect and draws whatever selectionne it receives. Only the open
 * or closed state of the actions menu is kept locally, and it is shared with contenuMenu. The
 * LocalCompact flag narrows the spacing, hides the avatar and drops the follow button in list
 * mode.
 */

/**
 * Ligne d'un envoi dans la liste : case de sélection, informations de l'envoi,
 * bouton de suivi et menu d'actions.
 */
@Composable
private fun LigneEnvoi(
    envoi: EnvoiLocal,
    tableau: Boolean,
    poste: String?,
    selectionne: Boolean,
    onSelect: (Boolean) -> Unit,
    onSuivi: () -> Unit,
    onEtiquette: () -> Unit,
    onPreuve: () -> Unit,
    onOublier: () -> Unit,
    onRefaire: () -> Unit,
    onModifier: () -> Unit,
    onMail: () -> Unit,
) {
    // Read once per composition, so a change of the provided value recomposes the row with the new
    // spacing and content.
    val compact = LocalCompact.current
    // Remembered per row, so the menu stays open across recompositions. The State itself is passed
    // to contenuMenu, which lets menu entries change it.
    val menu = remember { mutableStateOf(false) }
    // Le fond de la ligne s'anime selon la sélection et le survol de la souris.
    val interactions = remember { MutableInteractionSource() }
    val survol by interactions.collectIsHoveredAsState()
    // The when gives selection priority over hover, so a selected row keeps primarySoft even under
    // the pointer. Any change of target is animated rather than switched at once.
    val fond by animateColorAsState(
        targetValue = when {
            selectionne -> primarySoft
            survol -> rowHover
            else -> surfaceCarte
        },
    )
    // Détail du dernier statut, avec sa date si elle est connue.
    val detailStatut = envoi.dernierStatut?.let { st ->
        envoi.statutLe?.let { "$st le $it" } ?: st
    }
    // The whole row toggles selection by sending !selectionne. Nothing changes on screen until the
    // caller passes the new selectionne back. Clicks on the checkbox and icon buttons are handled
    // by those children instead of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(fond)
            .lisere(apparenceEnvoi(envoi).couleur)
            .hoverable(interactions)
            .clickable { onSelect(!selectionne) }
            .padding(horizontal = 8.dp, vertical = if (tableau) 4.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else ESPACE_COLONNES),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Sends the checkbox's new checked value straight to onSelect, the same contract the row
        // click follows.
        Checkbox(checked = selectionne, onCheckedChange = onSelect)

        // Weighted columns share the width left after the checkbox, the fixed-width status column
        // and the buttons. For example, 2.4 out of a total weight of 5.8 gives the name column
        // about 41 percent of that space.
        if (tableau) {
            // Mode tableau : une ligne dense en colonnes, puis le bouton de suivi.
            Column(modifier = Modifier.weight(2.4f)) {
                Text(
                    envoi.destinataire.nom,
                    color = ink, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // listOfNotNull drops the post part when poste is null. With poste 12, the line
                // reads "codePostal ville · Poste 12", and without it just "codePostal ville".
                val lieu = listOfNotNull(
                    "${envoi.destinataire.codePostal} ${envoi.destinataire.ville}",
                    poste?.let { "Poste $it" },
                ).joinToString(" · ")
                Text(
                    lieu,
                    color = textSecondary, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                envoi.noSuivi,
                color = primary, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1.5f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A dash stands in for an absent reference, so the column stays aligned with the other
            // rows.
            Text(
                envoi.reference1 ?: "—",
                color = textSecondary, fontSize = 13.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1.0f),
            )
            // When poids is null, only the parcel count is shown and the cell is one line shorter.
            Column(modifier = Modifier.weight(0.9f)) {
                Text(
                    "${envoi.nbColis} colis",
                    color = textDark, fontSize = 13.sp, maxLines = 1,
                )
                // Poids sous le nombre de colis.
                envoi.poids?.let { poids ->
                    Text(
                        "$poids kg",
                        color = textSecondary, fontSize = 12.sp, maxLines = 1,
                    )
                }
            }
            // Badge de statut, avec le détail du dernier statut en dessous.
            Column(
                modifier = Modifier.width(LARGEUR_COLONNE_STATUT),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                BadgeEnvoi(envoi)
                // Shown only when dernierStatut is non-null. When statutLe is null, only the bare
                // status appears, with no " le " suffix.
                detailStatut?.let {
                    Text(
                        it,
                        color = textMuted, fontSize = 11.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // In table mode the follow action is always shown here, whatever the compact flag.
            IconButton(onClick = onSuivi, modifier = Modifier.size(32.dp)) {
                Icon(AppIcons.pin, contentDescription = "Suivre")
            }
        } else {
            // Mode liste : avatar (hors mode compact), nom et badge, puis les détails.
            if (!compact) Avatar(envoi.destinataire.nom, 40.dp)
            // Weight 1 gives the text column all the width the avatar and buttons leave free. The
            // name inside also takes weight 1, so a long name gets ellipsized and the badge stays
            // visible.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        envoi.destinataire.nom,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    BadgeEnvoi(envoi)
                }
                Text(
                    "${envoi.destinataire.codePostal} ${envoi.destinataire.ville}  ·  ${envoi.noSuivi}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Null parts are left out, so with 2 parcels, poids 3.5 and no reference, status
                // or post, the line reads "2 colis  ·  3.5 kg".
                val details = listOfNotNull(
                    "${envoi.nbColis} colis",
                    envoi.poids?.let { "$it kg" },
                    envoi.reference1?.let { "Réf. $it" },
                    detailStatut,
                    poste?.let { "Poste $it" },
                ).joinToString("  ·  ")
                Text(details, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline)
            }
            // In compact list mode there is no follow button in the row. contenuMenu receives
            // compact and onSuivi alongside the other actions.
            if (!compact) {
                BoutonDoux(
                    "Suivre", onSuivi,
                    icone = AppIcons.pin, hauteur = 32.dp,
                )
            }
        }

        Box {
            // Remembered so both lambdas keep the same instance across recompositions. They close
            // over the stable menu State, so they never go stale.
            val ouvrirMenu = remember { { menu.value = true } }
            val fermerMenu = remember { { menu.value = false } }
            IconButton(
                onClick = ouvrirMenu,
                modifier = if (tableau) Modifier.size(32.dp) else Modifier,
            ) { Icon(AppIcons.plus, contentDescription = "Actions") }
            // Dismissing the menu, for example by tapping outside it, resets the same state that
            // the button set, so the next tap opens it again.
            DropdownMenu(expanded = menu.value, onDismissRequest = fermerMenu) {
                contenuMenu(compact, onSuivi, envoi, onModifier, onRefaire, onMail, onEtiquette, onPreuve, onOublier, menu)
            }
        }
    }
}

/** Pastille d'état d'un envoi, au libellé et à la couleur de son apparence. */
@Composable
private fun BadgeEnvoi(envoi: EnvoiLocal) {
    val apparence = apparenceEnvoi(envoi)
    PastilleStatut(apparence.libelle, apparence.couleur, apparence.couleur.copy(alpha = 0.12f))
}

// ── Panneau latéral ─────────────────────────────────────────────────────────────

// Vue d'ensemble, actions rapides, puis la carte « à surveiller » s'il reste des envois à suivre.
@Composable
private fun contenuPanneauLateral(
    vm: AppViewModel,
    dansPeriode: List<EnvoiLocal>,
    surveilles: Set<String>,
    aSurveiller: List<EnvoiASurveiller>,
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

/*
 * Renders two dashboard cards for the shipments screen. VueEnsemble totals parcels and declared
 * weight for the period, then lists every filter as a toggle row. Each row calls onFiltre with its
 * own filter, or with Filtre.TOUS when that filter is already active, so the caller owns the
 * filter state. ActionsRapides reads today's lists from the view model and passes their tracking
 * numbers to selectionner.
 */

/**
 * Carte « Vue d'ensemble » : synthèse de la période (nombre de colis, poids déclaré
 * agrégé) ; son contenu pilote le filtre des listes d'envoi.
 */
@Composable
private fun VueEnsemble(
    envois: List<EnvoiLocal>, surveilles: Set<String>, filtre: Filtre, periode: Periode,
    onFiltre: (Filtre) -> Unit,
) {
    // Poids déclarés agrégés, affichés en synthèse.
    val poids = envois.sumOf { it.poids ?: 0.0 }
    // The weight part is shown only when the sum is positive, and null weights count as zero:
    // weights 12.4, null and 3.3 give 15.7, shown as "16 kg" by roundToLong.
    Carte(titre = "Vue d'ensemble", icone = AppIcons.graphique, couleur = Logistique.marine,
        sousTitre = "${periode.libelle} · ${envois.sumOf { it.nbColis }} colis" +
            if (poids > 0) " · ${poids.roundToLong()} kg" else "") {
        // Chaque cellule est un toggle du filtre (re-taper / l'autre cellule = Tous).
        ListeFiltres(envois, filtre, { f -> onFiltre(if (filtre == f) Filtre.TOUS else f) }, surveilles)
        // Anomalies : envois dont le dernier statut signale une anomalie ; la pastille
        // ci-dessous est le toggle du filtre « à surveiller », qui les contient.
        val anom = envois.filter {
            // filter keeps each shipment at most once.
            estStatutAnomalie(it.dernierStatut)
        }
        // The chip counts the parcels of the anomalous shipments, and is left out when there are
        // none.
        if (anom.isNotEmpty()) FiltrePastille(
            "Anomalies · ${anom.sumOf { it.nbColis }} colis",
            filtre == Filtre.A_SURVEILLER,
            { onFiltre(if (filtre == Filtre.A_SURVEILLER) Filtre.TOUS else Filtre.A_SURVEILLER) },
            Logistique.signal,
            true,
        )
    }
}

/*
 * Renders one selectable row per Filtre entry inside the caller's column. Each count comes from
 * running the filter's garde predicate over every envoi with the watched set. The selection is not
 * stored here. The caller passes the current filtre and receives the tapped one through onFiltre,
 * so the highlight moves only after the caller updates its state.
 */

// List of filter rows: each row has a tinted icon, a label and the count of envois
// matching the filter, and selecting it reports the chosen filter.
@Composable
private fun ColumnScope.ListeFiltres(
    envois: List<EnvoiLocal>,
    filtre: Filtre,
    onFiltre: (Filtre) -> Unit,
    surveilles: Set<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        // Rows follow the declaration order of Filtre.entries. Each count rescans the whole list,
        // so the work grows with filters times envois. An empty list shows zero on every row.
        Filtre.entries.forEach { f ->
            val nb = envois.count { e -> f.garde(e, surveilles) }
            // Only the row equal to the passed filtre gets the highlighted background.
            val actif = filtre == f
            // TOUS always uses the marine colour instead of its own teinte, while every other
            // filter keeps its own.
            val teinte = if (f == Filtre.TOUS) Logistique.marine else f.teinte
            // Clip comes before background so the highlight follows the rounded shape. Clickable
            // comes before padding so the whole padded area responds to taps.
            Row(
                Modifier.fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .background(
                        if (actif)
                            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
                        else Color.Transparent
                    )
                    .clickable { onFiltre(f) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PastilleIcone(f.icone, teinte, 32.dp)
                // The label's weight takes the remaining width, which pushes the count to the
                // right edge.
                Text(
                    f.libelle,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    nb.toString(),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/**
 * Actions rapides : carte « Fin de journée » sur les envois du jour de ce poste.
 */
@Composable
private fun ActionsRapides(vm: AppViewModel,
                           selectionner: (Collection<String>) -> Unit) {
    // Both lists are read once per composition, and the click lambdas below capture these values.
    val duJour = vm.envoisDuJour; val aValider = vm.envoisAValiderDuJour
    Carte(
        titre = "Fin de journée", icone = AppIcons.cercleCoche, couleur = Logistique.signal,
        sousTitre = "Envois du jour de ce poste",
    ) {
        ActionsRapidesContenu(duJour, aValider, vm, selectionner)
    }
}

/*
 * Builds the quick-actions card for today's envois and the helpers behind an envoi row's menu
 * items. ActionsRapidesContenu works on tracking numbers (noSuivi): it hands them to the view
 * model for validation or printing, or to a selection callback. Each menu helper sets the shared
 * menu state to false before it calls its action.
 */

// Content of the quick-actions card: validate, select or print today's envois.
@Composable
private fun ColumnScope.ActionsRapidesContenu(
    duJour: List<EnvoiLocal>,
    aValider: List<EnvoiLocal>,
    vm: AppViewModel,
    selectionner: (Collection<String>) -> Unit
) {
    // With no envois today, only this notice is shown, and the return skips all three buttons.
    if (duJour.isEmpty()) {
        Text("Aucun envoi aujourd'hui.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    // Only pending envois are validated, and the label counts them; for example, 3 pending gives
    // "Valider les 3 envoi(s) du jour". The button is disabled when none are pending or the view
    // model is occupe.
    BoutonDegrade(
        if (aValider.isEmpty()) "Tout est validé" else "Valider les ${aValider.size} envoi(s) du jour",
        { vm.validerEnvois(aValider.map { it.noSuivi }) },
        Modifier.fillMaxWidth(),
        AppIcons.cercleCoche,
        enabled = aValider.isNotEmpty() && !vm.occupe
    )
    // Selects every envoi of the day, validated or not. Unlike the other two buttons, this one
    // ignores vm.occupe.
    BoutonDoux("Sélectionner les envois du jour", { selectionner(duJour.map { it.noSuivi }) }, Modifier.fillMaxWidth())
    // Prints labels for all of today's envois, not only the pending ones.
    BoutonDoux("Imprimer les étiquettes du jour", { vm.imprimerEtiquettes(duJour.map { it.noSuivi }, true) }, Modifier.fillMaxWidth(), AppIcons.printer, enabled = !vm.occupe)
}

/**
 * Carte « À surveiller » : les envois partis et pas encore livrés dont le statut signale une
 * anomalie ou qui tardent (voir envoisASurveiller). Une ligne ouvre le suivi de l'envoi, le bouton
 * restreint la liste au filtre « À surveiller ».
 */
@Composable
private fun CarteASurveiller(
    vm: AppViewModel,
    aSurveiller: List<EnvoiASurveiller>,
    onFiltrer: () -> Unit,
) {
    Carte(
        titre = "À surveiller", icone = AppIcons.cloche, couleur = Etat.attention,
        sousTitre = "${aSurveiller.size} envoi(s) en anomalie ou en retard",
    ) {
        // The list is already sorted from the most urgent; only the first five are shown here.
        aSurveiller.take(5).forEach { s ->
            Row(
                Modifier.fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .clickable { vm.afficherSuivi(s.envoi.noSuivi) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    s.envoi.destinataire.nom,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    if (s.anomalie) "Anomalie" else "${s.joursOuvres} j ouvrés",
                    color = if (s.anomalie) danger else Etat.attention,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        BoutonDoux("Voir dans la liste", onFiltrer, Modifier.fillMaxWidth())
    }
}

// ── Variantes d'autres versions de l'écran ──────────────────────────────────────

/*
 * Parties d'autres versions de l'écran, gardées sous un autre nom là où elles servent : la barre
 * de sélection compacte sur deux lignes (quand la sélection compte des envois à valider), la
 * disposition large où le panneau latéral passe à gauche de la liste (à partir de
 * LARGEUR_DISPOSITION_LARGE) et le titre court de la confirmation de suppression en mode compact.
 * L'en-tête « Mes expéditions » n'est pas appelé : l'écran s'intitule « Mes envois » (EnTeteEnvois).
 */

/** En-tête « Mes expéditions » : titre et note, sur une seule rangée en mode compact. */
@Composable
private fun EnTeteMesExpeditions(compact: Boolean) {
    if (compact) {
        // Mode compact : titre et note sur une seule rangée.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                "Mes expéditions", style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.width(8.dp))
            // Single line with ellipsis so the note never pushes the compact row onto a second
            // line.
            Text(
                "(Expéditions suivies, créées ou récupérées)",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    } else {
        Text(
            "Mes expéditions", style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.ExtraBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            "(Expéditions effectuées avec l'app, suivies, créées ou récupérées)",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/*
 * Draws a compact selection bar: a top row with a close button, the selected count and three icon
 * actions, then a full-width validate button below. The caller owns all state, passing the count,
 * a busy flag and one callback per action, and the bar only forwards clicks. While occupe is true,
 * every action except closing is disabled.
 */

/**
 * nb is printed as given, so zero shows "0 sélectionné(s)"; hiding the bar when nothing is
 * selected is up to the caller.
 */
@Composable
private fun BarreSelectionDeuxLignes(
    nb: Int,
    occupe: Boolean,
    onFermer: () -> Unit,
    onValider: () -> Unit,
    onEtiquettes: () -> Unit,
    onImprimer: () -> Unit,
    onSupprimer: () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start    // colonne elle-même alignée à gauche
    ) {
        // ── Ligne 1 : fermer + N sélectionné(s) … icônes à droite ──
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Close ignores occupe, so selection mode can always be left, even while an action is
            // running.
            IconButton(onClick = onFermer) { Icon(Icons.Default.Close, "Fermer") }
            // weight(1f) gives the text all the width left after the buttons, which pushes the
            // three icons to the right edge.
            Text("$nb sélectionné(s)",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                modifier = Modifier.weight(1f))
            // The second Icon argument is the content description that accessibility services read
            // aloud.
            IconButton(onClick = onEtiquettes, enabled = !occupe) { Icon(Icons.Default.Download, "Étiquettes") }
            IconButton(onClick = onImprimer, enabled = !occupe) { Icon(Icons.Default.Print, "Imprimer") }
            IconButton(onClick = onSupprimer, enabled = !occupe) { Icon(Icons.Default.Delete, "Supprimer") }
        }

        // ── Ligne 2 : Valider ──
        Button(onClick = onValider, enabled = !occupe,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            Text("Valider (manipuler)")
        }
    }
}

/**
 * Disposition large : le panneau latéral reste à côté de la carte de liste, pondéré sous 1330dp,
 * à sa largeur naturelle au-delà.
 */
@Composable
private fun BoxWithConstraintsScope.DispositionEnvoisLarge(
    cote: @Composable ColumnScope.() -> Unit,
    filtres: @Composable ColumnScope.() -> Unit,
    enTeteTableau: @Composable () -> Unit,
    defilant: @Composable (Boolean) -> Unit,
) {
    // The caller's box takes the height left after the header and the banner, and its maxWidth
    // chooses the arrangement.
    run {
        // This is true below 1330dp. At 1200dp, after the 20dp spacing, the side column gets
        // 1180 × 1/2.2 ≈ 536dp and the card gets 1180 × 1.2/2.2 ≈ 644dp.
        val latLarge = maxWidth < 1330.dp
        if (latLarge) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(20.dp), content = cote)
                    Card(
                        Modifier.weight(1.2f).fillMaxHeight(),
                        shape = CardShape,
                        border = BorderStroke(1.dp, line),
                    ) {
                        Column {
                            filtres()
                            enTeteTableau()
                            HorizontalDivider(color = line)
                            // Through weight(1f), the list gets only the card height left
                            // after the filters, the header and the divider, and false
                            // tells it that its area is bounded.
                            Box(Modifier.weight(1f)) { defilant(false) }
                        }
                    }
                }
            }
        } else {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                // At 1330dp or wider, the side column has no weight and takes the width of
                // its content, and the card takes all the rest.
                Column(Modifier.fillMaxHeight().width(LARGEUR_PANNEAU_COTE), verticalArrangement = Arrangement.spacedBy(20.dp), content = cote)
                Card(
                    Modifier.weight(1f).fillMaxHeight(),
                    shape = CardShape,
                    border = BorderStroke(1.dp, line),
                ) {
                    Column {
                        filtres()
                        enTeteTableau()
                        HorizontalDivider(color = line)
                        Box(Modifier.weight(1f)) { defilant(false) }
                    }
                }
            }
        }
    }
}

@Composable
private fun texteConfirmation(selection: Set<String>) {
    // With three selected ids this reads "Supprimer 3 envoi(s) ?".
    Text("Supprimer ${selection.size} envoi(s) ?")
}
