/*
 * Renders a shipment's tracking history as a vertical timeline inside an existing column. Each
 * entry of listSuivis becomes one row: a narrow left column draws a dot and a connector, and a
 * right column stacks the event's texts. The first entry in list order gets a larger
 * primary-coloured dot and a title style. The code only reads EnvoiDetail and its Suivi entries
 * and holds no state.
 */
package com.quaneza.expexpress.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.geodis.EnvoiDetail
import com.quaneza.expexpress.geodis.Suivi

// Event list of the shipment detail card: for each tracking event it draws a
// timeline dot with a connector line, then the event label, its date, hour and
// centre, and any extra information lines.
@Composable
private fun ColumnScope.DetailEnvoiContent(detail: EnvoiDetail) {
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
