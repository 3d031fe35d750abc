/*
 * Implements the desktop side of the platform functions: a key/value store kept as JSON files in a
 * per-user data folder, printer listing, saving received documents, the clock, tray notifications
 * and the machine name. Both folders are created lazily on first use. handleDocument always writes
 * the file first, then takes the first outcome that applies: raw printing for non-PDF data,
 * desktop printing, opening it, or just saving it. Every notification goes through one tray icon,
 * built on the first call.
 */
package com.quaneza.expexpress

import java.awt.Desktop
import java.awt.EventQueue
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.io.File
import java.net.InetAddress
import java.time.LocalTime
import javax.print.DocFlavor
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Répertoire de persistance pour la version bureau. */
private val dataDir: File by lazy {
    // When APPDATA is set, the store is an ExpExpress folder inside it; otherwise it is a hidden
    // .expexpress folder in the home directory.
    val base = System.getenv("APPDATA")
        ?.let { File(it, "ExpExpress") }
        ?: File(System.getProperty("user.home"), ".expexpress")
    base.apply { mkdirs() }
}

/** Dossier « Exp Express » dans Documents (ou dans le dossier personnel à défaut). */
private val documentsDir: File by lazy {
    val home = File(System.getProperty("user.home"))
    val racine = File(home, "Documents").takeIf { it.isDirectory } ?: home
    File(racine, "Exp Express").apply { mkdirs() }
}

fun readStore(key: String): String? {
    val f = File(dataDir, "$key.json")
    return if (f.exists()) f.readText() else null
}

fun writeStore(key: String, value: String) {
    val f = File(dataDir, "$key.json")
    val tmp = File(dataDir, "$key.json.tmp")
    tmp.writeText(value)
    // The text is written to a temporary file and then renamed, so a reader never sees
    // half-written text; if the rename fails, the target is deleted and the rename is tried once
    // more.
    if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
}

/** Liste les imprimantes installées. */
fun listPrinters(): List<String> =
    PrintServiceLookup.lookupPrintServices(null, null).map { it.name }

suspend fun handleDocument(
    fileName: String,
    bytes: ByteArray,
    print: Boolean,
    printerName: String,
): String = withContext(Dispatchers.IO) {
    // Enregistrement dans le dossier « Exp Express », nom nettoyé des caractères interdits.
    val fichier = File(documentsDir, fileName.replace(Regex("""[\\/:*?"<>|]"""), "_"))
    fichier.writeBytes(bytes)

    // A file counts as PDF if its extension is pdf in any case, or if its first four bytes read
    // "%PDF".
    val estPdf = fichier.extension.equals("pdf", ignoreCase = true) ||
        (bytes.size > 4 && bytes.copyOf(4).decodeToString() == "%PDF")

    val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null

    if (print && !estPdf) {
        // Les données brutes sont envoyées en silence à l'imprimante réglée, sans boîte
        // de choix. Si le réglage ne correspond à rien d'installé, on retombe sur la file
        // par défaut.
        val fileImpression = PrintServiceLookup.lookupPrintServices(null, null)
            .firstOrNull { it.name == printerName }
            ?: PrintServiceLookup.lookupDefaultPrintService()
            ?: return@withContext "Aucune imprimante disponible – fichier enregistré : ${fichier.absolutePath}"
        // AUTOSENSE lets the print service work out the format from the bytes themselves; no
        // attributes are passed.
        val format = DocFlavor.BYTE_ARRAY.AUTOSENSE
        fileImpression.createPrintJob().print(SimpleDoc(bytes, format, null), null)
        return@withContext "Étiquettes envoyées à ${fileImpression.name}"
    }
    // Only PDFs reach this point with print set, so the system's associated application prints
    // them.
    if (print && desktop != null && desktop.isSupported(Desktop.Action.PRINT)) {
        desktop.print(fichier)
        return@withContext "Impression lancée : ${fichier.name}"
    }
    // This is reached when print is false or desktop printing is unsupported.
    if (desktop != null && desktop.isSupported(Desktop.Action.OPEN)) {
        desktop.open(fichier)
        return@withContext "Document ouvert : ${fichier.absolutePath}"
    }
    "Document enregistré : ${fichier.absolutePath}"
}

/** Minutes écoulées depuis minuit. */
fun minutesDepuisMinuit(): Int {
    val t = LocalTime.now()
    // For example, 14:35 gives 14 * 60 + 35 = 875.
    return t.hour * 60 + t.minute
}

/**
 * Icône de la barre système, créée à la première notification ; nulle si la barre
 * système ou l'image n'est pas disponible.
 */
private val iconeNotification: TrayIcon? by lazy {
    // The lazy delegate caches a null result, so if the tray is missing, later notifications are
    // dropped without another attempt.
    if (!SystemTray.isSupported()) return@lazy null
    val image = IconeImage::class.java.getResource("/icone.png")
        ?.let { Toolkit.getDefaultToolkit().getImage(it) }
        ?: return@lazy null
    // Any exception from building the icon or adding it to the tray yields null.
    runCatching {
        TrayIcon(image, "Exp Express").apply {
            isImageAutoSize = true
            SystemTray.getSystemTray().add(this)
        }
    }.getOrNull()
}

/** Affiche une notification système. */
fun notifier(titre: String, texte: String) {
    // The icon is built and shown on the AWT event thread, not the caller's thread.
    EventQueue.invokeLater {
        iconeNotification?.displayMessage(titre, texte, TrayIcon.MessageType.INFO)
    }
}

/** Nom du poste. */
fun nomPoste(): String =
    System.getenv("COMPUTERNAME")
        ?.takeIf { it.isNotBlank() }
        ?: runCatching { InetAddress.getLocalHost().hostName.substringBefore('.') }
            .getOrDefault("")

/**
 * Classe servant de point d'accès aux ressources pour charger l'icône de la barre système.
 */
private class IconeImage
