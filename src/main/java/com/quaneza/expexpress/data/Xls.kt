package com.quaneza.expexpress.data

import kotlin.math.abs
import kotlin.math.floor

/**
 * Lecture minimale du format Excel 97-2003 (.xls) : un conteneur binaire composite
 * (structure CFB) qui contient le classeur BIFF. Pas de bibliothèque tierce : on ne
 * lit que la première feuille, en texte.
 *
 * On ne lit que ce qu'il faut pour récupérer les valeurs : la FAT pour suivre les
 * secteurs, le répertoire (pour localiser le flux « Workbook »), la table de chaînes
 * partagées, et les enregistrements de cellules BIFF. Les formats sont ignorés.
 */
object Xls {

    /** Lit la première feuille en une grille de texte. Lève [FormatInvalide] si illisible. */
    fun lirePremiereFeuille(octets: ByteArray): List<List<String>> {
        return lireFeuille(fluxClasseur(octets))
    }

    class FormatInvalide(message: String) : Exception(message)

    private fun u16(d: ByteArray, o: Int) = (d[o].toInt() and 0xFF) or ((d[o + 1].toInt() and 0xFF) shl 8)
    private fun i32(d: ByteArray, o: Int) = u16(d, o) or (u16(d, o + 2) shl 16)
    private fun i64(d: ByteArray, o: Int) = (i32(d, o).toLong() and 0xFFFFFFFFL) or (i32(d, o + 4).toLong() shl 32)

    // ---- Structure composite (CFB) ----

    /** Entrée du répertoire : type, premier secteur et taille du flux. */
    private class Entree(val type: Int, val debut: Int, val taille: Long)

    /** Extrait les octets du flux « Workbook » (ou « Book ») d'un conteneur CFB. */
    private fun fluxClasseur(d: ByteArray): ByteArray {
        if (d.size < 512 || !d.copyOfRange(0, 8).contentEquals(SIGNATURE)) {
            throw FormatInvalide("Ce fichier n'est pas un classeur Excel 97-2003 (.xls).")
        }
        // Tailles de secteur prévues par le format : 512 ou 4096 octets, mini-secteurs de 64 octets.
        val decalageSecteur = u16(d, 30)
        val decalageMiniSecteur = u16(d, 32)
        if ((decalageSecteur != 9 && decalageSecteur != 12) || decalageMiniSecteur != 6) {
            throw FormatInvalide("Fichier .xls endommagé.")
        }
        val tailleSecteur = 1 shl decalageSecteur
        val tailleMiniSecteur = 1 shl decalageMiniSecteur
        val secRepertoire = i32(d, 48)
        val seuilMiniFlux = i32(d, 56)
        val secteurMiniFat = i32(d, 60)
        val secteurDifat = i32(d, 68)
        val nSecteursFat = i32(d, 44)
        // Le FAT ne peut pas compter plus de secteurs que le fichier n'en contient.
        if (nSecteursFat < 0 || nSecteursFat > d.size / tailleSecteur) {
            throw FormatInvalide("Fichier .xls endommagé.")
        }

        // FAT : table des secteurs, déclarée d'abord dans l'en-tête, étendue via le DIFAT.
        val fat = ArrayList<Int>()
        for (k in 0 until minOf(109, nSecteursFat)) fat.add(i32(d, 76 + k * 4))
        var difat = secteurDifat
        var garde = 0
        while (fat.size < nSecteursFat && difat >= 0 && garde++ < 100000) {
            val s = fluxSecteur(tailleSecteur, d, difat)
            val parSecteur = tailleSecteur / 4 - 1
            for (j in 0 until parSecteur) if (fat.size < nSecteursFat) fat.add(i32(s, j * 4))
            difat = i32(s, parSecteur * 4)
        }
        val fatTable = IntArray(fat.size * (tailleSecteur / 4))
        for ((i, sec) in fat.withIndex()) {
            val s = fluxSecteur(tailleSecteur, d, sec)
            for (j in 0 until tailleSecteur / 4) fatTable[i * (tailleSecteur / 4) + j] = i32(s, j * 4)
        }

        fun lireChaine(premier: Int): ByteArray {
            val secteurs = fluxChaine(premier, fatTable)
            val sortie = ByteArray(secteurs.size * tailleSecteur)
            for ((i, sec) in secteurs.withIndex()) {
                val s = fluxSecteur(tailleSecteur, d, sec)
                s.copyInto(sortie, i * tailleSecteur)
            }
            return sortie
        }

        // Répertoire : entrées de 128 octets.
        val repertoire = lireChaine(secRepertoire)
        var racine: Entree? = null
        var classeur: Entree? = null
        for (indice in 0 until repertoire.size / 128) {
            val pos = indice * 128
            val nomLongueur = u16(repertoire, pos + 64)
            val nom = StringBuilder()
            for (k in 0 until (nomLongueur / 2 - 1).coerceIn(0, 31)) {
                nom.append(u16(repertoire, pos + k * 2).toChar())
            }
            val type = repertoire[pos + 66].toInt()
            val debut = i32(repertoire, pos + 116)
            val tailleFlux = i32(repertoire, pos + 120).toLong() and 0xFFFFFFFFL
            if (type == 5) racine = Entree(type, debut, tailleFlux)
            if (type == 2 && (nom.toString() == "Workbook" || nom.toString() == "Book") && classeur == null) {
                classeur = Entree(type, debut, tailleFlux)
            }
        }
        val wb = classeur ?: throw FormatInvalide("Aucune feuille de calcul trouvée dans ce fichier.")
        val taille = wb.taille
        // Garde-fou : une taille absurde ne doit pas faire allouer de mémoire démesurée.
        if (taille > d.size.toLong() * 2) throw FormatInvalide("Fichier .xls endommagé.")

        val flux = if (taille >= seuilMiniFlux) {
            lireChaine(wb.debut)
        } else {
            // Le classeur est dans le « mini-flux », porté par l'entrée racine et suivi par la mini-FAT.
            val racineConnue = racine ?: throw FormatInvalide("Fichier .xls endommagé.")
            val miniFlux = lireChaine(racineConnue.debut)
            val miniFatOctets = lireChaine(secteurMiniFat)
            val miniFat = IntArray(miniFatOctets.size / 4) { i32(miniFatOctets, it * 4) }
            val secteurs = fluxChaine(wb.debut, miniFat)
            val sortie = ByteArray(secteurs.size * tailleMiniSecteur)
            for ((i, sec) in secteurs.withIndex()) {
                val debut = sec * tailleMiniSecteur
                if (debut + tailleMiniSecteur > miniFlux.size) throw FormatInvalide("Fichier .xls endommagé.")
                miniFlux.copyInto(sortie, i * tailleMiniSecteur, debut, debut + tailleMiniSecteur)
            }
            sortie
        }
        // On tronque à la taille annoncée si besoin.
        if (taille > flux.size) throw FormatInvalide("Fichier .xls tronqué.")
        return flux.copyOf(taille.toInt())
    }

    private fun fluxSecteur(tailleSecteur: Int, d: ByteArray, id: Int): ByteArray {
        val debut = (id + 1).toLong() * tailleSecteur
        if (id < 0 || debut + tailleSecteur > d.size) throw FormatInvalide("Fichier .xls tronqué ou endommagé.")
        return d.copyOfRange(debut.toInt(), (debut + tailleSecteur).toInt())
    }

    /** Suit la chaîne de secteurs du FAT depuis [debut], jusqu'au marqueur de fin. */
    private fun fluxChaine(debut: Int, table: IntArray): List<Int> {
        val sortie = ArrayList<Int>()
        var id = debut
        while (id != FIN_DE_CHAINE && id != SECTEUR_LIBRE) {
            if (id < 0 || id >= table.size || sortie.size > table.size) {
                throw FormatInvalide("Fichier .xls endommagé (chaîne de secteurs invalide).")
            }
            sortie.add(id)
            id = table[id]
        }
        return sortie
    }

    // ---- Enregistrements BIFF ----

    /** Parcourt une séquence d'enregistrements [type][taille][données], sans CONTINUE. */
    private fun enregistrements(flux: ByteArray, depuis: Int): Sequence<Enregistrement> = sequence {
        var pos = depuis
        while (pos + 4 <= flux.size) {
            val type = u16(flux, pos)
            val taille = u16(flux, pos + 2)
            if (pos + 4 + taille > flux.size) throw FormatInvalide("Fichier .xls tronqué.")
            yield(Enregistrement(type, pos, flux.copyOfRange(pos + 4, pos + 4 + taille)))
            pos += 4 + taille
        }
    }

    private class Enregistrement(val type: Int, val debut: Int, val donnees: ByteArray)

    private fun lireFeuille(flux: ByteArray): List<List<String>> {
        // Le flux doit commencer par un enregistrement BOF.
        if (flux.size < 8 || u16(flux, 0) != BOF) {
            throw FormatInvalide("Ce fichier n'est pas un classeur Excel valide.")
        }
        // Seule la version BIFF 0x0600 (Excel 97-2003) est lue.
        if (u16(flux, 4) != 0x0600) {
            throw FormatInvalide("Version d'Excel trop ancienne : réenregistrez le fichier au format Excel 97-2003.")
        }
        var sst = listOf<String>()
        var positionFeuille = -1

        // Parcours des enregistrements globaux : tables partagées et liste des feuilles.
        for (e in enregistrements(flux, 0).drop(1)) {
            when (e.type) {
                BOUNDSHEET -> {
                    // On prend la première feuille dont l'octet 5 vaut 0 (feuille de calcul).
                    if (positionFeuille < 0 && e.donnees.size >= 6 && e.donnees[5].toInt() == 0) {
                        positionFeuille = i32(e.donnees, 0)
                    }
                }
                SST -> sst = lireTableChaines(fluxSstPlusContinue(e, flux))
                EOF -> break
            }
        }
        if (positionFeuille < 0 || positionFeuille >= flux.size) {
            throw FormatInvalide("Aucune feuille de calcul trouvée dans ce fichier.")
        }

        // Cellules de la feuille : ligne -> (colonne -> texte).
        val cellules = HashMap<Int, HashMap<Int, String>>()
        var maxLigne = -1
        var maxColonne = -1
        fun poser(ligne: Int, colonne: Int, valeur: String) {
            cellules.getOrPut(ligne) { HashMap() }[colonne] = valeur
            maxLigne = maxOf(maxLigne, ligne)
            maxColonne = maxOf(maxColonne, colonne)
        }

        // Formule en attente : sa ligne+colonne, puis le résultat pré-calculé de la
        // chaîne de caractères (enregistrement STRING qui suit).
        var formuleEnAttente: Pair<Int, Int>? = null

        val feuille = enregistrements(flux, positionFeuille).iterator()
        // La feuille doit s'ouvrir sur un enregistrement BOF.
        if (!feuille.hasNext() || feuille.next().type != BOF) {
            throw FormatInvalide("Feuille de calcul illisible.")
        }
        for (e in feuille) {
            val d = e.donnees
            when (e.type) {
                EOF -> break
                LABELSST -> if (d.size >= 10) {
                    val index = i32(d, 6)
                    poser(u16(d, 0), u16(d, 2), if (index in sst.indices) sst[index] else "")
                }
                LABEL -> if (d.size >= 9) {
                    val lu = LecteurSegments(listOf(d.copyOfRange(6, d.size)))
                    poser(u16(d, 0), u16(d, 2), lu.chaine(avecOptions = false))
                }
                NUMBER -> if (d.size >= 14) {
                    poser(u16(d, 0), u16(d, 2), nombre(Double.fromBits(i64(d, 6))))
                }
                RK -> if (d.size >= 10) {
                    poser(u16(d, 0), u16(d, 2), nombre(rk(i32(d, 6))))
                }
                MULRK -> if (d.size >= 6) {
                    val ligne = u16(d, 0)
                    val premiere = u16(d, 2)
                    val n = (d.size - 6) / 6
                    for (i in 0 until n) poser(ligne, premiere + i, nombre(rk(i32(d, 4 + i * 6 + 2))))
                }
                BOOLERR -> if (d.size >= 8 && d[7].toInt() == 0) { // octet 7 à 0 : booléen, pas une erreur
                    poser(u16(d, 0), u16(d, 2), if (d[6].toInt() != 0) "VRAI" else "FAUX")
                }
                FORMULA -> if (d.size >= 14) {
                    val ligne = u16(d, 0)
                    val colonne = u16(d, 2)
                    if (u16(d, 12) == 0xFFFF) {
                        // Résultat non numérique : le type est dans l'octet d'index 6.
                        when (d[6].toInt()) {
                            0 -> formuleEnAttente = ligne to colonne // chaîne : valeur après
                            1 -> poser(ligne, colonne, if (d[8].toInt() != 0) "VRAI" else "FAUX")
                            // autres types : ignorés
                        }
                    } else {
                        poser(ligne, colonne, nombre(Double.fromBits(i64(d, 6))))
                    }
                }
                STRING -> {
                    val cible = formuleEnAttente
                    if (cible != null) {
                        if (d.size >= 3) {
                            val lu = LecteurSegments(listOf(d))
                            poser(cible.first, cible.second, lu.chaine(avecOptions = false))
                        }
                        formuleEnAttente = null
                    }
                }
            }
        }

        return (0..maxLigne).map { ligne ->
            val rangee = cellules[ligne]
            (0..maxColonne).map { colonne -> rangee?.get(colonne) ?: "" }
        }
    }

    /** Rassemble les données de l'enregistrement SST et des enregistrements CONTINUE qui le suivent. */
    private fun fluxSstPlusContinue(e: Enregistrement, flux: ByteArray): List<ByteArray> {
        val segments = ArrayList<ByteArray>()
        segments.add(e.donnees)
        // Suit les éventuels enregistrements CONTINUE consécutifs.
        var pos = e.debut + 4 + e.donnees.size
        while (pos + 4 <= flux.size && u16(flux, pos) == CONTINUE) {
            val taille = u16(flux, pos + 2)
            segments.add(flux.copyOfRange(pos + 4, minOf(flux.size, pos + 4 + taille)))
            pos += 4 + taille
        }
        return segments
    }

    private fun lireTableChaines(segments: List<ByteArray>): List<String> {
        val lu = LecteurSegments(segments)
        lu.i32() // nombre total de références
        val uniques = lu.i32()
        val sortie = ArrayList<String>(uniques.coerceIn(0, 1_000_000))
        repeat(uniques) { sortie.add(lu.chaine(avecOptions = true)) }
        return sortie
    }

    /**
     * Lecteur de chaînes Excel qui traverse les enregistrements CONTINUE : la table
     * partagée peut être coupée en plein milieu d'une chaîne, et le marqueur de
     * « compression » (octet d'options de chaque CONTINUE) doit alors être relu pour
     * décoder la suite correctement.
     */
    private class LecteurSegments(private val segments: List<ByteArray>) {
        private var segment = 0
        private var pos = 0

        fun u8(): Int {
            while (segment < segments.size && pos >= segments[segment].size) { segment++; pos = 0 }
            if (segment >= segments.size) throw FormatInvalide("Table de textes du fichier .xls tronquée.")
            return segments[segment][pos++].toInt() and 0xFF
        }

        fun u16(): Int = u8() or (u8() shl 8)
        fun i32(): Int = u16() or (u16() shl 16)

        fun sauter(nb: Int) { repeat(nb) { u8() } }

        /** Lit une chaîne Excel : longueur, options, puis caractères. */
        fun chaine(avecOptions: Boolean): String {
            val longueur = u16()
            val options = u8()
            var large = options and 1 != 0 // bit 0 = caractères sur 16 bits
            val nbRuns = if (avecOptions && options and 8 != 0) u16() else 0
            val tailleExt = if (avecOptions && options and 4 != 0) i32() else 0
            val sortie = StringBuilder(longueur)
            var restants = longueur
            while (restants > 0) {
                // Si le segment courant est fini, on saute au suivant et on relit son
                // octet de compression (permet de changer de largeur de caractères).
                if (segment < segments.size && pos >= segments[segment].size) {
                    segment++; pos = 0
                    if (segment >= segments.size) {
                        throw FormatInvalide("Table de textes du fichier .xls tronquée.")
                    }
                    large = u8() and 1 != 0
                }
                if (segment >= segments.size) {
                    throw FormatInvalide("Table de textes du fichier .xls tronquée.")
                }
                val dispo = segments[segment].size - pos
                val aPrendre = minOf(restants, if (large) dispo / 2 else dispo)
                if (aPrendre <= 0) throw FormatInvalide("Table de textes du fichier .xls endommagée.")
                repeat(aPrendre) { sortie.append((if (large) u16() else u8()).toChar()) }
                restants -= aPrendre
            }
            sauter(nbRuns * 4 + tailleExt) // mise en forme riche, ignorée
            return sortie.toString()
        }
    }

    // ---- Conversions de valeurs ----

    /** Un nombre RK (entier 30 bits ou double tronqué) ; bit 0 = mise à l'échelle ÷100, bit 1 = entier. */
    private fun rk(valeur: Int): Double {
        val v = if (valeur and 0x02 != 0) {
            (valeur shr 2).toDouble() // entier signé 30 bits
        } else {
            // Double dont on ne garde que les 30 bits de poids fort.
            Double.fromBits((valeur and 0xFFFFFFFC.toInt()).toLong() shl 32)
        }
        return if (valeur and 0x01 != 0) v / 100 else v
    }

    /** Rend un nombre Excel tel qu'il s'affiche : sans « .0 » sur les entiers. */
    private fun nombre(v: Double): String = when {
        v == floor(v) && abs(v) < 1e15 -> v.toLong().toString()
        else -> v.toString()
    }

    private const val BOF = 0x0809
    private const val EOF = 0x000A
    private const val BOUNDSHEET = 0x0085
    private const val SST = 0x00FC
    private const val CONTINUE = 0x003C
    private const val LABELSST = 0x00FD
    private const val LABEL = 0x0204
    private const val NUMBER = 0x0203
    private const val RK = 0x027E
    private const val MULRK = 0x00BD
    private const val BOOLERR = 0x0205
    private const val FORMULA = 0x0006
    private const val STRING = 0x0207

    // Marqueurs de chaîne du FAT.
    private const val FIN_DE_CHAINE = -2
    private const val SECTEUR_LIBRE = -1

    // Signature d'un fichier composite (Compound File Binary).
    private val SIGNATURE = byteArrayOf(
        0xD0.toByte(), 0xCF.toByte(), 0x11.toByte(), 0xE0.toByte(),
        0xA1.toByte(), 0xB1.toByte(), 0x1A.toByte(), 0xE1.toByte()
    )
}
