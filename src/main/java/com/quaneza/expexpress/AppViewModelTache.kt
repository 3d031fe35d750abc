/*
 * Exceptions from the block are shown and not rethrown, while other Throwables still propagate.
 */
package com.quaneza.expexpress

/** Exécute une action, affiche l'erreur éventuelle et libère ensuite l'état « occupé ». */
private suspend fun AppViewModel.tache(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        setMessage("Erreur : ${e.message ?: e::class.simpleName}")
    } finally {
        // Runs in every case, so the occupé state is always cleared.
        setOccupe(false)
    }
}
