/*
 * Le module complet composé comme au démarrage : chaque écran de Ecran s'ouvre une fois.
 */
package com.quaneza.expexpress

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class DemarrageTest {
    @Test
    fun chaqueEcranSOuvre() = runComposeUiTest {
        val vm = AppViewModel()
        setContent { ExpExpressModule(vm) }
        Ecran.entries.forEach { e ->
            runOnIdle { vm.ecran = e }
            waitForIdle()
            val titres = onAllNodesWithText(e.libelle, substring = true).fetchSemanticsNodes()
            assertTrue(titres.isNotEmpty(), "écran ${e.libelle} non affiché")
        }
    }
}
