package com.talvelio.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.database.WPData
import com.manage.DatabaseManager
import com.manage.WordInformationManager
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.AllowChildInterceptTouchEventDrawerLayout
import com.talvelio.common.widget.HLWebView

/**
 * Word panel shown in the drawer; holds the picked stat button and the word sent to it, and pauses
 * playback while the panel is open.
 */
class PlayerActivity : ZActivity() {
    enum class PanelButton{
        NONE,
        KNOWN,
        UNKNOWN,
        LEITNER
    }

    var audioPlayerSrv: AudioPlayerService? = null
    private var isPlaying = false
    private var lastUserPlayingState = false

    lateinit var lessonText: HLWebView
    private lateinit var wordDrawer: AllowChildInterceptTouchEventDrawerLayout
    private var receivedWPLeitnerPack: Array<DatabaseManager.Companion.WPLeitnerPack?> = arrayOf()

    private fun OpenWordPanel()
    {
        // Stops quietly when no pack carries a wp, so the drawer never opens empty.
        val wpLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null } ?: return
        //Ensure wp is not null
        if (wpLeitnerPack.wp == null) return
        //Remember if the user has been in playing state
        lastUserPlayingState = isPlaying
        //Pause the playback
        audioPlayerSrv?.Pause()
        //Open the word panel
        wordDrawer.openDrawer(Gravity.START)
        //Update the drawer UI to show what it contains
        UpdateDrawerViews()
    }

    private var panelButtonPressed = PanelButton.NONE
    /**
     * Precondition: at least one pack with a non-null wp, or the find throws; the same holds for
     * UpdateDrawerViews, Copy, Pronounce and OnStatBut.
     */
    private fun UpdateStatButtons()
    {
        //Find the first valid wp
        val wpLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }!!
        val colorAccent = GetThemeColor(R.attr.colorAccent)
        findViewById<Button>(R.id.statBut6).setBackgroundDrawable(GetButtonDrawable(
            colorAccent,
            (panelButtonPressed == PanelButton.KNOWN) || (panelButtonPressed == PanelButton.NONE && wpLeitnerPack.wp!!.stat == WPData.STAT_KNOWN)
        ))
        val color = Color.parseColor(lessonText.GetHighlightColor(WPData.STAT_UNKNOWN))
        findViewById<Button>(R.id.statBut1).setBackgroundDrawable(GetButtonDrawable(
            color,
            panelButtonPressed == PanelButton.UNKNOWN || (panelButtonPressed == PanelButton.NONE && wpLeitnerPack.leitner == null && wpLeitnerPack.wp!!.stat == WPData.STAT_UNKNOWN)
        ))
        findViewById<Button>(R.id.leitner).setBackgroundDrawable(GetButtonDrawable(
            Color.parseColor(lessonText.GetHighlightColor(WPData.STAT_UNKNOWN)),
            panelButtonPressed == PanelButton.LEITNER
        ))

        // Tick and cross buttons are never outlined; they only take their theme colors.
        findViewById<Button>(R.id.updateLeitner).setBackgroundDrawable(GetButtonDrawable(
            GetThemeColor(R.attr.ColorTick),
            false
        ))
        findViewById<Button>(R.id.removeLeitner).setBackgroundDrawable(GetButtonDrawable(
            GetThemeColor(R.attr.ColorCross),
            false
        ))
    }

    private fun GetButtonDrawable(color: Int, isSelected: Boolean): GradientDrawable
    {
        // Stroke width scales with ZApplication.psm; for example a psm of 2 gives a 14 px outline.
        val strokeWid = (7f * ZApplication.psm).toInt()

        var shape = GradientDrawable()
        shape.cornerRadius = 5F
        shape.setColor(color)
        if(isSelected) {
            shape.setStroke(strokeWid, GetThemeColor(R.attr.colorAccent))
        }

        return shape
    }

    private fun UpdateDrawerViews()
    {
        //Find the first valid wp
        val wpLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }!!

        UpdateStatButtons()

        // Lowercases then capitalizes the first letter, e.g. "HELLO" becomes "Hello".
        SetWordTextSkipListener(wpLeitnerPack.wp!!.text!!.toLowerCase().capitalize())

        // Trims every char up to space, so control chars go too; an all-blank comment clears the
        // view.
        val comment = wpLeitnerPack.wp!!.comment.trim { it <= ' ' }
        if(comment.isNotEmpty())
            findViewById<TextView>(R.id.comment).text = comment
        else
            findViewById<TextView>(R.id.comment).text = ""

        // Picks the drawable by name from the stat number, e.g. stat 3 looks up "word_stat3"; an
        // unknown name yields id 0.
        findViewById<ImageView>(R.id.leitnerPos).setImageResource(resources.getIdentifier("word_stat${wpLeitnerPack.wp!!.stat}", "drawable", packageName))

        WordInformationManager.SetCurrentWord(this, wpLeitnerPack.wp!!.text!!, true)

        // Both bars are reset here because the review branch below may swap them.
        val statBar = findViewById<View>(R.id.statBar)
        statBar.visibility = View.VISIBLE
        findViewById<View>(R.id.leitnerBar).visibility = View.GONE

        val statBut1 = findViewById<Button>(R.id.statBut1)
        val statBut6 = findViewById<Button>(R.id.statBut6)
        val updateLeitner = findViewById<Button>(R.id.updateLeitner)
        val removeLeitner = findViewById<Button>(R.id.removeLeitner)
        val leitner = findViewById<Button>(R.id.leitner)
        val lastNextReviewBar = findViewById<TextView>(R.id.leitnerTime)

        // Not in Leitner: offer the known/unknown buttons and the add-to-Leitner button.
        if(wpLeitnerPack.leitner == null)
        {
            updateLeitner.visibility = View.GONE
            removeLeitner.visibility = View.GONE
            statBut1.visibility = View.VISIBLE
            statBut6.visibility = View.VISIBLE
            leitner.setText(R.string.addToLeitner)
            leitner.visibility = View.VISIBLE
            lastNextReviewBar.visibility = View.GONE
        }
        else
        {
            updateLeitner.visibility = View.VISIBLE
            removeLeitner.visibility = View.VISIBLE
            statBut1.visibility = View.GONE
            statBut6.visibility = View.GONE
            leitner.visibility = View.GONE
            lastNextReviewBar.visibility = View.VISIBLE

            //Get the time until a review
            val rt = DatabaseManager.LeitnerRemainingTime(wpLeitnerPack)
            // A remaining time of zero or less means the review is due: show the review bar and
            // sentence instead of the stat bar.
            if (rt <= 0)
            {
                findViewById<View>(R.id.statBar).visibility = View.GONE
                findViewById<View>(R.id.leitnerBar).visibility = View.VISIBLE
                WordInformationManager.ShowLeitnerReview(this)

                val s = wpLeitnerPack.leitner!!.sentence.trim { it <= ' ' }
                findViewById<TextView>(R.id.sentence).text = s
            }
            else
            {
                // Time left is formatted in Persian digits when ZApplication.isFarsi is set.
                lastNextReviewBar.text = resources.getString(
                    R.string.leitnerTime,
                    StringFormatPersian.format(rt, ZApplication.isFarsi)
                )
            }
        }
    }

    fun Copy(@Suppress("UNUSED_PARAMETER") v: View)
    {
        val wpLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }!!

        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", wpLeitnerPack.wp!!.text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, R.string.copiedToClipboard, Toast.LENGTH_SHORT).show()
    }

    fun Pronounce(v: View)
    {
        val wpLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }!!

        WordInformationManager.Pronounce(this, wpLeitnerPack.wp!!, v.id == R.id.pronunciationUS)
    }

    fun OnStatBut(v: View)
    {
        //Set the last clicked button
        when (v.id) {
            R.id.statBut1 -> panelButtonPressed = PanelButton.UNKNOWN
            R.id.statBut6 -> panelButtonPressed = PanelButton.KNOWN
            R.id.leitner -> panelButtonPressed = PanelButton.LEITNER
        }

        //Find the first valid wp
        val wpLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }!!

        // Only a word already in Leitner asks first; the pressed button is reset to NONE until the
        // user answers yes, so a "no" leaves the buttons showing the stored stat.
        if (panelButtonPressed != PanelButton.LEITNER && wpLeitnerPack.leitner != null) {
            val thePanelButtonPressed = panelButtonPressed
            panelButtonPressed = PanelButton.NONE
            val dlgYesNo = MaterialDialog(this)
                .message(if(thePanelButtonPressed == PanelButton.KNOWN) R.string.leitnerDataChangeKnown else R.string.leitnerDataChangeUnknown)
                .positiveButton(R.string.yes) {
                    // Restored only on yes; a KNOWN answer also takes the word out of Leitner,
                    // while UNKNOWN just keeps the choice.
                    panelButtonPressed = thePanelButtonPressed
                    if(panelButtonPressed == PanelButton.KNOWN)
                        DatabaseManager.RemoveLeitner(
                            wpLeitnerPack.wp!!.id,
                            false,
                            WeakReferenceHandler(LeitnerHandler)
                        )
                    UpdateStatButtons()
                    wordDrawer.closeDrawer(Gravity.START)
                }
                .negativeButton(R.string.no)
            ConfigMaterialDialogComponents(dlgYesNo)
            dlgYesNo.show()
        } else {
            // No confirmation needed when pressing Leitner or when the word has no Leitner data.
            wordDrawer.closeDrawer(Gravity.START)
            UpdateStatButtons()
        }
    }
}
