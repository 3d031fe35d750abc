/*
 * Sorts EnvoiSimple values by getCleTri from the largest key to the smallest, by swapping the
 * arguments given to compareValues.
 */
package com.quaneza.expexpress

import com.quaneza.expexpress.geodis.EnvoiSimple
import com.quaneza.expexpress.geodis.getCleTri

private class EnvoiSimpleParCleDecroissante : Comparator<EnvoiSimple> {
    override fun compare(a: EnvoiSimple, b: EnvoiSimple): Int =
        compareValues(b.getCleTri(), a.getCleTri())
}
