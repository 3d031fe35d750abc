/*
 * Supplies the composable that draws each snackbar from the SnackbarData its host passes in,
 * wrapping the message in a Material3 Snackbar at most 560 dp wide with a close button. Long
 * messages stay readable because the text is limited in height, scrolls vertically and can be
 * selected for copying.
 */
package com.quaneza.expexpress

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.expexpress.ui.AppIcons

/**
 * Contenu des snackbars : un texte sélectionnable, défilant et limité en hauteur,
 * avec un bouton de fermeture.
 */
internal val snackbarContent: @Composable (SnackbarData) -> Unit = { data ->
    Snackbar(
        modifier = Modifier.widthIn(max = 560.dp).padding(12.dp),
        dismissAction = {
            IconButton(onClick = { data.dismiss() }) {
                // Tapping the button calls data.dismiss(), which removes this snackbar.
                Icon(AppIcons.close, contentDescription = "Fermer")
            }
        },
        shape = MaterialTheme.shapes.medium,
    ) {
        // heightIn comes before verticalScroll, so the scrolling viewport is what gets limited to
        // 240 dp. Long text then scrolls instead of being cut off.
        SelectionContainer(
            modifier = Modifier
                .heightIn(max = 240.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Only the message is drawn. Any action label carried in data.visuals is not shown.
            Text(data.visuals.message)
        }
    }
}
