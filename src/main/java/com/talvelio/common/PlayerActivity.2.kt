package com.talvelio.common

import android.os.Build
import android.os.Bundle
import android.view.ActionMode
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ListPopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import com.database.WPId
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.talvelio.common.util.ZActivity
import com.talvelio.common.widget.AllowChildInterceptTouchEventDrawerLayout
import com.talvelio.common.widget.HLWebView

// This excerpt is one part of the PlayerActivity class. It holds the screen's view
// and state fields, the loading-stage enum, and the creation and resume handling.
// Members used here and declared elsewhere in the class:
//   private fun InitializeViews()
//   internal fun InitializeManager()
//   fun Refresher()
//   private fun OpenDiscourse()
//   fun HandlePlayPauseChange()
//   class SuggestionListAdapter : RecyclerView.Adapter<SuggestionListAdapter.Holder>
class PlayerActivity : ZActivity() {

    private lateinit var searchLoading:FrameLayout
    private lateinit var suggestionListLay: RelativeLayout
    private lateinit var defaultStorage: ResourceManager.Storage

    internal lateinit var translateListPopup: ListPopupWindow

    private var reversePlayerPosition = false

    private var appNum = -1
    private var collectionId = -1

    private lateinit var seekBar: SeekBar
    internal var isAudioLesson: Boolean = false

    private var isPlaying = false
    private var lastUserPlayingState = false

    private lateinit var retry: ImageButton
    private lateinit var contactUs: Button
    private lateinit var loading: ProgressBar
    private lateinit var error: TextView

    internal lateinit var lessonText: HLWebView
    private lateinit var audioStat: TextView
    private var playbackSpeed = 0f

    private var selectingInProgress = false
    internal lateinit var milestone: FloatArray

    private lateinit var partInd: Array<IntArray>

    //Init variables
    private lateinit var partInit:LoadStat
    private lateinit var textInit:LoadStat
    internal lateinit var milestonesInit:LoadStat
    private lateinit var mediaInit:LoadStat

    private var selectedWPId: Array<WPId> = arrayOf()
    private lateinit var wordDrawer: AllowChildInterceptTouchEventDrawerLayout
    private var mActionMode: ActionMode? = null

    private lateinit var autoScrollButton:ToggleButton
    private var autoScroll = false

    private lateinit var speedSelector:Button

    private lateinit var suggestionList:RecyclerView
    private lateinit var suggestionListAdapter:SuggestionListAdapter

    private var seekBarSliding = false

    private lateinit var contentChanger: ImageButton

    /**
     * Tracks each loading stage (parts, text, milestones, media). Each goes from UNINITIALIZED
     * through INITIALIZING to INITIALIZED.
     */
    enum class LoadStat {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.player_activity)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // View initializers
        loading = findViewById(R.id.loading)
        error = findViewById(R.id.error)
        retry = findViewById(R.id.retry)
        contactUs = findViewById(R.id.contactUs)
        // intent arguments and data
        appNum = intent.extras.getInt("appNum", -1)
        collectionId = intent.extras.getInt("collectionId", 0)
        // The "partInd" extra arrives as a serialized array of objects, so each element is cast
        // back to IntArray. A missing extra or a non-IntArray element throws here and stops
        // creation.
        val partIndArray = intent.extras.getSerializable("partInd") as Array<Any>
        partInd = Array(partIndArray.size) { partIndArray[it] as IntArray }
        // InitializeManager runs after the intent data is read and before the load statuses are
        // reset, so anything it sets in those four statuses is overwritten to UNINITIALIZED below.
        InitializeManager()
        // Load statuses
        mediaInit = LoadStat.UNINITIALIZED
        textInit = LoadStat.UNINITIALIZED
        milestonesInit = LoadStat.UNINITIALIZED
        partInit = LoadStat.UNINITIALIZED

        lessonText = findViewById(R.id.lessonText)
        audioStat = findViewById(R.id.audioStat)
        seekBar = findViewById(R.id.seekBar)
        wordDrawer = findViewById(R.id.word_drawer)
        speedSelector = findViewById(R.id.speedSelector)
        suggestionListLay = findViewById(R.id.suggestionListLayout)
        suggestionList = findViewById(R.id.suggestionList)
        searchLoading = findViewById(R.id.searchLoading)

        // Layout direction is only settable from JELLY_BEAN_MR1. Forcing LTR keeps the seek bar
        // moving left to right even under a right-to-left locale.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            seekBar.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }


        autoScrollButton = findViewById(R.id.autoScroll)
        // Auto-scroll defaults to on. The toggle, the field and the web view are all set from the
        // same value so they start in agreement.
        autoScroll = SettingsManager.userPreferences.getBoolean("pref_auto_scroll", true)
        autoScrollButton.isChecked = autoScroll
        lessonText.setAutoScroll(autoScroll)

        // The speed preference is stored as a string, for example "1" or "1.5", and parsed to a
        // float. A value that is not a number throws here.
        playbackSpeed = SettingsManager.userPreferences.getString("pref_defaultSpeedSelect", "1").toFloat()
        lessonText.animatorSpeed = playbackSpeed
        reversePlayerPosition = SettingsManager.userPreferences.getBoolean("pref_reverse_player_position", false)
        // Storage choice "0" means EXTERNAL; any other stored value, including an unknown one,
        // selects SD.
        defaultStorage = if (SettingsManager.userPreferences.getString("pref_storageLocation", "0") == "0") ResourceManager.Storage.EXTERNAL else ResourceManager.Storage.SD

        InitializeToolbar()
        findViewById<View>(R.id.toolbar_title).visibility = View.GONE
        findViewById<ImageButton>(R.id.toolbar_right_button).setImageResource(R.drawable.discourse)
        findViewById<ImageButton>(R.id.toolbar_right_button).setOnClickListener { OpenDiscourse() }
        findViewById<ImageButton>(R.id.toolbar_right_button2).setImageResource(R.drawable.translate_vect)
        findViewById<View>(R.id.toolbar).setBackgroundColor(GetThemeColor(R.attr.ColorBars))

        contentChanger = findViewById(R.id.toolbar_left_button)
        contentChanger.visibility = View.GONE

        // InitializeViews and Refresher come last because they rely on the views, preferences and
        // load statuses set above.
        InitializeViews()
        Refresher()
    }

    override fun onResume() {
        super.onResume()
        // Resynchronises the play or pause state when the screen returns to the foreground.
        HandlePlayPauseChange()
        // With no selected word, the word drawer has nothing to show, so an open drawer is closed
        // on resume without animation.
        if(selectedWPId.isEmpty()){
            if(wordDrawer.isDrawerOpen(Gravity.START)) wordDrawer.closeDrawer(Gravity.START, false)
        }
    }
}
