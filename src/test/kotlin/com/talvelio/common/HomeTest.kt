/*
 * Robolectric tests that drive the home screen and the collection explorer against the in-process
 * API server, with a new user signed in for each test by setUp. Home follows the launcher's
 * started intent into MainActivity and waits until its base layout is visible. Shown drains the
 * main looper and lays the window out at a fixed size, so that lists bind their rows, then returns
 * the texts on screen. Click builds on Shown: it finds the clickable ancestor of a text, clicks
 * it, drains the looper again and hands back the next started intent, or null. One test swaps a
 * server handler and restores it in a finally block.
 */
package com.talvelio.common

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiError
import apiserver.ApiServer
import apiserver.CollectionApi
import apiserver.Json
import apiserver.RatingApi
import apiserver.UserApi
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.manage.DatabaseManager
import com.manage.PurchaseManager
import com.manage.SettingsManager
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.widget.SmileBar
import com.talvelio.zoom.LauncherActivity
import com.talvelio.zoom.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

// The home screen (MainActivity) and the collection explorer with the stand-in server's collections
// (stubs/apiserver/data/collection/zoom): lists, recents and their popup, drawer, rating, avatar, inventory
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A getter with no backing field, so each access fetches the application of the current
     * Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set again in every setUp from System.nanoTime, so each test signs in as an account the
     * server has not seen before. Later assertions look up server records and the drawer header by
     * this value.
     */
    private lateinit var email: String

    @Before
    fun setUp() {
        // Reports external storage as mounted, so code that checks the storage state before using
        // external storage sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Started before SignIn and before any activity is built.
        TestKit.StartServer()
        // a signed-in user without any plan
        email = "h${System.nanoTime()}@example.com"
        TestKit.SignIn(email)
        // Empties the stored product list so the user starts with no plan.
        // inventoryShowsNoPlanForAnUnpaidUser overwrites it on purpose before calling Home.
        SettingsManager.appPreferences.edit().putString("products", "").commit()
    }

    // the home screen as the launcher opens it after log-in, once its collections are shown
    private fun Home(): MainActivity {
        // setup() runs create, start and resume. The launcher picks its next screen later, so the
        // next line polls for the started intent instead of reading it at once.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // peekNextStartedActivity leaves the intent in place, and nextStartedActivity below then
        // consumes it.
        TestKit.Await { shadowOf(launcher).peekNextStartedActivity() != null }
        val intent = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // Built from the launcher's own intent, so MainActivity gets whatever extras the launcher
        // put there.
        val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The base layout only becomes visible once the screen has loaded, so callers may read the
        // collection rows straight away.
        TestKit.Await { act.findViewById<View>(R.id.baseLayout)!!.visibility == View.VISIBLE }
        return act
    }

    // lays the screen out, as drawing it would, so the lists make their rows
    private fun Shown(act: Activity): List<String> {
        // Runs posted adapter updates first, so the layout below measures the current data.
        shadowOf(Looper.getMainLooper()).idle()
        act.window.decorView.run {
            // Without an explicit measure and layout the RecyclerViews create no child views under
            // Robolectric, and text lookups would miss every row. EXACTLY 720×1280 gives them a
            // phone-sized viewport.
            measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            layout(0, 0, 720, 1280)
        }
        // The same list serves both as assertion data and as the condition inside several Await
        // polls.
        return TestKit.Texts(act.window.decorView)
    }

    // the clickable row or item that shows a text
    private fun Item(v: View, text: String): View? = when {
        // Matches the whole text exactly, then walks up from the TextView itself through its
        // parents to the first view with a click listener. first throws if no ancestor is
        // clickable, so a text that is only a label fails loudly.
        v is TextView && v.text.toString() == text -> generateSequence(v as View) { it.parent as? View }.first { it.hasOnClickListeners() }
        // Depth-first in child order, so when a text appears twice, the earlier match in the tree
        // wins.
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { Item(v.getChildAt(it), text) }
        else -> null
    }

    private fun Click(act: Activity, text: String): Intent? {
        // Lays the screen out first so the row being clicked exists as a view.
        Shown(act)
        // The !! fails the test when the text is not on screen.
        Item(act.window.decorView, text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Null when the click opens a dialog or changes the screen in place instead of starting an
        // activity. ratesTheAppAndSeesTheTotal relies on that null.
        return shadowOf(act).nextStartedActivity
    }

    @Test
    fun homeShowsTheCollectionsAndOpensOne() {
        val act = Home()
        val texts = Shown(act)
        assertTrue(texts.containsAll(listOf("Courses", "First steps", "City stories", "Levels", "Beginner")))
        val part = Click(act, "City stories")!!
        assertEquals("com.talvelio.common.PartActivity", part.component!!.className)
        // Default 0 so a missing extra cannot pass as the expected 200 or 2.
        assertEquals(200, part.getIntExtra("collectionId", 0))
        assertEquals(2, part.getIntExtra("appNum", 0))
    }

    @Test
    fun aGroupOpensTheExplorerWithItsCollections() {
        // A group row starts the explorer rather than a collection, and passes the group as
        // queryParam.
        val group = Click(Home(), "Beginner")!!
        assertEquals("beginner", group.getStringExtra("queryParam"))
        // Built from the group's own intent, so the explorer filters by the same queryParam.
        val explorer = Robolectric.buildActivity(CollectionExplorerActivity::class.java, group).setup().get()
        TestKit.Await { explorer.findViewById<View>(R.id.baseLayout)!!.visibility == View.VISIBLE }
        val texts = Shown(explorer)
        assertTrue(texts.contains("First steps"))
        // The group filter must leave out collections from other levels.
        assertFalse(texts.contains("City stories"))
    }

    @Test
    fun mergedAppTabsNeedTheirPlan() {
        // With this mode stored, the explorer shows three app tabs. The user holds no products
        // because setUp cleared them.
        SettingsManager.appPreferences.edit().putString("appModes", "{\"merged_app\":1}").commit()
        // No intent is passed, so the explorer uses its default selection.
        val explorer = Robolectric.buildActivity(CollectionExplorerActivity::class.java).setup().get()
        val tabs = explorer.findViewById<TabLayout>(R.id.appSelector)!!
        assertEquals(3, tabs.tabCount)
        tabs.getTabAt(1)!!.select() // books, without PRODUCT_ZBOOK
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(TestKit.DialogTexts().contains(app.getString(R.string.purchase_required_zbook)))
        // The refused tab is not kept: selection goes back to the first tab.
        assertEquals(0, tabs.selectedTabPosition)
    }

    @Test
    fun recentCollectionIsUpdatedAndRemovedFromItsPopup() {
        // A lambda, so each Await call reads the database again. It stays null until collection
        // 100 of app 2 has been cached.
        val checksum = { DatabaseManager.collectionDatabase.GetChecksums(2)[2]?.get(100) }
        DatabaseManager.DownloadAndCacheCollection(2, 100) // as opening it does
        // Checked at the end: removing the recent collection must also delete this cache file.
        val cache = File(app.filesDir, "c_2_100")
        TestKit.Await { !checksum().isNullOrEmpty() }
        // Kept as the value the update must restore.
        val served = checksum()
        // A checksum that cannot match the server's, so choosing update has to download the
        // collection again.
        DatabaseManager.collectionDatabase.UpdateChecksum(2, 100, "stale")
        val act = Home()
        // The recents row only appears because a cached collection exists.
        TestKit.Await { Shown(act).contains(app.getString(R.string.recents)) }
        fun Popup(item: Int) {
            Shown(act)
            // Adapter position 1 is taken to be the recents row. Its inner list's first child is
            // the cached collection.
            val recents = act.findViewById<RecyclerView>(R.id.collectionsRecyclerView)!!.findViewHolderForAdapterPosition(1)!!.itemView
            recents.findViewById<RecyclerView>(R.id.collectionRecyclerView)!!.getChildAt(0).performLongClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            // Calls the popup's listener directly with the chosen item, as a tap on that entry
            // would.
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
        }
        Popup(R.id.update) // the server's checksum differs from the stale one: downloaded again
        TestKit.Await { checksum() == served }
        Popup(R.id.remove)
        TestKit.Await { !Shown(act).contains(app.getString(R.string.recents)) }
        assertFalse(cache.exists())
    }

    @Test
    fun drawerOpensItsScreensAndSharesTheApp() {
        val act = Home()
        // Opens the drawer, whose entries Click then finds by text.
        act.findViewById<View>(R.id.toolbar_right_button)!!.performClick()
        for ((item, screen) in listOf(R.string.settings to "SettingsActivity", R.string.about to "AboutActivity", R.string.support to "SupportActivity",
                R.string.plans to "PurchaseActivity", R.string.backup_manager to "BackupActivity"))
            // nextStartedActivity consumes each intent, so every assertion sees only the intent
            // from its own click.
            assertEquals("com.talvelio.common.$screen", Click(act, app.getString(item))!!.component!!.className)
        // and the buttons below the collections
        val buttons = act.findViewById<ViewGroup>(R.id.navigationLay)!!
        for ((i, screen) in listOf(0 to "InboxActivity", 1 to "StatisticsActivity", 2 to "LeitnerActivity", 4 to "SupportActivity")) {
            buttons.getChildAt(i).performClick()
            // Performs the click directly rather than through Click, because these buttons are
            // reached by child index, not by text.
            assertEquals("com.talvelio.common.$screen", shadowOf(act).nextStartedActivity.component!!.className)
        }
        // The share entry starts a chooser, and the actual send intent sits inside it as
        // EXTRA_INTENT.
        val share = Click(act, app.getString(R.string.share))!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.getString(R.string.appLinkGoogle)))
    }

    @Test
    fun ratesTheAppAndSeesTheTotal() {
        val act = Home()
        // Null because rating opens a dialog in place.
        assertEquals(null, Click(act, app.getString(R.string.rate_us)))
        val dialog = TestKit.Dialog()!!
        // The dialog's root stays hidden until the dialog is ready.
        TestKit.Await { dialog.findViewById<View>(R.id.root)!!.visibility == View.VISIBLE }
        dialog.findViewById<SmileBar>(R.id.rating)!!.setRating(4)
        dialog.findViewById<View>(R.id.submit)!!.performClick()
        TestKit.Await { !dialog.isShowing }
        // The server stores this rating under the key "app" and this user's email.
        assertEquals(4, RatingApi.ratings["app"]!![email]!!.rating)
        var total: Pair<Float, Int>? = null
        // The callback gets the average rating and the count. For example, stored ratings 2 and 4
        // would give (3.0, 2).
        RatingDialog.GetRating(2) { rating, count -> total = rating to count }
        TestKit.Await { total != null }
        val all = RatingApi.ratings["app"]!!.values
        // The map may also hold other users' ratings, so the expected pair is computed from all of
        // them rather than from this user's 4.
        assertEquals(all.map { it.rating }.average().toFloat() to all.size, total)
    }

    @Test
    fun setsAnAvatarThatGlideCachesOnExternalStorage() {
        Glide.tearDown() // as in a new process: Glide is set up again, in this test's storage
        val act = Home()
        // Opened without animation so the header is laid out at once.
        act.findViewById<DrawerLayout>(R.id.drawer)!!.openDrawer(Gravity.START, false)
        // This prompt is shown while the user has no avatar.
        TestKit.Await { Shown(act).contains(app.getString(R.string.uploadAvatarMessage)) }
        act.findViewById<View>(R.id.user_picture)!!.performClick()
        val pick = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        // An 8×8 PNG encoded in memory. Its exact bytes are compared with what the server
        // receives.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val picked = File(app.cacheDir, "me.png").apply { writeBytes(png) }
        // Delivers the file as the result of the pick intent, as a gallery would.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        TestKit.Await { SettingsManager.appPreferences.getBoolean("user_avatar_defined", false) }
        // contentEquals proves the upload sent the picked bytes unchanged.
        assertTrue((UserApi.accounts[email]!!.store["avatar"] as ByteArray).contentEquals(png))
        TestKit.Await { !Shown(act).contains(app.getString(R.string.uploadAvatarMessage)) }
        // Glide keeps the picture at that url in the cache GlideAppModule sets
        var cached: File? = null
        // submit().get() blocks, and Glide does not allow that on the main thread, so the load
        // runs on its own thread. The test then polls cached.
        thread { cached = Glide.with(app).downloadOnly().load(SettingsManager.appPreferences.getString("user_avatar_url", "")).submit().get() }
        TestKit.Await { cached != null }
        // The downloaded file must lie under the app's external cache directory.
        assertTrue(cached!!.path.startsWith(app.externalCacheDir!!.path))
    }

    @Test
    fun inventoryShowsNoPlanForAnUnpaidUser() {
        SettingsManager.appPreferences.edit().putString("products", PurchaseManager.PRODUCT_ZOOM).commit() // a stale local list
        Home()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the home screen checks the inventory after 1.5 s
        // The inventory check clears the local list, because the server reports no purchases for
        // this user.
        TestKit.Await { SettingsManager.appPreferences.getString("products", null) == "" }
        assertFalse(PurchaseManager.HasProduct(PurchaseManager.PRODUCT_ZOOM, false))
    }

    @Test
    fun recentsShowOnAHomePageWithoutGroups() {
        DatabaseManager.DownloadAndCacheCollection(2, 100) // as opening it does
        TestKit.Await { DatabaseManager.collectionDatabase.GetChecksums(2)[2]?.get(100) != null }
        // A list request, a GET with no id, now gets no collections and no layouts, so the home
        // page has no groups. Every other request still goes to CollectionApi.
        ApiServer.Register("collection.php") { if (it.method == "GET" && it.Param("id") == null) Json("collection_list" to JSONArray(), "layouts" to JSONArray()) else CollectionApi.Handle(it) }
        try {
            val act = Home()
            TestKit.Await { Shown(act).contains(app.getString(R.string.recents)) }
        } finally {
            // Restores the normal handler even when the assertion fails, so later tests see the
            // full collection list.
            ApiServer.Register("collection.php", CollectionApi)
        }
    }

    @Test
    fun anAlertReachesTheHomeScreenAfterTheUserComesBack() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A full trip to the background and back before the broadcast: the alert must reach an
        // activity that was stopped and resumed.
        ctl.pause().stop().restart().start().resume()
        ZActivity.BroadCastAlert(text = "Welcome back")
        shadowOf(Looper.getMainLooper()).idle()
        // The alert text shows up in a dialog on the home screen.
        assertTrue(TestKit.DialogTexts().contains("Welcome back"))
    }

    @Test
    fun aPictureUploadIsSentWholeAgainOnItsSecondTry() {
        var tries = 0
        // The first call fails with 500. The second reports the byte size of the uploadedFile part
        // it received.
        ApiServer.Register("flaky.php") { if (++tries == 1) throw ApiError(500, "busy") else Json("size" to it.parts["uploadedFile"]!!.second.size) }
        // 3000 bytes, so a partial resend would show as a smaller size.
        val picture = File(app.cacheDir, "me.png").apply { writeBytes(ByteArray(3000) { 'a'.code.toByte() }) }
        var answer: String? = null
        // retryCount = 2 allows the second attempt. The first attempt has already read the stream,
        // so an answer of 3000 rather than less shows the retry sent the whole picture again.
        NetworkIO("upload", "flaky.php", "POST", returnType = NetworkIO.RETURN_BYTE_ARRAY, retryCount = 2, stream = kotlin.Pair(picture.inputStream(), "png"),
                onFinish = { ok, rs -> answer = if (ok) String(rs) else "failed" }).Start()
        TestKit.Await { answer != null }
        assertEquals(3000, JSONObject(answer!!).getInt("size"))
    }

    @Test
    fun drawerHeaderShowsTheNameAndTheEmail() {
        val act = Home()
        act.findViewById<DrawerLayout>(R.id.drawer)!!.openDrawer(Gravity.START, false)
        Shown(act)
        // The header shows the part of the email before the @ as the user name.
        assertEquals(email.substringBefore('@'), act.findViewById<TextView>(R.id.username)!!.text.toString())
        assertEquals(email, act.findViewById<TextView>(R.id.user_email)!!.text.toString())
    }

    @Test
    fun asksForARatingOnceThreeHoursAreListened() {
        // Opens the databases that the statistics update below writes to.
        DatabaseManager.OpenDatabases(true)
        // A private static flag in RatingDialog, reached by reflection so the test can reset it
        // like a fresh start of the app.
        val started = RatingDialog::class.java.getDeclaredField("checkForRatingStarted").apply { isAccessible = true }
        // Clears any ask state left by earlier runs.
        SettingsManager.appPreferences.edit().remove("should_ask_for_rate").remove("should_ask_for_rate_on_date").commit()
        RatingDialog.AskForRatingIfPossible() // a new user: no listening yet
        // Waits for an empty task on the database queue, then lets main-thread callbacks run.
        DatabaseManager.submit("test", -1, false, false) {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        // 4 × 3600 = 14400 seconds, more than the three hours named in the test.
        DatabaseManager.UpdateStatistics(2, intArrayOf(100), 4 * 3600f, 0.5f, 1000L, null)
        DatabaseManager.submit("test", -1, false, false) {}.get()
        // The target is null because the field is static.
        started.set(null, false) // the app started again
        RatingDialog.AskForRatingIfPossible()
        // The date is stored only once a rating request has been scheduled.
        TestKit.Await { SettingsManager.appPreferences.getLong("should_ask_for_rate_on_date", -1) != -1L }
    }
}
