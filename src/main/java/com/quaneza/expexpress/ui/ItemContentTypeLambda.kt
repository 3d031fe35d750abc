/*
 * Turns a list position into a content type by applying contentType to the Contact found at that
 * position in items.
 */
package com.quaneza.expexpress.ui

import com.quaneza.expexpress.data.Contact

private class ItemContentTypeLambda(
    private val contentType: (Contact) -> Any,
    private val items: List<Contact>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = contentType(items[index])
}
