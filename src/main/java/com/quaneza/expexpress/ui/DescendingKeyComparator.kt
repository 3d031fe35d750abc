/*
 * Orders map entries by String key in reverse, so the largest key comes first.
 */
package com.quaneza.expexpress.ui

private class DescendingKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int {
        return compareValues(b.key, a.key)
    }
}
