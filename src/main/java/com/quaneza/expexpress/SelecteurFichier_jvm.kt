/*
 * Builds a click handler that opens a native AWT load dialog and hands the chosen file's name and
 * bytes to a callback. Showing the dialog and reading the file run on the IO dispatcher; the
 * callback then runs back on the composition's coroutine scope.
 */
package com.quaneza.expexpress

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import java.awt.FileDialog
import java.io.FilenameFilter
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sélecteur de fichier natif AWT ([FileDialog]). */
@Composable
fun rememberSelecteurFichier(
    extensions: List<String>,
    onFichier: (nom: String, octets: ByteArray) -> Unit,
): () -> Unit {
    val scope = rememberCoroutineScope()
    // Capture le callback à l'instant du clic (évite un lambda obsolète)
    val rappel by rememberUpdatedState(onFichier)

    return {
        scope.launch {
            val resultat = withContext(Dispatchers.IO) {
                val dialog = FileDialog(null as Frame?, "Choisir un fichier", FileDialog.LOAD).apply {
                    // An empty list sets no filter, so all files show; with ["pdf","csv"] the hint
                    // is "*.pdf;*.csv" and "A.PDF" is accepted.
                    if (extensions.isNotEmpty()) {
                        // Indice de filtre pour certains OS
                        file = extensions.joinToString(";") { "*.$it" }
                        // Filtre effectif
                        filenameFilter = FilenameFilter { _, nom ->
                            extensions.any { nom.endsWith(".$it", ignoreCase = true) }
                        }
                    }
                    // The dialog is modal, so this blocks until the user closes it, before file is
                    // read.
                    isVisible = true
                }
                // A cancelled dialog leaves file null, so the callback is skipped. The dialog is
                // released once its answer is read.
                try {
                    val nom = dialog.file ?: return@withContext null
                    nom to File(dialog.directory, nom).readBytes()
                } finally {
                    dialog.dispose()
                }
            }
            // The call uses rappel, so the latest callback runs on the scope's dispatcher.
            if (resultat != null) rappel(resultat.first, resultat.second)
        }
    }
}
