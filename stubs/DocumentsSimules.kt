/*
 * Documents produits par le remplaçant des web services GEODIS (GeodisSimule.kt) à partir des
 * envois qu'il a reçus : étiquettes colis en PDF (A4 ou thermique), ZPL (8, 12 ou 24 points/mm)
 * ou EPL, bordereau de remise PDF des envois validés, et image SVG de preuve de livraison.
 * Une même mise en page (en mm) est rendue par trois « dessins » : PDF écrit à la main
 * (polices standard Helvetica), commandes ZPL, commandes EPL.
 */
package com.quaneza.expexpress.stubs

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.time.format.DateTimeFormatter
import java.util.Locale

private val CP1252: Charset = Charset.forName("windows-1252")
private val FRS = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val HEURE = DateTimeFormatter.ofPattern("HH:mm")

/** Surface de dessin en millimètres, origine en haut à gauche. */
internal interface Dessin {
    /** Texte dont le haut est à [y] ; [taille] est la hauteur des capitales en mm. */
    fun texte(x: Double, y: Double, taille: Double, s: String, gras: Boolean = false)
    fun cadre(x: Double, y: Double, largeur: Double, hauteur: Double, epaisseur: Double = 0.3)
    fun codeBarres(x: Double, y: Double, hauteur: Double, valeur: String)
}

// --- PDF ---------------------------------------------------------------------

private const val PT_PAR_MM = 72.0 / 25.4

/** Une page PDF de [largeurMm] × [hauteurMm] ; le flux de contenu est écrit au fil du dessin. */
internal class PagePdf(val largeurMm: Double, val hauteurMm: Double) : Dessin {
    val flux = StringBuilder()

    private fun pt(mm: Double) = String.format(Locale.ROOT, "%.2f", mm * PT_PAR_MM)

    override fun texte(x: Double, y: Double, taille: Double, s: String, gras: Boolean) {
        // Capitales Helvetica ≈ 0,72 em : corps en points déduit de la hauteur voulue.
        val corps = taille / 0.72 * PT_PAR_MM
        val ligneDeBase = hauteurMm - y - taille
        flux.append("BT /${if (gras) "F2" else "F1"} ${String.format(Locale.ROOT, "%.1f", corps)} Tf ")
            .append("${pt(x)} ${pt(ligneDeBase)} Td (${chainePdf(s)}) Tj ET\n")
    }

    override fun cadre(x: Double, y: Double, largeur: Double, hauteur: Double, epaisseur: Double) {
        flux.append("${pt(epaisseur)} w ${pt(x)} ${pt(hauteurMm - y - hauteur)} ${pt(largeur)} ${pt(hauteur)} re S\n")
    }

    /** Le PDF n'a pas de symbologie native : le numéro est écrit en grand dans un cadre. */
    override fun codeBarres(x: Double, y: Double, hauteur: Double, valeur: String) {
        cadre(x, y, 80.0, hauteur, 0.8)
        texte(x + 4, y + hauteur / 2 - 3.5, 7.0, valeur, gras = true)
    }

    /** Texte limité au jeu WinAnsi, parenthèses et barres obliques inverses échappées. */
    private fun chainePdf(s: String): String {
        val encodeur = CP1252.newEncoder()
        return s.map { c -> if (encodeur.canEncode(c)) c else '?' }.joinToString("")
            .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    }
}

/** Assemble un fichier PDF 1.4 (catalogue, pages, deux polices, contenus, table xref). */
internal fun pdf(pages: List<PagePdf>): ByteArray {
    val sortie = ByteArrayOutputStream()
    val positions = mutableListOf<Int>()
    fun ecrire(s: String) = sortie.write(s.toByteArray(CP1252))
    fun objet(corps: String) {
        positions += sortie.size()
        ecrire("${positions.size} 0 obj\n$corps\nendobj\n")
    }
    ecrire("%PDF-1.4\n")
    // Objets 1 à 4, puis pour chaque page : la page (5 + 2i) et son contenu (6 + 2i).
    val kids = pages.indices.joinToString(" ") { "${5 + 2 * it} 0 R" }
    objet("<< /Type /Catalog /Pages 2 0 R >>")
    objet("<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
    objet("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
    objet("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>")
    pages.forEachIndexed { i, p ->
        val l = String.format(Locale.ROOT, "%.2f", p.largeurMm * PT_PAR_MM)
        val h = String.format(Locale.ROOT, "%.2f", p.hauteurMm * PT_PAR_MM)
        objet("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $l $h] " +
            "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents ${6 + 2 * i} 0 R >>")
        val contenu = p.flux.toString().toByteArray(CP1252)
        objet("<< /Length ${contenu.size} >>\nstream\n${String(contenu, CP1252)}endstream")
    }
    val xref = sortie.size()
    ecrire("xref\n0 ${positions.size + 1}\n0000000000 65535 f \n")
    positions.forEach { ecrire(String.format(Locale.ROOT, "%010d 00000 n \n", it)) }
    ecrire("trailer\n<< /Size ${positions.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return sortie.toByteArray()
}

// --- ZPL / EPL -----------------------------------------------------------------

/** Étiquette ZPL (`^XA … ^XZ`) à [pointsParMm] points par mm, encodage UTF-8 (`^CI28`). */
internal class EtiquetteZpl(private val pointsParMm: Int, largeurMm: Double, hauteurMm: Double) : Dessin {
    private val flux = StringBuilder("^XA^CI28^PW${d(largeurMm)}^LL${d(hauteurMm)}^LH0,0\n")

    private fun d(mm: Double) = (mm * pointsParMm).toInt()
    private fun champ(s: String) = s.replace('^', ' ').replace('~', ' ')

    override fun texte(x: Double, y: Double, taille: Double, s: String, gras: Boolean) {
        // Police 0 : la hauteur de cellule vaut environ 1,4 fois celle des capitales.
        val h = d(taille * 1.4)
        flux.append("^FO${d(x)},${d(y)}^A0N,$h,${if (gras) h else h * 9 / 10}^FD${champ(s)}^FS\n")
    }

    override fun cadre(x: Double, y: Double, largeur: Double, hauteur: Double, epaisseur: Double) {
        val e = maxOf(1, d(epaisseur))
        flux.append("^FO${d(x)},${d(y)}^GB${maxOf(e, d(largeur))},${maxOf(e, d(hauteur))},$e^FS\n")
    }

    override fun codeBarres(x: Double, y: Double, hauteur: Double, valeur: String) {
        flux.append("^FO${d(x)},${d(y)}^BY${maxOf(2, pointsParMm / 4)}^BCN,${d(hauteur)},Y,N,N^FD${champ(valeur)}^FS\n")
    }

    fun fin(): String = "$flux^XZ\n"
}

/** Étiquette EPL2 (imprimantes Eltron/Zebra 203 dpi, 8 points par mm). */
internal class EtiquetteEpl(largeurMm: Double, hauteurMm: Double) : Dessin {
    private val flux = StringBuilder("\nN\nI8,A,001\nq${d(largeurMm)}\nQ${d(hauteurMm)},24\n")

    private fun d(mm: Double) = (mm * 8).toInt()
    private fun champ(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

    override fun texte(x: Double, y: Double, taille: Double, s: String, gras: Boolean) {
        // Polices résidentes 1 à 4 : hauteurs 12, 16, 20 et 24 points ; au-delà, la 4 doublée en hauteur.
        val voulu = d(taille * 1.4)
        val (police, hauteur) = when {
            voulu <= 14 -> 1 to 1
            voulu <= 18 -> 2 to 1
            voulu <= 22 -> 3 to 1
            voulu <= 36 -> 4 to 1
            else -> 4 to 2
        }
        flux.append("A${d(x)},${d(y)},0,$police,1,$hauteur,N,\"${champ(s)}\"\n")
    }

    override fun cadre(x: Double, y: Double, largeur: Double, hauteur: Double, epaisseur: Double) {
        flux.append("X${d(x)},${d(y)},${maxOf(1, d(epaisseur))},${d(x + largeur)},${d(y + hauteur)}\n")
    }

    override fun codeBarres(x: Double, y: Double, hauteur: Double, valeur: String) {
        flux.append("B${d(x)},${d(y)},0,1,2,6,${d(hauteur)},B,\"${champ(valeur)}\"\n")
    }

    fun fin(): String = "${flux}P1\n"
}

// --- Mise en page ---------------------------------------------------------------

/** Coupe [s] pour tenir sur environ [largeur] mm à la [taille] donnée. */
private fun tenir(s: String, taille: Double, largeur: Double = 90.0): String {
    val max = (largeur / (taille * 0.62)).toInt()
    return if (s.length <= max) s else s.take(max - 1) + "…"
}

/** Dessine l'étiquette du colis [rang] sur [total] de l'envoi [e], format 100 × [hauteur] mm. */
internal fun dessinerEtiquette(d: Dessin, e: EnvoiStocke, rang: Int, total: Int, poidsColis: Double?, hauteur: Double) {
    val exp = e.expediteur
    val dest = e.destinataire
    d.cadre(2.0, 2.0, 96.0, hauteur - 4)
    d.texte(5.0, 5.0, 5.0, "GEODIS", gras = true)
    d.texte(38.0, 6.0, 3.5, tenir("${e.codeProduit} - ${libellePrestation(e.codeProduit)}", 3.5, 58.0), gras = true)
    d.cadre(2.0, 14.0, 96.0, 0.0)
    d.texte(5.0, 16.0, 2.2, "EXPÉDITEUR")
    d.texte(5.0, 20.0, 2.8, tenir(exp.texte("nom").orEmpty(), 2.8))
    d.texte(5.0, 24.0, 2.8, tenir(exp.texte("adresse1").orEmpty(), 2.8))
    d.texte(5.0, 28.0, 2.8, tenir("${exp.texte("codePostal").orEmpty()} ${exp.texte("ville").orEmpty()} ${exp.texte("codePays") ?: "FR"}", 2.8))
    d.cadre(2.0, 33.0, 96.0, 0.0)
    d.texte(5.0, 35.0, 2.2, "DESTINATAIRE")
    d.texte(5.0, 39.0, 4.5, tenir(dest.texte("nom").orEmpty(), 4.5), gras = true)
    val lignes = listOfNotNull(
        dest.texteNonVide("nomContact")?.let { "À l'attention de $it" },
        dest.texteNonVide("adresse1"),
        dest.texteNonVide("adresse2"),
    )
    lignes.forEachIndexed { i, l -> d.texte(5.0, 46.0 + 5 * i, 3.2, tenir(l, 3.2)) }
    d.texte(5.0, 62.0, 5.0, tenir("${dest.texte("codePostal").orEmpty()} ${dest.texte("ville").orEmpty().uppercase()}", 5.0), gras = true)
    d.texte(5.0, 70.0, 3.2, listOfNotNull(
        nomPays(dest.texte("codePays") ?: "FR"),
        dest.texteNonVide("telMobile")?.let { "Tél. ${dest.texte("indTelMobile").orEmpty()} $it".replace("  ", " ") }
            ?: dest.texteNonVide("telFixe")?.let { "Tél. $it" },
    ).joinToString("   "))
    d.cadre(2.0, 77.0, 96.0, 0.0)
    val poids = poidsColis?.let { String.format(Locale.FRANCE, "%.1f kg", it) } ?: "poids non déclaré"
    d.texte(5.0, 80.0, 3.2, "Colis $rang / $total   $poids   Départ ${e.dateDepart.format(FRS)}", gras = true)
    d.texte(5.0, 86.0, 2.8, tenir(listOfNotNull(
        e.envoi.texteNonVide("reference1")?.let { "Réf. $it" }, "Récépissé ${e.noRecepisse}",
    ).joinToString("   "), 2.8))
    e.optionLivraison()?.let { d.texte(5.0, 91.0, 2.8, tenir(it, 2.8), gras = true) }
    e.envoi.texteNonVide("instructionLivraison")?.let { d.texte(5.0, 96.0, 2.8, tenir(it, 2.8)) }
    d.cadre(2.0, 101.0, 96.0, 0.0)
    d.codeBarres(10.0, 104.0, 14.0, e.noSuivi)
    d.texte(5.0, hauteur - 9, 3.0, "N° de suivi ${e.noSuivi}", gras = true)
}

/** Libellé de l'option de livraison de l'envoi, s'il y en a une. */
private fun EnvoiStocke.optionLivraison(): String? = when (envoi.texte("optionLivraison")) {
    "BRT" -> "Retrait en agence ${envoi.texte("codeSaBureauRestant").orEmpty()}"
    "DSL" -> "Livraison le ${envoi.texte("dateLivraison")?.let { dateFrs(it) }.orEmpty()}"
    else -> envoi.texteNonVide("heureLivraison")?.let { "Livraison Top H : $it" }
}

/** Un colis par unité de manutention (quantité dépliée), avec le poids unitaire. */
private fun EnvoiStocke.colis(): List<Double?> = umgs.flatMap { u -> List(maxOf(1, u.entier("quantite") ?: 1)) { u.decimal("poids") } }

/**
 * Étiquettes de tous les colis des [envois] dans le type GEODIS [type] (P, T, Z, Y, W, E) et le
 * [format] ("1" : 100 × 135 mm, autre : 100 × 150 mm) ; null si le type est inconnu.
 */
internal fun etiquettes(envois: List<EnvoiStocke>, type: String, format: String?): Pair<String, ByteArray>? {
    val hauteur = if ((format ?: "1") == "1") 135.0 else 150.0
    val colis = envois.flatMap { e -> e.colis().let { c -> c.mapIndexed { i, p -> Triple(e, i + 1, c.size) to p } } }
    fun <D : Dessin> chaque(fabrique: () -> D): List<D> = colis.map { (c, poids) ->
        fabrique().also { dessinerEtiquette(it, c.first, c.second, c.third, poids, hauteur) }
    }
    return when (type.uppercase()) {
        "P" -> "pdf" to pdf(chaque { PagePdf(210.0, 297.0) }.onEach { it.decalerVersMarge() })
        "T" -> "pdf" to pdf(chaque { PagePdf(100.0, hauteur) })
        "Z", "Y", "W" -> {
            val ppm = mapOf("Z" to 8, "Y" to 12, "W" to 24).getValue(type.uppercase())
            "zpl" to chaque { EtiquetteZpl(ppm, 100.0, hauteur) }.joinToString("") { it.fin() }.toByteArray()
        }
        "E" -> "epl" to chaque { EtiquetteEpl(100.0, hauteur) }.joinToString("") { it.fin() }.toByteArray(Charsets.ISO_8859_1)
        else -> null
    }
}

/** Sur A4, l'étiquette est placée à 10 mm du coin haut gauche. */
private fun PagePdf.decalerVersMarge() {
    val contenu = flux.toString()
    flux.setLength(0)
    flux.append(String.format(Locale.ROOT, "q 1 0 0 1 %.2f %.2f cm\n", 10 * PT_PAR_MM, -10 * PT_PAR_MM)).append(contenu).append("Q\n")
}

/** Bordereau de remise (A4) des [envois] validés, une ligne par envoi, 30 lignes par page. */
internal fun bordereau(envois: List<EnvoiStocke>, codeSa: String, codeClient: String): ByteArray {
    val maintenant = java.time.LocalDateTime.now()
    val pages = envois.chunked(30).mapIndexed { n, lot ->
        PagePdf(210.0, 297.0).apply {
            texte(15.0, 15.0, 5.0, "Bordereau de remise GEODIS", gras = true)
            texte(15.0, 24.0, 3.0, "Compte $codeSa / $codeClient - édité le ${maintenant.format(FRS)} à ${maintenant.format(HEURE)}" +
                " - page ${n + 1}/${(envois.size + 29) / 30}")
            val colonnes = listOf(15.0, 45.0, 75.0, 125.0, 170.0, 185.0)
            listOf("N° suivi", "Récépissé", "Destinataire", "CP Ville", "Colis", "Poids").forEachIndexed { i, t ->
                texte(colonnes[i], 34.0, 2.8, t, gras = true)
            }
            cadre(15.0, 39.0, 180.0, 0.0)
            lot.forEachIndexed { i, e ->
                val y = 42.0 + 7 * i
                listOf(
                    e.noSuivi, e.noRecepisse, tenir(e.destinataire.texte("nom").orEmpty(), 2.8, 48.0),
                    tenir("${e.destinataire.texte("codePostal").orEmpty()} ${e.destinataire.texte("ville").orEmpty()}", 2.8, 43.0),
                    "${e.nbColis}", e.poids?.let { String.format(Locale.FRANCE, "%.1f", it) } ?: "-",
                ).forEachIndexed { c, t -> texte(colonnes[c], y, 2.8, t) }
            }
            if (n == (envois.size - 1) / 30) {
                val y = 46.0 + 7 * lot.size
                cadre(15.0, y - 2, 180.0, 0.0)
                texte(15.0, y, 3.0, "Total : ${envois.size} envoi(s), ${envois.sumOf { it.nbColis }} colis, " +
                    String.format(Locale.FRANCE, "%.1f kg", envois.sumOf { it.poids ?: 0.0 }), gras = true)
                texte(15.0, y + 12, 3.0, "Signature du chauffeur :")
            }
        }
    }
    return pdf(pages)
}

/** Image SVG de preuve de livraison : envoi, date, lieu et une signature tracée d'après le nom. */
internal fun preuveLivraison(e: EnvoiStocke, livraison: Evenement): String {
    val nom = e.destinataire.texte("nom").orEmpty()
    val alea = java.util.Random(nom.hashCode().toLong() xor e.noSuivi.hashCode().toLong())
    var x = 330.0
    val trace = StringBuilder("M 330 230")
    repeat(14) {
        x += 8 + alea.nextInt(14)
        trace.append(" Q ${x - 6} ${200 + alea.nextInt(60)} $x ${215 + alea.nextInt(30)}")
    }
    val lignes = listOf(
        "Envoi ${e.noSuivi} - récépissé ${e.noRecepisse}",
        "${livraison.libelle} le ${livraison.moment.format(FRS)} à ${livraison.moment.format(HEURE)}",
        "Destinataire : $nom",
        "${e.destinataire.texte("codePostal").orEmpty()} ${e.destinataire.texte("ville").orEmpty()}",
        "Colis remis : ${e.nbColis}",
    )
    return buildString {
        append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"640\" height=\"300\" viewBox=\"0 0 640 300\">\n")
        append("<rect x=\"1\" y=\"1\" width=\"638\" height=\"298\" fill=\"#fff\" stroke=\"#333\"/>\n")
        append("<text x=\"20\" y=\"40\" font-family=\"sans-serif\" font-size=\"24\" font-weight=\"bold\">Preuve de livraison</text>\n")
        lignes.forEachIndexed { i, l ->
            append("<text x=\"20\" y=\"${80 + 28 * i}\" font-family=\"sans-serif\" font-size=\"17\">${html(l)}</text>\n")
        }
        append("<text x=\"330\" y=\"190\" font-family=\"sans-serif\" font-size=\"13\">Signature</text>\n")
        append("<path d=\"$trace\" fill=\"none\" stroke=\"#123\" stroke-width=\"2\"/>\n</svg>\n")
    }
}
