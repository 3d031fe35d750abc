/*
 * Exposes a replaceable provider that reports whether dark appearance is active.
 */
package com.quaneza.expexpress.ui

/**
 * Indique si l'apparence sombre est active. Clair par défaut.
 */
object ApparenceExpExpress {
    /**
     * Reassign this to a live source. By default it always reports light.
     */
    var sombre: () -> Boolean = { false }
}
