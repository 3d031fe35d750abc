/*
 * Renders the tracking screen: a local selection id picks between one shipment's detail cards and
 * the parcel search home. The selection holds null for nothing opened, 0L for add mode, or a
 * shipment id, and it is kept in line with the view model's summary list whenever that list
 * changes. The private helpers build the search home from cards. There is a parcel-number search
 * card, an advanced search form whose results open tracking, and a refresh button. All search
 * inputs, results, busy flags and errors are fields of AppViewModel, which these composables read
 * and assign directly.
 */
package com.quaneza.expexpress.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.geodis.EnvoiSimple

/**
 * Écran de suivi : envois gardés à jour et recherche unifiée de colis.
 * Avec plusieurs envois, une liste permet d'ouvrir l'envoi choisi.
 * [pourAjout] ouvre l'écran directement en mode ajout d'un numéro de suivi.
 */
@Composable
fun SuiviScreen(vm: AppViewModel, modifier: Modifier = Modifier, pourAjout: Boolean = false) {
    // The local id is the only selection state here; each summary's idEnvoi is matched against it.
    val envois = vm.resumesZoom
    var idEnvoiOuvert by remember { mutableStateOf<Long?>(null) }

    // Mode ajout : ouvre directement la fiche d'un nouvel envoi.
    LaunchedEffect(pourAjout) { if (pourAjout) idEnvoiOuvert = 0L }

    // Runs again whenever the summary list changes. The reset step comes first so the auto-open
    // step can refill a cleared selection. For example, if id 7 is open and a refresh returns only
    // id 3 while on the SUIVI tab, the id becomes null and then 3.
    LaunchedEffect(envois) {
        // 0L is left out of the reset so the add marker survives list refreshes.
        if (idEnvoiOuvert != null && idEnvoiOuvert != 0L &&
            envois.none { it.idEnvoi == idEnvoiOuvert }
        ) idEnvoiOuvert = null
        // The auto-open happens only when nothing is selected, so it never overrides a chosen
        // shipment or add mode.
        if (idEnvoiOuvert == null && vm.onglet == Onglet.SUIVI && envois.size == 1) {
            idEnvoiOuvert = envois.first().idEnvoi
        }
    }

    // This is null when no summary carries the stored id, which sends the screen to the search
    // branch.
    val resume = envois.find { it.idEnvoi == idEnvoiOuvert }

    Column(
        modifier = modifier
            .fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The detail branch draws a summary card only if the view model also holds resumeZoom,
        // then the detail cards.
        if (resume != null) {
            // La fiche de l'envoi sélectionné : pas de recherche avancée.
            vm.resumeZoom?.let { ResumeEnvoiCard(it) }
            EnvoiCartesZoom(vm)

            // Un envoi à la fois : la liste n'apparaît qu'avec plusieurs envois.
            if (envois.size > 1) {
                // This list lets the user switch between shipments while one is open.
                Carte(
                    titre = "Vos envois (${envois.size})",
                    accent = AppIcons.box,
                    contenu = {
                        Column {
                            envois.forEachIndexed { index, e ->
                                if (index > 0) {
                                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                                }
                                // The click handler is remembered per summary and view model, so
                                // the same lambda is reused across recompositions. It sets the
                                // local id first, which picks the branch, and then calls
                                // ouvrirEnvoi with the same id.
                                LigneEnvoiResume(
                                    e,
                                    remember(e, vm) {
                                        {
                                            idEnvoiOuvert = e.idEnvoi
                                            vm.ouvrirEnvoi(e.idEnvoi)
                                        }
                                    },
                                )
                            }
                        }
                    },
                )
            }
        } else {
            // The search branch shows the same detail cards before the search block.
            EnvoiCartesZoom(vm)
            // Recherche unifiée, toujours visible en "home".
            RechercheBlock(vm, NumeroSuivi.bareTracking(vm.numeroSuivi), mutableStateOf(0))
        }
    }
}

/**
 * Reading the state's value during composition ties the calling composable's recomposition to that
 * flag.
 */
@Composable
private fun rechercheAvanceeOuverte(avancee: MutableState<Boolean>) = avancee.value

@Composable
private fun ColumnScope.rechercheCarteColis(
    compact: Boolean,
    trouves: List<EnvoiSimple>,
    q: String,
    numero: String,
    vm: AppViewModel,
    saisieDelegate: MutableState<String>,
) {
    // The second argument is true once a tracking number is set or a result list exists, even an
    // empty one.
    SourceRow(BDD.LABEL, vm.numeroSuivi.isNotBlank() || vm.resultatsRecherche != null)
    // Typing writes to colisQuery. Submitting empties the delegate text before starting the
    // search. Clearing also drops the results and the GEODIS error. The spinner shows while any of
    // the three lookups is running.
    LigneRecherche(
        q = q,
        onQ = remember(vm) { { vm.colisQuery = it } },
        placeholder = "N° de grand envoi, de compte, de colis…",
        onSoumettre = {
            saisieDelegate.value = ""
            vm.rechercherColis()
        },
        onEffacer = {
            saisieDelegate.value = ""
            vm.resultatsRecherche = null
            vm.erreurRechercheGeodis = ""
        },
        busy = vm.recherchePieceJointeBusy || vm.rechercheLookupBusy || vm.rechercheGeodisBusy,
        compact = compact,
    )
    // An empty error string means there is no error, so nothing is drawn.
    if (vm.erreurRechercheGeodis.isNotEmpty()) ErreurText(vm.erreurRechercheGeodis)
}

@Composable
private fun AnimatedVisibilityScope.rechercheFormulaireContenu(
    vm: AppViewModel,
    debutDelegate: MutableState<String>,
    finDelegate: MutableState<String>,
    referenceDelegate: MutableState<String>,
    nomDestDelegate: MutableState<String>,
) {
    // Each date field reads and writes its own view model field. There are two departure bounds
    // and two delivery bounds.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DateField(vm.rechercheDateDebut, { vm.rechercheDateDebut = it }, "Départ du")
        DateField(vm.rechercheDateFin, { vm.rechercheDateFin = it }, "Départ au")
        DateField(vm.rechercheDateLivredu, { vm.rechercheDateLivredu = it }, "Livré le")
        DateField(vm.rechercheDateFinLivredu, { vm.rechercheDateFinLivredu = it }, "Livré au")
        // The keyboard action moves from reference to recipient name, and the name field offers
        // Search.
        Field(
            value = vm.rechercheReference,
            onValueChange = { vm.rechercheReference = it },
            placeholder = "Référence",
            modifier = Modifier.fillMaxWidth(),
            busy = vm.rechercheGeodisBusy,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        )
        Field(
            value = vm.rechercheNomDestinataire,
            onValueChange = { vm.rechercheNomDestinataire = it },
            placeholder = "Nom du destinataire",
            modifier = Modifier.fillMaxWidth(),
            busy = vm.rechercheGeodisBusy,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        )
        // The button is disabled while a GEODIS search runs, so a second search cannot be launched
        // on top of it.
        Button(
            onClick = vm::rechercheAvancee,
            enabled = !vm.rechercheGeodisBusy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Lancer la recherche") }
    }
}

@Composable
private fun ColumnScope.rechercheResultats(resultats: List<EnvoiSimple>, vm: AppViewModel) {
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
private fun RowScope.rechercheCarteAvancee(avanceeDelegate: MutableState<Boolean>) {
    // ChevronIcon receives a bound reference to the state's value property, not a Boolean read at
    // this point.
    val avancee = avanceeDelegate::value
    com.quaneza.expexpress.ui.ChevronIcon(avancee)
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
    // Le formulaire reste affiché tant que des résultats sont présents.
    AnimatedVisibility(visible = rechercheAvanceeOuverte(avanceeDelegate) || vm.resultatsRecherche != null) {
        // This call runs inside AnimatedVisibility's content, which supplies the scope this helper
        // needs as its receiver.
        rechercheFormulaireContenu(vm, debutDelegate, finDelegate, referenceDelegate, nomDestDelegate)
    }
}

@Composable
private fun ColumnScope.rechercheContenu(
    vm: AppViewModel,
    compact: Boolean,
    trouves: List<EnvoiSimple>,
    q: String,
    numero: String,
    saisieDelegate: MutableState<String>,
    avanceeDelegate: MutableState<Boolean>,
    debutDelegate: MutableState<String>,
    finDelegate: MutableState<String>,
    referenceDelegate: MutableState<String>,
    nomDestDelegate: MutableState<String>,
) {
    // There are always two cards, parcel search then advanced search, followed by results only
    // when resultatsRecherche is not null.
    Carte(
        titre = "Où est mon colis ?",
        accent = AppIcons.pin,
        couleur = Primary,
        contenu = {
            rechercheCarteColis(compact, trouves, q, numero, vm, saisieDelegate)
        },
    )

    // Recherche avancée chez GEODIS.
    Carte(
        titre = "Recherche avancée",
        accent = AppIcons.search,
        couleur = MaterialTheme.colorScheme.secondary,
        sousTitre = "Chez GEODIS, par dates de départ, référence ou destinataire",
        titreDepliable = {
            rechercheCarteAvancee(avanceeDelegate)
        },
        contenu = {
            rechercheFormulaireAvance(
                vm, avanceeDelegate, debutDelegate, finDelegate, referenceDelegate, nomDestDelegate)
        },
    )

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

@Composable
private fun RowScope.rechercheBoutonActualiser(vm: AppViewModel) {
    // Actualisation manuelle des statuts.
    if (vm.settings.zoomConfigure) {
        IconButton(
            onClick = remember(vm) { { vm.actualiserStatuts(manuel = true) } },
            enabled = !vm.actualisationStatuts,
            content = { Icon(AppIcons.refresh, contentDescription = "Actualiser") },
        )
    }
}
