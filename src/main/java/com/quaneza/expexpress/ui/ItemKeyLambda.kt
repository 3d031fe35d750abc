/*
 * Turns a list position into a key by applying key to the Contact at that position in items.
 */
package com.quaneza.expexpress.ui

import com.quaneza.expexpress.data.Contact

private class ItemKeyLambda(
    private val key: (Contact) -> Any,
    private val items: List<Contact>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
