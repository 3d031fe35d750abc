/*
 * Converts rows of string cells to and from spreadsheet CSV bytes. ecrire quotes each cell through
 * cellule, joins cells with semicolons and rows with CRLF, and encodes as UTF-8. lire decodes with
 * decoder (UTF-8, or a byte-wise cp1252 fallback), then walks the text once, keeping only the
 * current cell, the current row and an inside-quotes flag.
 */
package com.quaneza.expexpress.data

import java.nio.charset.CharacterCodingException

/**
 * CSV compatible Excel : BOM UTF-8, séparateur point-virgule, lignes en CRLF,
 * guillemets autour des cellules spéciales et guillemets internes doublés.
 */
object Csv {

    /** BOM UTF-8 placé en tête du fichier exporté. */
    private const val BOM = '\ufeff'

    /** Caractères cp1252 des codes 0x80 à 0x9F ; les autres octets valent leur code Latin-1. */
    private val WINDOWS_1252 = mapOf(
        0x80 to '€', 0x82 to '‚', 0x84 to '„', 0x85 to '…',
        0x8C to 'Œ', 0x91 to '‘', 0x92 to '’', 0x93 to '“',
        0x94 to '”', 0x96 to '–', 0x97 to '—', 0x99 to '™',
        0x9C to 'œ', 0x9F to 'Ÿ',
    )

    /** Octets à écrire dans le fichier exporté. */
    fun ecrire(lignes: List<List<String>>): ByteArray {
        // The postfix puts CRLF after the last row too, so an empty list still yields the BOM
        // followed by one CRLF.
        val texte = BOM + lignes.joinToString(
            separator = "\r\n", postfix = "\r\n",
        ) { ligne -> ligne.joinToString(";") { cellule(it) } }
        return texte.encodeToByteArray()
    }

    /** Met la cellule entre guillemets si elle contient un caractère spécial ou des espaces en bord. */
    private fun cellule(v: String): String {
        val special = v.any { it == ';' || it == '"' || it == '\n' || it == '\r' }
        // Cells with leading or trailing whitespace are also quoted; the cell a"b is written
        // "a""b", with the inner quote doubled.
        return if (special || v.trim() != v) "\"" + v.replace("\"", "\"\"") + "\"" else v
    }

    /**
     * Lit un fichier CSV issu d'un tableur : séparateur autodétecté (;, tab ou
     * ,), cellules entre guillemets, UTF-8 ou cp1252, sauts de ligne CR, LF ou CRLF.
     */
    fun lire(octets: ByteArray): List<List<String>> {
        val texte = decoder(octets).removePrefix(BOM.toString())
        // The separator is whichever of semicolon, tab or comma occurs most in the first non-blank
        // line; maxBy keeps the first on ties, so a line with none of them, or empty input, gives
        // a semicolon.
        val separateur = texte.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
            .let { premiere -> listOf(';', '\t', ',').maxBy { s -> premiere.count { it == s } } }

        val lignes = mutableListOf<List<String>>()
        var ligne = mutableListOf<String>()
        val cellule = StringBuilder()
        var guillemets = false
        fun finCellule() {
            ligne.add(cellule.toString())
            cellule.clear()
        }
        var i = 0
        while (i < texte.length) {
            val c = texte[i]
            when {
                guillemets && c == '"' && texte.getOrNull(i + 1) == '"' -> {
                    cellule.append('"')
                    i++ // paire d'échappement
                }
                c == '"' -> guillemets = !guillemets
                guillemets -> cellule.append(c)
                c == separateur -> finCellule()
                // Inside quotes, a line break is kept in the cell by the earlier branch; outside
                // quotes, a CRLF pair counts as a single break.
                c == '\r' || c == '\n' -> {
                    if (c == '\r' && texte.getOrNull(i + 1) == '\n') i++
                    finCellule()
                    lignes.add(ligne)
                    ligne = mutableListOf()
                }
                else -> cellule.append(c)
            }
            i++
        }
        // Flushes a last row that has no trailing line break; after a trailing break nothing is
        // pending, so no empty row is added.
        if (cellule.isNotEmpty() || ligne.isNotEmpty()) {
            finCellule()
            lignes.add(ligne)
        }
        return lignes
    }

    /** UTF-8 d'abord, repli cp1252 si la séquence n'est pas de l'UTF-8 valide. */
    private fun decoder(octets: ByteArray): String = try {
        octets.decodeToString(throwOnInvalidSequence = true)
    } catch (e: CharacterCodingException) {
        octets.joinToString("") { decoderOctet(it) }
    }

    private fun decoderOctet(b: Byte): String {
        val i = b.toInt() and 0xFF
        return (WINDOWS_1252[i] ?: i.toChar()).toString()
    }
}
