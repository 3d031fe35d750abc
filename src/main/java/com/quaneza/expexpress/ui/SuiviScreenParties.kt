/*
 * Parts of the tracking screen (SuiviScreen, in SuiviScreen.kt): the shipment rows, the search
 * cards with the advanced search and its results, the cards of shipments in transit and recently
 * delivered, and the detail of one tracked shipment (DetailEnvoi) with its status card, route,
 * history, actions, delivery-incident buttons, information and addresses.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.data.ecrireAuDestinataire
import com.quaneza.expexpress.data.estStatutAnomalie
import com.quaneza.expexpress.data.estStatutLivre
import com.quaneza.expexpress.data.jourMois
import com.quaneza.expexpress.data.responsableGeodis
import com.quaneza.expexpress.geodis.EnvoiDetail
import com.quaneza.expexpress.geodis.EnvoiSimple
import com.quaneza.expexpress.geodis.FiltreRechercheEnvois
import com.quaneza.expexpress.geodis.Suivi
import com.quaneza.expexpress.geodis.TiersZoom

/*
 * Turns one EnvoiLocal into a compact Compose row and hands taps back to the caller through
 * onClick.
 */
// Draws a single tappable row for a shipment in the tracking list: the
// recipient's avatar, the name, the date and last status, and a trailing arrow icon.
@Composable
internal fun LigneEnvoiSuivi(e: EnvoiLocal, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple stays inside the small shape, and padding
    // comes after so the padded area still responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(e.destinataire.nom, size = 36.dp)
        // Weight 1f gives the text column all space left after the avatar and arrow, so long names
        // are ellipsized and the arrow is never pushed off the row.
        Column(Modifier.weight(1f)) {
            Text(e.destinataire.nom, style = MaterialTheme.typography.titleSmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops a null date so no stray separator appears; a missing status
            // falls back to the placeholder text, so the line is never empty.
            val ligne2 = listOfNotNull(jourMois(e.dateDepart), e.dernierStatut ?: "Pas encore de statut")
                .joinToString(" · ")
            // The anomaly check gets the raw dernierStatut, not the placeholder, and when it holds
            // the whole line turns red, date included.
            Text(
                ligne2,
                style = MaterialTheme.typography.bodySmall,
                color = if (estStatutAnomalie(e.dernierStatut)) Logistique.tamponRouge
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(AppIcons.flecheDroite, contentDescription = null, Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.outline)
    }
}

/*
 * Draws one tappable row of a shipment list: an avatar and one-line name from the recipient, a
 * detail line built only from the fields that are present, then the status badge with its date. A
 * compact flag read from the composition shrinks the avatar and moves the badge under the details
 * instead of to the right.
 */
// One result line of the tracking list, with its avatar, destination text,
// reference details and status badge.
@Composable
private fun LigneResultat(e: EnvoiSimple, onClick: () -> Unit) {
    val compact = LocalCompact.current
    // A null recipient name becomes an empty string, so the avatar and title always get a value.
    val nomDest = e.nomDest.orEmpty()
    Row(
        modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.small).clickable { onClick() }.padding(horizontal = 4.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Avatar(nomDest, if (compact) 36.dp else 40.dp)
        // Weight 1 gives the text column all the width left over, so the right-hand badge column
        // keeps its natural size.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 0.dp)) {
            Text(nomDest, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Nulls are dropped; postal code and city are joined and trimmed, and left out if both
            // are blank. Example: postal code null, city "Lyon", tracking "X1", the rest null
            // gives "Lyon  ·  X1".
            val ligne = listOfNotNull(
                "${e.codePostalDest.orEmpty()} ${e.villeDest.orEmpty()}".trim().takeIf { it.isNotBlank() },
                e.noSuivi,
                e.dateDepartFrs?.let { "départ $it" },
                e.reference1?.let { "réf. $it" },
            ).joinToString("  ·  ")
            Text(
                ligne,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (compact) {
                // Statut + date accolés sous la ligne de détails.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    StatutZoom(e.libelleEtat)
                    e.dateEtatFrs?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline) }
                }
            }
        }
        // This branch and the compact one above are exclusive, so the badge and date appear
        // exactly once.
        if (!compact) Column(horizontalAlignment = Alignment.End) {
            StatutZoom(e.libelleEtat)
            e.dateEtatFrs?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline) }
        }
    }
}

/*
 * Renders a TiersZoom as an avatar beside a column holding the caller's title, the party name and
 * its address lines.
 */
// Shows a titled party (name, avatar and the non-blank address lines); nothing when the party is absent.
@Composable
private fun AdresseZoom(titre: String, t: TiersZoom?) {
    if (t == null) return
    // En mode compact, le bloc d'adresse se réduit au titre, au nom et à la ville, sans avatar.
    if (LocalCompact.current) {
        Text(titre.uppercase(), style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold)
        Text(t.nom.orEmpty(), fontWeight = FontWeight.SemiBold)
        // Postal code and city are joined by one space, for example "69001 Lyon".
        Text("${t.codePostal.orEmpty()} ${t.ville.orEmpty()}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    Row(
        modifier = Modifier.padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The avatar gets the same empty-string fallback as the name text, so a party without a
        // name still renders.
        Avatar(t.nom.orEmpty(), 40.dp)
        Column {
            Text(titre, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(t.nom.orEmpty(), style = MaterialTheme.typography.titleSmall)
            // listOfNotNull drops null address lines and a null country, but the postcode/city
            // string is never null. With both parts missing it is just " ", which the blank filter
            // removes. With codePostal "75001" and no city it becomes "75001 " and is shown.
            listOfNotNull(t.adresse1, t.adresse2, "${t.codePostal.orEmpty()} ${t.ville.orEmpty()}", t.pays?.libelle)
                .filter { it.isNotBlank() }
                .forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/*
 * Draws parts of a tracking search form: a toggle for the advanced section, date-range shortcut
 * chips and two text fields, each reading and writing caller-owned MutableState through its value
 * so that recomposition shows every change.
 */

/** Bouton qui déplie ou replie la recherche avancée. */
@Composable
private fun RowScope.boutonAvancee(avancee: MutableState<Boolean>) {
    // Each tap writes the negation of the current value, so repeated taps flip between expanded
    // and collapsed.
    IconButton({ avancee.value = !avancee.value }) {
        // The chevron points up while expanded, and the null description leaves the icon
        // unlabelled for accessibility.
        Icon(if (avancee.value) AppIcons.ChevronUp else AppIcons.ChevronDown, null)
    }
}

/**
 * FlowRowScope needs the experimental layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.raccourcisDates(debut: MutableState<String>, fin: MutableState<String>) {
    // Raccourcis de période (calculés sur aujourd'hui)
    val datePresets = listOf(0 to "Aujourd'hui", 7 to "7 jours", 30 to "30 jours", 90 to "3 mois")
    for ((jours, libelle) in datePresets) {
        // The chip compares against the same dateIso calls its click uses, so it lights up right
        // after a tap, and also when the stored dates match in any other way.
        val actif = debut.value == dateIso(-jours) && fin.value == dateIso()
        FiltrePastille(libelle, actif, {
            // Start and end are always written together, so the active test above holds for the
            // chip just tapped.
            debut.value = dateIso(-jours)
            fin.value = dateIso()
        }, ink, false)
    }
}

/** Saisie de la référence et du nom du destinataire. */
@Composable
private fun LigneScope.champsDestinataire(reference: MutableState<String>, nomDest: MutableState<String>) {
    // Both fields show the stored value and write every edit back, so the state holds the text.
    Champ("Votre référence", reference.value, { reference.value = it }, Modifier.part())
    Champ("Nom du destinataire", nomDest.value, { nomDest.value = it }, Modifier.part())
}

/*
 * Builds the search home of the tracking screen from cards. There is a parcel-number search card,
 * an advanced search form whose results open tracking, and a refresh button. The search inputs are
 * states owned by Recherche; results and busy flags are fields of AppViewModel, which these
 * composables read.
 */
/**
 * Reading the state's value during composition ties the calling composable's recomposition to that
 * flag.
 */
@Composable
private fun rechercheAvanceeOuverte(avancee: MutableState<Boolean>) = avancee.value

/*
 * Renders the advanced search form. The four field values are state owned by Recherche, declared
 * outside the animated block, so they are kept while the form is hidden. Only the search button
 * reads them, building a FiltreRechercheEnvois that it passes to vm.rechercher. The button is
 * disabled while vm.occupe is true, so a new search cannot start while the view model reports it
 * is busy.
 */
// The search screen shows a form when it is animated in: the date shortcuts and fields, the
// reference and destination fields, and the search button, which submits the
// filter built from the current field values (blank fields are left out).
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AnimatedVisibilityScope.rechercheFormulaireContenu(
    vm: AppViewModel,
    debutDelegate: MutableState<String>,
    finDelegate: MutableState<String>,
    referenceDelegate: MutableState<String>,
    nomDestDelegate: MutableState<String>,
) {
    // debut and fin hold the raw strings from the date fields, and nothing here parses or orders
    // them, so an end date before the start date is sent exactly as typed.
    var debut by debutDelegate
    var fin by finDelegate
    val reference by referenceDelegate
    val nomDest by nomDestDelegate
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            raccourcisDates(debutDelegate, finDelegate)
            // Clearing both dates makes them blank, so the next submission sends null for
            // debut and fin instead of an empty string.
            TextButton(onClick = { debut = ""; fin = "" }) {
                Text("Toutes les dates")
            }
        }
        // weight(1f) on each date field makes the two fields share the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChampDate(
                libelle = "Départ du", valeur = debut,
                onValeurChange = { debut = it },
                pleine = true, modifier = Modifier.weight(1f),
            )
            ChampDate(
                libelle = "au", valeur = fin,
                onValeurChange = { fin = it },
                pleine = true, modifier = Modifier.weight(1f),
            )
        }
        LigneAdaptative {
            champsDestinataire(referenceDelegate, nomDestDelegate)
        }
        // ifBlank turns an empty or whitespace-only value such as "  " into null, but a
        // non-blank value is sent untrimmed, so " A12 " stays " A12 ". Submitting does not
        // close the form.
        BoutonDegrade(
            texte = "Rechercher",
            onClick = {
                vm.rechercher(
                    FiltreRechercheEnvois(
                        dateDepartDebut = debut.ifBlank { null },
                        dateDepartFin = fin.ifBlank { null },
                        reference1 = reference.ifBlank { null },
                        nomDest = nomDest.ifBlank { null },
                    )
                )
            },
            enabled = !vm.occupe,
        )
    }
}

@Composable
internal fun ColumnScope.rechercheResultats(resultats: List<EnvoiSimple>, vm: AppViewModel) {
    // Result rows are drawn inside one column, with a divider before every row but the first.
    Column {
        resultats.forEachIndexed { index, e ->
            if (index > 0) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
            LigneResultat(
                e,
                remember(e, vm) {
                    {
                        // A result without noSuivi has a click handler that does nothing.
                        e.noSuivi?.let { vm.afficherSuivi(it) }
                    }
                },
            )
        }
    }
}

@Composable
private fun ColumnScope.rechercheFormulaireAvance(
    vm: AppViewModel,
    avanceeDelegate: MutableState<Boolean>,
    debutDelegate: MutableState<String>,
    finDelegate: MutableState<String>,
    referenceDelegate: MutableState<String>,
    nomDestDelegate: MutableState<String>,
) {
    // Le formulaire reste affiché tant que des résultats sont présents. Expanding from the top and
    // shrinking back toward it keeps the card title fixed while the form slides open or closed
    // beneath it.
    AnimatedVisibility(
        visible = rechercheAvanceeOuverte(avanceeDelegate) || vm.resultatsRecherche != null,
        enter = expandVertically(expandFrom = Alignment.Top) + fadeIn(),
        exit = shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut(),
    ) {
        // This call runs inside AnimatedVisibility's content, which supplies the scope this helper
        // needs as its receiver.
        rechercheFormulaireContenu(vm, debutDelegate, finDelegate, referenceDelegate, nomDestDelegate)
    }
}

@Composable
internal fun ColumnScope.rechercheContenu(
    vm: AppViewModel,
    compact: Boolean,
    trouves: List<EnvoiLocal>,
    q: String,
    numero: String?,
    saisieDelegate: MutableState<String>,
    avanceeDelegate: MutableState<Boolean>,
    debutDelegate: MutableState<String>,
    finDelegate: MutableState<String>,
    referenceDelegate: MutableState<String>,
    nomDestDelegate: MutableState<String>,
) {
    // Wide layouts get two cards, parcel search then advanced search; compact ones get the single
    // quick-search card. Results follow only when resultatsRecherche is not null.
    if (compact) {
        RechercheCompacte(vm, trouves, q, numero, saisieDelegate)
    } else {
        Carte(
            titre = "Où est mon colis ?",
            icone = AppIcons.pin,
            couleur = primary,
            contenu = {
                rechercheCarteColis(compact, trouves, q, numero, vm, saisieDelegate)
            },
        )

        // Recherche avancée chez GEODIS.
        Carte(
            titre = "Recherche avancée",
            icone = AppIcons.search,
            couleur = MaterialTheme.colorScheme.secondary,
            sousTitre = "Chez GEODIS, par dates de départ, référence ou destinataire",
            entete = {
                boutonAvancee(avanceeDelegate)
            },
            contenu = {
                rechercheFormulaireAvance(
                    vm, avanceeDelegate, debutDelegate, finDelegate, referenceDelegate, nomDestDelegate)
            },
        )
    }

    // Résultats de la recherche avancée.
    vm.resultatsRecherche?.let { resultats ->
        when {
            // A null list shows nothing, while an empty list shows this empty state with a hint to
            // widen the criteria.
            resultats.isEmpty() -> EtatVide(
                AppIcons.search,
                "Aucun envoi trouvé",
                "Essayez d'élargir la période ou de retirer un critère.",
            )
            else -> {
                // The count is the full list size, for example "3 envoi(s) trouvé(s)" for three
                // results.
                Text(
                    "${resultats.size} envoi(s) trouvé(s)",
                    style = MaterialTheme.typography.titleMedium,
                )
                // The card uses tighter padding around the result rows.
                Carte(
                    padding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    contenu = {
                        rechercheResultats(resultats, vm)
                    },
                )
            }
        }
    }
}

/*
 * Compact search: the quick-search card (tracking number, reference, recipient, city… when it is
 * in the history), then the advanced search unfolded by a button (RechercheDepliable). The typed
 * text belongs to Recherche and is read and written here through its delegate.
 */
@Composable
private fun RechercheCompacte(
    vm: AppViewModel,
    trouves: List<EnvoiLocal>,
    q: String,
    numero: String?,
    saisieDelegate: MutableState<String>,
) {
    var saisie by saisieDelegate
    // Recherche rapide : numéro de suivi, réf., destinataire, ville… (s’il est dans l’historique)
    Carte {
        BarreRecherche(saisie, { saisie = it }, "N° suivi, réf., destinataire, ville…")
        if (numero != null) {
            Spacer(Modifier.height(8.dp))
            // Numbers longer than 16 characters are shortened on the label only:
            // "ABCDEFGH12345678WXYZ" shows as "ABCDEFGH…78WXYZ". The click still opens the
            // full number.
            BoutonDegrade("Suivre ${if (numero.length > 16) "${numero.take(8)}…${numero.takeLast(6)}" else numero}", { vm.afficherSuivi(numero) }, icone = AppIcons.pin)
        }
        // The banner needs all three conditions to hold. A valid-looking number never
        // shows it, even when it is absent from the history, and a one-character query
        // always does.
        if (q.isNotEmpty() && numero == null && trouves.isEmpty()) {
            Spacer(Modifier.height(8.dp)); Text("Aucun envoi ne correspond.", color = Logistique.tamponRouge, style = MaterialTheme.typography.bodyMedium)
        }
        if (trouves.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text("Dans votre historique", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            trouves.forEach { e ->
                Spacer(Modifier.height(6.dp))
                LigneEnvoiSuivi(e) { vm.afficherSuivi(e.noSuivi) }
            }
        }
    }
    // Recherche avancée : un bouton dévoile le formulaire.
    Carte(titre = "Recherche avancée", icone = AppIcons.search, couleur = MaterialTheme.colorScheme.secondary) {
        RechercheDepliable(vm)
    }
}

/*
 * Renders a search panel whose first button only opens or closes a collapsible form. The four
 * field values are saveable state declared outside the animated block, so they survive
 * recomposition and configuration changes and are kept while the form is hidden. Only the second
 * button reads them, building a FiltreRechercheEnvois that it passes to vm.rechercher. Both
 * buttons are disabled while vm.occupe is true, so a new search cannot start while the view model
 * reports it is busy.
 */
/** Recherche : bouton + formulaire dévoilé par AnimatedVisibility. */
@OptIn(ExperimentalLayoutApi::class)
@Composable private fun RechercheDepliable(vm: AppViewModel) {
    // formVisible starts false, so the form stays hidden until the first tap; because the value is
    // saveable, an open form stays open after rotation.
    var formVisible by rememberSaveable { mutableStateOf(false) }
    // debut and fin hold the raw strings from the date fields, and nothing here parses or orders
    // them, so an end date before the start date is sent exactly as typed.
    var debut by rememberSaveable { mutableStateOf("") }
    var fin by rememberSaveable { mutableStateOf("") }
    var reference by rememberSaveable { mutableStateOf("") }
    var nomDest by rememberSaveable { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BoutonDegrade(
            texte = "Rechercher",
            onClick = { formVisible = !formVisible },
            enabled = !vm.occupe,
        )
        // Expanding from the top and shrinking back toward it keeps the toggle button fixed while
        // the form slides open or closed beneath it.
        AnimatedVisibility(
            visible = formVisible,
            enter = expandVertically(expandFrom = Alignment.Top) + fadeIn(),
            exit = shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut(),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Clearing both dates makes them blank, so the next submission sends null for
                    // debut and fin instead of an empty string.
                    TextButton(onClick = { debut = ""; fin = "" }) {
                        Text("Toutes les dates")
                    }
                }
                // weight(1f) on each date field makes the two fields share the row width equally.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChampDate(
                        libelle = "Départ du", valeur = debut,
                        onValeurChange = { debut = it },
                        pleine = true, modifier = Modifier.weight(1f),
                    )
                    ChampDate(
                        libelle = "au", valeur = fin,
                        onValeurChange = { fin = it },
                        pleine = true, modifier = Modifier.weight(1f),
                    )
                }
                LigneAdaptative {
                    ChampTexte(
                        libelle = "Référence", valeur = reference,
                        onValeurChange = { reference = it },
                    )
                    ChampTexte(
                        libelle = "Destinataire", valeur = nomDest,
                        onValeurChange = { nomDest = it },
                    )
                }
                // ifBlank turns an empty or whitespace-only value such as "  " into null, but a
                // non-blank value is sent untrimmed, so " A12 " stays " A12 ". Submitting does not
                // close the form.
                BoutonDegrade(
                    texte = "Rechercher",
                    onClick = {
                        vm.rechercher(
                            FiltreRechercheEnvois(
                                dateDepartDebut = debut.ifBlank { null },
                                dateDepartFin = fin.ifBlank { null },
                                reference1 = reference.ifBlank { null },
                                nomDest = nomDest.ifBlank { null },
                            )
                        )
                    },
                    enabled = !vm.occupe,
                )
            }
        }
    }
}

@Composable
private fun RowScope.rechercheBoutonActualiser(vm: AppViewModel) {
    // Actualisation manuelle des statuts.
    if (vm.settings.zoomConfigure) {
        IconButton(
            onClick = remember(vm) { { vm.actualiserStatuts(annoncer = true) } },
            enabled = !vm.actualisationStatuts,
            content = { Icon(AppIcons.actualiser, contentDescription = "Actualiser les statuts") },
        )
    }
}

/*
 * Builds parts of the shipment tracking screen: cards of shipments still in transit and recently
 * delivered, link buttons and a title for one shipment's detail, and a helper that closes a
 * delivery incident. All state comes from AppViewModel, whose envois list feeds the cards. Tapping
 * a row hands its tracking number back to afficherSuivi.
 */
// Cards listing the shipments still on the way and the ones delivered lately.
@Composable
internal fun ColumnScope.envoisEnRouteEtLivres(vm: AppViewModel) {
    // Keeps only valid, undelivered shipments, at most the first eight in the order vm.envois
    // holds them.
    val enRoute = vm.envois.filter { it.valide && !it.livre }.take(8)
    // Delivered shipments are capped at five, and their valide flag is not checked.
    val livres = vm.envois.filter { it.livre }.take(5)
    // This card always shows; with no shipment in transit only the subtitle changes, to the
    // empty-state text.
    Carte(
        entete = { rechercheBoutonActualiser(vm) },
        titre = "En route",
        sousTitre = if (enRoute.isEmpty()) "Aucun envoi en cours de livraison" else "Vos derniers envois pas encore livrés",
        icone = AppIcons.camion,
        couleur = Etat.info,
        pied = {
            enRoute.forEachIndexed { i, e ->
                if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                LigneEnvoiSuivi(e) { vm.afficherSuivi(e.noSuivi) }
            }
        }
    )
    // The delivered card is left out entirely when nothing has been delivered.
    if (livres.isNotEmpty()) {
        Carte(
            titre = "Livrés récemment",
            icone = AppIcons.cercleCoche,
            couleur = Etat.succes,
            pied = {
                livres.forEachIndexed { i, e ->
                    if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    LigneEnvoiSuivi(e) { vm.afficherSuivi(e.noSuivi) }
                }
            }
        )
    }
}

/**
 * Clears the shared incident state, which closes whatever reads it, then posts a confirmation
 * naming the Geodis contact.
 */
private fun confirmerMailEnvoye(vm: AppViewModel, incident: MutableState<IncidentLivraison?>) {
    incident.value = null
    val nom = vm.settings.responsableGeodis.nom
    // A blank or whitespace-only name falls back to the configured email.
    vm.message = "Mail envoyé à ${nom.ifBlank { vm.settings.responsableGeodis.email }}."
}

@Composable
private fun detailEnvoiBoutons(detail: EnvoiDetail, uri: UriHandler) {
    // Each button appears only when its URL is non-null, and opens that URL through the
    // UriHandler.
    detail.urlPreuveLivraison?.let {
        BoutonDoux("Preuve de livraison", { uri.openUri(it) }, icone = AppIcons.badgeCoche, hauteur = 44.dp)
    }
    detail.urlSuiviDestinataire?.let {
        BoutonDoux("Page destinataire", { uri.openUri(it) }, icone = AppIcons.ouvrirAilleurs, hauteur = 44.dp)
    }
}

@Composable
private fun detailEnvoiTitre(detail: EnvoiDetail, compact: Boolean) {
    // A null tracking number still yields the text "Envoi " with nothing after it.
    Text(
        "Envoi ${detail.noSuivi.orEmpty()}",
        style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineMedium
    )
}

/*
 * Private composables render parts of a shipment's details: a label stacked over the expected
 * delivery date, and a flow-row slot that just runs the given link content.
 */
// Parts of the shipment detail: the expected delivery-date column and the link buttons
// placed inside a flow row.
@Composable
private fun detailEnvoiLivraisonPrevue(detail: EnvoiDetail, alignement: Alignment.Horizontal) {
    // A null dateLivraisonPrevueFrs skips the whole column, so the label is hidden too.
    detail.dateLivraisonPrevueFrs?.let { date ->
        Column(horizontalAlignment = alignement) {
            // Uses the fixed French label when libelleLivraison is null.
            Text(
                detail.libelleLivraison ?: "Livraison prévue",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                date,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * The FlowRowScope receiver only limits where this can be called; the body never uses the scope.
 */
@Composable
private fun FlowRowScope.detailEnvoiFlowRowContent(liensEnvoi: @Composable () -> Unit) {
    liensEnvoi()
}

/*
 * Renders the status card for one shipment from its latest tracking event. The event's labels
 * decide whether the parcel counts as delivered, in anomaly or in transit, and that state picks
 * the icon and colour shown beside the status text, date, time and centre. The expected-delivery
 * box sits beside the status in wide layouts and below it in compact mode. A route strip of
 * timeline steps follows only when the timeline has at least one step.
 */
@Composable
private fun ColumnScope.detailEnvoiDernier(compact: Boolean, detail: EnvoiDetail, dernier: Suivi?) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The short label is tried first for the delivered check, then the full one; a null event
        // gives null.
        val courant = dernier?.libelleCourtSuivi ?: dernier?.libelleSuivi
        val livre = estStatutLivre(courant)
        // Either label may signal an anomaly, so both are checked.
        val anomalie = estStatutAnomalie(dernier?.libelleSuivi) || estStatutAnomalie(dernier?.libelleCourtSuivi)
        // Delivered is tested first, so a delivered parcel whose labels also signal an anomaly
        // still shows the check icon.
        val statutIcone = when {
            livre    -> AppIcons.cercleCoche
            anomalie -> AppIcons.alert
            else     -> AppIcons.camion
        }
        val statutCouleur = when {
            livre    -> Etat.succes
            anomalie -> Logistique.tamponRouge
            else     -> MaterialTheme.colorScheme.primary
        }
        PastilleIcone(statutIcone, statutCouleur, if (compact) 44.dp else 56.dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text("Statut actuel", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(dernier?.libelleSuivi ?: dernier?.libelleCourtSuivi ?: "En attente d'informations", style = MaterialTheme.typography.titleLarge)
            // Null parts are dropped, so a date and centre with no time give "date · centre", and
            // no event gives an empty line.
            Text(
                listOfNotNull(dernier?.dateSuiviFrs, dernier?.heureSuiviFrs, dernier?.libelleCentre).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // En mode compact, l'encadré « livraison prévue » passe sous le statut plutôt que dans une 2e colonne.
        if (!compact) detailEnvoiLivraisonPrevue(detail, Alignment.End)
    }
    if (compact) detailEnvoiLivraisonPrevue(detail, Alignment.Start)
    // La frise des étapes n'est affichée que si la timeline contient au moins une étape.
    detail.timeline?.takeIf { it.listTimesteps.isNotEmpty() }?.let { tl ->
        Spacer(Modifier.height(8.dp))
        // Steps are sorted by position so the strip follows their position values rather than list
        // order.
        val ordonnees = tl.listTimesteps.sortedBy { it.position }
        // A missing current position falls back to 0, the first step; RouteColis counts the steps reached.
        val position = (tl.positionCourante ?: 0) + 1
        // En mode compact, la variante à points, sans libellés.
        if (compact) RouteColisPoints(ordonnees.map { it.libelle.orEmpty() }, position)
        else RouteColis(etapes = ordonnees.map { it.libelle.orEmpty() }, position = position)
    }
}

/*
 * Shows the full detail of one tracked shipment: a header row with back, tracking number,
 * recipient name and city, recipient page and proof-of-delivery links and refresh, then the detail
 * in two columns: on the left, the latest tracking event with the route and the full history; on
 * the right, actions, delivery-incident buttons, information fields and addresses. The action card
 * needs a local shipment record (`envoi`, from the view model's envois list), while the incident,
 * information and address cards read only the tracking detail. Buttons delegate their work to the
 * view model, and the validate, modify and label actions are disabled while `vm.occupe` is true.
 * LocalCompact switches the layout. In compact mode the back button is icon-only and the link
 * buttons move to their own row under the header. The incident state lives only in this
 * composable: an incident button sets it, and that opens IncidentLivraisonDialog until the mail is
 * sent or the dialog is closed.
 */
// Cartes de détail d'un envoi : dernier événement, historique, actions, incident, informations et adresses.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DetailEnvoi(vm: AppViewModel, detail: EnvoiDetail) {
    val uri = LocalUriHandler.current
    val compact = LocalCompact.current
    // The first tracking event (the view model sorts them newest first) is passed, together with
    // `compact`, to the highlighted card; with an empty list it is null.
    val dernier = detail.listSuivis.firstOrNull()
    // Local copy of the shipment, if it was sent from this device.
    val envoi = vm.envois.firstOrNull { it.noSuivi == detail.noSuivi }
    // Delivery incident being declared; reset when another shipment is shown. Only the two
    // incident buttons below set it.
    val incident = remember(detail.noSuivi) { mutableStateOf<IncidentLivraison?>(null) }
    // The dialog is composed whenever incident is non-null. Once the mail is sent,
    // confirmerMailEnvoye clears it and confirms. Closing clears it without sending anything.
    incident.value?.let { typeIncident ->
        IncidentLivraisonDialog(
            detail = detail,
            type = typeIncident,
            responsable = vm.settings.responsableGeodis,
            onEnvoye = { confirmerMailEnvoye(vm, incident) },
            onDismiss = { incident.value = null },
        )
    }

    // The links are defined once so they can go in the header on wide layouts or in the FlowRow
    // under it on compact ones.
    val liensEnvoi: @Composable () -> Unit = {
        detailEnvoiBoutons(detail, uri)
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (compact) {
            IconButton(onClick = vm::fermerDetail) {
                Icon(AppIcons.flecheGauche, contentDescription = "Retour")
            }
        } else {
            BoutonDoux("Retour", vm::fermerDetail, icone = AppIcons.flecheGauche, hauteur = 44.dp)
        }
        // weight(1f) gives this column the width left over, which keeps the link and refresh
        // buttons at the end of the row.
        Column(Modifier.weight(1f)) {
            SelectionContainer {
                detailEnvoiTitre(detail, compact)
            }
            // Only the non-null parts are joined, so name "nom" and city "ville" give "nom ·
            // ville", one part gives just that part, and two nulls give an empty line.
            Text(
                listOfNotNull(detail.destinataire?.nom, detail.destinataire?.ville).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
            )
        }
        if (!compact) {
            liensEnvoi()
        }
        // Refresh reloads by tracking number, so it is only shown when one exists. It is disabled
        // while vm.occupe is true.
        detail.noSuivi?.let { no ->
            IconButton(onClick = { vm.afficherSuivi(no) }, enabled = !vm.occupe) {
                Icon(AppIcons.actualiser, contentDescription = "Actualiser")
            }
        }
    }

    if (compact) {
        FlowRow {
            detailEnvoiFlowRowContent(liensEnvoi)
        }
    }

    DeuxColonnes(
        ratio = 1.5f,
        gauche = {
            // Dernier événement en évidence
            Carte {
                detailEnvoiDernier(compact, detail, dernier)
            }
            Carte(titre = "Historique", icone = AppIcons.activite, couleur = MaterialTheme.colorScheme.tertiary, badge = "${detail.listSuivis.size} événement(s)") {
                detailEnvoiListeSuivis(detail)
            }
            bloc("Contenu de l'envoi", compact, Modifier.fillMaxWidth()) {
                Info("Colis", detail.nbColis?.toString())
                // A pallet count of 0 becomes null through `takeIf`, while 2 becomes "2".
                Info("Palettes", detail.nbPalettes?.takeIf { it > 0 }?.toString())
                // A weight of 12.5 becomes "12.5 kg"; a null weight stays null.
                Info("Poids", detail.poids?.let { "$it kg" })
                Info("Marchandise", detail.natureMarchandises)
            }
        },
        droite = {
            if (envoi != null) {
                Carte {
                    // Validating and modifying are offered only while the shipment is not yet
                    // validated.
                    if (!envoi.valide) {
                        // The single tracking number is wrapped in a list because the view model
                        // acts on batches.
                        BoutonDegrade("Valider cet envoi", { vm.validerEnvois(listOf(envoi.noSuivi)) }, Modifier.fillMaxWidth(), icone = AppIcons.cercleCoche, enabled = !vm.occupe)
                        BoutonDoux("Modifier l'envoi", { vm.modifierEnvoi(envoi) }, Modifier.fillMaxWidth(), icone = AppIcons.edit, enabled = !vm.occupe)
                    }
                    BoutonDoux("Voir l'étiquette", { vm.imprimerEtiquettes(listOf(envoi.noSuivi), false) }, Modifier.fillMaxWidth(), icone = AppIcons.file, enabled = !vm.occupe)
                    BoutonDoux(
                        "Prévenir le destinataire",
                        {
                            // The helper returns a message or null, and only a non-null message is
                            // shown through `vm.message`.
                            val message = uri.ecrireAuDestinataire(envoi)
                            if (message != null) vm.message = message
                        },
                        Modifier.fillMaxWidth(),
                        icone = AppIcons.mail,
                    )
                    // Unlike the first three actions, this button has no `enabled` argument tied to
                    // `vm.occupe`.
                    BoutonDoux("Refaire cet envoi", { vm.refaireEnvoi(envoi) }, Modifier.fillMaxWidth(), icone = AppIcons.reset)
                }
            }
            // Incident de livraison : e-mail au responsable GEODIS
            Carte(
                titre = "Incident de livraison", icone = AppIcons.alert, couleur = Logistique.tamponRouge,
                sousTitre = "E-mail à ${vm.settings.responsableGeodis.nom.ifBlank { "votre responsable" }} (GEODIS)",
            ) {
                // The reminder shows only when both the name and the e-mail of the configured
                // depot manager are blank.
                val responsableNonRenseigne = with(vm.settings.responsableGeodis) { nom.isBlank() && email.isBlank() }
                if (responsableNonRenseigne) {
                    Text(
                        "Après confirmation, pensez à contacter aussi le responsable de dépôt si une remise a été payée en cash.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                BoutonDoux("Défaut de livraison", { incident.value = IncidentLivraison.DEFAUT }, Modifier.fillMaxWidth(), icone = AppIcons.alert)
                BoutonDoux("Modifier la livraison", { incident.value = IncidentLivraison.MODIFICATION }, Modifier.fillMaxWidth(), icone = AppIcons.pin)
            }
            Carte {
                // Each `Info` receives a nullable value; the null cases below come from missing
                // data or from a filter.
                Info("Récépissé", detail.noRecepisse)
                Info("Prestation", detail.prestationCommerciale?.libelle)
                Info("Départ", detail.dateDepartFrs)
                Info("Référence", detail.reference1)
                Info("Référence 2", detail.reference2)
                Info("Instructions", detail.instructionsLivraison1)
                // Poste à l'origine de l'envoi, s'il est connu
                Info("Créé par", envoi?.creePar?.takeIf { it.isNotBlank() }?.let { "Poste $it" })
            }
            bloc("Infos destinataire") {
                // takeIf turns an empty name-and-city string into null, the same as the two URLs
                // when they are absent. The URI handler is passed together with these rows.
                LignesDonnees(
                    listOf(
                        "Nom, ville" to listOfNotNull(detail.destinataire?.nom, detail.destinataire?.ville).joinToString(", ").takeIf { it.isNotEmpty() },
                        "Télécharger bon / facture" to detail.urlPreuveLivraison,
                        "Derniers événements" to detail.urlSuiviDestinataire,
                    ),
                    uriHandler = uri,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            if (compact) {
                Carte(titre = "Trajet", icone = AppIcons.Carte, couleur = MaterialTheme.colorScheme.secondary) {
                    // The sender gives the departure and the recipient the arrival, with a spacer between
                    // the two blocks.
                    AdresseZoom("Départ", detail.expediteur)
                    Spacer(Modifier.height(10.dp))
                    AdresseZoom("Arrivée", detail.destinataire)
                }
            } else {
                Carte {
                    AdresseZoom("De", detail.expediteur)
                    AdresseZoom("À", detail.destinataire)
                }
            }
        },
    )
}

/** Ligne d'information de la fiche, omise quand la valeur manque ou est vide. */
@Composable
private fun Info(libelle: String, valeur: String?) {
    if (!valeur.isNullOrBlank()) LigneInfo(libelle, valeur)
}

/** Bloc titré de la fiche, plus serré en mode compact. */
@Composable
private fun bloc(
    titre: String,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    contenu: @Composable ColumnScope.() -> Unit,
) {
    Carte(modifier, titre = titre, padding = PaddingValues(if (compact) 12.dp else 16.dp), contenu = contenu)
}

/**
 * Lignes « libellé : valeur » ; une valeur absente est omise. Avec [uriHandler], une valeur qui est
 * une adresse web devient un lien qui l'ouvre.
 */
@Composable
private fun LignesDonnees(
    lignes: List<Pair<String, String?>>,
    modifier: Modifier = Modifier,
    uriHandler: UriHandler? = null,
) {
    Column(modifier) {
        lignes.forEach { (libelle, valeur) ->
            if (uriHandler != null && valeur != null && valeur.startsWith("http")) {
                TextButton(onClick = { uriHandler.openUri(valeur) }) { Text(libelle) }
            } else {
                Info(libelle, valeur)
            }
        }
    }
}
