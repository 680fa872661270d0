package com.talvelio.common

import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import com.database.PartData
import com.exception.ELog
import com.exception.EelException
import com.exception.ErrorDialog
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.manage.DownloadManager
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.tonyodev.fetch2.Priority
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.HLWebView
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class PlayerActivity: ZActivity()
{
    enum class ResourceStat
    {
        UNKNOWN,
        DOWNLOADING,
        AVAILABLE
    }
    enum class LoadStat
    {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED
    }

    private var seekBarSliding = false
    private var resourceState: ResourceStat? = null
    lateinit var milestone: FloatArray
    lateinit var lessonText: HLWebView
    private var autoScrollUpdateMessageShown = false
    private var playerDuration = 0L
    private var reversePlayerPosition = false
    var idSlugList: Array<Pair<Int, String>>? = null
    var part: PartData.PartLesson? = null
    private var appNum = -1
    private var collectionId = -1
    private var playbackSpeed = 0f
    private var mediaInit: LoadStat? = null
    var currentContentInd = 0
    private var errorCount = 0
    private var partInd: Array<IntArray>? = null

    var audioPlayerSrv: AudioPlayerService? = null
    private lateinit var autoScrollButton: ToggleButton
    private lateinit var speedSelector: Button
    private lateinit var seekBar: SeekBar
    private lateinit var audioStat: TextView
    private lateinit var defaultStorage: ResourceManager.Storage

    fun LoadMedia()
    {
        // Nothing is loaded once the activity is finishing, or while a load is running or already
        // done.
        if(!this.isFinishing && mediaInit == LoadStat.UNINITIALIZED)
        {
            // Marks the load as in progress so a second call cannot start another download or a
            // second audio load; every failure path that allows a retry sets the state back to
            // UNINITIALIZED.
            mediaInit = LoadStat.INITIALIZING
            val partMedia = (part!!.children!![currentContentInd] as PartData.PartContent)
            val indices = ResourceManager.ResourceAvailable(part!!, currentContentInd)
            val path = indices[PartData.INDEX_MEDIA]
            if(path == null)
            {
                resourceState = ResourceStat.DOWNLOADING
                if(!GetNetworkStat())
                {
                    // Without a connection the state is reset, so a later call can try again.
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
                                // A failed download resets the state so the load can be retried.
                                mediaInit = LoadStat.UNINITIALIZED
                                ShowError(resources.getString(R.string.connection_fail))
                                ELog.Log("media download failed " + url)
                            }
                            else
                            {
                                ELog.Log("media download succeed " + url + " " + path)
                                // The state must be UNINITIALIZED again before LoadManager runs,
                                // because this method only proceeds from that state; the second
                                // pass finds the media on disk and loads the audio.
                                mediaInit = LoadStat.UNINITIALIZED
                                LoadManager()
                            }
                        }
                    }
                    catch(e: ResourceManager.SDCardException)
                    {
                        // This path leaves the state as INITIALIZING, so further calls do nothing
                        // until the activity is recreated.
                        ShowStorageError()
                    }

                    //bottom bar
                    seekBar.isEnabled = false
                    // While downloading, playback controls are hidden and the panel is fully
                    // expanded; StartPlaying restores them and anchors the panel at half height.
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
                    // Every part, idSlugList and the media path are force-unwrapped; any null here
                    // throws and is handled by the catch below as a load error.
                    audioPlayerSrv!!.LoadAudio(ResourceManager.GetResourcePath(part!!, currentContentInd)!!,
                                               part!!.title.value, part!!.thumbUrl.square, milestone, appNum,
                                               idSlugList!!.map{ it.first }.toIntArray(), part!!.dificulty.total.toInt(),
                                               part!!.duration, playbackSpeed, false, 0,
                                               0, findViewById<AspectRatioFrameLayout>(R.id.aspectRatioFrameLayout), intent.extras)
                    //store playing status
                    try
                    {
                        val indInnerArr = JSONArray()
                        // Only the first row of partInd is saved. If saving fails, an empty string
                        // is written so no partial or stale status stays behind.
                        for(partIndInner in partInd!![0])
                            indInnerArr.put(partIndInner)
                        val obj2 = JSONObject()
                        obj2.put("appNum", appNum)
                        obj2.put("collectionId", collectionId)
                        obj2.put("partInd", indInnerArr)
                        obj2.put("lessonName", part!!.title.value)
                        SettingsManager.appPreferences.edit().putString("lastPlayerStatus", obj2.toString()).commit()
                    }
                    catch(e: Exception){ SettingsManager.appPreferences.edit().putString("lastPlayerStatus", "").commit()}
                }
                catch(e: Exception)
                {
                    ELog.Log("*** player load audio error ***")
                    ELog.Log(EelException.GetErrorInfo(e))
                    // Errors other than IllegalStateException delete the cached media so the next
                    // attempt downloads it again. IllegalStateException keeps the file and counts
                    // toward errorCount; on its second occurrence the dialog exits the app instead
                    // of finishing the activity.
                    if(e !is IllegalStateException) ResourceManager.DeleteMediaResource(part!!, currentContentInd)
                    else errorCount++
                    ErrorDialog.ShowError(this, "Error playing media\nretry may fix the problem",
                                          "***player activity media error:***\n" + EelException.GetErrorInfo(e),
                                          if(errorCount == 2) ErrorDialog.OnEnd.EXIT_APP else ErrorDialog.OnEnd.FINISH_ACT)
                    // Returns before the seek bar listener is attached, so a failed load leaves
                    // the seek bar without user seeking.
                    return
                }

                //seek by user
                seekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener
                                                   {
                                                       override fun onStopTrackingTouch(seekBar: SeekBar)
                                                       {
                                                           // seekBarSliding records whether the user is
                                                           // dragging the seek bar.
                                                           seekBarSliding = false
                                                       }

                                                       override fun onStartTrackingTouch(seekBar: SeekBar)
                                                       {
                                                           seekBarSliding = true
                                                       }

                                                       override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
                                                       {
                                                           // Only touches made by the user seek, so progress
                                                           // updates set by code do not send the player back to
                                                           // the same position.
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
                // Playback starts automatically only when neither the auto-scroll message nor the
                // help overlay is shown.
                if(!HelpActivity.ShowHelp(this, HelpActivity.HELP_STAGE_HIGHLIGHT, lessonText, 200, 0.4f)) audioPlayerSrv?.Play()

            //play
            if(part!!.playerPos != 0L) SeekTo(part!!.playerPos)
        }
    }

    //set player seek time text
    private fun SetAudioStatText(position: Long)
    {
        // When the reverse flag is set the label counts down: e.g. duration 300000 ms at position
        // 120000 ms shows the remaining 180000 ms, i.e. "03:00-".
        val position = if(reversePlayerPosition) playerDuration - position else position
        val dir = if(reversePlayerPosition) "-" else ""
        val totalSeconds = position / 1000
        val totalHours = totalSeconds / 3600
        val totalMinutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        // The hour field appears only from one hour on: 3725000 ms gives 1:02:05, while 125000 ms
        // gives 02:05. ENGLISH locale keeps Latin digits so the Persian conversion below works on
        // a known format.
        var text = if(totalHours != 0L) String.format(Locale.ENGLISH, "%d:%02d:%02d%s", totalHours, totalMinutes, seconds, dir)
        else String.format(Locale.ENGLISH, "%02d:%02d%s", totalMinutes, seconds, dir)
        if(ZApplication.isFarsi()) text = StringFormatPersian.format(text)
        audioStat.text = text
    }

    //seek player with absolute time(ms)
    fun SeekTo(time: Long)
    {
        // When no service is bound, the seek is ignored.
        if(audioPlayerSrv != null) audioPlayerSrv!!.SeekTo(time)
    }

    var t = 0L
    lateinit var audioPlayerListener: Function2<AudioPlayerService.AudioPlayerMessageType, Any?, Unit>
        private set
}
