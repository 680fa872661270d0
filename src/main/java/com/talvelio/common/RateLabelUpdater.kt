/*
 * Callback that takes a rating and a vote count, then writes the rating onto a button and the vote
 * count into a text view.
 */
package com.talvelio.common

import android.widget.Button
import android.widget.TextView
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZApplication
import java.text.DecimalFormat

internal class RateLabelUpdater(
    private val button: Button,
    private val textStat: TextView,
    private val activity: PartActivity
) : (Float, Int) -> Unit {

    override fun invoke(rating: Float, voteCount: Int) {
        // The "0.#" pattern keeps at most one fraction digit, so 3.76 shows as "3.8★" and 4.0 as
        // "4★".
        button.text =
            String.format("%s★", DecimalFormat("0.#").format(rating.toDouble()))
        // The count fills the rateCount string, which then goes through StringFormatPersian with
        // the app's Farsi flag.
        textStat.text = StringFormatPersian.format(
            activity.resources.getString(R.string.rateCount, voteCount), ZApplication.isFarsi()
        )
    }
}
