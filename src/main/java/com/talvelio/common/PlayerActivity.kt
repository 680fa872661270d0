/*
 * Plays one lesson's audio or video beside its highlighted text, then moves on to the next lesson
 * in a queue of index arrays taken from the intent. Loading is a chain of replies. The collection
 * is fetched first, then the word database is checked, then the part's saved position, the text
 * and the media are loaded, with each missing resource downloaded. The four LoadStat fields track
 * each stage, and LoadManager runs again after every reply; it starts playback only when part,
 * text and media are all INITIALIZED. The bound AudioPlayerService reports duration, position,
 * play state, sentence changes and end of track through audioPlayerListener. Tapping a word in the
 * text opens a locked side drawer where the word's status, comment and Leitner entry are edited
 * and saved when the drawer closes, while three nested adapters back the translation popup, the
 * speed popup and the word search list.
 */
package com.talvelio.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.ActionMode
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.database.PartData
import com.database.PartVariableData
import com.database.WPData
import com.database.WPId
import com.exception.ELog
import com.exception.EelException
import com.exception.ErrorDialog
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.manage.DatabaseManager
import com.manage.DatabaseManager as DBM
import com.manage.DownloadManager
import com.manage.PurchaseManager
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.manage.WordInformationManager
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.AllowChildInterceptTouchEventDrawerLayout
import com.talvelio.common.widget.HLWebView
import com.tonyodev.fetch2.Priority
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.EnumSet
import java.util.Locale
import kotlin.Pair
import kotlin.Unit
import kotlin.concurrent.thread
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

class PlayerActivity() : ZActivity(){
    ///members
    //intent
    private var appNum=-1
    /**
     * Both ids are read from the intent extras in onCreate. There appNum falls back to -1 and
     * collectionId to 0, so the -1 here for collectionId is overwritten before it is used.
     */
    private var collectionId=-1


    /**
     * Delay in milliseconds between runs of Refresher, so download progress is polled twice a
     * second.
     */
    private val refreshTime = 500
    /**
     * Index into part.children of the content being shown. GetCollectionHandler sets it from the
     * default-content preference, and the content changer cycles it.
     */
    internal var currentContentInd: Int = 0
    ///end members


    private lateinit var loading : ProgressBar
    private lateinit var error : TextView
    private lateinit var retry : ImageButton
    private lateinit var contactUs : Button

    internal lateinit var lessonText: HLWebView
    @Volatile var lessonTextStr : String? = null

    private lateinit var seekBar: SeekBar
    private lateinit var audioStat: TextView
    /**
     * Set by ShowError and cleared by Retry and by moving to the next part. While it is set,
     * LoadManager keeps the loading spinner's state instead of revealing the lesson.
     */
    private var hasError = false
    /**
     * Counts IllegalStateExceptions from text or media loading. The second one makes the error
     * dialog exit the app rather than only finish this activity.
     */
    private var errorCount =0
    private lateinit var autoScrollButton : ToggleButton

    /**
     * Saved choice of the auto-scroll toggle. The text view only gets it while playback is running
     * (see HandlePlayPauseChange).
     */
    private var autoScroll = false
    /**
     * Raised around programmatic edits of the word field so its TextWatcher does not start a
     * suggestion search.
     */
    private var skipListener = false
    /**
     * Keeps the update-lesson dialog to one showing per text load. It also stops StartPlaying from
     * auto-playing while that dialog may be open. LoadText and AutoScroll clear it.
     */
    private var autoScrollUpdateMessageShown = false

    private lateinit var contentChanger: ImageButton

    private lateinit var speedSelector:Button
    private lateinit var defaultStorage: ResourceManager.Storage


    /**
     * DOWNLOADING makes Refresher show the media download percentage on the seek bar. LoadMedia
     * sets it to AVAILABLE once the file is found.
     */
    private var resourceState : ResourceStat =ResourceStat.UNKNOWN

    var audioPlayerSrv : AudioPlayerService?=null


    private var playerPosition = 0L
    private var playerDuration :Long = 1L    //1 for safe division!
    private var playbackSpeed =1.0f

    //true => milestones of part has floats, false => milestones of part has ints
    var isAudioLesson = false
        private set
    /**
     * When true, SetAudioStatText shows the time remaining with a trailing minus instead of the
     * time played. The choice is persisted in preferences.
     */
    private var reversePlayerPosition = false
    /**
     * While false, InitializeManager asks the database for its emptiness check rather than calling
     * Initialize.
     */
    var wordDatabaseIsNotEmpty=false

    /**
     * Queue of lesson index arrays. Element 0 is the lesson being played. On ON_STOP the head is
     * dropped and the next entry is loaded, and the activity finishes when only one entry is left.
     */
    private var partInd : Array<IntArray>?=null

    /**
     * Stays null until GetCollectionHandler delivers a part, and is set back to null when the
     * queue advances. InitializeManager uses null to decide that the collection must be fetched
     * again.
     */
    var part: PartData.PartLesson?=null
        private set
    /**
     * Each of these four states moves UNINITIALIZED to INITIALIZING to INITIALIZED. INITIALIZING
     * stops a repeat request when LoadManager runs again before a reply arrives, and a failure
     * puts the state back to UNINITIALIZED so Retry or a later LoadManager call starts that stage
     * over.
     */
    private var partInit =LoadStat.UNINITIALIZED
    private var textInit =LoadStat.UNINITIALIZED
    internal var milestonesInit: LoadStat = LoadStat.UNINITIALIZED
    private var mediaInit =LoadStat.UNINITIALIZED
    private var isPlaying = false
    /**
     * Captured by OpenWordPanel before it pauses. onDrawerClosed resumes playback only if this was
     * true and SaveWP reported success.
     */
    private var lastUserPlayingState: Boolean=false
    private lateinit var wordDrawer: AllowChildInterceptTouchEventDrawerLayout

    //given by get collection in order
    var idSlugList: Array<Pair<Int, String>>? = null

    //word panel
    private var selectingInProgress =false
    /**
     * Holds one slot per entry of selectedWPId, in the same order: for a phrase it is [phrase,
     * word], otherwise [word]. GetWordLeitnerHandler fills the slots, and the drawer always uses
     * the first slot whose wp is non-null.
     */
    private var receivedWPLeitnerPack = arrayOf<DatabaseManager.Companion.WPLeitnerPack?>()
    /**
     * Ids asked for by the current selection. The drawer actions empty it, so later database
     * replies for these ids go to the text view instead of reopening the panel.
     */
    private var selectedWPId: Array<WPId> = arrayOf()
    /**
     * Sentence text and its JSON address (see OnWordSelect) for the current selection. They are
     * stored into a Leitner entry when one is added or updated.
     */
    private var selectedSentence = ""
    private var selectedSentenceAddr = ""
    /**
     * Set by the web view's context-menu callback just before its action mode starts. Only that
     * mode gets its copy item replaced in onActionModeStarted.
     */
    private var mActionModeCallerIsMain = false
    private var mActionMode : ActionMode?=null
    private lateinit var searchLoading:FrameLayout
    private lateinit var suggestionList:RecyclerView
    private lateinit var suggestionListLay: RelativeLayout
    private lateinit var suggestionListAdapter:SuggestionListAdapter
    internal lateinit var translateListPopup: ListPopupWindow


    private var seekBarSliding = false

    /**
     * Created on the thread running the activity's construction, so Refresher's posted runnables
     * run on that thread's looper.
     */
    val handler = Handler()
    /**
     * Last status button tapped in the drawer. UpdateStatButtons outlines it, and SaveWP applies
     * it when the drawer closes and then resets it to NONE.
     */
    private var panelButtonPressed = PanelButton.NONE
    private var creationTime=SystemClock.elapsedRealtime()

    /**
     * ProcessGetCollection turns the reply into a pair of the part and the id/slug list. A null
     * part ends the handler here. An existing part is kept, and only the id/slug list is replaced.
     * The loop picks the last child whose type matches the default-content preference ("0" means
     * video, anything else means audio). For example, with children [VID, AUD] and preference "1",
     * index 1 is chosen. With no match, currentContentInd keeps its value. InitializeManager then
     * moves on to the next stage, because part is now non-null.
     */
    private val GetCollectionHandler: (Message?) -> Unit = getCollectionHandler@{
        val result = ProcessGetCollection(it,partInd!![0],loading,error,retry,contactUs)
        val newPart= result.first
        try {
            if (newPart == null)return@getCollectionHandler
            idSlugList=result.second
            if (part==null) part=newPart as PartData.PartLesson
            val defaultContentType = when(SettingsManager.userPreferences.getString("pref_playerDefaultContent","0")){
                "0"->PartData.TYPE_VID
                else ->PartData.TYPE_AUD
            }
            part?.children?.forEachIndexed { ind, content ->
                if((content as PartData.PartContent).type==defaultContentType){
                    currentContentInd = ind
                }
            }
            ELog.Log("PlayerActivity idSlugList:${idSlugList!!.joinToString(" , "){"($it)"}}")
            if (!isFinishing) {
                InitializeManager()
            }
        }catch (e: Exception){
            ELog.Log("***** ${javaClass.simpleName} ProcessGetCollection error ******")
            ELog.Log(EelException.GetErrorInfo(e))
            ShowError(resources.getString(R.string.unknownError), false)
            contactUs.visibility = View.VISIBLE
        }
    }

    //message.obj tells whether the word database is not empty
    private val EmptyWordDatabaseHandler : (Message?)->Unit = EmptyWordDatabaseCallback(this)

    /**
     * Holds start and end times in pairs: entry 2i is the start of sentence i and 2i+1 is its end,
     * in seconds, scaled by 1000 to milliseconds in OnWordSelect. For example, sentence 3 reads
     * milestone[6] and milestone[7], and 12.5 becomes 12500. It is passed to LoadAudio, which
     * LoadManager only reaches once milestonesInit is INITIALIZED.
     */
    lateinit var milestone: FloatArray

    /**
     * Replies of any other type are logged and ignored. The reply holds the part's stored variable
     * data. Its playerPos is restored only when "pref_savePlaybackLastPosition" is true (the
     * default), and a missing record or a false preference gives 0. StartPlaying later seeks there
     * when it is non-zero.
     */
    private val GetPartHandler : (Message?)->Unit = getPartHandler@{message->
        message?:return@getPartHandler
        if(message.what!=DatabaseManager.MessageType.PART.ordinal){
            ELog.Log("PlayerActivity GetPartHandler database manager return another message type: ${message.what}")
            return@getPartHandler
        }
        val save = SettingsManager.userPreferences.getBoolean("pref_savePlaybackLastPosition",true)
        @Suppress("UNCHECKED_CAST") val result = message.obj as android.util.Pair<Int,PartVariableData?>
        part!!.playerPos = if (save) result.second?.playerPos?:0L else 0L
        partInit=LoadStat.INITIALIZED
        LoadManager()
    }

    /**
     * ProcessGetWord yields a pair of the id and its pack. A pack whose id is in selectedWPId goes
     * into the matching slot. Any other pack, such as replies to UpdateWP or SetAllWPKnown after
     * the selection was cleared, is passed to the text view. selectingInProgress is cleared only
     * when the panel opens, and OnWordSelect ignores taps until then.
     */
    val GetWordLeitnerHandler : (Message?)->Unit = getWordLeitnerHandler@{message->
        val result = ProcessGetWord(message) ?: return@getWordLeitnerHandler
        val pack = result.second
        if (pack != null) {
            val ind = selectedWPId.indexOf(result.first)
            if (ind >= 0) receivedWPLeitnerPack[ind] = pack
            else lessonText.ProcessWordLeitnerPack.invoke(pack)
        }
        //open the panel once the last requested word has arrived
        if (selectedWPId.isNotEmpty() && receivedWPLeitnerPack.isNotEmpty()) {
            if (receivedWPLeitnerPack.any { it != null }) {
                if (message!!.arg1 == message.arg2) {
                    OpenWordPanel()
                    selectingInProgress = false
                }
            }
        }
    }

    /**
     * After a Leitner add, update or remove, fetches the affected word again. Because the drawer
     * actions empty selectedWPId first, that fresh pack normally reaches
     * lessonText.ProcessWordLeitnerPack rather than the panel.
     */
    private val LeitnerHandler : (Message?)->Unit = { message->
        if (message != null) {
            when (message.what) {
                DatabaseManager.MessageType.REMOVE_LEITNER.ordinal,
                DatabaseManager.MessageType.UPDATE_LEITNER.ordinal,
                DatabaseManager.MessageType.ADD_LEITNER.ordinal ->
                    DatabaseManager.GetWPLeitnerList(arrayOf(message.obj!! as WPId),
                        ZActivity.Companion.WeakReferenceHandler(GetWordLeitnerHandler))
            }
        }
    }


    /**
     * If the activity is already finishing when the connection arrives, it unbinds at once.
     * Otherwise it attaches the listener and calls InitializeManager to run the load chain again,
     * now that LoadMedia has a service to hand the media to.
     */
    private val audioPlayerConnection = object :ServiceConnection{
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            if(!isFinishing) {
                ELog.Log("service connected")
                val binder = service as AudioPlayerService.AudioPlayerBinder
                audioPlayerSrv=binder.service
                audioPlayerSrv!!.SetListener(audioPlayerListener)
                InitializeManager()
            }else{
                unbindService(this)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            ELog.Log("service disconnected")
            // The listener is detached before the reference is dropped, so the service keeps no
            // callback into this activity.
            audioPlayerSrv?.SetListener(null)
            audioPlayerSrv=null
        }


    }

    /**
     * Receives every service event with its payload: a Long duration, a Boolean play state, a Long
     * position in ms, an Int milestone index or an Int repeat-mode ordinal. Each branch casts the
     * payload to the type its event carries.
     */
    val audioPlayerListener: (AudioPlayerService.AudioPlayerMessageType, Any?)->Unit= {msg,data->
        when(msg){
            AudioPlayerService.AudioPlayerMessageType.ON_INITIALIZED->{
                playerDuration=data as Long
                // The seek bar's range is the duration in milliseconds, so progress maps one to
                // one to player position. For example, a one-hour track gives a max of 3600000.
                seekBar.max=playerDuration.toInt()
                lessonText.SetScrollData(playerDuration,(part!!.children!![currentContentInd] as PartData.PartContent).milestone)
                mediaInit=LoadStat.INITIALIZED
                SetAudioStatText(0)
                LoadManager()
            }
            AudioPlayerService.AudioPlayerMessageType.ON_PLAY_PAUSE->{
                isPlaying = data as Boolean
                HandlePlayPauseChange()
            }
            AudioPlayerService.AudioPlayerMessageType.ON_TIME_CHANGE, AudioPlayerService.AudioPlayerMessageType.ON_SEEK->{
                playerPosition = data as Long
                seekBar.progress = playerPosition.toInt()
                SetAudioStatText(playerPosition)
                // Regular time ticks only move the bar and label. A seek also re-synchronises the
                // text's auto-scroll to the new position and speed.
                if(msg== AudioPlayerService.AudioPlayerMessageType.ON_SEEK) lessonText.SetCurrentAutoScroll(playerPosition, playbackSpeed)
            }
            AudioPlayerService.AudioPlayerMessageType.ON_MILESTONE_CHANGE->{
                val mInd = data as Int
                lessonText.HighlightSentence(mInd)
            }
            AudioPlayerService.AudioPlayerMessageType.ON_STOP->{
                isPlaying = false
                HandlePlayPauseChange()
                //finish activity if there isn't anymore part
                if (partInd!!.size > 1){
                    partInd = partInd!!.copyOfRange(1, partInd!!.size)
                    partInit=LoadStat.UNINITIALIZED
                    textInit=LoadStat.UNINITIALIZED
                    milestonesInit=LoadStat.UNINITIALIZED
                    mediaInit=LoadStat.UNINITIALIZED
                    hasError = false
                    currentContentInd = 0
                    errorCount = 0
                    part=null
                    idSlugList= null
                    playerPosition = 0
                    lessonText.Reset()
                    // Reset clears the text view, so the saved auto-scroll choice is applied to it
                    // again.
                    lessonText.autoScroll = autoScroll
                    Retry(null)
                }else{
                    finish()
                }
            }
            AudioPlayerService.AudioPlayerMessageType.ON_REPEAT_MODE_CHANGE->{
                // The payload is a RepeatMode ordinal, mapped back with values() to pick the
                // repeat button's icon.
                findViewById<ImageButton>(R.id.repeat).setImageResource(when(AudioPlayerService.RepeatMode.values()[data as Int]){
                    AudioPlayerService.RepeatMode.LESSON-> R.drawable.repeat_lesson
                    AudioPlayerService.RepeatMode.SENTENCE-> R.drawable.repeat_sentence
                    AudioPlayerService.RepeatMode.OFF-> R.drawable.repeat_off
                })
            }
            else->{}
        }
    }

    enum class LoadStat{
        UNINITIALIZED,INITIALIZING,INITIALIZED
    }

    enum class ResourceStat{
        UNKNOWN,DOWNLOADING,AVAILABLE
    }

    private enum class PanelButton{
        NONE,KNOWN,UNKNOWN,LEITNER
    }


    /**
     * InitializeManager is started before the views are looked up, so the collection request is
     * already on its way while the layout is configured. The load statuses are set back to
     * UNINITIALIZED right after that call.
     */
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
        // "partInd" must be serialisable as an array whose elements are IntArrays. Each element is
        // cast on copy, and any other element type throws ClassCastException.
        val partIndArray = intent.extras.getSerializable("partInd") as Array<Any>
        partInd = Array(partIndArray.size) { partIndArray[it] as IntArray }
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

        // On API 17 and later the seek bar stays left-to-right even when the layout is
        // right-to-left, so playback always advances to the right.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            seekBar.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }


        autoScrollButton = findViewById(R.id.autoScroll)
        autoScroll = SettingsManager.userPreferences.getBoolean("pref_auto_scroll", true)
        autoScrollButton.isChecked = autoScroll
        lessonText.autoScroll = autoScroll

        // The stored speed is a string such as "1.3". A value that is not a number throws
        // NumberFormatException here.
        playbackSpeed = SettingsManager.userPreferences.getString("pref_defaultSpeedSelect", "1").toFloat()
        lessonText.animatorSpeed = playbackSpeed
        reversePlayerPosition = SettingsManager.userPreferences.getBoolean("pref_reverse_player_position", false)
        // "0" selects external storage, and any other stored value selects the SD card for
        // downloads.
        defaultStorage = if (SettingsManager.userPreferences.getString("pref_storageLocation", "0") == "0") ResourceManager.Storage.EXTERNAL else ResourceManager.Storage.SD

        InitializeToolbar()
        findViewById<View>(R.id.toolbar_title).visibility = View.GONE
        findViewById<ImageButton>(R.id.toolbar_right_button).setImageResource(R.drawable.discourse)
        findViewById<ImageButton>(R.id.toolbar_right_button).setOnClickListener { OpenDiscourse() }
        findViewById<ImageButton>(R.id.toolbar_right_button2).setImageResource(R.drawable.translate_vect)
        findViewById<View>(R.id.toolbar).setBackgroundColor(GetThemeColor(R.attr.ColorBars))

        contentChanger = findViewById(R.id.toolbar_left_button)
        // Hidden until Initialize finds more than one child to switch between.
        contentChanger.visibility = View.GONE

        InitializeViews()
        // Starts the self-repeating download-progress poll.
        Refresher()
    }

    override fun onResume() {
        super.onResume()
        // Playback may have changed while the activity was in the background, so the play button
        // and screen-on flag are synchronised again.
        HandlePlayPauseChange()
        // With no word selected the drawer has nothing to show, so it is closed without animation.
        if(selectedWPId.isEmpty()){
            if(wordDrawer.isDrawerOpen(Gravity.START)) wordDrawer.closeDrawer(Gravity.START, false)
        }
    }

    private fun InitializeViews() {

        lessonText.onPageLoadComplete = { OnTextRendered() }
        lessonText.onExtraEvent = { OnExtraButtonClick(it) }
        lessonText.onWordSelect = { wordId, phId, senId, sentence -> OnWordSelect(appNum, wordId, phId, senId, sentence) }
        // A change in the text's scroll size changes where positions fall, so auto-scroll is set
        // again from the current position and speed.
        lessonText.onScrollSizeChange = {
            lessonText.SetCurrentAutoScroll(playerPosition, playbackSpeed)
        }

        // Show the help once the lesson text has been scrolled to its end
        lessonText.onScrollChangedCallback = { _, _ ->
            if (mediaInit == LoadStat.INITIALIZED && textInit == LoadStat.INITIALIZED && partInit == LoadStat.INITIALIZED
                    && floor(lessonText.contentHeight * lessonText.scale).toInt() - lessonText.scrollY == lessonText.height
                    && HelpActivity.ShowHelp(this, HelpActivity.HELP_STAGE_MOVE_REMAINING_TO_KNOWN, lessonText, 200, 0.3f, false, HelpActivity.SHAPE_ARROW_DOWN)) {
                Pause(null)
            }
        }

        lessonText.onAutoScrollNeedUpdateListener = { OnAutoScrollNeedUpdate() }
        lessonText.onContextMenuListener = { WebviewContextMenuListener() }

        seekBar.progressDrawable = CustomDrawable.ProgressDrawable(GetThemeColor(R.attr.ColorSecondaryTrans), GetThemeColor(R.attr.colorAccent), 0)
        val thumb = ContextCompat.getDrawable(this, R.drawable.thumb)!!
        thumb.setColorFilter(GetThemeColor(R.attr.colorAccent), PorterDuff.Mode.SRC_IN)
        seekBar.thumb = thumb

        // The checked state is added first because the empty state set matches every state, and a
        // StateListDrawable uses the first match.
        val autoScrollDrawable = StateListDrawable()
        autoScrollDrawable.addState(intArrayOf(android.R.attr.state_checked), ContextCompat.getDrawable(this, R.drawable.scroll_selected))
        autoScrollDrawable.addState(intArrayOf(), ContextCompat.getDrawable(this, R.drawable.scroll))
        autoScrollButton.setBackgroundDrawable(autoScrollDrawable)

        findViewById<ImageButton>(R.id.repeat).setOnClickListener {
            if(audioPlayerSrv!=null){audioPlayerSrv!!.ToggleRepeatMode()}
        }

        ScaleParams(R.id.speedSelector, S_TEXT_SIZE or S_SIZE or S_MARGIN)

        val cornerRadius = 15 * ZApplication.psm
        val strokeWidth: Float = 4 * ZApplication.psm
        val offset = 10 * ZApplication.psm
        val width = speedSelector.layoutParams.width
        val height = speedSelector.layoutParams.height

        speedSelector.background = CustomDrawable.RoundStroke(GetThemeColor(R.attr.colorAccent), strokeWidth.toInt(), cornerRadius, null, offset.toInt())
        // "0.#" with US symbols drops a zero fraction and keeps one decimal, so 1.0 shows as "1x"
        // and 1.3 as "1.3x".
        speedSelector.text = DecimalFormat("0.#", DecimalFormatSymbols(Locale.US)).format(playbackSpeed) + "x"

        // The speed options come from the stored set, defaulting to four values. Speed 1 is then
        // added and the list sorted, so the defaults give [0.7, 0.9, 1.0, 1.1, 1.3].
        val speedList = ArrayList<Float>(SettingsManager.userPreferences.getStringSet("pref_speedSelect", setOf("0.7", "0.9", "1.1", "1.3"))!!.map { it.toFloat() })
        speedList.add(1f)
        speedList.sort()

        val listPopupWindow = ListPopupWindow(this)
        // Corner radius, stroke and offset are also scaled by 1.5 to match the 3/2 larger popup rows.
        listPopupWindow.setAdapter(SpeedSelectAdapter(this, speedList, 3 * width / 2, 3 * height / 2, cornerRadius * 1.5f, strokeWidth * 1.5f, offset * 1.5f))
        listPopupWindow.width = (3 * width) / 2
        listPopupWindow.height = ListPopupWindow.WRAP_CONTENT
        listPopupWindow.anchorView = speedSelector
        listPopupWindow.isModal = true
        listPopupWindow.setBackgroundDrawable(CustomDrawable.RoundRectangle(GetThemeColor(R.attr.ColorBars), cornerRadius * 2))

        speedSelector.setOnClickListener { listPopupWindow.show() }

        // The chosen speed is saved as the new default and shown on the button. SpeedSelect then
        // applies it to the service and the text's auto-scroll.
        listPopupWindow.setOnItemClickListener { _, _, position, _ ->
            playbackSpeed = speedList[position]
            SettingsManager.userPreferences.edit().putString("pref_defaultSpeedSelect", (playbackSpeed).toString()).apply()
            speedSelector.text = DecimalFormat("0.#", DecimalFormatSymbols(Locale.US)).format(playbackSpeed) + "x"

            SpeedSelect()
            listPopupWindow.dismiss()
        }

        wordDrawer.interceptTouchEventChildId = R.id.dictionaryBarScroll
        wordDrawer.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            // While open, the drawer is unlocked so it can be swiped shut.
            override fun onDrawerOpened(drawerView: View) {
                drawerView.requestLayout()
                wordDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }

            // Closing saves the word through SaveWP, relocks the drawer so only OpenWordPanel can
            // open it, and hides the suggestion list. Playback resumes only if the save succeeded
            // and the user was playing before the panel opened.
            override fun onDrawerClosed(drawerView: View) {
                val saved: Boolean = SaveWP()
                wordDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                suggestionListAdapter.SetFilter()
                if (saved && lastUserPlayingState)
                    Resume(null)
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        });

        // Locked closed from the start, so swiping from the edge never opens the word panel.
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
        // The video frame's height is set to half of ZApplication.displayX.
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
        // Read after the ScaleParams call on the expander, so the collapsed panel matches the
        // expander's scaled height.
        slidingUpPanelLayout.panelHeight = findViewById<View>(R.id.expander).layoutParams.height

        val word = findViewById<EditText>(R.id.word)

        word.setTypeface(Typeface.createFromAsset(assets, "fonts/IRANSansMobile_Black.ttf"), Typeface.BOLD)

        val drawable = VectorDrawableCompat.create(resources, R.drawable.search, theme)
        drawable?.setBounds(0, 0, (60 * ZApplication.psm).toInt(), (60 * ZApplication.psm).toInt())
        word.setCompoundDrawables(null, null, drawable, null)
        // Tapping the search icon looks up the typed text directly, instead of waiting for
        // suggestions.
        word.onRightDrawableClicked {
            suggestionListAdapter.Search(word.text.toString())
        }

        // Each edit by the user narrows the suggestion list. Edits made through
        // SetWordTextSkipListener are skipped.
        word.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (!skipListener) {
                    suggestionListAdapter.SetFilter(s.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Binding runs last, so the connection callback finds every view, listener and the
        // suggestion adapter already set up.
        bindService(Intent(this, AudioPlayerService::class.java), audioPlayerConnection, BIND_AUTO_CREATE)
    }

	/**
	 * The single step that advances loading, and it is safe to call repeatedly. The part's stored
	 * position is requested once, the text load starts if it has not already, media loads only
	 * once milestones are ready, and the lesson is revealed when part and text are done and no
	 * error was shown. Because every reply calls back here, StartPlaying runs on each call that
	 * finds part, text and media all INITIALIZED.
	 */
	private fun LoadManager() {
		if (part == null) return
		if (partInit == LoadStat.UNINITIALIZED) {
			partInit = LoadStat.INITIALIZING
			DatabaseManager.GetParts(appNum, intArrayOf(part!!.id),
					WeakReferenceHandler(GetPartHandler))
		}

		LoadText()

		if (milestonesInit == LoadStat.INITIALIZED) {
			LoadMedia()
		}

		if (!hasError && partInit == LoadStat.INITIALIZED && textInit == LoadStat.INITIALIZED) {
			loading.visibility = View.GONE
			findViewById<View>(R.id.word_drawer).visibility = View.VISIBLE
		}

		if (mediaInit == LoadStat.INITIALIZED && partInit == LoadStat.INITIALIZED && textInit == LoadStat.INITIALIZED) {
			StartPlaying()
		}
	}

	/**
	 * Hides the lesson and spinner and shows the message, with a retry button unless retriable is
	 * false. Load states are left as they are, so Retry continues from the stage that failed.
	 */
	fun ShowError(msg: String, retriable: Boolean = true) {
		findViewById<View>(R.id.word_drawer).visibility = View.GONE
		loading.visibility = View.GONE
		error.text = msg
		error.visibility = View.VISIBLE
		if(retriable)
			retry.visibility = View.VISIBLE
		hasError = true
	}

	/**
	 * Clears the error views and runs InitializeManager again. Used both as a layout click handler
	 * and with null when the queue advances.
	 */
	fun Retry(view : View?) {
		loading.visibility = View.VISIBLE
		error.visibility = View.GONE
		retry.visibility = View.GONE
		contactUs.visibility = View.GONE
		findViewById<View>(R.id.word_drawer).visibility = View.GONE
		hasError = false
		InitializeManager()
	}

	fun ContactUs(v: View) {
		val i = Intent(this, ContactUsActivity::class.java)
		startActivity(i)
	}

	/**
	 * Picks the first stage not yet done: the collection fetch while part is null, the
	 * empty-word-database check while wordDatabaseIsNotEmpty is false, and otherwise Initialize.
	 * Reply handlers call back here, so successive calls walk through the stages.
	 */
	internal fun InitializeManager() {
		if (part == null) {
			DatabaseManager.GetCollection(appNum, collectionId, WeakReferenceHandler(GetCollectionHandler))
		}
		else if (!wordDatabaseIsNotEmpty) {
			DatabaseManager.CheckEmptyWPDatabase(WeakReferenceHandler(EmptyWordDatabaseHandler))
		}
		else {
			Initialize()
		}
	}
	/**
	 * Sets up the view for the current child: audio hides the video layout and video shows it.
	 * With several children, the changer button cycles the index with wraparound; for example,
	 * with 2 children, index 1 goes to 0. Before switching, the current position is stored in
	 * part.playerPos so StartPlaying can seek there, and text and media are marked UNINITIALIZED
	 * so LoadManager loads the new child's resources.
	 */
	private fun Initialize() {
		if(isFinishing) return

		ELog.Log("PlayerActivity loading content $currentContentInd")

		val content = (part!!.children!![currentContentInd] as PartData.PartContent)
		isAudioLesson = content.type == PartData.TYPE_AUD
		if (part!!.children!!.size > 1) {
			contentChanger.visibility = View.VISIBLE
			contentChanger.setImageResource(if (isAudioLesson) R.drawable.ic_movie else R.drawable.ic_music)
			contentChanger.setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View?) {
					var i = currentContentInd + 1
					if (i >= part!!.children!!.size)
						i = 0
					if (i != currentContentInd) {
						part!!.playerPos = playerPosition
						audioPlayerSrv?.Pause()
						currentContentInd = i
						mediaInit = LoadStat.UNINITIALIZED
						textInit = LoadStat.UNINITIALIZED
						Initialize()
					}
				}
			})
		} else
			contentChanger.visibility = View.GONE
		if (isAudioLesson) {
			audioStat.setText(R.string.loadingAudio)
			findViewById<View>(R.id.videoLayout).visibility = View.GONE
		} else {
			audioStat.setText(R.string.loadingVideo)
			findViewById<View>(R.id.videoLayout).visibility = View.VISIBLE
		}
		LoadManager()
	}

	/**
	 * During a download the seek bar shows the percentage, and a negative progress value is shown
	 * as 100. Each run posts the next one after refreshTime, so polling continues as long as the
	 * handler keeps running it.
	 */
	fun Refresher() {
		if (resourceState == ResourceStat.DOWNLOADING) {
			val resourceName = (part!!.children!![currentContentInd] as PartData.PartContent).urlMedia
			var r = DownloadManager.GetDownloadProgress(resourceName)
			if (r < 0) {
				r = 100
			}
			seekBar.progress = r
			seekBar.max = 100
		}
		handler.postDelayed(object : Runnable {
			override fun run() {
				Refresher()
			}
		}, refreshTime.toLong())
	}

	fun WebviewContextMenuListener() {
		mActionModeCallerIsMain = true
	}

	/**
	 * Runs only for the action mode announced by WebviewContextMenuListener, and only while no
	 * mode is held. Any menu item whose resource entry name contains "copy", in any case, is
	 * redirected to copy the web view's selection and end the mode. getResourceEntryName throws
	 * for ids without a name, which leaves the name empty so the item is skipped. The flag is
	 * cleared after every mode start, so other modes keep their default menus.
	 */
	override fun onActionModeStarted(mode: ActionMode) {
		if (mActionModeCallerIsMain && mActionMode == null) {
			mActionMode = mode
			val menu :Menu = mActionMode!!.getMenu()
			for(i in 0 until menu.size())  {
				var name: String = ""
				try {
					name = resources.getResourceEntryName(menu.getItem(i).itemId) ?: "null"
				} catch (e: Exception) {}
				ELog.Log("copy item $i name: ${name}}")
				if (name.contains("copy", true)) {
					menu.getItem(i).setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
						override fun onMenuItemClick(item: MenuItem?): Boolean {
							lessonText.CopySelectedTextToClipboard()
							mActionMode?.finish()
							return true
						}
					})
				}
			}
		}
		mActionModeCallerIsMain = false;
		super.onActionModeStarted(mode)
	}

	override fun onActionModeFinished(mode: ActionMode) {
		// Cleared so the next web-view selection can claim a new action mode.
		mActionMode = null;
		super.onActionModeFinished(mode)
	}

	private fun OpenDiscourse() {
		if (audioPlayerSrv != null)
			Pause(null)
		val intent = Intent(this, DiscourseActivity::class.java)
		intent.putExtra("appNum", appNum)
		// Ids and slugs are passed as two parallel arrays taken from the same list, so index i of
		// each refers to the same lesson.
		intent.putExtra("idList", idSlugList!!.map { it.first }.toIntArray())
		intent.putExtra("slugList", idSlugList!!.map { it.second }.toTypedArray())
		startActivity(intent)
	}

	private fun ShowStorageError() {
		// Posted to the UI thread, since it can be reached from a download callback.
		runOnUiThread(ShowStorageErrorRunnable(this))
	}

	/**
	 * The TextWatcher reads skipListener synchronously inside setText, so the flag only needs to
	 * be up for that one call.
	 */
	private fun SetWordTextSkipListener(s: String) {
		skipListener = true
		(findViewById<View>(R.id.word) as TextView).setText(s)
		skipListener = false
	}

	private fun OnExtraButtonClick(buttonId: Int) {
		when(buttonId) {
			HLWebView.MOVE_ALL_BLUE -> {
				// Every id in the text is marked known. Replies for ids outside selectedWPId are
				// passed to the text view by GetWordLeitnerHandler.
				DatabaseManager.SetAllWPKnown(lessonText.ids, WeakReferenceHandler(GetWordLeitnerHandler))
			}
			HLWebView.GO_TO_DISCOURSE -> {
				OpenDiscourse()
			}
			else -> {}
		}
	}

	/**
	 * Taps are ignored while an earlier selection is still loading. With a phrase tag, its first
	 * character picks the type ("v" means phrasal verb, anything else means phrase) and the rest
	 * is the id. For example, "v42" asks for [phrasal verb 42, the word], and the pack array is
	 * sized to match. The sentence address records the audio name, the app and the sentence's
	 * start and end in ms. If building it throws, for example because the index is outside
	 * milestone, the address is left empty. Without the limited-feature allowance, playback pauses
	 * and the purchase dialog opens.
	 */
	private fun OnWordSelect(appNumber: Int, wordId: Int, wpText: String?, sentenceIndex: Int, selectedSentence: String) {
		if (selectingInProgress) return
		if(PurchaseManager.GetCountLimitedFeaturesAvailablity()) {
			val content = part!!.children!![currentContentInd] as PartData.PartContent
			var wpIdArr: Array<WPId>
			if (wpText != null) {
				receivedWPLeitnerPack = arrayOfNulls(2)
				val wpType = if (wpText.startsWith("v")) WPId.WpType.PHRASAL_VERB else WPId.WpType.PHRASE
				val pId = wpText.substring(1).toInt()
				wpIdArr = arrayOf(WPId(pId, wpType), WPId(wordId, WPId.WpType.WORD))
			} else {
				receivedWPLeitnerPack = arrayOfNulls(1)
				wpIdArr = arrayOf(WPId(wordId, WPId.WpType.WORD))
			}
			selectedWPId = wpIdArr
			this.selectedSentence = selectedSentence
			var selectedSentenceAddress: String
			try {
				selectedSentenceAddress = JSONObject().apply {
					put("audioName", content.GetResourceName(part!!.id))
					put("appNum", appNumber)
					put("startPos", (milestone[2 * sentenceIndex] * 1000).toInt())
					put("endPos", (milestone[2 * sentenceIndex + 1] * 1000).toInt())
				}.toString()
			} catch (e: Exception) {
				ELog.Log("*** player sen addr error ***")
				ELog.Log(EelException.GetErrorInfo(e))
				selectedSentenceAddress = ""
			}
			selectedSentenceAddr = selectedSentenceAddress
			selectingInProgress = true
			DatabaseManager.GetWPLeitnerList(selectedWPId, WeakReferenceHandler(GetWordLeitnerHandler))
		}
		else {
			audioPlayerSrv?.Pause()
			PurchaseManager.ShowPurchaseRequiredDialog(this,PurchaseManager.PRODUCT_FEATURES,
					R.string.purchase_required_highlight)
		}
	}

	/**
	 * Shown once per text load. Answering yes reloads the lesson text through UpdateLesson.
	 */
	internal fun OnAutoScrollNeedUpdate() {
		if (!autoScrollUpdateMessageShown) {
			autoScrollUpdateMessageShown = true
			val dialog = MaterialDialog(this).message(R.string.autoscroll_need_update_lesson)
				.positiveButton(R.string.yes) { UpdateLesson() }
				.negativeButton(R.string.no)
			ConfigMaterialDialogComponents(dialog)
			dialog.show()
		}
	}

	private fun SpeedSelect() {
		// The new speed is pushed to the player, and auto-scroll is timed again for it.
		audioPlayerSrv?.SetSpeed(playbackSpeed)
		lessonText.SetCurrentAutoScroll(playerPosition, playbackSpeed)
	}

	// Toggles the reversed position display and remembers the choice
	fun OnAudioStatClicked(view: View) {
		// Ignored until media is loaded, since playerDuration is still its placeholder before
		// then.
		if (mediaInit == LoadStat.INITIALIZED) {
			reversePlayerPosition = !reversePlayerPosition
			SettingsManager.userPreferences.edit()
				.putBoolean("pref_reverse_player_position", reversePlayerPosition).apply()
			SetAudioStatText(playerPosition)
		}
	}

	// Drops the cached lesson text and loads everything again
	private fun UpdateLesson() {
		// Without a network, only an error is shown, and the cached text is kept.
		if (!GetNetworkStat()) {
			ShowError(resources.getString(R.string.noConnection))
		}
		else {
			Pause(null)
			// Text, milestones and media are all reset, but part is kept, so its stored position
			// survives the reload.
			textInit = LoadStat.UNINITIALIZED
			milestonesInit = LoadStat.UNINITIALIZED
			mediaInit = LoadStat.UNINITIALIZED
			lessonText.Reset()
			ResourceManager.DeleteTextResource(part!!)
			LoadManager()
		}
	}

	/**
	 * Runs only from UNINITIALIZED. ResourceManager.ResourceAvailable returns slots indexed by
	 * PartData.INDEX_TEXT and INDEX_MEDIA, and a null slot means the file is not stored. A
	 * successful download sets the state back to UNINITIALIZED and calls LoadManager, so this
	 * method runs again and finds the file. A stored file is handed to LoadTextTask on a new
	 * thread, together with the part's version.
	 */
	private fun LoadText() {
		if (isFinishing || textInit != LoadStat.UNINITIALIZED) return
		textInit = LoadStat.INITIALIZING
		if (ResourceManager.ResourceAvailable(part!!, currentContentInd)[PartData.INDEX_TEXT] == null) {
			if (!GetNetworkStat()) {
				textInit = LoadStat.UNINITIALIZED
				ShowError(resources.getString(R.string.noConnection))
			}
			else try {
				DownloadManager.StartDownload(part!!.urlText, ResourceManager.ResourceDownloadPath (part!!),
					defaultStorage, Priority.HIGH) { url, path ->
					if (path==null) {
						textInit = LoadStat.UNINITIALIZED
						ShowError(resources.getString(R.string.connection_fail))
						ELog.Log("text download failed $url")
					}
					else {
						ELog.Log("text download succeed $url $path")
						textInit = LoadStat.UNINITIALIZED
						LoadManager()
					}
				}
			} catch (ignored: ResourceManager.SDCardException) {
				ShowStorageError()
			} catch (e: Exception) {
				textInit = LoadStat.UNINITIALIZED
				ShowError(resources.getString(R.string.unknownError), false)
				contactUs.visibility = View.VISIBLE
			}
		}
		else {
			ELog.Log("text loading")
			val version = part!!.version
			autoScrollUpdateMessageShown = false
			thread(block = LoadTextTask(this, version)::invoke)
		}
	}

	/**
	 * An IllegalStateException counts toward errorCount, and the second one exits the app. Any
	 * other exception deletes the cached text, so the next attempt downloads it again.
	 */
	internal fun OnTextLoadingError(e: Exception) {
		ELog.Log("*** player load text error ***")
		ELog.Log(EelException.GetErrorInfo(e))
		if (e !is IllegalStateException) ResourceManager.DeleteTextResource(part!!)
		else errorCount++
		ErrorDialog.ShowError(this, "Error openning lesson\nretry may fix the problem ",
			"***player activity error:***\n" + EelException.GetErrorInfo(e), if (errorCount==2) ErrorDialog.OnEnd.EXIT_APP else ErrorDialog.OnEnd.FINISH_ACT)
	}
	/**
	 * status is a set, so several flags can arrive together. A database update is requested in the
	 * background, and an available lesson update shows a toolbar button that reloads the lesson.
	 * textInit is not set here: that waits for OnTextRendered when the web view finishes its page.
	 */
	internal fun OnTextLoadingFinish(status: EnumSet<HLWebView.LoadStat>, translFrom: Array<String>) {
		if (isFinishing) return
		if (status.contains(HLWebView.LoadStat.DB_UPDATE_AVAILABLE)) {
			ELog.Log ("player request for database update")
			DatabaseManager.UpdateWordDatabase (ZActivity.Companion.WeakReferenceHandler(ZActivity.BackgroundHandler))
		}
		if (status.contains(HLWebView.LoadStat.UPDATE_AVAILABLE)) {
			findViewById<ImageButton>(R.id.toolbar_left_button2).apply {
				setImageResource(R.drawable.update)
				visibility = View.VISIBLE
				setOnClickListener {
					Pause(null)
					visibility = View.GONE
					loading.visibility = View.VISIBLE
					UpdateLesson()
				}
			}
		}
		if (status.contains(HLWebView.LoadStat.OK)) {
			ProcessTranslate(translFrom)
			LoadManager()
		}
	}
	/**
	 * Called when the web view reports the page loaded. Only now is the text counted as ready for
	 * playback.
	 */
	private fun OnTextRendered() {
		textInit = LoadStat.INITIALIZED
		LoadManager()
	}

	/**
	 * Each language code is paired with its display name from the translateLangs JSON, or
	 * "Unknown" when the code is missing. The popup is built only when there are at least two
	 * languages, and showPopup tells the click listener which case applies.
	 */
	private fun ProcessTranslate(translFrom: Array<String>) {
		val trLangs = JSONObject(getString(R.string.translateLangs))
		val langs = translFrom.map { it to if (trLangs.has(it)) trLangs.getString(it) else "Unknown" }.toTypedArray()
		val showPopup = translFrom.size > 1
		if (showPopup) {
			val radius = 5 * ZApplication.psm
			val popupwidth = (400 * ZApplication.psx).toInt()
			val popupAdapter = TranslateSelectAdapter(this, langs, popupwidth)
			translateListPopup = ListPopupWindow(this)
			translateListPopup.setAdapter(popupAdapter)
			translateListPopup.width=popupwidth
			translateListPopup.height= ViewGroup.LayoutParams.WRAP_CONTENT
			translateListPopup.anchorView = findViewById(R.id.toolbar_right_button2)
			translateListPopup.isModal = true
			translateListPopup.setBackgroundDrawable(CustomDrawable.RoundRectangle(GetThemeColor(R.attr.ColorBars), radius * 2))
		}
		findViewById<View>(R.id.toolbar_right_button2).visibility = View.VISIBLE
		findViewById<ImageButton>(R.id.toolbar_right_button2).setOnClickListener(ProcessTranslateClickListener(this,translFrom,showPopup))
	}

    /**
     * Runs only from UNINITIALIZED. When the file is missing it is downloaded while the controls
     * are hidden and the text panel expanded, and Refresher shows the progress on the seek bar.
     * When the download finishes, the state goes back to UNINITIALIZED and LoadManager runs this
     * again. A stored file is loaded into the service and the seek listener is attached, but only
     * once the service is bound.
     */
    fun LoadMedia()
    {
        if(!this.isFinishing && mediaInit == LoadStat.UNINITIALIZED)
        {
            mediaInit = LoadStat.INITIALIZING
            val partMedia = (part!!.children!![currentContentInd] as PartData.PartContent)
            val indices = ResourceManager.ResourceAvailable(part!!, currentContentInd)
            val path = indices[PartData.INDEX_MEDIA]
            if(path == null)
            {
                resourceState = ResourceStat.DOWNLOADING
                if(!GetNetworkStat())
                {
                    mediaInit = LoadStat.UNINITIALIZED
                    ShowError(resources.getString(R.string.noConnection))
                }
                else
                {
                    //download
                    try
                    {
                        DownloadManager.StartDownload(partMedia.urlMedia,
                                                      ResourceManager.ResourceDownloadPath(part!!, currentContentInd),
                                                      defaultStorage, Priority.HIGH)
                        { url, path ->
                            if(path == null)    //put error message
                            {
                                mediaInit = LoadStat.UNINITIALIZED
                                ShowError(resources.getString(R.string.connection_fail))
                                ELog.Log("media download failed " + url)
                            }
                            else
                            {
                                ELog.Log("media download succeed " + url + " " + path)
                                mediaInit = LoadStat.UNINITIALIZED
                                LoadManager()
                            }
                        }
                    }
                    catch(e: ResourceManager.SDCardException)
                    {
                        ShowStorageError()
                    }

                    //bottom bar
                    seekBar.isEnabled = false
                    autoScrollButton.visibility = View.GONE
                    findViewById<View>(R.id.toolbar1).visibility = View.GONE
                    findViewById<View>(R.id.speedSelector).visibility = View.GONE
                    (findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)).anchorPoint = 0f
                    (findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)).panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                }
            }
            else if(audioPlayerSrv != null)
            {
                ELog.Log("Audio loading")
                resourceState = ResourceStat.AVAILABLE

                //init playback status
                try
                {
                    audioPlayerSrv!!.LoadAudio(ResourceManager.GetResourcePath(part!!, currentContentInd)!!,
                                               part!!.title.value, part!!.thumbUrl.square, milestone, appNum,
                                               idSlugList!!.map{ it.first }.toIntArray(), part!!.difficulty.total.toInt(),
                                               part!!.duration, playbackSpeed, false, 0,
                                               0, findViewById<AspectRatioFrameLayout>(R.id.aspectRatioFrameLayout), intent.extras)
                    //store playing status
                    try
                    {
                        // Records which lesson is playing as JSON. For example:
                        // {"appNum":3,"collectionId":12,"partInd":[0,4],"lessonName":"..."}.
                        // commit writes it synchronously, and an empty string is stored if
                        // building the JSON fails. SoftExitPlayer clears it.
                        val indInnerArr = JSONArray()
                        for(partIndInner in partInd!![0])
                            indInnerArr.put(partIndInner)
                        val playerStatus = JSONObject()
                        playerStatus.put("appNum", appNum)
                        playerStatus.put("collectionId", collectionId)
                        playerStatus.put("partInd", indInnerArr)
                        playerStatus.put("lessonName", part!!.title.value)
                        SettingsManager.appPreferences.edit().putString("lastPlayerStatus", playerStatus.toString()).commit()
                    }
                    catch(e: Exception){ SettingsManager.appPreferences.edit().putString("lastPlayerStatus", "").commit()}
                }
                catch(e: Exception)
                {
                    ELog.Log("*** player load audio error ***")
                    ELog.Log(EelException.GetErrorInfo(e))
                    // An IllegalStateException counts toward errorCount, and the second one exits
                    // the app. Any other exception deletes the stored media so it is downloaded
                    // again.
                    if(e !is IllegalStateException) ResourceManager.DeleteMediaResource(part!!, currentContentInd)
                    else errorCount++
                    ErrorDialog.ShowError(this, "Error playing media\nretry may fix the problem",
                                          "***player activity media error:***\n" + EelException.GetErrorInfo(e),
                                          if(errorCount == 2) ErrorDialog.OnEnd.EXIT_APP else ErrorDialog.OnEnd.FINISH_ACT)
                    // After a failure the seek listener is not attached.
                    return
                }

                //seek by user
                seekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener
                                                   {
                                                       override fun onStopTrackingTouch(seekBar: SeekBar)
                                                       {
                                                           seekBarSliding = false
                                                       }

                                                       override fun onStartTrackingTouch(seekBar: SeekBar)
                                                       {
                                                           seekBarSliding = true
                                                       }

                                                       override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
                                                       {
                                                           // Only drags by the user seek the player. Progress
                                                           // set by ON_TIME_CHANGE arrives with fromUser false,
                                                           // so it does not seek back.
                                                           if(audioPlayerSrv != null && fromUser)
                                                           {
                                                               SeekTo(progress.toLong())
                                                               SetAudioStatText(progress.toLong())
                                                           }
                                                       }
                                                   })
            }
        }
    }

    /**
     * Shows the controls and anchors the panel halfway. Playback starts only if neither the update
     * dialog nor the highlight help is showing. A non-zero saved position is then sought, whether
     * or not play started.
     */
    fun StartPlaying()
    {
        if(!this.isFinishing)
        {
            //enable elements
            ELog.Log("player fully loaded and start playing")
            seekBar.isEnabled = true
            seekBar.invalidate()
            autoScrollButton.visibility = View.VISIBLE
            findViewById<View>(R.id.toolbar1).visibility = View.VISIBLE
            findViewById<View>(R.id.speedSelector).visibility = View.VISIBLE
            (findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)).anchorPoint = 0.5f
            (findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)).panelState = SlidingUpPanelLayout.PanelState.ANCHORED

            //help, play only if no help is shown
            if(!autoScrollUpdateMessageShown)
                if(!HelpActivity.ShowHelp(this, HelpActivity.HELP_STAGE_HIGHLIGHT, lessonText, 200, 0.4f)) audioPlayerSrv?.Play()

            //play
            if(part!!.playerPos != 0L) SeekTo(part!!.playerPos)
        }
    }

    //set player seek time text
    private fun SetAudioStatText(position: Long)
    {
        // In reverse mode the remaining time is shown. For example, with duration 4000000 ms and
        // position 125000, 3875000 ms is 3875 s, which shows as "1:04:35-". Unreversed, 125000
        // shows as "02:05", since hours appear only when non-zero. The text is then reformatted
        // with StringFormatPersian when the app is in Farsi.
        val position = if(reversePlayerPosition) playerDuration - position else position
        val dir = if(reversePlayerPosition) "-" else ""
        val totalSeconds = position / 1000
        val totalHours = totalSeconds / 3600
        val totalMinutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        var text = if(totalHours != 0L) String.format(Locale.ENGLISH, "%d:%02d:%02d%s", totalHours, totalMinutes, seconds, dir)
        else String.format(Locale.ENGLISH, "%02d:%02d%s", totalMinutes, seconds, dir)
        if(ZApplication.isFarsi()) text = StringFormatPersian.format(text)
        audioStat.text = text
    }

    //seek player with absolute time(ms)
    fun SeekTo(time: Long)
    {
        // Does nothing when no service is bound.
        if(audioPlayerSrv != null) audioPlayerSrv!!.SeekTo(time)
    }

    private fun OpenWordPanel()
    {
        // If no received pack carries a wp, the panel stays closed.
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
    /**
     * Outline rules: the known button is outlined when KNOWN was pressed, or when nothing was
     * pressed and the stat is STAT_KNOWN. The unknown button is outlined when UNKNOWN was pressed,
     * or when nothing was pressed, there is no Leitner entry and the stat is STAT_UNKNOWN. The
     * Leitner button is outlined only when it was pressed. Update and remove are never outlined.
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
        // The stroke width scales with ZApplication.psm, while the corner radius is a fixed 5 px.
        val strokeWid = (7f * ZApplication.psm).toInt()

        var shape = GradientDrawable()
        shape.cornerRadius = 5F
        shape.setColor(color)
        if(isSelected) {
            shape.setStroke(strokeWid, GetThemeColor(R.attr.colorAccent))
        }

        return shape
    }

    /**
     * The drawer has two layouts. With no Leitner entry it shows the status buttons and "add to
     * Leitner". With an entry it shows update and remove buttons and the time until review. When
     * that time is 0 or less, the review bar with the stored sentence replaces the status bar.
     */
    private fun UpdateDrawerViews()
    {
        //Find the first valid wp
        val wpLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }!!

        UpdateStatButtons()

        // Lowercasing and then capitalizing turns, for example, "RUN" into "Run".
        SetWordTextSkipListener(wpLeitnerPack.wp!!.text!!.toLowerCase().capitalize())

        val comment = wpLeitnerPack.wp!!.comment.trim { it <= ' ' }
        if(comment.isNotEmpty())
            findViewById<TextView>(R.id.comment).text = comment
        else
            findViewById<TextView>(R.id.comment).text = ""

        // The status icon is looked up by name as "word_stat" followed by the stat value.
        // getIdentifier returns 0 when no drawable has that name.
        findViewById<ImageView>(R.id.leitnerPos).setImageResource(resources.getIdentifier("word_stat${wpLeitnerPack.wp!!.stat}", "drawable", packageName))

        WordInformationManager.SetCurrentWord(this, wpLeitnerPack.wp!!.text!!, true)

        val statBar = findViewById<View>(R.id.statBar)
        statBar.visibility = View.VISIBLE
        findViewById<View>(R.id.leitnerBar).visibility = View.GONE

        val statBut1 = findViewById<Button>(R.id.statBut1)
        val statBut6 = findViewById<Button>(R.id.statBut6)
        val updateLeitner = findViewById<Button>(R.id.updateLeitner)
        val removeLeitner = findViewById<Button>(R.id.removeLeitner)
        val leitner = findViewById<Button>(R.id.leitner)
        val lastNextReviewBar = findViewById<TextView>(R.id.leitnerTime)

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
            val remainingTime = DatabaseManager.LeitnerRemainingTime(wpLeitnerPack)
            if (remainingTime <= 0)
            {
                findViewById<View>(R.id.statBar).visibility = View.GONE
                findViewById<View>(R.id.leitnerBar).visibility = View.VISIBLE
                WordInformationManager.ShowLeitnerReview(this)

                val s = wpLeitnerPack.leitner!!.sentence.trim { it <= ' ' }
                findViewById<TextView>(R.id.sentence).text = s
            }
            else
            {
                lastNextReviewBar.text = resources.getString(
                    R.string.leitnerTime,
                    StringFormatPersian.format(remainingTime, ZApplication.isFarsi)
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

        // The US button asks for the US pronunciation, and any other view for the other one.
        WordInformationManager.Pronounce(this, wpLeitnerPack.wp!!, v.id == R.id.pronunciationUS)
    }

    /**
     * Tapping known or unknown for a word that already has a Leitner entry asks for confirmation.
     * The pressed state is cleared while the dialog is open, so dismissing it applies nothing. Yes
     * restores the choice, removes the entry when the choice is known, and closes the drawer.
     * onDrawerClosed then runs SaveWP, which applies the status.
     */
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

        if (panelButtonPressed != PanelButton.LEITNER && wpLeitnerPack.leitner != null) {
            val thePanelButtonPressed = panelButtonPressed
            panelButtonPressed = PanelButton.NONE
            val dlgYesNo = MaterialDialog(this)
                .message(if(thePanelButtonPressed == PanelButton.KNOWN) R.string.leitnerDataChangeKnown else R.string.leitnerDataChangeUnknown)
                .positiveButton(R.string.yes) {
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
            wordDrawer.closeDrawer(Gravity.START)
            UpdateStatButtons()
        }
    }

    fun UpdateLeitner(v: View) {
        // Emptied first, so the reply to this update goes to the text view rather than reopening
        // the panel.
        selectedWPId = arrayOf()
        // find non-null word from received elements
        val pack: DBM.Companion.WPLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }
            ?: throw NullPointerException()

        // The entry's sentence and address are replaced by the current selection's.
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
            // Outside Farsi, both radio buttons get the system radio drawable with explicit
            // bounds, because setCompoundDrawables draws only drawables whose bounds are set.
            if (!ZApplication.isFarsi) {
                val moveToWhite = findViewById<View>(R.id.move_to_white) as RadioButton
                val preserveWPStat = findViewById<View>(R.id.preserve_stat) as RadioButton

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
                preserveWPStat.setCompoundDrawables(radioButtonUnChecked, null, null, null)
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

        // it is the dialog. The selected radio button decides whether the word is also marked
        // known before its Leitner entry is removed.
        removeDialog.positiveButton(R.string.yes, null) {
            selectedWPId = arrayOf()

            // find non-null word from received elements
            val pack: DBM.Companion.WPLeitnerPack = receivedWPLeitnerPack.find {
                it?.wp != null
            } ?: throw NullPointerException()

            val moveToWhite = it.findViewById<View>(R.id.move_to_white) as RadioButton
            if (moveToWhite.isChecked) {
                pack.wp!!.stat = WPData.STAT_KNOWN
                DBM.UpdateWP(pack.wp!!, WeakReferenceHandler(GetWordLeitnerHandler), true)
            }

            DBM.RemoveLeitner(
                pack.wp!!.id, false, WeakReferenceHandler(LeitnerHandler)
            )

            // close word view
            wordDrawer.closeDrawer(GravityCompat.START)
        }.negativeButton(R.string.no, null, null)

        ConfigMaterialDialogComponents(removeDialog)
        removeDialog.show()
    }

    /**
     * A correct answer raises the stat by one. When that reaches STAT_KNOWN the Leitner entry is
     * removed; otherwise the right-answer count and review date are updated. The word's new stat
     * is always saved.
     */
    fun Tick(v: View) {
        selectedWPId = arrayOf()
        // find non-null word from received elements
        val pack: DBM.Companion.WPLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }
            ?: throw NullPointerException()
        if (pack.leitner == null) throw NullPointerException()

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

    /**
     * A wrong answer is counted and the review date reset. The stat drops by one but never below
     * STAT_UNKNOWN, since it is lowered only while above it.
     */
    fun Cross(v: View) {
        selectedWPId = arrayOf()
        // find non-null word from received elements
        val pack: DBM.Companion.WPLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }
            ?: throw NullPointerException()

        pack.leitner!!.wrongAns = pack.leitner!!.wrongAns + 1
        pack.leitner!!.setCurrentDate()
        DBM.UpdateLeitner(pack.leitner!!, WeakReferenceHandler(LeitnerHandler))

        if (pack.wp!!.stat > WPData.STAT_UNKNOWN) {
            pack.wp!!.stat = pack.wp!!.stat - 1
            DBM.UpdateWP(pack.wp!!, WeakReferenceHandler(GetWordLeitnerHandler), true)
        }
        // close word view
        wordDrawer.closeDrawer(GravityCompat.START)
    }

    // returns false if some error occurred or something went wrong
    fun SaveWP(): Boolean {
        // Emptied so the replies to these saves go to the text view.
        selectedWPId = arrayOf()
        // find non-null word from received elements
        val pack: DBM.Companion.WPLeitnerPack = receivedWPLeitnerPack.find { it?.wp != null }
            ?: throw NullPointerException()

        if (pack.wp == null) throw NullPointerException()
        val leitner = pack.leitner

        val commentView = findViewById<View>(R.id.comment) as EditText
        // The comment is trimmed of whitespace and control characters. A non-empty comment on an
        // unseen word moves it to STAT_UNKNOWN, unless a pressed button sets the stat below.
        val comment = commentView.text.toString().trim { it <= ' ' }
        pack.wp!!.comment = comment

        if (comment.isNotEmpty()) {
            if (pack.wp!!.stat == WPData.STAT_UNSEEN) {
                pack.wp!!.stat = WPData.STAT_UNKNOWN
            }
        }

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

                pack.wp!!.stat = WPData.STAT_UNKNOWN
            }

            PanelButton.NONE -> {}
        }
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

        // The comment field loses focus and the keyboard is hidden, since the drawer has just
        // closed.
        commentView.clearFocus()
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(commentView.windowToken, 0)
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

        // While playing, the text follows the user's auto-scroll choice and the screen stays on.
        // When paused, auto-scroll stops and the keep-screen-on flag is cleared.
        if (isPlaying) {
            playPauseBtn.setImageResource(R.drawable.pause)
            playPauseBtn.setOnClickListener { Pause(null) }

            lessonText.autoScroll = autoScroll
            lessonText.SetCurrentAutoScroll(playerPosition, playbackSpeed)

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
        // && binds tighter than ||, so nothing happens when the lesson is fully loaded or the
        // activity is finishing. Leaving mid-load instead exits the player and clears the stored
        // status.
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
        // Only a bound service is unbound, and its listener is cleared, so no more events reach
        // this activity.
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
        // An open word drawer is closed, which runs SaveWP through onDrawerClosed, instead of
        // leaving the player.
        if (wordDrawer.isDrawerOpen(GravityCompat.START)) {
            selectedWPId = arrayOf()
            wordDrawer.closeDrawer(GravityCompat.START)
        } else {
            onBackPressed(true)
        }
    }

    fun onBackPressed(ask: Boolean) {
        ELog.Log("player activity on back")
        // A fully loaded lesson asks for confirmation before exiting. Otherwise the player exits
        // at once.
        if (mediaInit == LoadStat.INITIALIZED && textInit == LoadStat.INITIALIZED
            && partInit == LoadStat.INITIALIZED
        ) {
            val exitDialog = MaterialDialog(this).title(R.string.sure, null).message(
                R.string.sureClosePlayer, null, null
            ).positiveButton(R.string.yes, null) {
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

	fun SoftExitPlayer()
	{
		// commit writes the cleared status synchronously before the activity finishes.
		SettingsManager.appPreferences.edit().putString("lastPlayerStatus", "").commit()
		finish()
	}

	fun AutoScroll(view: View?)
	{
		// The new choice is saved, and the update dialog is allowed to show again. The text view
		// gets auto-scroll only while playing.
		autoScroll = autoScrollButton.isChecked
		autoScrollUpdateMessageShown = false
		SettingsManager.userPreferences.edit().putBoolean("pref_auto_scroll", autoScroll).commit()
		lessonText.autoScroll = autoScroll && isPlaying
		lessonText.SetCurrentAutoScroll(playerPosition, playbackSpeed)
	}

	/**
	 * Rows are (language code, display name) pairs, each with a shown flag that starts false. A
	 * new row view is built on every call. A tap on the row and a change of its switch both toggle
	 * the flag through onItemClickListener. The switch listener is attached after isChecked is
	 * set, so building the row does not toggle it.
	 */
	class TranslateSelectAdapter(val act: PlayerActivity, val valueList: Array<Pair<String, String>>, val width: Int) : BaseAdapter()
	{
		val data = Array(valueList.size) {
			Pair(valueList[it], false)
		}

		override fun getCount(): Int
		{
			return valueList.size
		}

		override fun getItem(i: Int): Any?
		{
			return null
		}

		override fun getItemId(i: Int): Long
		{
			return -1
		}

		override fun getView(position: Int, view: View?, parent: ViewGroup): View
		{
			val rl = RelativeLayout(act)
			rl.layoutParams = AbsListView.LayoutParams(width, AbsListView.LayoutParams.WRAP_CONTENT)
			rl.setPadding(20, 20, 20, 20)
			rl.isClickable = true
			rl.isFocusable = true
			rl.setOnClickListener { onItemClickListener(position) }

			val textView = TextView(act)
			textView.text = data[position].first.second
			textView.setTextColor(ZActivity.GetThemeColor(act, R.attr.colorAccent))
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.resources.getDimension(R.dimen.text_size_m))
			val paramsTextView = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
			paramsTextView.addRule(RelativeLayout.CENTER_VERTICAL)
			paramsTextView.addRule(RelativeLayout.ALIGN_PARENT_START)
			rl.addView(textView, paramsTextView)

			val switch = Switch(act)
			switch.isChecked = data[position].second
			val paramsSwitch = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
			paramsSwitch.addRule(RelativeLayout.CENTER_VERTICAL)
			paramsSwitch.addRule(RelativeLayout.ALIGN_PARENT_END)
			switch.setOnCheckedChangeListener { _, _ ->
				onItemClickListener(position)
			}


			rl.addView(switch, paramsSwitch)

			act.ScaleParams(rl, act.S_PADDING)
			act.ScaleParams(textView, act.S_TEXT_SIZE)

			return rl
		}

		/**
		 * Flips the flag and tells the text view to show or hide that language. For example,
		 * (code, name) with false becomes true and calls ToggleTranslate(code, true). The popup is
		 * then dismissed, and its rows are built again with the new state when it next opens.
		 */
		fun onItemClickListener(i: Int)
		{
			data[i] = Pair(data[i].first, !data[i].second)
			act.lessonText.ToggleTranslate(data[i].first.first, data[i].second)
			if (act.translateListPopup.isShowing)
			{
				act.translateListPopup.dismiss()
			}
		}
	}

	/**
	 * Each row is a speed label sized and outlined like the speed button but enlarged, with the
	 * same "0.#" format, so 0.7 shows as "0.7x".
	 */
	class SpeedSelectAdapter(val act: PlayerActivity, val valueList: ArrayList<Float>, val width: Int, val height: Int, val cornerRadius: Float, val thickness: Float, val offset: Float) : BaseAdapter()
	{
		override fun getCount(): Int
		{
			return valueList.size
		}

		override fun getItem(i: Int): Any?
		{
			return null
		}

		override fun getItemId(i: Int): Long
		{
			return -1
		}

		override fun getView(i: Int, v: View?, vg: ViewGroup): View
		{
			val symbols = DecimalFormatSymbols(Locale.US)
			val textView = TextView(act)
			textView.background = CustomDrawable.RoundStroke(ZActivity.GetThemeColor(act, R.attr.colorAccent), thickness.toInt(), cornerRadius, null, offset.toInt())
			textView.layoutParams = AbsListView.LayoutParams(width, height)
			textView.text = "${DecimalFormat("0.#", symbols).format(valueList[i])}x"
			textView.setTextColor(ZActivity.GetThemeColor(act, R.attr.colorAccent))
			textView.gravity = Gravity.CENTER
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.resources.getDimension(R.dimen.text_size_m));
			act.ScaleParams(textView, act.S_TEXT_SIZE)

			return textView
		}

	}

	/**
	 * Drives the word search in the drawer. SetFilter with text shows the list and queries
	 * suggestions, and SetFilter with null hides it. Search looks up one exact term, and
	 * ProcessFind puts the result into the drawer. Each database reply is checked against the
	 * latest query, so late replies for older text are dropped.
	 */
	class SuggestionListAdapter(private val act: PlayerActivity) : RecyclerView.Adapter<SuggestionListAdapter.Holder>()
	{
		override fun onCreateViewHolder(parent: ViewGroup, i: Int): Holder
		{
			val v = act.layoutInflater.inflate(R.layout.player_suggestion_list_child, parent, false)
			val holder = Holder(v)
			act.ScaleParams(holder.text, act.S_TEXT_SIZE or act.S_PADDING)
			act.ScaleParams(holder.divider, act.S_HEIGHT)
			v.isClickable = true
			v.isFocusable = true

			return Holder(v)
		}

		override fun onBindViewHolder(holder: Holder, position: Int)
		{
			holder.text.text = foundTerms[position]
			// The first row has no divider above it.
			holder.divider.visibility = if (position == 0)
			{
				View.GONE
			} else
			{
				View.VISIBLE
			}
			holder.root.setOnClickListener { OnItemClick(position) }
		}

		override fun getItemCount(): Int
		{
			return foundTerms.size
		}

		class Holder(var root: View) : RecyclerView.ViewHolder(root)
		{
			var text: TextView = root.findViewById<TextView>(R.id.suggested)!!
			var divider: View = root.findViewById<View>(R.id.divider)!!
		}

		private var isListVisible = false;
		private var searchInProgress = false
		private var foundTerms = arrayOf<String>()

		private var filter = ""

		fun SetFilter(filterIn: String? = null)
		{
			if (filterIn == null)
			{
				isListVisible = false
				searchInProgress = false
				act.suggestionListLay.visibility = View.GONE
			}
			else
			{
				// On first showing, the status icon becomes a back button. The back button
				// restores the word's text and icon, hides the list and removes its own listener.
				if (isListVisible.not())
				{
					isListVisible = true
					act.suggestionListLay.visibility = View.VISIBLE
					act.suggestionList.visibility = View.VISIBLE
					act.searchLoading.visibility = View.GONE
					val leitnerPos = act.findViewById<ImageView>(R.id.leitnerPos)
					leitnerPos.setImageResource(R.drawable.ic_back2)
					// Back button: show the current word and its status icon again, then close the list
					leitnerPos.setOnClickListener {
						val wordStat = act.receivedWPLeitnerPack.find { wpLeitnerPack -> wpLeitnerPack?.wp != null }!!
						act.SetWordTextSkipListener(wordStat.wp!!.text)

						val drawableId = act.resources.getIdentifier("word_stat${wordStat.wp.stat}", "drawable", act.packageName)
						leitnerPos.setImageResource(drawableId)
						SetFilter()
						leitnerPos.setOnClickListener(null)
					}
					foundTerms = arrayOf()
				}
				// While an exact search is pending, typing does not start new suggestion queries.
				if (searchInProgress.not())
				{
					this.filter = filterIn
					DatabaseManager.SearchWPByText(filterIn, ZActivity.Companion.WeakReferenceHandler(SearchWPHandler))
					notifyDataSetChanged()
				}
			}
		}

		private var lastFindTerm = ""
		val FindWPHandler: (Message?) -> Unit = {
			if (it != null)
			{
				if (it.what != DatabaseManager.MessageType.WP_LEITNER_PACK_BY_TEXT.ordinal)
				{
					ELog.Log("PlayerActivity FindWPHandler database manager return another message type: ${it.what}")
				}
				else if (act.isFinishing.not() && isListVisible)
				{
					val result = it.obj as android.util.Pair<String, DatabaseManager.Companion.WPLeitnerPack?>
					// Only the reply for the latest exact search is processed.
					if (lastFindTerm == result.first)
					{
						ProcessFind(result.second)
					}
				}
			}
		}

		val SearchWPHandler: (Message?) -> Unit = {
			if (it != null)
			{
				if (it.what != DatabaseManager.MessageType.WP_SEARCH.ordinal)
				{
					ELog.Log("SearchWPHandler SearchWPHandler database manager return another message type: ${it.what}")
				}
				else if (act.isFinishing.not() && isListVisible)
				{
					val result = it.obj as android.util.Pair<String, Array<String>>
					// Stale suggestions are dropped. For example, after typing "ca" and then
					// "cat", a reply for "ca" arriving later is ignored.
					if (this@SuggestionListAdapter.filter == result.first)
					{
						foundTerms = result.second
						notifyDataSetChanged()
					}
				}
			}
		}

		fun Search(term: String)
		{
			searchInProgress = true

			// The current word is saved before it is replaced by the search result.
			act.SaveWP()
			lastFindTerm = term
			DatabaseManager.GetWPLeitnerByText(term, ZActivity.Companion.WeakReferenceHandler(FindWPHandler))
			act.suggestionList.visibility = View.GONE
			act.searchLoading.visibility = View.VISIBLE
		}

		fun ProcessFind(result: DatabaseManager.Companion.WPLeitnerPack?)
		{
			searchInProgress = false
			act.searchLoading.visibility = View.GONE
			if (result?.wp == null)
			{
				Toast.makeText(act, R.string.searchNotFound, Toast.LENGTH_SHORT).show()
				act.suggestionList.visibility = View.VISIBLE
			}
			else
			{
				isListVisible = false
				act.suggestionListLay.visibility = View.GONE
				// The found word becomes the whole selection, so the drawer's actions and saves
				// apply to it.
				act.selectedWPId = arrayOf(result.wp.id)
				act.receivedWPLeitnerPack = arrayOf(result)

				act.UpdateDrawerViews()
			}
		}

		fun OnItemClick(pos: Int)
		{
			// The position is checked because foundTerms may have been replaced since the row was
			// bound.
			if (pos in 0 until foundTerms.size)
			{
				Search(foundTerms[pos])
			}
		}

	}
}
