/*
 * Wraps a UriHandler as a callback that opens the URI string it receives.
 */
package com.quaneza.expexpress.ui

import androidx.compose.ui.platform.UriHandler

private class OuvrirUriAction(private val uriHandler: UriHandler) : (String) -> Unit {
    override fun invoke(uri: String) {
        uriHandler.openUri(uri)
    }
}
