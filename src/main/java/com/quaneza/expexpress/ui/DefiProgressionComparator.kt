/*
 * Adds a tie-breaker to another comparator: challenges that precedent ranks equal are then ordered
 * by descending progression taken from Statistiques.
 */
package com.quaneza.expexpress.ui

import com.quaneza.expexpress.data.Defi
import com.quaneza.expexpress.data.Statistiques

/** À égalité selon [precedent], place les défis les plus avancés en premier. */
class DefiProgressionComparator(
    private val precedent: Comparator<Defi>,
    private val stats: Statistiques,
) : Comparator<Defi> {
    override fun compare(a: Defi, b: Defi): Int {
        val parPrecedent = precedent.compare(a, b)
        // Any nonzero result from precedent is returned unchanged, so the earlier key always
        // dominates and progression only decides ties.
        if (parPrecedent != 0) return parPrecedent
        // Comparing b to a gives descending order, so a progression of 8 sorts ahead of 3.
        return stats.progression(b).compareTo(stats.progression(a))
    }
}
