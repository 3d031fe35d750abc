/*
 * Runs a suspend block and turns any Exception into a "not saved" message, using the exception's
 * text or else its class name.
 */
package com.quaneza.expexpress

private suspend fun AppViewModel.carnetDistant(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        setMessage("Modification non enregistrée : ${e.message ?: e::class.simpleName}")
    }
}
