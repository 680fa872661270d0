/*
 * Holds one leitner entry keyed by a WPId, with its date in epoch milliseconds, its right and
 * wrong answer counts, its address and its sentence; after construction the date can only be
 * changed through setCurrentDate.
 */
package com.database

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class LeitnerData {
    val id: WPId
    var date: Long = 0
        private set
    var rightAns: Int
    var wrongAns: Int
    var address: String
    var sentence: String

    constructor(
        id: WPId,
        date: Long,
        rightAns: Int,
        wrongAns: Int,
        address: String,
        sentence: String
    ) {
        this.id = id
        this.date = date
        this.rightAns = rightAns
        this.wrongAns = wrongAns
        this.address = address
        this.sentence = sentence
    }

    /**
     * Copies each field into a new instance, but keeps the same id object.
     */
    constructor(leitner :LeitnerData) {
        id = leitner.id
        date = leitner.date
        rightAns = leitner.rightAns
        wrongAns = leitner.wrongAns
        address = leitner.address
        sentence = leitner.sentence
    }

    fun setCurrentDate() {
        // Midnight of the current day in the 'Asia/Tehran' zone.
        val today = DateTime.now(DateTimeZone.forID("Asia/Tehran"))
        // The stored date is this midnight in epoch milliseconds.
        val cst = today.withTimeAtStartOfDay()

        // Change the date.
        this.date = cst.millis
    }
}
