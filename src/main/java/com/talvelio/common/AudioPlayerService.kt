/*
 * Plays one local media file at a time through an ExoPlayer owned by a bound service, and mirrors
 * its state to a media session, a media notification and a listener callback set by the bound
 * client. A client binds, calls LoadAudio to build a fresh player for a file, then Play, which
 * asks for audio focus before setting playWhenReady. Player events are posted to the handler,
 * where READY becomes OnInitialized and OnPlay, and ENDED or Stop becomes OnPause followed by
 * OnStop. In normal mode a 200 ms timer reports position, records listening time to the database
 * and tracks milestone pairs; in slice mode a timer pauses at endPos. Focus loss pauses the player
 * and later releases it, saving the position so the next initialization seeks back.
 */
package com.talvelio.common

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.SurfaceView
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.session.MediaButtonReceiver
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.crashlytics.android.Crashlytics
import com.database.PartData
import com.exception.ELog
import com.exception.EelException
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.manage.DatabaseManager
import com.talvelio.common.util.MediaNotification
import com.talvelio.common.util.ZApplication
import java.io.File
import java.util.Timer
import java.util.TimerTask

class AudioPlayerService : Service(), AudioManager.OnAudioFocusChangeListener, Player.EventListener {
    /**
     * Null between a release (Stop, LoadAudio or the focus-loss timer) and the next
     * InitMusicPlayer; most methods use safe calls, so they do nothing while it is null.
     */
    internal var player: SimpleExoPlayer? = null
    /**
     * Payload depends on the message: duration in ms for ON_INITIALIZED, Boolean playing for
     * ON_PLAY_PAUSE, position in ms for ON_TIME_CHANGE and ON_SEEK, milestone number or -1 for
     * ON_MILESTONE_CHANGE, repeat mode ordinal for ON_REPEAT_MODE_CHANGE, and null for ON_STOP.
     */
    internal var listener: ((AudioPlayerMessageType, Any?) -> Unit)? = null
    private lateinit var audioManager: AudioManager
    /**
     * Assigned only on API O and above, and read only in branches behind the same version check.
     */
    private lateinit var focusRequest: AudioFocusRequest
    /**
     * Guards resumeAfterGain, playbackDelayed and focusLossRelease, which both Play and
     * onAudioFocusChange read and change.
     */
    private val focusLock = Any()
    /**
     * Set on a transient focus loss if the player was playing, so the next AUDIOFOCUS_GAIN
     * restarts playback; a 50 s timer clears it again.
     */
    private var resumeAfterGain = false
    /**
     * Set when the focus request answers DELAYED; the later AUDIOFOCUS_GAIN then calls
     * StartPlayback.
     */
    private var playbackDelayed = false
    /**
     * The pending focus timer task, either the 30 s release after a permanent loss or the 50 s
     * resume expiry after a transient loss; cancelled when focus is granted or regained.
     */
    private var focusLossRelease: TimerTask? = null

    /**
     * Position in ms saved when the focus-loss timer releases the player in normal mode; the next
     * first READY seeks to it and zeroes it, and LoadAudio zeroes it so a new file starts from the
     * beginning.
     */
    private var beforeReleasePosition = 0L
    private lateinit var filePath: String
    private var sliceMode = false
    /**
     * startPos and endPos are in ms, since they are passed to seekTo and compared with
     * currentPosition.
     */
    private var startPos = 0
    private var endPos = 0
    private var sliceEndChecker: Timer? = null
    /**
     * Tells ShowNotification whether startForeground was already called, so later updates use
     * notify instead.
     */
    private var serviceIsForeground = false
    internal var notificationIsVisible = false
    private var frame: AspectRatioFrameLayout? = null
    /**
     * Built from the package name in onCreate; the notification's repeat button sends an intent
     * with this action back to onStartCommand.
     */
    private lateinit var REPEAT_MODE_ACTION: String
    private var notificationBundle: Bundle? = null

    internal lateinit var mediaSessionCompat: MediaSessionCompat
    internal val mediaMetadataBuilder = MediaMetadataCompat.Builder()
    private val playbackstateBuilder = PlaybackStateCompat.Builder()
    /**
     * Actions offered in every state; SetMediaPlaybackState adds ACTION_PAUSE while playing or
     * ACTION_PLAY while paused.
     */
    private val playbackstateDefaultActions = PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_STOP

    /**
     * Playback speed for normal mode; slice mode always plays at 1.
     */
    private var speedScale: Float = 1f
    private lateinit var app_title: String
    /**
     * Stored in ms: LoadAudio multiplies the given seconds by 1000, so 90 becomes 90000.
     */
    private var refDuration: Int = 0
    private var courseLevel: Int = 0
    private var lessonName: String? = null
    private var appNum: Int? = null
    private var idList: IntArray? = null

    private val playerBind = AudioPlayerBinder()
    /**
     * True from OnPlay until OnPause, so repeated player state events call each of them only once
     * per transition.
     */
    internal var lastPlayingStatus = false
    /**
     * Last milestone number sent to the listener; starting at -1 means a first report of -1 is not
     * sent, while any real number is.
     */
    private var lastSentMilestone = -1

    /**
     * startRecording is true only while normal-mode media plays; startTime is the realtime of the
     * last accumulation, and elapsedTime the ms of listening not yet saved.
     */
    private var startRecording = false
    private var startTime = 0L
    private var elapsedTime = 0L

    private var refresher: Timer? = null
    /**
     * Created in onCreate on the service's thread; timer tasks, player callbacks and the Glide
     * callback post their work here.
     */
    internal lateinit var handler: Handler

    @Volatile
    internal var thumbnailBitmap: Bitmap? = null

    /**
     * Cycles OFF, SENTENCE, LESSON through ToggleRepeatMode and keeps its value across LoadAudio
     * calls.
     */
    private var repeatMode = RepeatMode.OFF

    /**
     * Set on the first READY with a positive duration and cleared on every release, so each new
     * player runs OnInitialized once.
     */
    private var playerInitialized = false
    private var numClients = 0
    /**
     * Keeps STATE_ENDED from calling Stop more than once per player, and makes HandleTimeElapsed
     * save position 0.
     */
    private var playingHasEnded = false
    private var faultyDuration = 0

    /**
     * The media session must exist after this returns, because onDestroy releases it
     * unconditionally and onStartCommand passes it to MediaButtonReceiver.
     */
    override fun onCreate() {
        super.onCreate()
        ELog.Log("audio service creating")

        app_title = resources.getString(R.string.app_title)

        handler = Handler()
        // Registered only here, while OnStop unregisters it, so after a stop the service ignores
        // ACTION_SYNC until it is created again.
        LocalBroadcastManager.getInstance(this).registerReceiver(outOfSyncReceiver, IntentFilter(ZApplication.ACTION_SYNC))


        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The prebuilt request accepts delayed focus, so Play can get AUDIOFOCUS_REQUEST_DELAYED
        // and wait for AUDIOFOCUS_GAIN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this)
                .build()
        }


        mediaSessionCompat = MediaSessionCompat(applicationContext, "eel")

        // These flags route media buttons and transport controls to mediaSessionCallback.
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mediaSessionCompat.setCallback(mediaSessionCallback)

        // Publishes empty metadata so the session has some before the first LoadAudio.
        mediaSessionCompat.setMetadata(mediaMetadataBuilder.build())

        REPEAT_MODE_ACTION = packageName + "player.REPEAT_MODE"
    }

    /**
     * Removing the app's task stops playback and takes down the notification through Stop.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        Stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaSessionCompat.release()
        ELog.Log("audio service destroy")
    }

    /**
     * Handles two kinds of start intents: the repeat action from the notification's repeat button,
     * and media button intents that handleIntent dispatches to mediaSessionCallback.
     * START_NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ELog.Log("audio service onStartCommand")
        intent?.let {
            if (it.action != null && it.action == REPEAT_MODE_ACTION) {
                ToggleRepeatMode()
                return Service.START_NOT_STICKY
            }
            ELog.Log("onStartCommand ${intentToString(it)}")
            MediaButtonReceiver.handleIntent(mediaSessionCompat, it)
        }
        return Service.START_NOT_STICKY
    }

    /**
     * Used only for logging; yields "action: X data: Y extras: " followed by each key=value and a
     * space.
     */
    fun intentToString(intent: Intent): String {
        val sb = java.lang.StringBuilder()
        sb.append("action: ")
            .append(intent.action)
            .append(" data: ")
            .append(intent.dataString)
            .append(" extras: ")
        val extras = intent.extras
        if (extras != null) {
            val keySet = extras.keySet()
            if (keySet != null) {
                for (key in keySet) {
                    sb.append(key).append("=").append(extras.get(key)).append(" ")
                }
            }
        }
        return sb.toString()
    }

    /**
     * Every client gets the same binder, which hands out this service instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        ELog.Log("audio service onbind")
        return playerBind
    }

    override fun onRebind(intent: Intent) {
        ELog.Log("audio service onRebind")
        super.onRebind(intent)
    }

    /**
     * Any single client unbinding stops playback; returning false means onRebind is not called for
     * later binds.
     */
    override fun onUnbind(intent: Intent): Boolean {
        ELog.Log("audio service onunbind")
        numClients -= 1
        Stop()
        return false
    }

    /**
     * BroadcastReceiver.onReceive is called on main thread automatically
     */
    private val outOfSyncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            ELog.Log("stop player due to application got out of sync")
            Stop()
        }
    }

    fun getOutOfSyncReceiver() = outOfSyncReceiver

    /**
     * Clients use this token to build a controller for the same session that the notification
     * drives.
     */
    fun GetSessionToken(): MediaSessionCompat.Token {
        return mediaSessionCompat.sessionToken
    }

    /**
     * Needs filePath set by LoadAudio first. Builds a player for the file, draws video into the
     * frame's first child and hides its second child once the video size is known. Preparation is
     * asynchronous: playWhenReady stays false, and READY arrives later in onPlayerStateChanged.
     */
    private fun InitMusicPlayer() {
        numClients += 1
        val renderersFactory = DefaultRenderersFactory(this, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        val trackSelector = DefaultTrackSelector()
        val userAgent = Util.getUserAgent(this, "ExoPlayerIntro")
        val dataSourceFactory = DefaultDataSourceFactory(this, userAgent)
        val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)

        val mediaSource = mediaSourceFactory.createMediaSource(Uri.fromFile(File(filePath)))

        player = SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).build()
        frame?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // With no frame, or a first child that is not a SurfaceView, no surface is set, so only
        // the audio plays.
        player!!.setVideoSurfaceView(frame?.getChildAt(0) as SurfaceView?)


        player!!.addVideoListener(object : VideoListener {

            override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                frame?.getChildAt(1)?.visibility = View.GONE
                // Width over height, e.g. 1280 by 720 gives an aspect ratio of 1.78.
                frame?.setAspectRatio(width / height.toFloat())
            }

            override fun onRenderedFirstFrame() {
                // Do nothing.
            }
        })

        player!!.prepare(mediaSource)
        player!!.setPlayWhenReady(false)
        // The service listener is added last and removed before each release, so events from a
        // released player do not reach it.
        player!!.addListener(this)

    }

    /**
     * Called for seeks and for repeat loops; posted so OnSeek runs on the handler thread like the
     * other callbacks.
     */
    override fun onPositionDiscontinuity(reason: Int) {
        handler.post {
            OnSeek()
        }
    }

    /**
     * The remaining player events are not used.
     */
    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    override fun onSeekProcessed() {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    /**
     * Only logs the error; the player and the service state are left unchanged.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        ELog.Log("audio player service error")
        if (error != null) ELog.Log(EelException.GetErrorInfo(error))
        else {
            ELog.Log("NA")
        }
    }

    /**
     * All work is posted to the handler and runs three separate checks in order: first-time
     * initialization, the play or pause transition, then the end of playback.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        handler.post {
            // Initialization runs once per player: playerInitialized is cleared whenever the
            // player is released. The check also waits for a positive duration, because duration
            // is the divisor in HandleTimeElapsed and the clamp in SeekTo.
            if (playbackState == Player.STATE_READY && (player?.duration ?: 0) > 0L && !playerInitialized) {
                playerInitialized = true
                playingHasEnded = false
                duration = player?.duration ?: 0L
                ELog.Log("audio player initialized and ready ${player?.duration}")
                OnInitialized()
                if (!sliceMode && beforeReleasePosition > 0L) { // restore the position saved when the player was released after focus loss
                    player?.seekTo(beforeReleasePosition)
                    beforeReleasePosition = 0L
                }
            }
            // OnPlay needs both playWhenReady and READY, so buffering with playWhenReady set
            // neither plays nor pauses; OnPause fires only once playWhenReady turns false.
            if (playWhenReady && playbackState == Player.STATE_READY) {
                if (!lastPlayingStatus) {
                    lastPlayingStatus = true
                    OnPlay() // do it once to prevent multiple calls
                }
            } else if (!playWhenReady && lastPlayingStatus) {
                lastPlayingStatus = false
                OnPause()
            }
            // The end of the media stops the service through Stop, which also releases the player.
            if (playbackState == Player.STATE_ENDED && !playingHasEnded) {
                playingHasEnded = true
                ELog.Log("audio service complete playing")
                Stop() // handle complete playing lesson
            }
        }
    }

    /**
     * Milestones are read as pairs of start and end seconds: index 2k is the start and 2k+1 the
     * end of milestone k. Any media still playing is paused first, the old player is released, and
     * a new one is built that waits for Play. The thumbnail loads asynchronously at 100 by 100.
     */
    @Throws(Exception::class)
    fun LoadAudio(filePath: String, lessonName: String = "", thumbnail: PartData.GlideNoHostUrl? = null, milestone: FloatArray? = null, appNum: Int? = null,
                  idList: IntArray? = null, courseLevel: Int = 0, refDuration: Int = 0, speed: Float = 1f, sliceMode: Boolean = false,
                  startPos: Int = 0, endPos: Int = 0, aspectRatioFrameLayout: AspectRatioFrameLayout? = null, notificationBundle: Bundle? = null) {

        ELog.Log("audio service loading mode: ${if (sliceMode) "slice" else "normal"} audio: $filePath start: $startPos end: $endPos")
        // media still playing is paused in its own mode first, so its refresher and recording stop
        if (lastPlayingStatus) OnPause()

        this.lessonName = lessonName
        this.milestone = milestone
        this.idList = idList
        this.appNum = appNum
        this.refDuration = refDuration * 1000
        this.courseLevel = courseLevel
        this.filePath = filePath
        this.sliceMode = sliceMode
        this.startPos = startPos
        this.endPos = endPos
        this.frame = aspectRatioFrameLayout
        this.notificationBundle = notificationBundle

        // Duration stays 0 until the new player is READY, so a SeekTo in the meantime is clamped
        // to 0.
        duration = 0L
        lastMilestone = 0
        lastSentMilestone = -1
        beforeReleasePosition = 0L

        // Slice mode leaves the session metadata alone and ignores the speed argument.
        if (!sliceMode) {
            mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, lessonName)
            mediaMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(resources, R.drawable.icon_notify))
            mediaSessionCompat.setMetadata(mediaMetadataBuilder.build())
            this.speedScale = speed
        } else {
            this.speedScale = 1f
        }

        // The old player is released at once and playerInitialized cleared, so the next READY runs
        // OnInitialized for the new file.
        if (player != null) {
            ELog.Log("audio player reinitializing media")
            player?.playWhenReady = false
            player?.removeListener(this)
            player?.release()
            player = null
            playerInitialized = false
            lastPlayingStatus = false
        }
        InitMusicPlayer() // always create a new player when changing media
        player?.setRepeatMode(Player.REPEAT_MODE_OFF)

        // Only the speed is scaled; the pitch stays at 1.
        val playBackParams = PlaybackParameters(this.speedScale, 1f)
        player?.setPlaybackParameters(playBackParams)

        // load notification icon
        if (thumbnail != null) {
            // When the bitmap arrives, the notification (if shown) and the session's icon and art
            // are updated on the handler thread.
            Glide.with(this).asBitmap().load(thumbnail).into(object : SimpleTarget<Bitmap>(100, 100) {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    thumbnailBitmap = resource
                    handler.post {
                        if (notificationIsVisible) ShowNotification(lastPlayingStatus)
                        mediaMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, thumbnailBitmap)
                        mediaMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, thumbnailBitmap)
                        mediaSessionCompat.setMetadata(mediaMetadataBuilder.build())
                    }
                }
            })
        }
    }

    /**
     * Passing null detaches the client; every call site uses a safe call, so no message is sent
     * while it is null.
     */
    fun SetListener(l: ((AudioPlayerMessageType, Any?) -> Unit)?) {
        listener = l
    }

    /**
     * Called when focus is granted or regained, and rebuilds the player if focus loss released it.
     * Slice mode seeks to startPos on every start, so a slice always replays from its beginning;
     * normal mode activates the session.
     */
    private fun StartPlayback() {
        if (player == null) {
            ELog.Log("audio player service reinitializing player")
            InitMusicPlayer() // the player was released, e.g. after focus loss
        }
        if (player != null) {
            player?.playWhenReady = true
            if (sliceMode) player?.seekTo(startPos.toLong()) else mediaSessionCompat.setActive(true)
        }
    }

    /**
     * The focus result is handled under focusLock, like onAudioFocusChange; a refused request only
     * logs and does not start playback.
     */
    fun Play() {

        val result: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = audioManager.requestAudioFocus(focusRequest)
        } else {
            @Suppress("DEPRECATION")
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }

        synchronized(focusLock) {

            when (result) {
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                    focusLossRelease?.cancel()
                    StartPlayback()
                }
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> { // playback starts on AUDIOFOCUS_GAIN
                    focusLossRelease?.cancel()
                    playbackDelayed = true
                }
                else -> ELog.Log("audio service focus not granted $result")
            }
        }
    }

    /**
     * Only clears playWhenReady; OnPause follows through onPlayerStateChanged once the player
     * reports it.
     */
    fun Pause() {
        ELog.Log("Audio player service pause")
        player?.playWhenReady = false
    }

    /**
     * Both steps are posted rather than run inline. This keeps listener calls and release on the
     * handler thread, and OnPause runs before OnStop because they are queued in that order. Only
     * the player of the time of the call is released: one loaded in the meantime stays.
     */
    fun Stop() {
        val stopped = player
        player?.playWhenReady = false
        handler.post { OnPause() }
        handler.post {
            OnStop()
            if (player === stopped) {
                player?.removeListener(this)
                player?.release()
                player = null
                playerInitialized = false
                lastPlayingStatus = false
            }
        }
    }

    /**
     * Does nothing in slice mode. The cycle wraps by ordinal: from LESSON, (2 + 1) % 3 = 0 gives
     * OFF. SENTENCE looping is done in HandleMilestones, not by the player.
     */
    fun ToggleRepeatMode() {
        if (!sliceMode) {
            val num = RepeatMode.values().size
            repeatMode = RepeatMode.values()[(repeatMode.ordinal + 1) % num]
            if (repeatMode == RepeatMode.LESSON) player?.setRepeatMode(Player.REPEAT_MODE_ONE)
            else player?.setRepeatMode(Player.REPEAT_MODE_OFF)
            OnRepeatModeChange()
        }
    }

    /**
     * Clamps to the media range: with duration 60000, -5 becomes 0 and 70000 becomes 60000.
     */
    fun SeekTo(millis: Long) {
        var millis = millis
        if (millis < 0L) millis = 0
        if (millis > duration) millis = duration
        player?.seekTo(millis)
    }

    /**
     * Jumps to the start of the next pair. With milestones [0, 4, 5, 9, 10, 14] and lastMilestone
     * 2, it seeks to 10000 ms and sets lastMilestone to 4; on the last pair nothing happens.
     */
    fun SkipToNext() {
        if (player == null) return
        if (milestone != null && milestone!!.isNotEmpty()) {
            if (lastMilestone + 2 < milestone!!.size) {
                SeekTo((milestone!![lastMilestone + 2] * 1000).toLong())
                lastMilestone += 2
            }
        }
    }

    /**
     * With the current pair starting at 5 s, position 6500 ms is 1500 ms in, so it seeks back to
     * 5000; at 5800 ms it is only 800 ms in, so it goes to the previous pair at 0 ms.
     */
    fun SkipToPrevious() {
        if (player == null) return
        if (milestone != null && milestone!!.isNotEmpty()) {
            if (player!!.currentPosition - milestone!![lastMilestone] * 1000 > 1200) { // more than 1.2 s in: go back to the start of the current milestone
                SeekTo((milestone!![lastMilestone] * 1000).toLong())
            } else if (lastMilestone - 2 >= 0) {
                SeekTo((milestone!![lastMilestone - 2] * 1000).toLong())
                lastMilestone -= 2
            }
        }
    }

    /**
     * Elapsed time is flushed first because HandleTimeElapsed reads speedScale before posting, so
     * time already listened is saved at the old speed.
     */
    fun SetSpeed(speed: Float) {
        HandleTimeElapsed(true)
        speedScale = speed
        val playBackParams = PlaybackParameters(speedScale, 1f)
        player?.playbackParameters = playBackParams
    }

    // private method. called in UI thread
    private fun OnInitialized() {
        if (!sliceMode) {
            mediaMetadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
            mediaSessionCompat.setMetadata(mediaMetadataBuilder.build())
        }
        listener?.invoke(AudioPlayerMessageType.ON_INITIALIZED, duration)
        SetMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED)

        ELog.Log("player OnInitialized")
    }

    // private method. called in UI thread
    private fun OnPlay() {
        // The slice checker runs 50 times over the slice length: a slice from 2000 to 7000 ms
        // gives a period of 100 ms.
        if (sliceMode) {
            sliceEndChecker?.cancel()
            val rate = ((endPos - startPos) / 50).toLong()
            val sliceTimer = Timer("slice end checker")
            sliceTimer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    handler.post {
                        // pause once the slice end is reached
                        if ((player?.currentPosition ?: 0L) >= endPos) Pause()
                    }
                }
            }, 0, rate)
            sliceEndChecker = sliceTimer
        } else {
            startTime = SystemClock.elapsedRealtime()
            startRecording = true

            // Pauses playback when audio output becomes noisy; registration errors are ignored.
            val filter = IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            try {
                registerReceiver(noisyReceiver, filter)
            } catch (e: Exception) {
            }

            // Every 200 ms the refresher reports the position, refreshes the session state,
            // accumulates listening time and updates the milestone.
            refresher?.cancel()
            val refreshTimer = Timer("periodic position message and saving")
            refreshTimer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    handler.post {
                        listener?.invoke(AudioPlayerMessageType.ON_TIME_CHANGE, player?.currentPosition ?: 0L)
                        SetMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
                        HandleTimeElapsed()
                        HandleMilestones()
                    }
                }
            }, 0, 200)
            refresher = refreshTimer

            // Playing in normal mode shows the notification and makes the service a foreground
            // service on the first play.
            ShowNotification(true)
        }
        listener?.invoke(AudioPlayerMessageType.ON_PLAY_PAUSE, true)
        SetMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
        ELog.Log("player onPlay")

    }

    /**
     * private method. called in UI thread
     */
    private fun OnPause() {
        // HandleTimeElapsed must run before startRecording is cleared, since it does nothing when
        // startRecording is false and the last stretch of listening would otherwise not be saved.
        if (!sliceMode) {
            refresher?.cancel()
            HandleTimeElapsed(true)
            startRecording = false
            try {
                unregisterReceiver(noisyReceiver)
            } catch (e: Exception) {
            }
            // Pausing leaves the foreground but keeps the notification, now with a play button.
            if (notificationIsVisible) ShowNotification(false)
        }
        listener?.invoke(AudioPlayerMessageType.ON_PLAY_PAUSE, false)
        SetMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED)
        ELog.Log("player onPause")
    }

    /**
     * private method. called in UI thread
     */
    private fun OnMilestone(number: Int) {
        if (lastSentMilestone != number) listener?.invoke(AudioPlayerMessageType.ON_MILESTONE_CHANGE, number)
        lastSentMilestone = number
    }

    /**
     * private method. called in UI thread
     */
    private fun OnSeek() {
        listener?.invoke(AudioPlayerMessageType.ON_SEEK, player?.currentPosition ?: 0L)
        SetMediaPlaybackState(if (player?.playWhenReady == true) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
        if (!sliceMode) HandleMilestones()
    }

    /**
     * private method. called in UI thread
     */
    private fun OnRepeatModeChange() {
        listener?.invoke(AudioPlayerMessageType.ON_REPEAT_MODE_CHANGE, repeatMode.ordinal)
        ShowNotification(lastPlayingStatus)
    }

    /**
     * private method. called in UI thread
     */
    private fun OnStop() {
        listener?.invoke(AudioPlayerMessageType.ON_STOP, null)
        SetMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED)
        sliceEndChecker?.cancel()
        refresher?.cancel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) audioManager.abandonAudioFocusRequest(focusRequest)
        else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(this)
        }

        mediaSessionCompat.isActive = false

        stopForeground(true)
        try {
            NotificationManagerCompat.from(this).cancel(ZApplication.NOTIFICATION_ID_MEDIA_PLAYER)
        } catch (e: Exception) {
            Crashlytics.logException(Exception("problem in player notification cancelling", e))
        }
        serviceIsForeground = false
        notificationIsVisible = false
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(outOfSyncReceiver)
        } catch (e: Exception) {
        }
        ELog.Log("player onStop")
    }


    /**
     * Runs under focusLock. GAIN restores full volume after ducking and restarts playback only if
     * a transient loss or a delayed request left a resume pending.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        synchronized(focusLock) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    ELog.Log("audio player service AUDIOFOCUS_GAIN")
                    focusLossRelease?.cancel()
                    if (resumeAfterGain || playbackDelayed) StartPlayback()
                    player?.volume = 1f
                    resumeAfterGain = false
                    playbackDelayed = false
                }

                AudioManager.AUDIOFOCUS_LOSS -> {
                    ELog.Log("audio player service AUDIOFOCUS_LOSS")
                    resumeAfterGain = false
                    playbackDelayed = false
                    player?.playWhenReady = false

                    focusLossRelease?.cancel()
                    // release the player after 30 seconds
                    val focusTimer = Timer("focus loss release")
                    val myTimerTask = object : TimerTask() {
                        override fun run() {
                            ELog.Log("releasing player due to focus loss")
                            // In normal mode the position is kept so that the next READY of a
                            // rebuilt player seeks back to it.
                            if (!sliceMode) beforeReleasePosition = player?.currentPosition ?: 0L
                            player?.release()
                            player = null
                            playerInitialized = false
                            lastPlayingStatus = false
                        }
                    }
                    // The player is released 30000 ms after a permanent loss unless a grant or
                    // gain cancels the task first.
                    focusTimer.schedule(myTimerTask, 30000)
                    focusLossRelease = myTimerTask
                }

                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    ELog.Log("audio player service AUDIOFOCUS_LOSS_TRANSIENT")
                    // Resume on gain only if the player was playing when focus was lost.
                    resumeAfterGain = player?.playWhenReady ?: false
                    playbackDelayed = false
                    player?.playWhenReady = false

                    // don't resume on a gain that comes more than 50 seconds later
                    val focusTimer = Timer("focus loss release")
                    val myTimerTask = object : TimerTask() {
                        override fun run() {
                            resumeAfterGain = false // so that if any gain afterwards it doesn't resume playing
                        }
                    }
                    // After 50000 ms a later gain no longer resumes playback.
                    focusTimer.schedule(myTimerTask, 50000)
                    focusLossRelease = myTimerTask
                }

                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> { // lower the volume and keep playing
                    ELog.Log("audio player service AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                    // Half volume lasts until the next AUDIOFOCUS_GAIN sets it back to 1.
                    player?.volume = 0.5f
                }
            }
        }
    }


    /**
     * player receiver for headphone disconnection
     */
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            player?.playWhenReady = false
        }
    }

    /**
     * Adds wall-clock time since startTime to elapsedTime and saves it once it passes 15 s, or at
     * once when forced. The saved ratio is elapsed over duration times the speed read at the call:
     * duration 600000 and elapsed 16000 at speed 1.5 saves 16 s and 0.04.
     */
    fun HandleTimeElapsed(forceSave: Boolean = false) {
        if (startRecording) {
            val currentSpeed = this.speedScale
            handler.post {
                elapsedTime += SystemClock.elapsedRealtime() - startTime
                startTime = SystemClock.elapsedRealtime()
                if ((elapsedTime > 15000 || forceSave) && !sliceMode && duration > 0L && (elapsedTime != 0L || forceSave)) {
                    val elapsed = elapsedTime.toFloat()
                    // Time over 1.1 times the duration is rejected: for 600000 ms media, more than
                    // 660000 ms is dropped.
                    if (elapsed < duration * 1.1f) { // allow 10% tolerance over the media duration
                        elapsedTime = 0
                        val actualDuration = elapsed / 1000
                        ELog.Log("elapse time rounded $actualDuration")

                        val contentPos = player?.currentPosition ?: -1L

                        DatabaseManager.UpdateStatistics(appNum!!, idList!!, actualDuration, elapsed / duration * currentSpeed
                                , if (contentPos >= duration - 20000 || playingHasEnded) 0L else contentPos, null)
                    } else {
                        // Too much time is discarded, and duration is refreshed from the player
                        // for the next check.
                        Crashlytics.logException(Exception("wrong duration for player  " + duration + " " + elapsed + " " + startTime))
                        duration = player?.duration ?: duration
                        elapsedTime = 0
                    }
                }
            }
        }
    }

    /**
     * Flat array of start and end seconds read as pairs: [start0, end0, start1, end1, ...].
     */
    private var milestone: FloatArray? = null
    /**
     * Even index of the current pair's start; the milestone number is lastMilestone / 2.
     */
    private var lastMilestone = 0

    /**
     * Moves lastMilestone to the pair around the current time and reports it, or -1 in a gap. With
     * [0, 4, 5, 9, 10, 14], time 9.5 and lastMilestone 0: forward 0 to 2 to 4, back to 2 because
     * 10 > 9.5, then 9.5 is past end 9, so -1 is reported and lastMilestone stays 2.
     */
    internal fun HandleMilestones() {
        if (milestone != null && milestone!!.isNotEmpty()) {
            val time = (player?.currentPosition ?: 0L) / 1000.toFloat()

            // keep the end of the last milestone at least 0.4 sec before the end of the media
            if (player != null && (milestone!![milestone!!.size - 1] + 0.4f) >= (player!!.duration / 1000.toFloat())) {
                // Changes the array passed to LoadAudio in place: for 14200 ms media, a last end
                // of 14 becomes 13.8.
                milestone!![milestone!!.size - 1] = player!!.duration / 1000.toFloat() - 0.4f
            }

            if (repeatMode == RepeatMode.SENTENCE) ELog.Log(" ${milestone!![lastMilestone]}   ${milestone!![lastMilestone + 1]}  $time  ${player?.duration ?: 0L}")

            // always stay inside the current milestone when it is in sentence mode
            if (repeatMode == RepeatMode.SENTENCE && time >= milestone!![lastMilestone + 1]) {
                ELog.Log(" ${milestone!![lastMilestone]}   ${milestone!![lastMilestone + 1]}  $time")
                // Seeking back to the start of the current pair makes SENTENCE mode loop one
                // milestone.
                SeekTo((milestone!![lastMilestone] * 1000).toLong())
                OnMilestone(lastMilestone / 2)
                return
            }

            // Forward while the current pair ends before the time, stopping at the last pair.
            while (lastMilestone < milestone!!.size - 2) {
                if (milestone!![lastMilestone + 1] < time) {
                    lastMilestone += 2
                } else break
            }
            // Back while the current pair starts after the time, stopping at the first pair.
            while (lastMilestone > 0) {
                if (milestone!![lastMilestone] > time) lastMilestone -= 2
                else break
            }
            if (time <= milestone!![lastMilestone + 1] && time >= milestone!![lastMilestone]) OnMilestone(lastMilestone / 2)
            else OnMilestone(-1)
        }

    }


    /**
     * Routes session commands from media buttons, the notification and controllers to the
     * service's public methods.
     */
    private var mediaSessionCallback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            super.onPlay()
            this@AudioPlayerService.Play()
        }

        override fun onPause() {
            super.onPause()
            this@AudioPlayerService.Pause()
        }

        override fun onStop() {
            super.onStop()
            this@AudioPlayerService.Stop()
        }

        override fun onSeekTo(position: Long) {
            super.onSeekTo(position)
            this@AudioPlayerService.SeekTo(position)
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            this@AudioPlayerService.SkipToNext()
        }

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            this@AudioPlayerService.SkipToPrevious()
        }
    }

    /**
     * The reported speed is 1 while playing and 0 otherwise, not speedScale; the position is
     * unknown when there is no player.
     */
    internal fun SetMediaPlaybackState(state: Int) {
        when (state) {
            PlaybackStateCompat.STATE_PLAYING -> playbackstateBuilder.setActions(playbackstateDefaultActions or PlaybackStateCompat.ACTION_PAUSE)
            PlaybackStateCompat.STATE_PAUSED -> playbackstateBuilder.setActions(playbackstateDefaultActions or PlaybackStateCompat.ACTION_PLAY)
            else -> playbackstateBuilder.setActions(playbackstateDefaultActions)
        }
        playbackstateBuilder.setState(state, player?.contentPosition ?: PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, if (state == PlaybackStateCompat.STATE_PLAYING) 1f else 0f)
        mediaSessionCompat.setPlaybackState(playbackstateBuilder.build())
    }

    /**
     * state true means playing. Returns without showing anything if MediaNotification.from gives
     * no builder.
     */
    internal fun ShowNotification(state: Boolean) {
        val builder = MediaNotification.from(this, mediaSessionCompat, ZApplication.NOTIFICATION_CHANNEL_MEDIA_PLAYER) ?: return
        val repeatIntent = Intent(this, AudioPlayerService::class.java).setAction(REPEAT_MODE_ACTION)
        val repeatPendingIntent = PendingIntent.getService(this, 0, repeatIntent, PendingIntent.FLAG_IMMUTABLE)
        val repeatIconNumber = when (repeatMode) {
            RepeatMode.OFF -> R.drawable.ic_media_repeat_off
            RepeatMode.SENTENCE -> R.drawable.ic_media_repeat_sentence
            RepeatMode.LESSON -> R.drawable.ic_media_repeat_lesson
        }
        // Actions are added in the order repeat, previous, play/pause, next; setSmallActions gets
        // the positions 1, 2, 3 of the last three.
        builder.addAction(NotificationCompat.Action(repeatIconNumber, resources.getString(R.string.repeat), repeatPendingIntent))
        builder.addAction(
            NotificationCompat.Action(R.drawable.ic_media_previous, resources.getString(R.string.previous),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)))
        builder.addAction(
            NotificationCompat.Action(if (state) R.drawable.ic_media_pause else R.drawable.ic_media_play
                , if (state) resources.getString(R.string.pause) else resources.getString(R.string.play),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)))
        builder.addAction(
            NotificationCompat.Action(R.drawable.ic_media_next, resources.getString(R.string.next),
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)))
        builder.setSmallActions(1, 2, 3)


        builder.setSmallIcon(R.drawable.icon_notify)

        // Opens PlayerActivity with the extras given to LoadAudio.
        val playerActivityIntent = Intent(this, PlayerActivity::class.java)
        playerActivityIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        (notificationBundle)?.let {
            playerActivityIntent.putExtras(it)
        }
        builder.setContentIntent(PendingIntent.getActivity(this, 0, playerActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))


        // Playing: the first call starts the foreground service, later calls update the
        // notification. Paused: the service leaves the foreground but the notification stays.
        if (state) {
            if (!serviceIsForeground) {
                serviceIsForeground = true
                notificationIsVisible = true
                startForeground(ZApplication.NOTIFICATION_ID_MEDIA_PLAYER, builder.build().getNotification())
            } else {
                NotificationManagerCompat.from(this).notify(ZApplication.NOTIFICATION_ID_MEDIA_PLAYER, builder.build().getNotification())
            }
        }
        else {
            stopForeground(false)
            NotificationManagerCompat.from(this).notify(ZApplication.NOTIFICATION_ID_MEDIA_PLAYER, builder.build().getNotification())
            serviceIsForeground = false
        }
    }

    /**
     * Ordinals go to the listener, so the order of the values counts.
     */
    enum class RepeatMode { OFF, SENTENCE, LESSON }
    enum class AudioPlayerMessageType { ON_INITIALIZED, ON_PLAY_PAUSE, ON_STOP, ON_TIME_CHANGE, ON_SEEK, ON_MILESTONE_CHANGE, ON_REPEAT_MODE_CHANGE }

    /**
     * Media length in ms; 0 from LoadAudio until the first READY.
     */
    private var duration = 0L

    // binder handed to bound clients to reach the service
    inner class AudioPlayerBinder : Binder() {
        val service: AudioPlayerService
            get() = this@AudioPlayerService
    }
}
