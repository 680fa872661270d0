package com.talvelio.common

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.SystemClock
import android.view.ActionMode
import android.view.View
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
import com.database.PartData
import com.database.PartVariableData
import com.database.WPId
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.talvelio.common.util.ZActivity
import com.talvelio.common.widget.AllowChildInterceptTouchEventDrawerLayout
import com.talvelio.common.widget.HLWebView

class PlayerActivity() : ZActivity(){
    ///members
    //intent
    private var appNum=-1
    private var collectionId=-1


    private val refreshTime = 500
    private var currentContentInd = 0
    ///end members


    private lateinit var loading : ProgressBar
    private lateinit var error : TextView
    private lateinit var retry : ImageButton
    private lateinit var contactUs : Button

    private lateinit var lessonText : HLWebView
    @Volatile var lessonTextStr : String? = null

    private lateinit var seekBar: SeekBar
    private var audioStat: TextView?=null
    private var hasError = false
    private var errorCount =0
    private lateinit var autoScrollButton : ToggleButton

    private var autoScroll = false
    private var skipListener = false
    private var autoScrollUpdateMessageShown = false

    private var contentChanger : ImageButton? = null

    private var speedSelector : Button? = null
    private var defaultStorage : ResourceManager.Storage?=null


    private var resourceState : ResourceStat =ResourceStat.UNKNOWN

    var audioPlayerSrv : AudioPlayerService?=null


    private var playerPosition = 0L
    /**
     * Starts at 1 so a ratio of position over duration never divides by zero before the real
     * duration arrives.
     */
    private var playerDuration :Long = 1L    //1 for safe division!
    private var playbackSpeed =1.0f

    //true => milestones of part has floats, false => milestones of part has ints
    var isAudioLesson = false
        private set
    private var reversePlayerPosition = false
    var wordDatabaseIsNotEmpty=false

    private var partInd : Array<IntArray>?=null

    var part: PartData.PartLesson?=null
        private set
    private var partInit =LoadStat.UNINITIALIZED
    private var textInit =LoadStat.UNINITIALIZED
    var milestonesInit=LoadStat.UNINITIALIZED
        private set
    private var mediaInit =LoadStat.UNINITIALIZED
    private var isPlaying = false
    private var lastUserPlayingState: Boolean=false
    private var wordDrawer: AllowChildInterceptTouchEventDrawerLayout? = null

    //given by get collection in order
    var idSlugList: Array<Pair<Int, String?>>?=null
        private set

    //word panel
    private var selectingInProgress =false
    /**
     * Indexed in step with selectedWPId; an entry stays null until that word's reply comes in.
     */
    private var receivedWPLeitnerPack = arrayOf<DatabaseManager.Companion.WPLeitnerPack?>()
    private var selectedWPId= arrayOf<WPId?>()
    private var selectedSentence = ""
    private var selectedSentenceAddr = ""
    private var mActionModeCallerIsMain = false
    private var mActionMode : ActionMode?=null
    private var searchLoading : FrameLayout? = null
    private var suggestionList : RecyclerView? = null
    private var suggestionListLay : RelativeLayout?=null
    private var suggestionListAdapter: SuggestionListAdapter? =null
    var translateListPopup : ListPopupWindow? = null


    private var seekBarSliding = false

    private val handler = Handler()
    private var panelButtonPressed = PanelButton.NONE
    private var t=SystemClock.elapsedRealtime()

    private val GetCollectionHandler: (Message) -> Unit = getCollectionHandler@{
        // partInd must already hold at least one entry here, or the non-null assertion throws
        // before the try block.
        val tmp = ProcessGetCollection(it,partInd!![0],loading,error,retry,contactUs)
        val p= tmp.first as PartData.PartCommon?
        try {
            // A null part means ProcessGetCollection found nothing usable, so loading stops here.
            if (p == null)return@getCollectionHandler
            @Suppress("UNCHECKED_CAST")
            idSlugList=tmp.second as Array<Pair<Int, String?>>?
            if (part==null) part=p as PartData.PartLesson
            val defaultContentType = when(SettingsManager.userPreferences.getString("pref_playerDefaultContent","0")){
                "0"->PartData.TYPE_VID
                else ->PartData.TYPE_AUD
            }
            // If several children match the default type, the last match wins; if none match,
            // currentContentInd keeps its previous value.
            part?.children?.forEachIndexed { ind, content ->
                if((content as PartData.PartContent).type==defaultContentType){
                    currentContentInd = ind
                }
            }
            ELog.Log("PlayerActivity idSlugList:${idSlugList!!.joinToString(" , "){"($it)"}}")
            // Skips starting the load when the activity is already closing, since the reply can
            // arrive after finish().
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

    //message.obj tells whether the word database is empty
    private val EmptyWordDatabaseHandler : (Message?)->Unit = { message->
        if (message != null) wordDatabaseIsNotEmpty = !(message.obj as Boolean)
    }

    lateinit var milestone : FloatArray
        private set

    private val GetPartHandler : (Message?)->Unit = getPartHandler@{message->
        message?:return@getPartHandler
        // Replies of any other message type are logged and ignored, so partInit stays unchanged.
        if(message.what!=DatabaseManager.MessageType.PART.ordinal){
            ELog.Log("PlayerActivity GetPartHandler database manager return another message type: ${message.what}")
            return@getPartHandler
        }
        val save = SettingsManager.userPreferences.getBoolean("pref_savePlaybackLastPosition",true)
        @Suppress("UNCHECKED_CAST") val tmp = message.obj as android.util.Pair<Int,PartVariableData?>
        // The saved position is used only when the preference is on and a stored row exists;
        // otherwise playback starts at zero.
        part!!.playerPos = if (save) tmp.second?.playerPos?:0L else 0L
        partInit=LoadStat.INITIALIZED
        LoadManager()
    }

    val GetWordLeitnerHandler : (Message?)->Unit = getWordLeitnerHandler@{message->
        val result = ProcessGetWord(message) ?: return@getWordLeitnerHandler
        val pack = result.second
        if (pack != null) {
            // A pack for a word that is not in the current selection is handed straight to the
            // lesson text instead of being stored.
            val ind = selectedWPId.indexOf(result.first)
            if (ind >= 0) receivedWPLeitnerPack[ind] = pack
            else lessonText.ProcessWordLeitnerPack.invoke(pack)
        }
        //open the panel once the last requested word has arrived
        if (selectedWPId.isNotEmpty() && receivedWPLeitnerPack.isNotEmpty()) {
            // The panel is not opened when every requested word came back without a pack.
            if (receivedWPLeitnerPack.any { it != null }) {
                // arg1 and arg2 are compared as a progress count against the total, so the panel
                // opens only on the final reply of a batch, not on every reply.
                if (message!!.arg1 == message.arg2) {
                    OpenWordPanel()
                    selectingInProgress = false
                }
            }
        }
    }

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


    private val audioPlayerConnection = object :ServiceConnection{
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // A connection that arrives after finish() is released at once instead of being kept.
            if(!isFinishing) {
                ELog.Log("service connected")
                val binder = service as AudioPlayerService.AudioPlayerBinder
                audioPlayerSrv=binder.getService()
                audioPlayerSrv!!.SetListener(audioPlayerListener)
                InitializeManager()
            }else{
                unbindService(this)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            ELog.Log("service disconnected")
            // The listener is detached first so the old service can no longer call back into this
            // activity.
            audioPlayerSrv?.SetListener(null)
            audioPlayerSrv=null
        }


    }

    val audioPlayerListener: (AudioPlayerService.AudioPlayerMessageType, Any?)->Unit= {msg,data->
        when(msg){
            AudioPlayerService.AudioPlayerMessageType.ON_INITIALIZED->{
                playerDuration=data as Long
                // The seek bar counts in the same units as the player, so its max is the duration
                // cut to an Int.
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
                // Only a seek moves the auto-scroll position; normal time ticks leave the scroll
                // as it is.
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
                    // Drops the part that just finished so the next queued part becomes
                    // partInd[0], then every load state is cleared before Retry reloads from
                    // scratch.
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
                    lessonText.setAutoScroll(autoScroll)
                    Retry(null)
                }else{
                    finish()
                }
            }
            AudioPlayerService.AudioPlayerMessageType.ON_REPEAT_MODE_CHANGE->{
                // data is the ordinal of a RepeatMode, which is mapped back to the enum to pick
                // the icon.
                findViewById<ImageButton>(R.id.repeat).setImageResource(when(AudioPlayerService.RepeatMode.values()[data as Int]){
                    AudioPlayerService.RepeatMode.LESSON-> R.drawable.repeat_lesson
                    AudioPlayerService.RepeatMode.SENTENCE-> R.drawable.repeat_sentence
                    AudioPlayerService.RepeatMode.OFF-> R.drawable.repeat_off
                })
            }
            else->{}
        }
    }

    /**
     * Each of part, text, milestones and media goes from UNINITIALIZED to INITIALIZED, and ON_STOP
     * resets them all for the next part.
     */
    enum class LoadStat{
        UNINITIALIZED,INITIALIZING,INITIALIZED
    }

    enum class ResourceStat{
        UNKNOWN,DOWNLOADING,AVAILABLE
    }

    private enum class PanelButton{
        NONE,KNOWN,UNKNOWN,LEITNER
    }

}
