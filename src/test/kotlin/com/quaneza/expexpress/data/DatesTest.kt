/*
 * Calendrier ISO sans fuseau : conversions jour Unix ↔ date et libellés français.
 */
package com.quaneza.expexpress.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DatesTest {

    @Test
    fun `les jours Unix et les dates ISO se convertissent dans les deux sens`() {
        assertEquals(0L, joursDepuisDateIso("1970-01-01"))
        assertEquals("1969-12-31", dateIsoDepuisJours(-1))
        assertEquals(19782L, joursDepuisDateIso("2024-02-29"))
        assertEquals(20649L, joursDepuisEpoch("2026-07-15"))
        // Both dates are 1 March of century years that are not leap years, which the day
        // conversion must get right.
        assertEquals("1900-03-01", dateIsoDepuisJours(-25_508))
        assertEquals("2100-03-01", dateIsoDepuisJours(47_541))
        // The round trips include a day before 1970 and the day right after 29 February 2024.
        for (j in listOf(-135_081L, -1L, 11_016L, 19_783L, 60_000L)) {
            assertEquals(j, joursDepuisDateIso(dateIsoDepuisJours(j)))
        }
        // An hour added to the millis of a date still gives that date.
        assertEquals("2024-02-29", dateIsoDepuisMillis(millisDepuisDateIso("2024-02-29")!! + 3_600_000))
        // A month out of range or another date layout gives null.
        assertNull(joursDepuisDateIso("2024-13-01"))
        assertNull(joursDepuisDateIso("29/02/2024"))
    }

    @Test
    fun `les libelles sont en francais et une date invalide reste telle quelle`() {
        assertEquals("mercredi 15 juillet", dateLongue("2026-07-15"))
        assertEquals("dim. 5", jourCourt("2026-07-05"))
        assertEquals("05/07", jourMois("2026-07-05"))
        // A string that is not an ISO date, the empty one included, is returned unchanged.
        assertEquals("demain", dateLongue("demain"))
        assertEquals("", jourMois(""))
    }
}
