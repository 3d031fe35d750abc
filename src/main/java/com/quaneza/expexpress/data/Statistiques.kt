/*
 * Holds shipment counters and derives the current level and progress toward each challenge from
 * them; valeur maps each Defi to one counter, and obtenu, progression and defisObtenus compare
 * that counter with its objectif.
 */
package com.quaneza.expexpress.data

data class Statistiques(
    val total: Int = 0,
    val colis: Int = 0,
    val poidsKg: Double = 0.0,
    val envoisDuMois: Int = 0,
    val colisDuMois: Int = 0,
    val serie: Int = 0,
    val meilleureSerie: Int = 0,
    val envoisInternationaux: Int = 0,
    val maxMemeDestinataire: Int = 0,
    val maxMemeJour: Int = 0,
) {
    /**
     * Takes the last entry, in declaration order, whose seuil is at most total; last throws if no
     * entry qualifies.
     */
    val niveau: Niveau get() = Niveau.entries.last { total >= it.seuil }

    /** Progression (0..1) vers le niveau suivant. */
    val progressionNiveau: Float
        get() {
            // At the top level there is no next level, so progress is full.
            val suivant = niveau.suivant ?: return 1f
            // With seuil 10, next seuil 25 and total 16, the result is 6 / 15 = 0.4.
            return (total - niveau.seuil).toFloat() / (suivant.seuil - niveau.seuil)
        }

    /**
     * The when expression must be exhaustive, so a new Defi entry needs a branch here.
     */
    fun valeur(d: Defi): Int = when (d) {
        Defi.PREMIER_DEPART, Defi.HABITUE, Defi.CENTURION -> total
        Defi.SUR_LA_LANCEE -> meilleureSerie
        Defi.JOUR_DE_RUSH -> maxMemeJour
        Defi.CLIENT_FIDELE -> maxMemeDestinataire
        Defi.PASSE_FRONTIERE -> envoisInternationaux
        // toInt truncates, so 12.9 kg counts as 12.
        Defi.POIDS_LOURD -> poidsKg.toInt()
    }

    fun obtenu(d: Defi) = valeur(d) >= d.objectif

    /**
     * Clamped so that overshooting the objectif still reads as 1.
     */
    fun progression(d: Defi): Float = (valeur(d).toFloat() / d.objectif).coerceIn(0f, 1f)

    /**
     * Recomputed on every access, in Defi declaration order.
     */
    val defisObtenus: List<Defi> get() = Defi.entries.filter { obtenu(it) }
}

/*
 * Computes dashboard figures from locally stored shipments: overall and current-month totals,
 * streaks of working days with shipments, a recent per-day activity window, and the list of
 * shipments needing follow-up. Everything keys on dateDepart. joursDepuisEpoch turns it into a day
 * count, so weekday checks and day arithmetic stay plain integer operations. The reference day
 * defaults to dateIso() but can be passed in. An unparsable reference gives empty or zero results.
 * Weekends are skipped throughout through estWeekEnd and jourOuvreSuivant.
 */
private val ANOMALIE = Regex("\\b(anomalie|avari|refus|retour|instance|incident|endommag|absent|perdu)",
    RegexOption.IGNORE_CASE)

/**
 * Totaux et compteurs calculés à partir des envois enregistrés. Un envoi sans poids ni date
 * valide est simplement ignoré pour les agrégats correspondants.
 */
fun statistiques(envois: List<EnvoiLocal>, aujourdhui: String = dateIso()): Statistiques {
    // Returning early also keeps the max() calls below from running on empty collections.
    if (envois.isEmpty()) return Statistiques()
    // The first seven characters give the yyyy-MM prefix, so envoisMois keeps every departure with
    // the same year and month as today.
    val mois = aujourdhui.take(7)
    val envoisMois = envois.filter { it.dateDepart.startsWith(mois) }
    val parJour = envois.groupingBy { it.dateDepart }.eachCount()

    // Plus longue série de jours ouvrés consécutifs avec au moins un envoi (samedi/dimanche
    // non comptés) : lundi + mardi = 2 si vendredi n'a pas d'envoi.
    val jours = parJour.keys.mapNotNull { joursDepuisEpoch(it) }
        .filterNot { estWeekEnd(it) }.distinct().sorted()
    var meilleure = 0
    var courante = 0
    var precedent: Long? = null
    for (j in jours) {
        // A day extends the run only when it is exactly the next working day after the previous
        // one. Friday then Monday gives 1, 2, while Friday then Tuesday restarts at 1.
        courante = if (precedent != null && jourOuvreSuivant(precedent) == j) courante + 1 else 1
        if (courante > meilleure) meilleure = courante
        precedent = j
    }
    // La série actuelle n'est « en cours » que si son dernier jour est aujourd'hui ou le jour
    // ouvré précédent (tolère un week-end entre les deux).
    val ref = joursDepuisEpoch(aujourdhui)
    // After the loop, courante still holds the length of the last run. With a last shipment on
    // Friday and ref on Monday, jourOuvreSuivant gives Monday, so the run counts as ongoing.
    val enCours = precedent != null && ref != null &&
        (precedent == ref || jourOuvreSuivant(precedent) >= ref)

    return Statistiques(
        envois.size,
        envois.sumOf { it.nbColis },
        envois.sumOf { it.poids ?: 0.0 },
        envoisMois.size,
        envoisMois.sumOf { it.nbColis },
        if (enCours) courante else 0,
        meilleure,
        envois.count {
            // Blank country codes are not counted as foreign.
            it.destinataire.codePays.isNotBlank() && !it.destinataire.codePays.equals("FR", ignoreCase = true)
        },
        envois.groupingBy {
            // Recipients are grouped by trimmed, lowercased name plus trimmed postal code, so
            // differences in case or spacing do not split one recipient.
            it.destinataire.nom.trim().lowercase() to it.destinataire.codePostal.trim()
        }.eachCount().values.max(),
        parJour.values.max(),
    )
}

/** `nb` derniers jours ouvrés (samedi/dimanche exclus), du plus ancien (gauche) au jour le plus
 *  récent (droite, potentiellement vide). */
fun activiteRecente(envois: List<EnvoiLocal>, nb: Int = 10, aujourdhui: String = dateIso()): List<Pair<String, Int>> {
    val ref = joursDepuisEpoch(aujourdhui) ?: return emptyList()
    val parJour = envois.groupingBy { it.dateDepart }.eachCount()
    // Walks back one day at a time from ref and drops weekends until nb working days are
    // collected. It then reverses them so the oldest comes first, and days without a shipment get
    // 0.
    return generateSequence(ref) { it - 1 }
        .filterNot { estWeekEnd(it) }
        .take(nb).toList().reversed()
        .map { j -> dateIsoDepuisJours(j).let { it to (parJour[it] ?: 0) } }
}

/**
 * Indique si un libellé de statut suggère une anomalie nécessitant un suivi. Un colis déjà livré
 * ([estStatutLivre]) n'est jamais une anomalie, même si le texte contient un mot-clé du champ
 * lexical (ex: « livré après avarie » reste une livraison réussie).
 */
fun estStatutAnomalie(libelle: String?): Boolean =
    libelle != null && ANOMALIE.containsMatchIn(libelle) && !estStatutLivre(libelle)

/**
 * Liste des expéditions à surveiller : déjà parties mais pas encore livrées, et soit quelque
 * chose cloche selon leur libellé de statut mémorisé, soit leur séjour côté Express dépasse le
 * délai de livraison attendu. Les colis livrés sont exclus, triés du plus urgent au
 * moins urgent (anomalie d'abord, puis ancienneté — mesurée en jours ouvrés).
 */
fun envoisASurveiller(
    envois: List<EnvoiLocal>,
    aujourdhui: String = dateIso(),
    delai: Int = 3,
    fenetre: Int = 30,
): List<EnvoiASurveiller> {
    val ref = joursDepuisEpoch(aujourdhui) ?: return emptyList()
    return envois.asSequence()
        .filter { it.valide && !it.livre }
        .mapNotNull { e ->
            val depart = joursDepuisEpoch(e.dateDepart) ?: return@mapNotNull null
            // Parti depuis plus longtemps que la fenêtre : hors de la surveillance.
            if (ref - depart > fenetre) return@mapNotNull null
            // `depart` n'est pas compté (on ne surveille rien le jour de l'envoi), `ref` si.
            val joursOuvres = ((depart + 1)..ref).count { !estWeekEnd(it) }
            EnvoiASurveiller(e, joursOuvres)
        }
        .filter { s -> s.anomalie || s.joursOuvres >= delai }
        .sortedWith(
            compareByDescending<EnvoiASurveiller> { it.anomalie }
                .thenByDescending { it.joursOuvres }
        )
        .toList()
}

/**
 * Nombre d'envois validés et non livrés, partis depuis au plus `fenetre` jours (même fenêtre
 * que [envoisASurveiller]).
 */
fun nbEnCoursDeLivraison(
    envois: List<EnvoiLocal>,
    aujourdhui: String = dateIso(),
    fenetre: Int = 30,
): Int {
    val ref = joursDepuisEpoch(aujourdhui) ?: return 0
    // A date that fails to parse gives null, which is not equal to true, so that shipment is not
    // counted.
    return envois.count { e ->
        e.valide && !e.livre &&
            joursDepuisEpoch(e.dateDepart)?.let { ref - it <= fenetre } == true
    }
}

// --- Calendrier « jours depuis epoch » (sans dépendance) ----------
// Sert à compter des jours ouvrés entre deux dates ISO. 1970-01-01 est un jeudi.

/** Jours écoulés depuis 1970-01-01 pour une date ISO (`yyyy-MM-dd`), ou null si invalide. */
fun joursDepuisEpoch(date: String): Long? {
    if (!estDateIso(date)) return null
    val a = date.substring(0, 4).toLong()
    val m = date.substring(5, 7).toLong()
    val d = date.substring(8, 10).toLong()
    val y = if (m <= 2) a - 1 else a
    // Shifting the year so it starts in March puts February's leap day last. era counts 400-year
    // cycles of 146097 days, and subtracting 399 for negative years makes the integer division
    // round down.
    val era = (if (y >= 0) y else y - 399) / 400
    val yoe = y - era * 400
    // The month index counts from March = 0, and (153 * index + 2) / 5 gives the days before that
    // month. January has index 10, which gives 306.
    val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // Tracing 1970-01-01: y = 1969, era = 4, yoe = 369, doy = 306, doe = 135080, and 4 × 146097 +
    // 135080 − 719468 = 0.
    return era * 146097 + doe - 719468
}

/** 0 = lundi … 6 = dimanche, pour un nombre de jours depuis epoch. */
fun jourSemaine(jours: Long): Long = ((jours + 3) % 7 + 7) % 7

/**
 * The +3 offset in jourSemaine makes day 0 a Thursday (3), and the double modulo keeps negative
 * day counts within 0..6.
 */
private fun estWeekEnd(jours: Long): Boolean = jourSemaine(jours) >= 5 // samedi = 5, dimanche = 6

private fun jourOuvreSuivant(jours: Long): Long {
    // Counting starts the day after and skips Saturday and Sunday, so Friday maps to Monday.
    var j = jours + 1
    while (estWeekEnd(j)) j++
    return j
}
