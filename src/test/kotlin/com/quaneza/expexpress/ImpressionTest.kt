/*
 * Impression d'étiquettes : décalage du ZPL et lecture de la cible d'impression réseau.
 */
package com.quaneza.expexpress

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class ImpressionTest {

    @Test
    fun `le ZPL est decale en points, ^LH existant compris, et ses octets Latin-1 sont gardes`() {
        val zpl = "^XA^PW812^LL1218^LH10,5^FO0,0^FDcafé^FS^XZ^XA^FDb^FS^XZ".toByteArray(Charsets.ISO_8859_1)
        // With factor 8, offsets 2.5 and 1.0 become 20 and 8: each ^XA gains ^LH20,8, ^PW812 and
        // ^LL1218 grow to 832 and 1226, ^LH10,5 becomes 30,13, and the é byte survives because
        // both sides use ISO-8859-1.
        assertEquals(
            "^XA^LH20,8^PW832^LL1226^LH30,13^FO0,0^FDcafé^FS^XZ^XA^LH20,8^FDb^FS^XZ",
            decalerZpl(zpl, 8, 2.5, 1.0).toString(Charsets.ISO_8859_1),
        )
        // These offsets make the function hand back the input array itself, not a copy.
        assertSame(zpl, decalerZpl(zpl, 8, -1.0, 0.04))
    }

    @Test
    fun `la cible d'impression se lit hote et port, 9100 par defaut`() {
        assertEquals("192.168.1.20" to 9100, adresseImprimante(" 192.168.1.20 "))
        assertEquals("zebra.local" to 9101, adresseImprimante("zebra.local:9101"))
        // Text after the colon that is not a number stays in the host, and port 9100 applies.
        assertEquals("imp:abc" to 9100, adresseImprimante("imp:abc"))
        assertEquals("127.0.0.1" to 9200, adresseImprimante("127.0.0.1:9200"))
    }
}
