/*
 * Holds one word or phrase with its learning status and a comment, keeping the status within
 * STAT_UNSEEN to STAT_KNOWN.
 */
package com.database

class WPData(val id: WPId, val text: String) {

    companion object {
        val STAT_UNSEEN = 0
        val STAT_UNKNOWN = STAT_UNSEEN + 1
        val STAT_SEMIKNOWN_1 = STAT_UNSEEN + 2
        val STAT_SEMIKNOWN_2 = STAT_UNSEEN + 3
        val STAT_SEMIKNOWN_3 = STAT_UNSEEN + 4
        val STAT_SEMIKNOWN_4 = STAT_UNSEEN + 5
        val STAT_KNOWN = STAT_UNSEEN + 6
    }

    var stat: Int = STAT_UNSEEN
        set(value) {
            // Out-of-range values are clamped, not rejected: setting 9 stores 6 (STAT_KNOWN) and
            // setting -1 stores 0 (STAT_UNSEEN).
            field =
                if (value > STAT_KNOWN) STAT_KNOWN else if (value < STAT_UNSEEN) STAT_UNSEEN else value
        }

    var comment = ""

    //copy constructor
    constructor(wp: WPData) : this(wp.id, wp.text) {
        this.stat = wp.stat
        this.comment = wp.comment
    }

    fun IsKnown(): Boolean {
        return this.stat == STAT_KNOWN
    }

    fun IsUnknown(): Boolean {
        // True for STAT_UNKNOWN and the four semi-known levels, that is stat 1 to 5.
        return this.stat != STAT_KNOWN && this.stat != STAT_UNSEEN
    }

    fun IsUnseen(): Boolean {
        return this.stat == STAT_UNSEEN
    }

    override fun toString(): String {
        return "{" + this.text + ":" + this.comment + "}"
    }
}
