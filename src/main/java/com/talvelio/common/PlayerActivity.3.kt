package com.talvelio.common

import android.content.Intent
import android.content.ServiceConnection
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ListPopupWindow
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.manage.SettingsManager
import com.manage.WordInformationManager
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.AllowChildInterceptTouchEventDrawerLayout
import com.talvelio.common.widget.HLWebView
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.floor

class PlayerActivity : ZActivity() {

    private lateinit var seekBar: SeekBar
    private lateinit var audioStat: TextView
    private lateinit var error: TextView
    private lateinit var retry: ImageButton
    private lateinit var contactUs: Button

    private lateinit var autoScrollButton: ToggleButton
    private lateinit var speedSelector: Button
    private lateinit var suggestionList: RecyclerView
    private lateinit var searchLoading: FrameLayout

    private lateinit var wordDrawer: AllowChildInterceptTouchEventDrawerLayout
    internal lateinit var lessonText: HLWebView
    private var skipListener: Boolean = false
    private var appNum: Int = -1
    private lateinit var suggestionListAdapter: SuggestionListAdapter
    private var autoScroll: Boolean = false
    private var playbackSpeed: Float = 0f

    private var playerPosition: Long = 0
    private var lastUserPlayingState: Boolean = false
    internal var audioPlayerSrv: AudioPlayerService? = null

    private var partInit: LoadStat = LoadStat.UNINITIALIZED
    private var textInit: LoadStat = LoadStat.UNINITIALIZED
    private var mediaInit: LoadStat = LoadStat.UNINITIALIZED
    private lateinit var audioPlayerConnection: ServiceConnection

    enum class LoadStat {
        UNINITIALIZED, INITIALIZING, INITIALIZED
    }

    private fun InitializeViews() {

        lessonText.setOnPageLoadComplete { OnTextRendered() }
        lessonText.setOnExtraEvent { OnExtraButtonClick(it) }
        lessonText.setOnWordSelect { start, word, end, sentence -> OnWordSelect(appNum, start, word, end, sentence) }
        lessonText.setOnScrollSizeChange {
            // A change in scroll size shifts where the current audio position falls in the text,
            // so the auto-scroll target is recomputed from the same position and speed.
            lessonText.SetCurrentAutoScroll(playerPosition, playbackSpeed)
        }

        // Show the help once the lesson text has been scrolled to its end
        lessonText.setOnScrollChangedCallback { _, _ ->
            if (mediaInit == LoadStat.INITIALIZED && textInit == LoadStat.INITIALIZED && partInit == LoadStat.INITIALIZED
                    && floor(lessonText.contentHeight * lessonText.scale).toInt() - lessonText.scrollY == lessonText.height
                    && HelpActivity.ShowHelp(this, HelpActivity.HELP_STAGE_MOVE_REMAINING_TO_KNOWN, lessonText, 200, 0.3f, false, HelpActivity.SHAPE_ARROW_DOWN)) {
                // Pausing here only happens when all three load stages are INITIALIZED, the view
                // is scrolled so the rendered content bottom (contentHeight scaled by zoom,
                // floored) sits exactly at the view's bottom edge, and ShowHelp returns true.
                Pause(null)
            }
        }

        lessonText.setOnAutoScrollNeedUpdateListener { OnAutoScrollNeedUpdate() }
        lessonText.setOnContextMenuListener { WebviewContextMenuListener() }

        seekBar.progressDrawable = CustomDrawable.ProgressDrawable(GetThemeColor(R.attr.ColorSecondaryTrans), GetThemeColor(R.attr.colorAccent), 0)
        // The non-null assertion throws at startup if the thumb resource cannot be loaded.
        val thumb = ContextCompat.getDrawable(this, R.drawable.thumb)!!
        thumb.setColorFilter(GetThemeColor(R.attr.colorAccent), PorterDuff.Mode.SRC_IN)
        seekBar.thumb = thumb

        val autoScrollDrawable = StateListDrawable()
        autoScrollDrawable.addState(intArrayOf(android.R.attr.state_checked), ContextCompat.getDrawable(this, R.drawable.scroll_selected))
        autoScrollDrawable.addState(intArrayOf(), ContextCompat.getDrawable(this, R.drawable.scroll))
        autoScrollButton.setBackgroundDrawable(autoScrollDrawable)

        findViewById<ImageButton>(R.id.repeat).setOnClickListener {
            // Tapping repeat before the service has connected does nothing.
            if(audioPlayerSrv!=null){audioPlayerSrv!!.ToggleRepeatMode()}
        }

        ScaleParams(R.id.speedSelector, S_TEXT_SIZE or S_SIZE or S_MARGIN)

        val textSize = 15 * ZApplication.psm
        val strokeWidth: Float = 4 * ZApplication.psm
        val radius = 10 * ZApplication.psm
        // The width and height are read after ScaleParams has scaled speedSelector, so the popup
        // rows, at 3/2 of them, follow the scaled size; a 40 px button gives 60 px rows.
        val width = speedSelector.layoutParams.width
        val height = speedSelector.layoutParams.height

        speedSelector.background = CustomDrawable.RoundStroke(GetThemeColor(R.attr.colorAccent), strokeWidth.toInt(), textSize, null, radius.toInt())
        // The Locale.US symbols keep the decimal separator a dot on any device locale; "0.#" shows
        // one optional decimal, so 1f becomes "1x" and 0.75f becomes "0.8x".
        speedSelector.text = DecimalFormat("0.#", DecimalFormatSymbols(Locale.US)).format(playbackSpeed) + "x"

        // The stored speed set always gets 1x added and is sorted ascending, so the popup lists
        // speeds in order; a stored "1" or "1.0" would appear twice, because the list is not
        // deduplicated. Every stored string must parse as a float, or toFloat throws here.
        val speedList = ArrayList<Float>(SettingsManager.userPreferences.getStringSet("pref_speedSelect", setOf("0.7", "0.9", "1.1", "1.3"))!!.map { it.toFloat() })
        speedList.add(1f)
        speedList.sort()

        val listPopupWindow = ListPopupWindow(this)
        // Text size, stroke and radius are also scaled by 1.5 to match the 3/2 larger popup rows.
        listPopupWindow.setAdapter(SpeedSelectAdapter(this, speedList, 3 * width / 2, 3 * height / 2, textSize * 1.5f, strokeWidth * 1.5f, radius * 1.5f))
        listPopupWindow.width = (3 * width) / 2
        listPopupWindow.height = ListPopupWindow.WRAP_CONTENT
        listPopupWindow.anchorView = speedSelector
        listPopupWindow.isModal = true
        listPopupWindow.setBackgroundDrawable(CustomDrawable.RoundRectangle(GetThemeColor(R.attr.ColorBars), textSize * 2))

        speedSelector.setOnClickListener { listPopupWindow.show() }

        listPopupWindow.setOnItemClickListener { _, _, position, _ ->
            playbackSpeed = speedList[position]
            // The speed is stored as the Float's own string form, for example "1.3", so it can be
            // parsed back as a float.
            SettingsManager.userPreferences.edit().putString("pref_defaultSpeedSelect", (playbackSpeed).toString()).apply()
            speedSelector.text = DecimalFormat("0.#", DecimalFormatSymbols(Locale.US)).format(playbackSpeed) + "x"

            SpeedSelect()
            listPopupWindow.dismiss()
        }

        // The dictionaryBarScroll child may intercept touches inside the drawer, so its horizontal
        // scrolling is not taken as a drawer drag.
        wordDrawer.setInterceptTouchEventChildId(R.id.dictionaryBarScroll)
        wordDrawer.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerOpened(drawerView: View) {
                drawerView.requestLayout()
                // While open the drawer is unlocked so the user can swipe it shut.
                wordDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }

            override fun onDrawerClosed(drawerView: View) {
                val saved: Boolean = SaveWP()
                // The drawer is relocked closed every time it closes, so it can only be opened
                // from code, not by an edge swipe.
                wordDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                suggestionListAdapter.SetFilter()
                // Playback resumes only if the word was saved on close and the user was playing
                // before the drawer opened; an unsaved close leaves the player as it is.
                if (saved && lastUserPlayingState)
                    Resume(null)
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        });

        wordDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        WordInformationManager.InitializeDescriptionToolbar(this, false, false)

        suggestionList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        suggestionListAdapter = SuggestionListAdapter(this)
        suggestionList.adapter = suggestionListAdapter
        suggestionList.background = CustomDrawable.RoundRectangle(GetThemeColor(R.attr.colorPrimary), 15 * ZApplication.psm)
        searchLoading.background = CustomDrawable.RoundRectangle(GetThemeColor(R.attr.ColorBarsTrans), 15 * ZApplication.psm)

        findViewById<View>(R.id.statBut6).setPadding(0,0,0,0)
        findViewById<View>(R.id.statBut1).setPadding(0,0,0,0)
        findViewById<View>(R.id.leitner).setPadding(0,0,0,0)

        val frame= findViewById<View>(R.id.aspectRatioFrameLayout)
        // The frame's height is half of ZApplication.displayX, a fixed 2:1 box; on a 1080 px
        // display that is 540 px.
        frame.layoutParams.height= ZApplication.displayX/2

        ScaleParams(error, S_PADDING or S_TEXT_SIZE)
        ScaleParams(contactUs, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(retry, S_SIZE)

        ScaleParams(R.id.lessonText, S_PADDING)
        ScaleParams(R.id.expander, S_SIZE)
        ScaleParams(R.id.toolbar1, S_HEIGHT)
        ScaleParams(R.id.play_pause, S_WIDTH)
        ScaleParams(R.id.nextSentence, S_WIDTH or S_PADDING)
        ScaleParams(R.id.previousSentence, S_WIDTH or S_PADDING)
        ScaleParams(R.id.autoScroll, S_WIDTH or S_PADDING)
        ScaleParams(R.id.repeat, S_WIDTH or S_PADDING)
        ScaleParams(R.id.toolbar2, S_HEIGHT)
        ScaleParams(R.id.audioStat, S_PADDING or S_TEXT_SIZE)

        ScaleParams(R.id.wordDrawerLayout, S_WIDTH)
        ScaleParams(R.id.leitnerPos, S_SIZE or S_PADDING or S_MARGIN)
        ScaleParams(R.id.word, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.pronunciationUS, S_SIZE or S_PADDING)
        ScaleParams(R.id.pronunciationUK, S_SIZE or S_PADDING)
        ScaleParams(R.id.suggestionList, S_MARGIN)
        ScaleParams(R.id.searchLoading, S_PADDING)

        ScaleParams(R.id.sentence, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.statBar, S_MARGIN or S_HEIGHT)
        ScaleParams(R.id.statBut6, S_TEXT_SIZE)
        ScaleParams(R.id.statBut1, S_TEXT_SIZE)
        ScaleParams(R.id.leitner, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.updateLeitner, S_TEXT_SIZE)
        ScaleParams(R.id.removeLeitner, S_TEXT_SIZE)
        ScaleParams(R.id.leitnerTime, S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.leitnerBar, S_MARGIN or S_HEIGHT)
        ScaleParams(R.id.leitnerTick, S_WIDTH)
        ScaleParams(R.id.leitnerCross, S_WIDTH)
        ScaleParams(R.id.leitnerDoYouKnow, S_TEXT_SIZE)

        val slidingUpPanelLayout: SlidingUpPanelLayout = findViewById<View>(R.id.sliding_layout) as SlidingUpPanelLayout
        // The collapsed panel height is taken from the expander after ScaleParams has resized it,
        // so the two stay the same height.
        slidingUpPanelLayout.panelHeight = findViewById<View>(R.id.expander).layoutParams.height

        val word = findViewById<EditText>(R.id.word)

        word.setTypeface(Typeface.createFromAsset(assets, "fonts/IRANSansMobile_Black.ttf"), Typeface.BOLD)

        val drawable = VectorDrawableCompat.create(resources, R.drawable.search, theme)
        // The search icon's bounds are set by hand because setCompoundDrawables, unlike the
        // intrinsic-bounds variant, draws only within the bounds it is given.
        drawable?.setBounds(0, 0, (60 * ZApplication.psm).toInt(), (60 * ZApplication.psm).toInt())
        word.setCompoundDrawables(null, null, drawable, null)
        word.onRightDrawableClicked {
            suggestionListAdapter.Search(word.text.toString())
        }

        word.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // skipListener lets code fill the word field without refiltering the suggestions;
                // only user edits reach SetFilter.
                if (!skipListener) {
                    suggestionListAdapter.SetFilter(s.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Binding runs last, so the connection callback finds every view, listener and the
        // suggestion adapter already set up; audioPlayerConnection must be assigned before this
        // method runs or the lateinit access throws.
        bindService(Intent(this, AudioPlayerService::class.java), audioPlayerConnection, BIND_AUTO_CREATE)
    }
}
