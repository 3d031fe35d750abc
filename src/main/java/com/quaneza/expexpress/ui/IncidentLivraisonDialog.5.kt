/*
 * Sends an incident mail through an optional suspend sender inside a coroutine. It keeps progress
 * and error text in Compose state, so a dialog can refuse both a second send and closing while one
 * is running.
 */
package com.quaneza.expexpress.ui

import androidx.compose.runtime.MutableState
import com.quaneza.expexpress.data.MailSortant
import com.quaneza.expexpress.data.ResponsableGeodis
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sends the incident mail to the responsible person. Does nothing when no sender is
// available, when something blocks the send, or while a send is already running.
internal fun envoyer(
    envoyeur: (suspend (MailSortant) -> Unit)?,
    bloquant: String?,
    scope: CoroutineScope,
    envoiEnCours: MutableState<Boolean>,
    erreur: MutableState<String?>,
    responsable: ResponsableGeodis,
    listeCopies: List<String>,
    onEnvoye: () -> Unit,
    objet: MutableState<String>,
    texte: MutableState<String>
) {
    val envoyer = envoyeur ?: return
    if (bloquant != null || envoiEnCours.value) return
    // The flag is set before the launch so a repeated tap is refused at once. The finally block
    // clears it whether the send succeeds, fails or is cancelled.
    envoiEnCours.value = true; erreur.value = null
    scope.launch {
        // Cancellation is rethrown so the scope can still stop the coroutine. Any other failure
        // becomes a readable error, using the exception class name when the message is null.
        try {
            envoyer(
                MailSortant(
                    listOf(responsable.email), objet.value.trim(), texte.value.trim(),
                    listeCopies
                )
            )
            // Runs only if the sender returns without throwing.
            onEnvoye()
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            erreur.value = "Envoi impossible : ${e.message ?: e::class.simpleName}"
        } finally { envoiEnCours.value = false }
    }
}

// The dialog cannot be closed while a send is running.
private fun fermerSiLibre(onDismiss: () -> Unit, envoiEnCours: MutableState<Boolean>) {
    if (!envoiEnCours.value) onDismiss()
}
