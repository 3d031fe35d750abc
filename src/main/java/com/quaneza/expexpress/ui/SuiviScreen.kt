/*
 * Builds the tracking screen as one scrolling column. The search panel comes first, or in its
 * place the content of `vm.detailSuivi` whenever that is not null. `Recherche` keeps the form state
 * locally and works out from the typed text both a normalized tracking number and up to five
 * matches from `vm.envois`. It only hands actions to the view model, through `afficherSuivi` or
 * `rechercher`. The screen scrolls back to the top each time the shown detail's `noSuivi`
 * changes.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.data.estStatutLivre
import com.quaneza.expexpress.geodis.EnvoiDetail
import com.quaneza.expexpress.geodis.Suivi

/**
 * Écran de suivi : envois gardés à jour et recherche unifiée de colis.
 * La fiche de suivi ouverte (`vm.detailSuivi`) remplace la recherche jusqu'au retour.
 * Avec plusieurs envois, une liste permet d'ouvrir l'envoi choisi.
 * [pourAjout] ouvre l'écran directement en mode ajout d'un numéro de suivi.
 */
@Composable
fun SuiviScreen(vm: AppViewModel, modifier: Modifier = Modifier, pourAjout: Boolean = false) {
    val scroll = rememberScrollState()
    // Mode ajout : ouvre directement la recherche, sans fiche ouverte.
    LaunchedEffect(pourAjout) { if (pourAjout) vm.fermerDetail() }
    // Remonte en haut de l'écran quand un nouveau détail de suivi est affiché
    LaunchedEffect(vm.detailSuivi?.noSuivi) { if (vm.detailSuivi != null) scroll.scrollTo(0) }
    // The opened shipment is the view model's detailSuivi; each result's noSuivi is matched
    // against it.
    val envois = vm.resultatsRecherche.orEmpty()
    val idEnvoiOuvert = vm.detailSuivi?.noSuivi
    // Runs again whenever the result list changes.
    LaunchedEffect(envois) {
        // The auto-open happens only when nothing is selected, so it never overrides a chosen
        // shipment or add mode.
        if (idEnvoiOuvert == null && !pourAjout && envois.size == 1) {
            envois.first().noSuivi?.let { vm.afficherSuivi(it) }
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize().verticalScroll(scroll).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SuiviScreenContent(vm)
        // This is null when no result carries the opened number, which leaves the list out.
        val resume = envois.find { it.noSuivi == idEnvoiOuvert }
        if (resume != null) {
            // Un envoi à la fois : la liste n'apparaît qu'avec plusieurs envois.
            if (envois.size > 1) {
                // This list lets the user switch between shipments while one is open.
                Carte(
                    titre = "Vos envois (${envois.size})",
                    icone = AppIcons.box,
                    padding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    contenu = {
                        rechercheResultats(envois, vm)
                    },
                )
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

// Un n° de suivi : au moins 6 lettres ou chiffres.
private fun numeroSuivi(saisie: String): String? {
    // Trims and uppercases the input before matching, so " ab12cd " becomes "AB12CD" and is
    // accepted. "AB12" is too short and "AB-123" contains a hyphen, so both return null.
    val n = saisie.trim().uppercase()
    return if (Regex("[A-Z0-9]{6,}").matches(n)) n else null
}

@Composable
private fun Recherche(vm: AppViewModel) {
    // The states are handed as such to the search cards, which read and write them.
    val saisie = remember { mutableStateOf("") }
    val avancee = remember { mutableStateOf(false) }
    // The advanced period starts with `dateIso(-30)` and `dateIso()`. The state survives
    // recomposition but is lost when this composable leaves the composition.
    val debut = remember { mutableStateOf(dateIso(-30)) }
    val fin = remember { mutableStateOf(dateIso()) }
    val reference = remember { mutableStateOf("") }
    val nomDest = remember { mutableStateOf("") }
    val compact = LocalCompact.current
    val q = saisie.value.trim()
    val numero = numeroSuivi(q)
    // The filter reruns only when `q` or `vm.envois` changes. A query under two characters matches
    // nothing. Otherwise it does a case-insensitive substring search over the non-null
    // identifiers, name and city, and keeps only the first five.
    val trouves = remember(q, vm.envois) {
        if (q.length < 2) emptyList() else vm.envois.filter { e ->
            listOfNotNull(e.noSuivi, e.noRecepisse, e.reference1, e.destinataire.nom, e.destinataire.ville)
                .any { it.contains(q, ignoreCase = true) }
        }.take(5)
    }

    EnTete("Suivi", "Retrouvez où en sont vos colis.", AppIcons.pin)

    DeuxColonnes(
        gauche = {
            // Recherche rapide (n° de suivi, réf., destinataire, ville… s'il est dans l'historique),
            // recherche avancée chez GEODIS et ses résultats.
            rechercheContenu(vm, compact, trouves, q, numero, saisie, avancee, debut, fin, reference, nomDest)
        },
        droite = {
            // Envois en route et livrés récemment
            envoisEnRouteEtLivres(vm)
        }
    )
}

/*
 * Shows a status pill for a label, using success colours when estStatutLivre accepts it and info
 * colours otherwise.
 */
@Composable
internal fun StatutZoom(libelle: String?) {
    // A null or blank label draws nothing.
    if (libelle.isNullOrBlank()) return
    if (estStatutLivre(libelle))
        PastilleStatut(libelle, Etat.succes, Etat.succesFond, false)
    else PastilleStatut(libelle, Etat.info, Etat.infoFond, false)
}

/*
 * Two composables build the tracking screen: SuiviScreenContent picks between a shipment detail
 * and the search view from vm.detailSuivi, and rechercheCarteColis lays out the search row and the
 * matching local shipments. Both paths end in vm.afficherSuivi, fed either by the caller's numero
 * or by a tapped row's noSuivi. The caller owns the input state and supplies trouves, q and
 * numero, so this code only reads them.
 */
// Screen body: shows the detail of the tracked shipment if there is one, otherwise the search view.
@Composable
private fun ColumnScope.SuiviScreenContent(vm: AppViewModel) {
        // The early return skips Recherche, so exactly one of the two views is emitted; a null
        // detailSuivi leaves the let block unrun and the search shows.
        vm.detailSuivi?.let {
            DetailEnvoi(vm, it)
            return
        }
        Recherche(vm)
}

// Content of the search card: input field with its button, then the matching local shipments.
@Composable
internal fun ColumnScope.rechercheCarteColis(
        compact: Boolean,
        trouves: List<EnvoiLocal>,
        q: String,
        numero: String?,
        vm: AppViewModel,
        saisie: MutableState<String>
) {
        // Spacing drops from 12 to 8 dp in compact mode, alongside the shorter placeholder.
        Row(
                horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
                verticalAlignment = Alignment.CenterVertically
        ) {
                BarreRecherche(
                        saisie.value,
                        // Input is capped at 60 characters.
                        { saisie.value = it.take(60) },
                        if (compact) "N\u00b0 de suivi ou destinataire"
                        else "N\u00b0 de suivi, destinataire, ville ou r\u00e9f\u00e9rence",
                        Modifier.weight(1f)
                )
                BoutonDegrade(
                        "Suivre",
                        {
                                // The button is already disabled when numero is null or vm.occupe
                                // is true; this check also lets numero smart-cast to non-null for
                                // the call.
                                if (numero != null) {
                                        vm.afficherSuivi(numero)
                                }
                        },
                        enabled = numero != null && !vm.occupe
                )
        }

        if (trouves.isNotEmpty()) {
                Column {
                        // Dividers go only between rows: with three results, i = 1 and i = 2 each
                        // add one, giving two.
                        trouves.forEachIndexed { i, e ->
                                if (i > 0) {
                                        HorizontalDivider(color = line)
                                }
                                // Tapping a row opens that shipment's tracking directly, without
                                // touching the input field.
                                LigneEnvoiSuivi(e) { vm.afficherSuivi(e.noSuivi) }
                        }
                }
        } else if (q.length >= 2 && numero == null) {
                // Shown only when nothing matched, the query has at least two characters and
                // numero is null; a one-character query shows nothing.
                Text(
                        "Aucun envoi de l'historique ne correspond.",
                        color = textMuted,
                        style = MaterialTheme.typography.bodyMedium
                )
        }
}

/*
 * Renders a shipment's tracking history as a vertical timeline inside an existing column. Each
 * entry of listSuivis becomes one row: a narrow left column draws a dot and a connector, and a
 * right column stacks the event's texts. The first entry in list order gets a larger
 * primary-coloured dot and a title style. The code only reads EnvoiDetail and its Suivi entries
 * and holds no state.
 */
// Event list of the shipment detail card: for each tracking event it draws a
// timeline dot with a connector line, then the event label, its date, hour and
// centre, and any extra information lines.
@Composable
internal fun ColumnScope.detailEnvoiListeSuivis(detail: EnvoiDetail) {
    // An empty event list shows a single placeholder message instead of any rows.
    when {
        detail.listSuivis.isEmpty() -> Text(
            "Aucun événement pour le moment.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        else -> detail.listSuivis.forEachIndexed { i, s: Suivi ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                verticalAlignment = Alignment.Top
            ) {
                // Timeline : point + ligne verticale au centre
                Column(
                    Modifier
                        .width(28.dp)
                        .fillMaxHeight(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Index 0 gets a 14 dp primary-coloured dot and every other index gets a 10 dp
                    // outline-coloured one, each pushed 4 dp below the top of its row.
                    Box(
                        Modifier
                            .padding(top = 4.dp)
                            .size(if (i == 0) 14.dp else 10.dp)
                            .clip(CircleShape)
                            .background(
                                if (i == 0) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.outlineVariant
                            )
                    )
                    // Only rows before the last draw a connector, so the line ends at the final
                    // dot. With three events, rows 0 and 1 get a connector and row 2 (lastIndex 2)
                    // does not.
                    if (i < detail.listSuivis.lastIndex) {
                        // weight(1f) makes the connector fill the column height left below the
                        // dot. That height is finite only because the row is measured at
                        // IntrinsicSize.Min, which is set by its tallest child, usually the text
                        // column.
                        Box(
                            Modifier
                                .width(2.dp)
                                .weight(1f)
                                .background(MaterialTheme.colorScheme.outlineVariant)
                        )
                    }
                }
                // The text column takes all width left after the 28 dp timeline. Its 16 dp bottom
                // padding counts toward the row height, so it also lengthens the connector.
                Column(
                    Modifier
                        .weight(1f)
                        .padding(start = 8.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The label falls back from the long label to the short one, then to an empty
                    // string.
                    Text(
                        s.libelleSuivi ?: s.libelleCourtSuivi ?: "",
                        style = if (i == 0) MaterialTheme.typography.titleSmall
                        else MaterialTheme.typography.bodyLarge
                    )
                    // Null parts are dropped before joining, so no separator is left dangling. For
                    // example, date D and centre C with a null hour give "D · C".
                    val info = listOfNotNull(s.dateSuiviFrs, s.heureSuiviFrs, s.libelleCentre)
                        .joinToString(" · ")
                    // This line is emitted even when all three parts are null. A null list of
                    // extra information lines is treated as empty.
                    Text(
                        info,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    (s.listInformationsComplementaires ?: emptyList()).forEach { extra ->
                        Text(
                            extra,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline
                        )
                    }
                }
            }
        }
    }
}
