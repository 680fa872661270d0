/*
 * Converts a Gregorian date, or the current time, into a Persian solar year, month and day once at
 * construction, and stores them with a Sunday-based weekday index. The conversion finds the day of
 * the Gregorian year, then counts forward from the Persian new year, using 31-day months for the
 * first six months and 30-day months after. The remaining methods only read these stored fields to
 * give month and weekday names and the month length.
 */
package com.talvelio.common.util

import org.joda.time.DateTime

class SolarCalendar {

    //-----------------------------------------
    companion object {
        private val dayStrPr = arrayOf("یکشنبه", "دوشنبه", "سه شنبه", "چهارشنبه", "پنج شنبه", "جمعه", "شنبه")
        private val dayStrEn = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
        /**
         * weekDay must be 0..6 with 0 for Sunday; any other value throws an index error.
         */
        fun getWeekDayStr(persian: Boolean, weekDay: Int) =
                 if (persian) dayStrPr[weekDay] else dayStrEn[weekDay]
    }

    //-----------------------------------------
    // date: 1->31
    // month:  1->12
    // weekDay: 0->6
    //-----------------------------------------
    private var month:Int = 0
    var date:Int = 0
    private set
    var year:Int = 0
    private set
    private var weekDay:Int = 0

    constructor() {
        val currentDateTime = DateTime()
        calcSolarCalendar( currentDateTime)
    }

    constructor(time : DateTime) {
        calcSolarCalendar( time)
    }

    //-----------------------------------------
    private fun calcSolarCalendar( time : DateTime) {
        var G_year = time.getYear()
        val G_month = time.getMonthOfYear()
        val G_day = time.getDayOfMonth()
        // Joda counts Monday=1..Sunday=7; the day name arrays start at Sunday
        weekDay = time.getDayOfWeek() % 7
        // Calculate Julian date by Gregorian date
        val nDayYearBefore = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        // Days elapsed before each month, for common and leap years, so adding the day of the
        // month gives the day of the year.
        val nDayYearLeapBefore = intArrayOf(0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335)
        if (G_year % 4 != 0) {   // not leap year
            // date first holds the day of the year and is then reused to hold the day of the
            // month. Example: 21 March of a common year is 59 + 21 = 80, and minus 79 gives 1, so
            // month 1, day 1.
            date = nDayYearBefore[G_month - 1] + G_day
            // calculate Iranian date
            if (date > 79) {
                date -= 79

                // 186 is six months of 31 days; a remainder of 0 means the last day of a month,
                // e.g. 62 gives month 2, day 31.
                if (date <= 186) {
                    if (date % 31 != 0) {
                        month = date / 31 + 1
                        date = date % 31
                    } else {
                        month = date / 31
                        date = 31
                    }
                    year = G_year - 621
                } else {
                    date -= 186

                    if (date % 30 != 0) {
                        month = date / 30 + 7
                        date = date % 30
                    } else {
                        month = date / 30 + 6
                        date = 30
                    }
                    year = G_year - 621
                }

            } else {
                // Dates before the new year belong to the tenth month onward of the previous
                // Persian year; e.g. 1 January of a common year gives 1 + 10 = 11, so month 10,
                // day 11, or day 12 when the year before was a leap year after 1996.
                date += if (G_year > 1996 && (G_year - 1) % 4 == 0) 11 else 10
                if (date % 30 != 0) {
                    month = date / 30 + 10
                    date = date % 30
                } else {
                    month = date / 30 + 9
                    date = 30
                }
                year = G_year - 622
            }
        } else {  //leap year
            date = nDayYearLeapBefore[G_month - 1] + G_day
            val newYearDay = if (G_year < 1996) {
                80
            } else {
                79
            }
            if (date > newYearDay) {
                date -= newYearDay

                if (date <= 186) {
                    if (date % 31 != 0) {
                        month = date / 31 + 1
                        date %= 31
                    } else {
                        month = date / 31
                        date = 31
                    }
                    year = G_year - 621
                } else {
                    date -= 186
                    if (date % 30 != 0) {
                        month = date / 30 + 7
                        date %= 30
                    } else {
                        month = date / 30 + 6
                        date = 30
                    }
                    year = G_year - 621
                }
            } else {
                date += 10
                if (date % 30 != 0) {
                    month = date / 30 + 10
                    date %= 30
                } else {
                    month = date / 30 + 9
                    date = 30
                }
                year = G_year - 622
            }
        }//end leap year

    }

    //-----------------------------------------
    fun getMonthStr(persian: Boolean): String {
        // month is 1..12 after construction, so month - 1 indexes the twelve names.
        return if (persian) arrayOf("فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند")[month - 1] else arrayOf("Farvardin", "Ordibehesht", "Khordad", "Tir", "Mordad", "Shahrivar", "Mehr", "Aban", "Azar", "Dey", "Bahman", "Esfand")[month - 1]
    }

    //-----------------------------------------
    fun getWeekDayStr(persian: Boolean): String {
       return Companion.getWeekDayStr(persian, weekDay)
    }

    //-----------------------------------------
    fun getDaysInMonth():Int {
        return if (month < 7)
            31
        else if (month == 12 && (year + 1) % 4 != 0)
            29
        else
            30
    }

    //-----------------------------------------
    override fun toString(): String {
        return "Not implemented"
    }
}
