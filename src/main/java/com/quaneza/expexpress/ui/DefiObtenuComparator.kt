/*
 * Sorts challenges so that those obtained come before the rest, reading each one's obtenu value
 * from the given Statistiques.
 */
package com.quaneza.expexpress.ui

import com.quaneza.expexpress.data.Defi
import com.quaneza.expexpress.data.Statistiques

/** Place les défis obtenus en premier. */
class DefiObtenuComparator(private val stats: Statistiques) : Comparator<Defi> {
    /**
     * Comparing b against a reverses ascending order, so the greater obtenu value sorts first.
     */
    override fun compare(a: Defi, b: Defi): Int =
        stats.obtenu(b).compareTo(stats.obtenu(a))
}
