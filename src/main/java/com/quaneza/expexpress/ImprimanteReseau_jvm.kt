/*
 * On the JVM, sends raw bytes to a network printer over TCP, always reports network printing as
 * available, and leaves the local-network authorisation composable empty.
 */
package com.quaneza.expexpress

import androidx.compose.runtime.Composable
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun envoyerImprimanteReseau(hote: String, port: Int, octets: ByteArray) {
    // The blocking connect and write run on the IO dispatcher, so the suspending caller's thread
    // never blocks.
    withContext(Dispatchers.IO) {
        // use closes the socket even when connect or write throws; the exception then reaches the
        // caller.
        Socket().use { sock ->
            sock.connect(InetSocketAddress(hote, port), 5000)
            sock.soTimeout = 10000
            sock.getOutputStream().apply { write(octets); flush() }
        }
    }
}

val impressionReseauPossible: Boolean = true

/**
 * Draws nothing on the JVM, whatever the value of active.
 */
@Composable
fun AutorisationReseauLocal(active: Boolean) {}
