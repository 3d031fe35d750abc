/*
 * Exposes AppViewModel.nouvelId as a plain () -> String, so each call runs nouvelId on the given
 * receiver.
 */
package com.quaneza.expexpress

private class NouvelIdReference(private val receiver: AppViewModel) :
    () -> String by receiver::nouvelId
