package com.talvelio.common

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import com.database.PartVariableData
import com.database.WPData
import com.database.WPId
import com.google.android.exoplayer2.Player
import com.manage.DatabaseManager
import com.manage.DatabaseManager.Companion.WPLeitnerPack
import com.manage.DatabaseManager.MessageType
import com.manage.DownloadManager
import com.manage.PurchaseManager
import com.manage.ResourceManager
import com.talvelio.common.util.FileManager
import com.talvelio.common.widget.HLWebView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

// Issue 8, the lesson player: a lesson of collection 5 (stubs/apiserver/data/part) opened from the
// part page, played by AudioPlayerService, its words picked into the word panel.
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: AudioPlayerService

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        TestKit.StartServer()
        PartTest.StoreLessonFiles()
        DownloadManager.downloadManagerIds.clear()
        FileManager.getStorageDirectories(app).forEach { File(it, ResourceManager.DIR_CONTENTS).deleteRecursively() }
        HelpActivity.lastReadHelpShow = 99 // help already seen: playback starts by itself
        // the player binds the app's own service
        service = Robolectric.buildService(AudioPlayerService::class.java).create().get()
        // The binder of this very instance, so the player talks to the service whose player the
        // tests read.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioPlayerService::class.java), service.onBind(Intent()))
    }

    // the app swiped away: the service stops and releases its player, so no playback thread outlives the test
    @After
    fun tearDown() {
        service.onTaskRemoved(Intent())
        shadowOf(Looper.getMainLooper()).idle()
    }

    // runs the main looper, the clock a little ahead, until cond holds (the service's player and timers)
    private fun Await(cond: () -> Boolean) = TestKit.Await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)); cond() }

    // a signed-in user granted the basic plan (TestKit.SignIn), the part page of collection 5
    // cached, and the player the page starts for the lesson "Greetings" (501)
    private fun Player(): PlayerActivity {
        TestKit.SignIn("l${System.nanoTime()}@example.com", PurchaseManager.PRODUCT_BASIC)
        PartTest.CacheCollection()
        val page = Robolectric.buildActivity(PartActivity::class.java, Intent(app, PartActivity::class.java).putExtra("appNum", 2).putExtra("collectionId", 5)).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.childrenList)!!
        TestKit.Await { list.isShown && list.childCount == 4 }
        (1..3).map { list.getChildAt(it)!! }.first { it.findViewById<TextView>(R.id.title)!!.text == "سلام و احوالپرسی" }.performClick()
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        val act = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        // the text and audio are downloaded by the player itself, the text shown, then the page reports loaded
        val web = act.findViewById<HLWebView>(R.id.lessonText)!!
        Await { shadowOf(web).lastLoadDataWithBaseURL != null }
        // Robolectric's WebView loads nothing, so the page finishing is reported by hand.
        shadowOf(web).webViewClient.onPageFinished(web, "about:blank")
        Await { service.player?.playWhenReady == true }
        return act
    }

    @Test
    fun lessonOpensFromThePartPageAndPlaysWithTheTextFollowing() {
        val act = Player()
        val web = shadowOf(act.findViewById<HLWebView>(R.id.lessonText)!!)
        val html = web.lastLoadDataWithBaseURL.data
        assertTrue(html.contains("Learn") && html.contains("to say hello."))
        assertTrue(html.contains("background-color:")) // the lesson's words highlighted by their stat
        val player = service.player!!
        // pause; seeks through the seek bar while paused: the player moves, the text highlights the
        // sentence there (none past the first: the half-second audio pulls the last one's end 0.4 s before its end)
        act.findViewById<View>(R.id.play_pause)!!.performClick()
        assertFalse(player.playWhenReady)
        Await { !service.lastPlayingStatus }
        val bar = act.findViewById<SeekBar>(R.id.seekBar)!!
        for ((at, sentence) in listOf(300 to "", 100 to ".si0")) {
            shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, at, true)
            // The seek moves the player at once, before any looper run.
            assertEquals(at.toLong(), player.currentPosition)
            Await { web.lastLoadedUrl?.startsWith("javascript:highlightSen(\"$sentence\"") == true && bar.progress == at }
        }
        // play again
        act.findViewById<View>(R.id.play_pause)!!.performClick()
        assertTrue(player.playWhenReady)
        // the speed chosen from the speed list
        act.findViewById<View>(R.id.speedSelector)!!.performClick()
        (shadowOf(app).latestPopupWindow.contentView as ListView).let { it.performItemClick(it, 4, 4) }
        assertEquals(1.3f, player.playbackParameters.speed, 0f)
        // repeat: off, sentence, lesson
        act.findViewById<View>(R.id.repeat)!!.performClick()
        act.findViewById<View>(R.id.repeat)!!.performClick()
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
    }

    private val got = ArrayList<Message>()
    /**
     * Message.obtain(it) copies each message, since the looper recycles the original once
     * handleMessage returns; returning true marks it handled.
     */
    private val handler = Handler(Looper.getMainLooper()) { got.add(Message.obtain(it)); true }

    @Suppress("UNCHECKED_CAST")
    private fun Pack(id: WPId): WPLeitnerPack {
        DatabaseManager.GetWPLeitnerList(arrayOf(id), handler)
        TestKit.Await { got.any { it.what == MessageType.WP_LEITNER_PACK.ordinal } }
        // Removed from got, so a later call finds its own pack rather than this one.
        return (got.removeAt(got.indexOfFirst { it.what == MessageType.WP_LEITNER_PACK.ordinal }).obj as android.util.Pair<WPId, WPLeitnerPack>).second
    }

    @Test
    fun tappedWordsAreMarkedInTheWordPanelAndAddedToLeitner() {
        val act = Player()
        // The interface the page's script reaches under the name Android.
        val bridge = shadowOf(act.findViewById<HLWebView>(R.id.lessonText)!!).getJavascriptInterface("Android") as HLWebView.WebAppInterface
        // Robolectric draws no frames: the drawer's slide is stepped as each drawn frame would
        val drawer = act.findViewById<DrawerLayout>(R.id.word_drawer)!!
        // "listen" in the second sentence: to Leitner
        bridge.onWordSelect("3", null, "1", "Now listen again.")
        Await { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.START) }
        assertFalse(service.player!!.playWhenReady) // the panel pauses the lesson
        act.findViewById<View>(R.id.leitner)!!.performClick()
        Await { drawer.computeScroll(); !drawer.isDrawerOpen(Gravity.START) }
        // "Learn" in the first: known
        bridge.onWordSelect("6", null, "0", "Learn to say hello.")
        Await { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.START) }
        act.findViewById<View>(R.id.statBut6)!!.performClick()
        Await { drawer.computeScroll(); !drawer.isDrawerOpen(Gravity.START) }
        // Waits for the database jobs the two choices queued before reading them back.
        DatabaseManager.submit("test", -1, false, false) {}.get()
        val listen = Pack(WPId(3, WPId.WpType.WORD))
        assertEquals(WPData.STAT_UNKNOWN, listen.wp!!.stat)
        assertEquals("Now listen again.", listen.leitner!!.sentence)
        assertEquals(WPData.STAT_KNOWN, Pack(WPId(6, WPId.WpType.WORD)).wp!!.stat)
    }

    @Test
    @Suppress("UNCHECKED_CAST")
    fun serviceRecordsListeningTimeAndItsNotificationReopensThePlayer() {
        val act = Player()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // listening
        act.findViewById<View>(R.id.play_pause)!!.performClick()
        Await { !service.lastPlayingStatus }
        DatabaseManager.submit("test", -1, false, false) {}.get()
        DatabaseManager.GetParts(2, intArrayOf(501), handler)
        TestKit.Await { got.any { it.what == MessageType.PART.ordinal } }
        val row = (got.first { it.what == MessageType.PART.ordinal }.obj as android.util.Pair<Int, PartVariableData?>).second!!
        // Above zero after 100 ms of playing, and below 1.1, a little room over the whole lesson.
        assertTrue(row.lstnTime > 0f && row.lstnTime < 1.1f) // the share of the lesson heard
        // Robolectric's media controller does not read its session's metadata: it is handed the
        // metadata the service set; playing again shows the lesson's notification
        shadowOf(service.mediaSessionCompat.controller.mediaController as MediaController).setMetadata(service.mediaMetadataBuilder.build().mediaMetadata as MediaMetadata)
        act.findViewById<View>(R.id.play_pause)!!.performClick()
        Await { service.notificationIsVisible }
        val note = shadowOf(service).lastForegroundNotification
        assertEquals("سلام و احوالپرسی", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The intent held inside the notification's PendingIntent.
        val open = shadowOf(note.contentIntent).savedIntent
        assertEquals(PlayerActivity::class.java.name, open.component!!.className)
        assertEquals(5, open.getIntExtra("collectionId", 0))
    }

    // the main looper's pending tasks that hold the lesson text
    private fun Pending(web: HLWebView): Int {
        // Walks the queue's private list of messages, from mMessages along each next.
        var m = org.robolectric.util.ReflectionHelpers.getField<Message?>(Looper.getMainLooper().queue, "mMessages")
        var n = 0
        while (m != null) {
            val task = m.callback
            // A task counts when one of its fields, private ones made readable, holds this very
            // web view.
            if (task != null && task.javaClass.declaredFields.any { it.isAccessible = true; it.get(task) === web }) n++
            m = org.robolectric.util.ReflectionHelpers.getField<Message?>(m, "next")
        }
        return n
    }

    // the page finishing again and the position set again while the text has no height to scroll
    // (as a text that fits the screen): one range poll and one auto-scroll retry, none once the text is gone
    @Test
    fun lessonTextKeepsOnePollAndStopsItWhenTheScreenGoes() {
        val act = Player()
        val web = act.findViewById<HLWebView>(R.id.lessonText)!!
        (shadowOf(web).getJavascriptInterface("Android") as HLWebView.WebAppInterface).getSentencePos("[0, 40]")
        // Three rounds, yet only one poll and one retry may stay queued, hence the 2 below.
        repeat(3) { shadowOf(web).webViewClient.onPageFinished(web, "about:blank"); web.SetCurrentAutoScroll(0, 1f) }
        // Two seconds let every due task run, leaving only those still waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(2, Pending(web))
        act.windowManager.removeViewImmediate(act.window.decorView) // as the screen's destroy does
        // Removing the window drops every task that held the text.
        assertEquals(0, Pending(web))
    }

    private val audio get() = File(ApiServer.DataFile("res"), "part/audio501.mp3").path

    @Test
    fun loadingRightAfterStopKeepsTheNewPlayer() {
        service.LoadAudio(audio, appNum = 2, idList = intArrayOf(5, 501))
        service.Stop()
        service.LoadAudio(audio, appNum = 2, idList = intArrayOf(5, 502)) // the next lesson, in the same callback
        shadowOf(Looper.getMainLooper()).idle()
        // The work the stop queued must not drop the player loaded after it.
        assertTrue(service.player != null)
    }

    @Test
    fun loadingWhilePlayingPausesThePlayingMedia() {
        service.LoadAudio(audio, appNum = 2, idList = intArrayOf(5, 501))
        service.Play()
        Await { service.lastPlayingStatus }
        val events = ArrayList<AudioPlayerService.AudioPlayerMessageType>()
        service.SetListener { type, _ -> events.add(type) }
        // Loading new media while one plays reports a pause.
        service.LoadAudio(audio, appNum = 2, idList = intArrayOf(5, 502))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AudioPlayerService.AudioPlayerMessageType.ON_PLAY_PAUSE in events)
        events.clear()
        // 600 ms spans three report periods; none may arrive for the paused media.
        Thread.sleep(600) // the position reports of a playing media come every 200 ms
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AudioPlayerService.AudioPlayerMessageType.ON_TIME_CHANGE in events)
    }
}
