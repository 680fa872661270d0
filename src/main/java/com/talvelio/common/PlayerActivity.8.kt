package com.talvelio.common

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.database.WPData
import com.database.WPId
import com.exception.ELog
import com.manage.DatabaseManager as DBM
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.AllowChildInterceptTouchEventDrawerLayout
import com.talvelio.common.widget.HLWebView

// This file shows one part of the PlayerActivity class. This part holds the word panel
// actions (leitner, known, unknown, save), the play and pause and skip controls,
// and the activity lifecycle overrides that lead to closing the player.
// Members used here, declared in other parts:
//   val GetWordLeitnerHandler: (Message) -> Unit
//   val LeitnerHandler: (Message) -> Unit
//   val audioPlayerConnection: ServiceConnection
//   fun SoftExitPlayer()
class PlayerActivity : ZActivity() {
    internal var audioPlayerSrv: AudioPlayerService? = null
    private var isPlaying: Boolean = false
    internal lateinit var lessonText: HLWebView
    private lateinit var wordDrawer: AllowChildInterceptTouchEventDrawerLayout

    private var playerPosition: Long = 0
    private var playbackSpeed: Float = 1f


    private var autoScroll: Boolean = false
    private var selectedSentence: String? = null
    private var selectedSentenceAddr: String? = null

    private var partInit: LoadStat = LoadStat.UNINITIALIZED
    private var textInit: LoadStat = LoadStat.UNINITIALIZED
    private var mediaInit: LoadStat = LoadStat.UNINITIALIZED

    private var panelButtonPressed: PanelButton = PanelButton.NONE

    enum class LoadStat {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED
    }

    private enum class PanelButton {
        NONE,
        KNOWN,
        UNKNOWN,
        LEITNER
    }

    private var selectedWPId: Array<WPId> = arrayOf()

    // data structure to hold received words
    private var receivedWPLeitnerPack: Array<DBM.Companion.WPLeitnerPack?> = arrayOf()

    fun UpdateLeitner(v: View) {
        // Every word panel action clears the selection first, so a throw below still leaves no
        // word selected.
        selectedWPId = arrayOf()
        // find non-null word from received elements
        val pack: DBM.Companion.WPLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }
            ?: throw NullPointerException()

        // The leitner entry takes the sentence currently selected in the lesson, which may be
        // null.
        pack.leitner!!.sentence = selectedSentence
        pack.leitner!!.address = selectedSentenceAddr

        DBM.UpdateLeitner(
            pack.leitner!!, WeakReferenceHandler(LeitnerHandler)
        )

        wordDrawer.closeDrawer(GravityCompat.START)
    }

    fun RemoveLeitner(v: View) {
        val removeDialog = MaterialDialog(this)

        val dialogView = layoutInflater.inflate(R.layout.leitner_dialog_remove, null).apply {
            // Only the non-Farsi layout gets the radio drawables set by code, both at the size of
            // the first drawable.
            if (!ZApplication.isFarsi) {
                val moveToWhite = findViewById<View>(R.id.move_to_white) as RadioButton
                val preservWPStat = findViewById<View>(R.id.preserve_stat) as RadioButton

                // give both buttons the radio drawable, bounded to its intrinsic size
                val radioButtonChecked = ContextCompat.getDrawable(
                    this@PlayerActivity, android.R.drawable.btn_radio
                )!!
                val radioButtonUnChecked = ContextCompat.getDrawable(
                    this@PlayerActivity, android.R.drawable.btn_radio
                )!!
                val height = radioButtonChecked.intrinsicHeight
                val width = radioButtonChecked.intrinsicWidth
                radioButtonChecked.setBounds(0, 0, width, height)
                radioButtonUnChecked.setBounds(0, 0, width, height)

                moveToWhite.setCompoundDrawables(radioButtonChecked, null, null, null)
                preservWPStat.setCompoundDrawables(radioButtonUnChecked, null, null, null)
            }

            ScaleParams(this,
                S_PADDING)

            ScaleParams(findViewById(R.id.title),
                S_PADDING or S_TEXT_SIZE)

            ScaleParams(findViewById(R.id.preserve_stat),
                S_TEXT_SIZE)

            ScaleParams(findViewById(R.id.move_to_white),
                S_TEXT_SIZE)
        }

        removeDialog.customView(view = dialogView, scrollable = true)

        removeDialog.positiveButton(R.string.yes, null) {
            selectedWPId = arrayOf()

            // find non-null word from received elements
            val pack: DBM.Companion.WPLeitnerPack = receivedWPLeitnerPack.find {
                it?.wp != null
            } ?: throw NullPointerException()

            val moveToWhite = it.findViewById<View>(R.id.move_to_white) as RadioButton
            // Only with move_to_white checked does the word become known before removal; otherwise
            // its stat is kept.
            if (moveToWhite.isChecked) {
                pack.wp!!.stat = WPData.STAT_KNOWN
                DBM.UpdateWP(pack.wp!!, WeakReferenceHandler(GetWordLeitnerHandler), true)
            }

            // Removal runs in both cases, after the optional stat update is queued.
            DBM.RemoveLeitner(
                pack.wp!!.id, false, WeakReferenceHandler(LeitnerHandler)
            )

            // close word view
            wordDrawer.closeDrawer(GravityCompat.START)
        }.negativeButton(R.string.no, null, null)

        ConfigMaterialDialogComponents(removeDialog)
        removeDialog.show()
    }

    fun Tick(v: View) {
        selectedWPId = arrayOf()
        // find non-null word from received elements
        val pack: DBM.Companion.WPLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }
            ?: throw NullPointerException()
        // Tick needs an existing leitner record; with none it throws before the stat is changed.
        if (pack.leitner == null) throw NullPointerException()

        // Each correct answer raises the word stat by one; when it reaches STAT_KNOWN the word
        // leaves leitner instead of having its rightAns counted.
        pack.wp!!.stat = pack.wp!!.stat + 1
        if (pack.wp!!.stat == WPData.STAT_KNOWN) {
            DBM.RemoveLeitner(pack.wp!!.id, true, WeakReferenceHandler(LeitnerHandler))
        } else {
            pack.leitner!!.rightAns = pack.leitner!!.rightAns + 1
            pack.leitner!!.setCurrentDate()
            DBM.UpdateLeitner(pack.leitner!!, WeakReferenceHandler(LeitnerHandler))
        }
        DBM.UpdateWP(pack.wp!!, WeakReferenceHandler(GetWordLeitnerHandler), true)
        // close word view
        wordDrawer.closeDrawer(GravityCompat.START)
    }

    fun Cross(v: View) {
        selectedWPId = arrayOf()
        // find non-null word from received elements
        val pack: DBM.Companion.WPLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }
            ?: throw NullPointerException()

        // A wrong answer is always recorded, even when the stat is already at its lowest.
        pack.leitner!!.wrongAns = pack.leitner!!.wrongAns + 1
        pack.leitner!!.setCurrentDate()
        DBM.UpdateLeitner(pack.leitner!!, WeakReferenceHandler(LeitnerHandler))

        // The stat is never lowered below STAT_UNKNOWN, and UpdateWP is skipped when it did not
        // change.
        if (pack.wp!!.stat > WPData.STAT_UNKNOWN) {
            pack.wp!!.stat = pack.wp!!.stat - 1
            DBM.UpdateWP(pack.wp!!, WeakReferenceHandler(GetWordLeitnerHandler), true)
        }
        // close word view
        wordDrawer.closeDrawer(GravityCompat.START)
    }

    // returns false if some error occurred or something went wrong
    fun SaveWP(): Boolean {
        selectedWPId = arrayOf()
        // find non-null word from received elements
        val pack: DBM.Companion.WPLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }
            ?: throw NullPointerException()

        if (pack.wp == null) throw NullPointerException()
        val leitner = pack.leitner

        val ev = findViewById<View>(R.id.comment) as EditText
        // Trims every leading and trailing char at or below space, which covers control chars as
        // well as blanks; an all-blank comment becomes empty.
        val comment = ev.text.toString().trim { it <= ' ' }
        pack.wp!!.comment = comment

        // A word with a comment is no longer unseen, so STAT_UNSEEN is raised to STAT_UNKNOWN; a
        // panel button below can still override this.
        if (comment.isNotEmpty()) {
            if (pack.wp!!.stat == WPData.STAT_UNSEEN) {
                pack.wp!!.stat = WPData.STAT_UNKNOWN
            }
        }

        // status stays true unless AddLeitner or UpdateWP reports failure; UpdateWP is skipped
        // when AddLeitner already failed.
        var status = true
        when (panelButtonPressed) {
            PanelButton.KNOWN -> {
                pack.wp!!.stat = WPData.STAT_KNOWN
            }

            PanelButton.UNKNOWN -> {
                pack.wp!!.stat = WPData.STAT_UNKNOWN
            }

            PanelButton.LEITNER -> {
                // if leitner is new and button leitner is pressed, then leitner
                // will be added to db along with the selectedsentence. (otherwise no sentence
                // will be passed to DB layer thus forcing the previous sentence
                // to stay in DB)
                status = DBM.AddLeitner(
                    pack.wp!!.id,
                    selectedSentenceAddr,
                    selectedSentence,
                    WeakReferenceHandler(LeitnerHandler)
                )

                // Adding to leitner always marks the word STAT_UNKNOWN, even if it was known
                // before.
                pack.wp!!.stat = WPData.STAT_UNKNOWN
            }

            PanelButton.NONE -> {}
        }
        // Reset before the UpdateWP call below, so each panel button press applies to one save
        // only.
        panelButtonPressed = PanelButton.NONE

        if (pack.wp!!.stat == WPData.STAT_KNOWN) {
        }

        if (status) {
            status = DBM.UpdateWP(
                pack.wp!!,
                WeakReferenceHandler(GetWordLeitnerHandler),
                (leitner != null || panelButtonPressed == PanelButton.LEITNER)
            )
        }

        ev.clearFocus()
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(ev.windowToken, 0)
        return status
    }

    fun Pause(view: View?) {
        audioPlayerSrv?.Pause()
    }

    fun Resume(view: View?) {
        audioPlayerSrv?.Play()
    }

    // change corresponding button when media state changes
    fun HandlePlayPauseChange() {
        val playPauseBtn = findViewById<ImageButton>(R.id.play_pause)

        if (isPlaying) {
            playPauseBtn.setImageResource(R.drawable.pause)
            // The click listener is swapped with the icon, so one button toggles between pause and
            // play.
            playPauseBtn.setOnClickListener { Pause(null) }

            // Auto scroll follows the user setting only while playing, and is resynced to the
            // current position and speed on each change to playing.
            lessonText.autoScroll = autoScroll
            lessonText.SetCurrentAutoScroll(playerPosition, playbackSpeed)

            // The screen stays on only during playback; pausing clears the flag.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            playPauseBtn.setImageResource(R.drawable.play)
            playPauseBtn.setOnClickListener { Resume(null) }

            lessonText.autoScroll = false
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    fun Skip(v: View) {
        when (v.id) {
            R.id.nextSentence -> {
                audioPlayerSrv?.SkipToNext()
            }

            R.id.previousSentence -> {
                audioPlayerSrv?.SkipToPrevious()
            }
        }
    }

    public override fun onPause() {
        super.onPause()
        // && binds tighter than ||, so this skips the exit when all three loads are done or the
        // activity is already finishing.
        if (mediaInit == LoadStat.INITIALIZED && textInit == LoadStat.INITIALIZED
            && partInit == LoadStat.INITIALIZED || isFinishing
        ) {
            // nothing to do here
        } else {
            // loading hasn't completed, so exit the player
            SoftExitPlayer()
        }
    }

    public override fun onDestroy() {
        super.onDestroy()

        ELog.Log("destroying player activity")
        // Unbinding only while the service reference is set avoids unbinding an unbound
        // connection; the listener is cleared so the service keeps no callback into this destroyed
        // activity.
        if (audioPlayerSrv != null) {
            ELog.Log("player activity unbinding service")
            unbindService(audioPlayerConnection)
            audioPlayerSrv?.SetListener(null)
            audioPlayerSrv = null
        }
    }

    // override the onBackPressed method in order to ask the user before
    // closing
    public override fun onBackPressed() {
        // Back first closes an open word drawer and drops the selection; only a second press tries
        // to leave the player.
        if (wordDrawer.isDrawerOpen(GravityCompat.START)) {
            selectedWPId = arrayOf()
            wordDrawer.closeDrawer(GravityCompat.START)
        } else {
            onBackPressed(true)
        }
    }

    /**
     * The ask flag is not read; a confirm dialog is shown whenever loading is complete.
     */
    fun onBackPressed(ask: Boolean) {
        ELog.Log("player activity on back")
        if (mediaInit == LoadStat.INITIALIZED && textInit == LoadStat.INITIALIZED
            && partInit == LoadStat.INITIALIZED
        ) {
            val exitDialog = MaterialDialog(this).title(R.string.sure, null).message(
                R.string.sureClosePlayer, null, null
            ).positiveButton(R.string.yes, null) {
                // Playback is paused before exiting so audio stops as soon as the user confirms.
                audioPlayerSrv?.Pause()
                SoftExitPlayer()
            }.negativeButton(R.string.no, null, null)

            ConfigMaterialDialogComponents(exitDialog)
            exitDialog.show()
        } else {
            // loading isn't complete, so exit without asking
            SoftExitPlayer()
        }
    }
}
