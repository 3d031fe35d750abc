/*
 * Remplaçant de l'imprimante d'étiquettes réseau (impression brute TCP, AppSocket/JetDirect, réglage
 * imprimanteReseau `hôte[:port]`) : chaque connexion est lue jusqu'à sa fermeture et ses octets
 * sont gardés tels quels comme un travail, un fichier par connexion dans le dossier donné
 * (job-0001.zpl, .pdf, .epl ou .bin selon le contenu).
 *
 * Lancement : ImprimanteSimulee.main(hôte, port, dossier).
 */
package com.quaneza.expexpress.stubs

import com.quaneza.expexpress.PORT_IMPRESSION_BRUTE
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import kotlin.concurrent.thread

/** Imprimante simulée qui range les travaux reçus dans [dossier]. */
class ImprimanteSimulee(val dossier: File) {
    private var socket: ServerSocket? = null
    private var numero = 0

    /** Port d'écoute, une fois démarrée. */
    val port: Int get() = socket?.localPort ?: 0

    /** Fichiers des travaux reçus, du plus ancien au plus récent. */
    val travaux: List<File>
        get() = dossier.listFiles { f -> f.name.startsWith("job-") }.orEmpty().sortedBy { it.name }

    /** Démarre sur [hote]:[port] (0 : un port libre). */
    fun demarrer(hote: String = "127.0.0.1", port: Int = PORT_IMPRESSION_BRUTE): ImprimanteSimulee {
        dossier.mkdirs()
        numero = travaux.size
        val s = ServerSocket(port, 50, InetAddress.getByName(hote))
        socket = s
        thread(name = "imprimante-simulee", isDaemon = true) {
            while (!s.isClosed) {
                val client = try { s.accept() } catch (e: SocketException) { break }
                client.use { c ->
                    val octets = c.getInputStream().readBytes()
                    if (octets.isNotEmpty()) println("Travail reçu : ${ranger(octets).name} (${octets.size} octets)")
                }
            }
        }
        return this
    }

    fun arreter() {
        socket?.close()
        socket = null
    }

    private fun ranger(octets: ByteArray): File {
        val debut = String(octets, 0, minOf(octets.size, 64), Charsets.ISO_8859_1).trimStart()
        val extension = when {
            debut.startsWith("%PDF") -> "pdf"
            debut.startsWith("^XA") || debut.startsWith("~") -> "zpl"
            debut.startsWith("N\n") || debut.startsWith("N\r") -> "epl"
            else -> "bin"
        }
        numero++
        return File(dossier, "job-%04d.%s".format(numero, extension)).apply { writeBytes(octets) }
    }

    companion object {
        /** Arguments : hôte port dossier. */
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.size != 3) {
                System.err.println("Usage : ImprimanteSimulee <hôte> <port> <dossier des travaux>")
                kotlin.system.exitProcess(2)
            }
            val imprimante = ImprimanteSimulee(File(args[2])).demarrer(args[0], args[1].toInt())
            println("Imprimante réseau simulée sur ${args[0]}:${imprimante.port}, travaux dans ${imprimante.dossier.absolutePath}")
            Thread.currentThread().join()
        }
    }
}
