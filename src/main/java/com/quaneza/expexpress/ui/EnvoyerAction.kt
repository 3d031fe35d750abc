/*
 * Bundles everything a mail send needs into a parameterless callback. Calling it forwards the ten
 * captured values, in constructor order, to the top-level envoyer function.
 */
package com.quaneza.expexpress.ui

import androidx.compose.runtime.MutableState
import com.quaneza.expexpress.data.MailSortant
import com.quaneza.expexpress.data.ResponsableGeodis
import kotlinx.coroutines.CoroutineScope

private class EnvoyerAction(
    private val envoyeur: suspend (MailSortant) -> Unit,
    private val bloquant: String,
    private val scope: CoroutineScope,
    private val envoiEnCours: MutableState<Boolean>,
    private val erreur: MutableState<String?>,
    private val responsable: ResponsableGeodis,
    private val listeCopies: List<String>,
    private val onEnvoye: () -> Unit,
    private val objet: MutableState<String>,
    private val texte: MutableState<String>,
) : () -> Unit {
    /**
     * The state holders themselves are passed, so envoyer sees objet and texte as edited after
     * this action was built.
     */
    override fun invoke() =
        envoyer(envoyeur, bloquant, scope, envoiEnCours, erreur, responsable, listeCopies, onEnvoye, objet, texte)
}
