/*
 * Le module complet composé comme au démarrage : chaque écran de Ecran s'ouvre une fois, et la
 * sélection de « Mes envois » répond encore après une action.
 */
package com.quaneza.expexpress

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.quaneza.expexpress.data.EnvoiLocal
import com.quaneza.expexpress.data.LocalStore
import com.quaneza.expexpress.data.Settings
import com.quaneza.expexpress.data.dateIso
import com.quaneza.expexpress.geodis.Tiers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Each test builds the full module around one real AppViewModel and drives it through the Compose
 * UI test harness, using the screen labels and row texts.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
class DemarrageTest {
    @Test
    fun chaqueEcranSOuvre() = runComposeUiTest {
        val vm = AppViewModel()
        setContent { ExpExpressModule(vm) }
        // Each screen is set inside runOnIdle, then waitForIdle lets the new screen compose. Its
        // label must appear somewhere, as part of a longer text if needed.
        Ecran.entries.forEach { e ->
            runOnIdle { vm.ecran = e }
            waitForIdle()
            val titres = onAllNodesWithText(e.libelle, substring = true).fetchSemanticsNodes()
            assertTrue(titres.isNotEmpty(), "écran ${e.libelle} non affiché")
        }
    }

    @Test
    fun laSelectionRepondApresUneAction() {
        // Le fil principal du modèle est une file que le test vide : l'action reste « occupée »
        // le temps d'une recomposition, comme pendant un appel réseau. Sans identifiants, elle échoue.
        val enAttente = ConcurrentLinkedQueue<Runnable>()
        // This dispatcher only queues blocks. Nothing the model sends to Main runs until the test
        // drains enAttente, so the action stays busy across a recomposition.
        Dispatchers.setMain(object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) { enAttente += block }
        })
        // Default settings carry no credentials, so the validation started below fails instead of
        // reaching a server.
        LocalStore.saveSettings(Settings())
        // Three local shipments with distinct recipient names give three rows the test can click
        // by text.
        LocalStore.saveEnvois(listOf("A", "B", "C").map {
            EnvoiLocal(noSuivi = "NS-$it", dateDepart = dateIso(0), codeProduit = "MES",
                destinataire = Tiers(nom = "Client $it"), nbColis = 1, poids = 1.0, creeLe = 0)
        })
        try {
            runComposeUiTest {
                val vm = AppViewModel()
                setContent { ExpExpressModule(vm) }
                runOnIdle { vm.ecran = Ecran.ENVOIS }
                onNodeWithText("Client A").performClick()
                onNodeWithText("Client B").performClick()
                onNodeWithText("2 sélectionné(s)", substring = true).assertExists()
                // Valider acts on the two selected rows. Its coroutine waits in the queue until
                // drained.
                onNodeWithText("Valider").performClick()
                // The loop keeps polling until the queue is empty, so blocks queued by other
                // blocks also run.
                runOnIdle { while (true) enAttente.poll()?.run() ?: break }
                assertFalse(vm.occupe)
                // Once the action ends, the selection is cleared and the counter disappears.
                onNodeWithText("sélectionné(s)", substring = true).assertDoesNotExist()
                onNodeWithText("Client C").performClick()
                // A single new click gives "1 sélectionné(s)", which shows the list still responds
                // after the action.
                onNodeWithText("1 sélectionné(s)", substring = true).assertExists()
            }
        } finally {
            // The Main dispatcher is reset in finally, so a failed assertion does not leave the
            // queueing dispatcher for later tests.
            Dispatchers.resetMain()
        }
    }
}
