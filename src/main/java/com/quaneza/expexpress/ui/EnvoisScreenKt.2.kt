/*
 * Builds the header of the pending-shipments screen: a parcel pile sized from the view model's
 * pending list, a message with its count, and a select-all control placed inline on wide screens
 * or below the row on compact ones.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.AppViewModel

@Composable
private fun EnvoisEnTete(compact: Boolean, selectionner: (Any?) -> Unit, vm: AppViewModel) {
    // Holding the control in a lambda lets one definition be emitted in either position.
    val toutSelectionner: @Composable () -> Unit = { envoisScreenSelectionner(selectionner, vm) }
    Column(modifier = Modifier.fillMaxWidth().padding(if (compact) 12.dp else 16.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Compact mode caps the pile at 64 dp instead of 120 dp and passes 4 instead of 8.
            PileColis(vm.envoisAValider.size, 0, Modifier.widthIn(max = if (compact) 64.dp else 120.dp), if (compact) 4 else 8)
            // Weight 1 gives the text all leftover row width, so the pile and control keep their
            // own sizes.
            Text("${vm.envoisAValider.size} envoi(s) attendent sur le quai. Validez-les ensemble pour obtenir un seul bordereau.", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onTertiaryContainer)
            // Shown inline only when not compact, so the control appears exactly once in either
            // layout.
            if (!compact) toutSelectionner()
        }
        // On narrow screens the select-all control moves below the row, aligned to the end.
        if (compact) Box(modifier = Modifier.align(Alignment.End)) { toutSelectionner() }
    }
}
