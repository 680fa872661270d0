/*
 * Tests that SolarCalendar, built from a Joda DateTime, gives the expected solar year, day of
 * month (`date`), English month and weekday names and month length. The dates cover new year, a
 * second-half month, a winter month and a month's last day.
 */
package com.talvelio.common.util

import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class SolarCalendarTest {
    private fun solar(y: Int, m: Int, d: Int) = SolarCalendar(DateTime(y, m, d, 12, 0))

    @Test
    fun newYearFallsOnFarvardinFirstInLeapAndCommonYears() {
        // New year falls on March 20 here but March 21 in 2023, so both start dates are checked.
        val leap = solar(2024, 3, 20)
        assertEquals(1403, leap.year)
        assertEquals(1, leap.date)
        assertEquals("Farvardin", leap.getMonthStr(false))
        assertEquals("Wednesday", leap.getWeekDayStr(false))

        val common = solar(2023, 3, 21)
        assertEquals(1402, common.year)
        assertEquals(1, common.date)
        assertEquals("Farvardin", common.getMonthStr(false))
    }

    @Test
    fun secondHalfAndWinterMonths() {
        val mehr = solar(2024, 10, 1)
        assertEquals(10, mehr.date)
        assertEquals("Mehr", mehr.getMonthStr(false))
        assertEquals(30, mehr.getDaysInMonth())

        // January still belongs to solar year 1403, because the year only changes at Farvardin 1
        // in March.
        val dey = solar(2025, 1, 1)
        assertEquals(1403, dey.year)
        assertEquals(12, dey.date)
        assertEquals("Dey", dey.getMonthStr(false))
    }

    @Test
    fun lastDayOfMonthIsNotDayZero() {
        val end = solar(2024, 4, 19)   // day 31 of Farvardin
        assertEquals(31, end.date)
        assertEquals("Farvardin", end.getMonthStr(false))
    }
}
