/*
 * Builds the root of the shipping module: it applies the theme, forwards the back gesture to the
 * ViewModel, and shows the ViewModel's pending message in a snackbar. It also decides whether the
 * layout is compact from the available width and switches the visible screen on the ViewModel's
 * current screen. Screens read the compact flag and the mail sender through composition locals, so
 * they must be rendered inside ExpExpressModule to see these values. The success dialog, the
 * validation reminder and the local network permission are layered after the main box, driven by
 * ViewModel state.
 */
package com.quaneza.expexpress

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState

import com.quaneza.expexpress.data.MailSortant
import com.quaneza.expexpress.ui.AccueilScreen
import com.quaneza.expexpress.ui.AppIcons
import com.quaneza.expexpress.ui.CarnetScreen
import com.quaneza.expexpress.ui.EnvoisScreen
import com.quaneza.expexpress.ui.ExpExpressTheme
import com.quaneza.expexpress.ui.LocalCompact
import com.quaneza.expexpress.ui.LocalEnvoyeurMail
import com.quaneza.expexpress.ui.NouvelEnvoiScreen
import com.quaneza.expexpress.ui.ParametresScreen
import com.quaneza.expexpress.ui.RappelValidationDialog
import com.quaneza.expexpress.ui.SuccesEnvoiDialog
import com.quaneza.expexpress.ui.SuiviScreen

/** Écrans du parcours d'expédition (sans les paramètres). */
val ECRANS_EXPEDITIONS = listOf(
    Ecran.ACCUEIL, Ecran.NOUVEL_ENVOI, Ecran.ENVOIS, Ecran.SUIVI, Ecran.CARNET,
)

/**
 * The when has no else branch and is used as a value, so adding a new Ecran constant will not
 * compile until it gets an icon here.
 */
val Ecran.icone: ImageVector
    get() = when (this) {
        Ecran.ACCUEIL -> AppIcons.accueil
        Ecran.NOUVEL_ENVOI -> AppIcons.camion
        Ecran.ENVOIS -> AppIcons.`package`
        Ecran.SUIVI -> AppIcons.pin
        Ecran.CARNET -> AppIcons.carnet
        Ecran.PARAMETRES -> AppIcons.settings
    }

/** Nombre d'envois en attente de validation. */
val AppViewModel.nombreAValider get() = envoisAValider.size

/** ViewModel racine du module, à créer une fois et à partager entre les écrans. */
@Composable
fun rememberExpExpress(): AppViewModel = viewModel { AppViewModel() }

/**
 * Routeur : affiche le contenu de l'écran courant et transmet le geste
 * « retour » à [vm].
 */
@Composable
fun ExpExpressModule(
    vm: AppViewModel,
    modifier: Modifier = Modifier,
    /** Envoi d'un mail sortant ; null par défaut. */
    envoyerMail: (suspend (MailSortant) -> Unit)? = null,
) {
    ExpExpressTheme {
        // The back handler is enabled only while vm.retourPossible is true; when it is false, the
        // gesture is not intercepted and the platform's default back behaviour applies.
        val navState = rememberNavigationEventState(NavigationEventInfo.None)
        NavigationBackHandler(
            state = navState,
            isBackEnabled = vm.retourPossible,
            onBackCompleted = vm::retour,
        )
        // Hôte des messages affichés par le ViewModel.
        val snackbar = remember { SnackbarHostState() }
        val message = vm.message
        // The effect restarts each time the message changes, which cancels any showSnackbar call
        // still waiting. It reads vm.message again at run time instead of the captured value.
        LaunchedEffect(message) {
            vm.message?.let {
                // Les messages d'erreur restent affichés jusqu'à fermeture du snackbar.
                val erreur = it.startsWith("Erreur") || it.startsWith("Envoi refusé")
                // showSnackbar suspends until the snackbar is dismissed or times out, so the
                // message is cleared only after it has been shown.
                snackbar.showSnackbar(
                    message = it,
                    withDismissAction = true,
                    duration = if (erreur) SnackbarDuration.Indefinite else SnackbarDuration.Long,
                )
                // Resetting to null lets the same text trigger the effect again later, because the
                // key goes from null back to that text.
                vm.message = null
            }
        }
        // Valeurs partagées avec les écrans ; mise en page compacte sous 600 dp de large.
        BoxWithConstraints(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // A width of 599 dp gives compact = true, and 600 dp or more gives false.
            val compact = maxWidth < 600.dp
            // This module always provides null for LocalMisesAJour, and passes the caller's
            // envoyerMail (null by default) to the screens.
            CompositionLocalProvider(
                LocalCompact provides compact,
                LocalMisesAJour provides null,
                LocalEnvoyeurMail provides envoyerMail,
            ) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The box keeps its 4 dp height even when the indicator is hidden, so the content
                // below does not shift when vm.occupe changes.
                Box(Modifier.fillMaxWidth().height(4.dp)) {
                    if (vm.occupe) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
                // A change of vm.ecran cross-fades the old screen out and the new one in. Like the
                // icon mapping, the when must cover every Ecran value.
                AnimatedContent(targetState = vm.ecran, transitionSpec = { fadeIn() togetherWith fadeOut() }) { ecran ->
                    when (ecran) {
                        Ecran.ACCUEIL -> AccueilScreen(vm)
                        Ecran.NOUVEL_ENVOI -> NouvelEnvoiScreen(vm)
                        Ecran.ENVOIS -> EnvoisScreen(vm)
                        Ecran.SUIVI -> SuiviScreen(vm)
                        Ecran.CARNET -> CarnetScreen(vm)
                        Ecran.PARAMETRES -> ParametresScreen(vm)
                    }
                }
            }
            }
            // The host is declared after the column in the same box, so it is drawn on top of the
            // screen, anchored to the bottom centre.
            SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter), snackbar = snackbarContent)
        }
        // Confirmation d'un envoi réussi.
        vm.succes?.let { SuccesEnvoiDialog(vm, it) }

        // Rappel des envois restant à valider.
        if (vm.rappelValidation.isNotEmpty()) RappelValidationDialog(vm)

        // Autorisation réseau local, utile seulement avec une imprimante réseau
        // renseignée et une étiquette qui n'est pas un PDF.
        val imprimanteReseau = vm.settings.imprimanteReseau
        // A blank network printer, or a label type whose estPdf is true, passes false. Only a
        // filled-in printer combined with a non-PDF label passes true.
        AutorisationReseauLocal(imprimanteReseau.isNotBlank() && !vm.settings.typeEtiquette.estPdf)
    }
}

/** Contenu d'écran défilant, avec des marges réduites en mode compact. */
@Composable
fun EcranDefilant(
    scrollState: ScrollState = rememberScrollState(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The value comes from the LocalCompact provided by ExpExpressModule.
    val compact = LocalCompact.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(
                if (compact) {
                    // In compact mode, the bottom margin is 88 dp instead of 20 dp, and the side
                    // margins are 16 dp instead of 32 dp.
                    PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 88.dp)
                } else {
                    PaddingValues(start = 32.dp, top = 24.dp, end = 32.dp, bottom = 20.dp)
                }
            ),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
    )
}
