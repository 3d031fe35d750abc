/*
 * Function that ignores its argument and always returns null.
 */
package com.quaneza.expexpress.ui

private object NullItemLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
