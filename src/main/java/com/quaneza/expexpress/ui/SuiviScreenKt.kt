/*
 * Builds the tracking screen as one scrolling column. The search panel comes first, and below it
 * the content of `vm.detailSuivi` whenever that is not null. `Recherche` keeps the form state
 * locally and works out from the typed text both a normalized tracking number and up to five
 * matches from `vm.envois`. It only hands actions to the view model, through `ouvrirDetail` or
 * `rechercherAvancee`. The screen scrolls back to the top each time the shown detail's `noSuivi`
 * changes.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.quaneza.expexpress.AppViewModel
import com.quaneza.expexpress.Ecran
import com.quaneza.expexpress.EcranDefilant
import com.quaneza.expexpress.icone
import com.quaneza.expexpress.data.dateIso

@Composable
fun SuiviScreen(vm: AppViewModel) {
    val scroll = rememberScrollState()
    // Remonte en haut de l'écran quand un nouveau détail de suivi est affiché
    LaunchedEffect(vm.detailSuivi?.noSuivi) { if (vm.detailSuivi != null) scroll.scrollTo(0) }
    EcranDefilant(scroll) {
        Recherche(vm)
        vm.detailSuivi?.let { DetailContenu(it, vm) }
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
    var saisie by remember { mutableStateOf("") }
    var avancee by remember { mutableStateOf(false) }
    // The advanced period starts with `dateIso(-30)` and `dateIso()`. The state survives
    // recomposition but is lost when this composable leaves the composition.
    var debut by remember { mutableStateOf(dateIso(-30)) }
    var fin by remember { mutableStateOf(dateIso()) }
    var reference by remember { mutableStateOf("") }
    var nomDest by remember { mutableStateOf("") }
    val compact = com.quaneza.expexpress.ui.localCompact.current
    val q = saisie.trim()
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

    EnTete("Suivi", "Retrouvez où en sont vos colis.", Ecran.SUIVI.icone)

    DeuxColonnes(
        gauche = {
            // Recherche rapide : numéro de suivi, réf., destinataire, ville… (s’il est dans l’historique)
            CarteBlanche {
                BarreRecherche(saisie, { saisie = it }, "N° suivi, réf., destinataire, ville…")
                if (numero != null) {
                    Spacer(Modifier.height(8.dp))
                    // Numbers longer than 16 characters are shortened on the label only:
                    // "ABCDEFGH12345678WXYZ" shows as "ABCDEFGH…78WXYZ". The click still opens the
                    // full number.
                    BoutonOr(Icones.Suivi, "Suivre ${if (numero.length > 16) "${numero.take(8)}…${numero.takeLast(6)}" else numero}", { vm.ouvrirDetail(numero!!) })
                }
                // The banner needs all three conditions to hold. A valid-looking number never
                // shows it, even when it is absent from the history, and a one-character query
                // always does.
                if (q.isNotEmpty() && numero == null && trouves.isEmpty()) {
                    Spacer(Modifier.height(8.dp)); BandeauMessage("Aucun envoi ne correspond.", TypeMessage.CORAIL)
                }
                if (trouves.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Surligneur("Dans votre historique")
                    trouves.forEach { e ->
                        Spacer(Modifier.height(6.dp))
                        CarteEnvoi(e, compact = compact) { vm.ouvrirDetail(e.noSuivi) }
                    }
                }
                Spacer(Modifier.height(10.dp))
                LienTexte(if (avancee) "Masquer la recherche avancée" else "Recherche avancée (période, référence…)") { avancee = !avancee }
                if (avancee) {
                    Spacer(Modifier.height(8.dp))
                    ChampTexte(reference, { reference = it }, "Référence client", Icones.Colis, clavier = KeyboardType.Text)
                    Spacer(Modifier.height(8.dp))
                    ChampTexte(nomDest, { nomDest = it }, "Nom du destinataire", Icones.Compte, clavier = KeyboardType.Text)
                    Spacer(Modifier.height(8.dp))
                    ChampDate(debut, { debut = it }, "Date début")
                    Spacer(Modifier.height(8.dp))
                    ChampDate(fin, { fin = it }, "Date fin")
                    Spacer(Modifier.height(8.dp))
                    // The search needs both dates plus at least one of reference or recipient
                    // name. Dates alone leave the button disabled.
                    BoutonOr(Icones.Chercher, "Rechercher",
                        { vm.rechercherAvancee(debut, fin, reference, nomDest) },
                        enabled = debut.isNotBlank() && fin.isNotBlank() && (reference.isNotBlank() || nomDest.isNotBlank()))
                }
                // This link is offered only once the input forms a valid tracking number. It
                // switches screens by assigning `vm.ecran`.
                if (numero != null) {
                    Spacer(Modifier.height(8.dp))
                    LienTexte("Voir les tarifs d’expédition") { vm.ecran = Ecran.TARIFS }
                }
            }
        },
        droite = {
            // Résultats
            ResultatSuivi(vm.detailSuivi, vm)
        }
    )
}
