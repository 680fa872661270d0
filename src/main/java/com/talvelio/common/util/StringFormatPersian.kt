package com.talvelio.common.util

/**
 * Writes numbers in Persian digits (and the Persian percent sign) when asked to; other characters
 * stay as they are. formatTimed also puts the English time units into Persian words.
 */
object StringFormatPersian {
    private const val DIGITS = "۰۱۲۳۴۵۶۷۸۹"

    /**
     * Only ASCII 0 to 9 and '%' are mapped; digits of other scripts pass through unchanged.
     */
    fun format(str: String, persian: Boolean = true): String =
            if (!persian) str
            else str.map { if (it in '0'..'9') DIGITS[it - '0'] else if (it == '%') '٪' else it }.joinToString("")

    fun format(number: Int, persian: Boolean = true) = format(number.toString(), persian)

    fun format(number: Long, persian: Boolean = true) = format(number.toString(), persian)

    /**
     * Units are replaced before the digits are mapped, so "2hour" becomes "۲ ساعت".
     */
    fun formatTimed(str: String, persian: Boolean = true) =
            format(if (persian) str.replace("hour", " ساعت").replace("minute", " دقیقه").replace("second", " ثانیه") else str, persian)
}
