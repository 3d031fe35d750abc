/*
 * Exception subclass that carries only a message string.
 */
package com.quaneza.expexpress.geodis

class GeodisException(message: String) : Exception(message)
