/*
 * Private composables render parts of a shipment's details: a label stacked over the expected
 * delivery date, and a flow-row slot that just runs the given recipient content.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.quaneza.expexpress.geodis.EnvoiDetail

// Parts of the shipment detail: the expected delivery-date column and the destinataire
// content placed inside a flow row.
@Composable
private fun detailEnvoiDateColumn(detail: EnvoiDetail, alignement: Alignment.Horizontal) {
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
private fun FlowRowScope.detailEnvoiFlowRowContent(pageDestinataire: @Composable () -> Unit) {
    pageDestinataire()
}
