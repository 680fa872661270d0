/*
 * Base activity for the app's screens: it applies the saved theme and locale before creation,
 * listens on a local broadcast channel for alerts and sync notices, and on each resume starts
 * sync, update and rating checks. Database results come back as Message objects: the companion's
 * BackgroundHandler turns error messages into BroadCastAlert intents, and every registered
 * instance's alertReceiver gets the intent, but only the one whose id matches
 * latestAlertReceiverId (set in onResume) shows it. Shared state sits in the companion (cached
 * font, latest receiver id), and scaling helpers multiply view sizes, paddings, margins and text
 * by the ZApplication screen factors. Callers must run InitializeToolbar after setting a content
 * view that holds the toolbar ids, and must build the progress dialog before starting a background
 * task whose messages feed BackgroundTaskProgressHandler.
 */
package com.talvelio.common.util

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.PersistableBundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnticipateOvershootInterpolator
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.database.PartData
import com.database.StatisticsData
import com.database.WPId
import com.exception.ELog
import com.exception.EelException
import com.google.android.material.textfield.TextInputLayout
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.manage.UserAccountManager
import com.talvelio.common.R
import com.talvelio.common.RatingDialog
import com.talvelio.common.widget.CircleProgressBar
import com.talvelio.common.widget.WordProgressBar

import java.lang.ref.WeakReference
import java.util.Random

import kotlin.math.max

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * showToolbar picks how Initialize sets up the action bar; activityType LAUNCHER skips the
 * broadcast receivers and the resume-time checks, and HELP skips theme handling and passes alerts
 * on instead of showing them.
 */
open class ZActivity(val showToolbar: ToolbarStat = ToolbarStat.SHOW_TOOLBAR, val activityType: Companion.ActivityType = Companion.ActivityType.GENERAL) : AppCompatActivity() {
    /**
     * Initialize handles each value: HIDE hides the action bar, SHOW sets the app title and zeroes
     * the home icon's margins, and TAB_ONLY hides both the home icon and the title.
     */
    enum class ToolbarStat {
        HIDE_TOOLBAR,
        SHOW_TOOLBAR_TAB_ONLY,
        SHOW_TOOLBAR
    }

    /**
     * Set to true in onResume and back to false in onPause.
     */
    var activityIsVisible = false
    private fun OnOutOfSync() {}
    /**
     * Registered for ZApplication.ACTION_SYNC next to alertReceiver and unregistered with it in
     * onStop; on receipt it calls OnOutOfSync.
     */
    private val outOfSyncReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            OnOutOfSync()
        }
    }

    /**
     * The theme and locale are set before super.onCreate so that views inflated during creation
     * use them; a HELP activity keeps whatever theme it already has. Initialize then sets up the
     * action bar and registers the receivers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if(activityType !== ActivityType.HELP)
            SetTheme()
        ZApplication.SetLocaleLegacy(this)
        super.onCreate(savedInstanceState)
        ELog.Log("${this::class.java.simpleName} oncreate")
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        Initialize(showToolbar)
    }

    override fun onPause() {
        super.onPause()
        ELog.Log("${this::class.java.simpleName} onpause")
        activityIsVisible = false
        // Paired with StopActivityTransitionTimer at the end of onResume, so the timer started
        // here is stopped as soon as any ZActivity resumes.
        ZApplication.StartActivityTransitionTimer()
    }

    override fun onStop() {
        super.onStop()
        ELog.Log("${this::class.java.simpleName} onstop")
        // A LAUNCHER activity never registered the receivers, so it skips this. Each unregister
        // has its own try block, so a failure on the first one does not keep the second receiver
        // registered.
        if (activityType != ActivityType.LAUNCHER) {
            val bManager = LocalBroadcastManager.getInstance(this)
            try {
                bManager.unregisterReceiver(alertReceiver)
            } catch (e: Exception) {
            }
            try {
                bManager.unregisterReceiver(outOfSyncReceiver)
            } catch (e: Exception) {
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // A stopped activity that starts again takes back the receivers it let go in onStop.
        if (activityType != ActivityType.LAUNCHER) {
            val bManager = LocalBroadcastManager.getInstance(this)
            bManager.registerReceiver(alertReceiver, IntentFilter(ZApplication.ACTION_ALERT))
            bManager.registerReceiver(outOfSyncReceiver, IntentFilter(ZApplication.ACTION_SYNC))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ELog.Log("${this::class.java.simpleName} onDestroy")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        ELog.Log("${this::class.java.simpleName} onSaveInstanceState1")
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        ELog.Log("${this::class.java.simpleName} onSaveInstanceState2")
    }

    /**
     * Wraps the base context with the app locale, so resources resolved through this activity use
     * that locale from the start; onCreate and onResume also call SetLocaleLegacy.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ZApplication.SetLocale(newBase))
    }

    /**
     * supportActionBar comes from the theme and is null when the theme has no action bar, in which
     * case only the receiver registration below runs.
     */
    private fun Initialize(showToolbar: ToolbarStat) {

        val actionBar = supportActionBar
        if (actionBar != null) {
            // Zero elevation removes the action bar's shadow on API 21 and later.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                actionBar.elevation = 0f
            when (showToolbar) {
                ZActivity.ToolbarStat.HIDE_TOOLBAR -> actionBar.hide()
                ZActivity.ToolbarStat.SHOW_TOOLBAR -> {
                    actionBar.setTitle(R.string.app_title)
                    try {
                        // The home icon is expected to be an ImageView inside a FrameLayout; if it
                        // is missing or laid out differently, the cast throws, the exception is
                        // dropped and the margins stay as they were.
                        val icon = findViewById<View>(android.R.id.home) as ImageView
                        val iconParams = icon.layoutParams as FrameLayout.LayoutParams
                        // Bottom margin is zeroed first, then top margin copies it, so both end at
                        // 0.
                        iconParams.bottomMargin = 0
                        iconParams.topMargin = iconParams.bottomMargin
                        icon.layoutParams = iconParams
                    } catch (e: Exception) {
                    }

                }
                ZActivity.ToolbarStat.SHOW_TOOLBAR_TAB_ONLY -> {
                    actionBar.setDisplayShowHomeEnabled(false)
                    actionBar.setDisplayShowTitleEnabled(false)
                }
            }
        }
        // Receivers are registered in onCreate, unregistered in onStop and registered again in
        // onRestart.
        if (activityType != ActivityType.LAUNCHER) {
            val bManager = LocalBroadcastManager.getInstance(this)
            bManager.registerReceiver(alertReceiver, IntentFilter(ZApplication.ACTION_ALERT))
            bManager.registerReceiver(outOfSyncReceiver, IntentFilter(ZApplication.ACTION_SYNC))
        }
    }

    /**
     * CheckTheme runs before super.onResume so a changed theme preference recreates the activity
     * before it shows with the old theme.
     */
    override fun onResume() {
        if(activityType !== ActivityType.HELP)
            CheckTheme()
        ZApplication.SetLocaleLegacy(this)
        super.onResume()
        ELog.Log("${this::class.java.simpleName} onresum")
        // Below, latestAlertReceiverId is set to this instance's random id; alertReceiver compares
        // against it, so an alert goes to whichever activity resumed last.
        activityIsVisible = true
        visibleActivities++
        latestAlertReceiverId = alertReceiverId
        if (activityType != ActivityType.LAUNCHER && UserAccountManager.LoginDataAvailable()) {
            if (ZApplication.wentToBackgroundMayNeedUpdate) {
                // The flag is cleared before CheckSyncStat, so the sync check runs once per return
                // from the background rather than on every resume.
                ZApplication.wentToBackgroundMayNeedUpdate = false
                // BackgroundHandler is a companion val and stays strongly reachable, so the weak
                // reference inside this WeakReferenceHandler does not get cleared.
                DatabaseManager.CheckSyncStat(WeakReferenceHandler(BackgroundHandler))
            }
            // Runs 5000 ms later on the thread's looper; nothing removes this callback, so it
            // still runs if the activity has paused by then.
            Handler().postDelayed({
                DatabaseManager.CheckForUpdate(WeakReferenceHandler(BackgroundHandler))
                RatingDialog.AskForRatingIfPossible()
            }, 5000)

            UserAccountManager.CheckNewVersionAvailability()
        }

        ZApplication.StopActivityTransitionTimer()
    }

    /**
     * The preference holds a theme index as a string, used to pick a resource from the AppThemes
     * array. Example: with 3 themes and a stored "5", the index falls back to the default index;
     * if that is also 3 or more, 0 is returned. A non-numeric string makes toInt throw
     * NumberFormatException.
     */
    fun GetTheme(): Int {
        var selectAppTheme = SettingsManager.userPreferences.getString("pref_appTheme", resources.getString(R.string.defaultAppTheme)).toInt()
        val appThemes = resources.obtainTypedArray(R.array.AppThemes)
        if (selectAppTheme >= appThemes.length())
            selectAppTheme = resources.getString(R.string.defaultAppTheme).toInt()
        val theme = if (selectAppTheme < appThemes.length()) appThemes.getResourceId(selectAppTheme, 0) else 0
        // The TypedArray is recycled only after the resource id has been read from it.
        appThemes.recycle()
        return theme
    }

    /**
     * The raw preference value is stored, not the resolved theme, so CheckTheme can spot a change
     * by comparing indexes; a result of 0 from GetTheme leaves the current theme in place.
     */
    private fun SetTheme() {
        val selectAppTheme = SettingsManager.userPreferences.getString("pref_appTheme", resources.getString(R.string.defaultAppTheme)).toInt()
        lastSelectedTheme = selectAppTheme
        val theme = GetTheme()
        if (theme > 0)
            setTheme(theme)
    }

    /**
     * recreate reruns onCreate and so SetTheme, which stores the new index, so the next onResume
     * finds a match and does not recreate again.
     */
    private fun CheckTheme() {
        val selectAppTheme = SettingsManager.userPreferences.getString("pref_appTheme", resources.getString(R.string.defaultAppTheme)).toInt()
        if (lastSelectedTheme != selectAppTheme)
            recreate()
    }

    /**
     * Must run after setContentView with a layout that holds R.id.toolbar and every id scaled
     * below; a missing view, or one that is not a TextView where cast, throws. ScaleParams
     * multiplies the current values, so calling this twice scales everything twice.
     */
    protected fun InitializeToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        ScaleParams(toolbar, S_HEIGHT)
        ScaleParams(R.id.toolbar_title, S_TEXT_SIZE)
        ScaleParams(R.id.toolbar_left_text, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.toolbar_left_text2, S_PADDING or S_TEXT_SIZE)
        ScaleParams(R.id.toolbar_left_button, S_PADDING or S_WIDTH)
        ScaleParams(R.id.toolbar_left_button2, S_PADDING or S_WIDTH)
        ScaleParams(R.id.toolbar_right_text, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(R.id.toolbar_right_button, S_PADDING or S_WIDTH)
        ScaleParams(R.id.toolbar_right_button2, S_PADDING or S_WIDTH)

        var view = toolbar.findViewById<View>(R.id.toolbar_title) as TextView
        view.includeFontPadding = false
        view = toolbar.findViewById<View>(R.id.toolbar_right_text) as TextView
        view.includeFontPadding = false
        view = toolbar.findViewById<View>(R.id.toolbar_left_text) as TextView
        view.includeFontPadding = false
        view = toolbar.findViewById<View>(R.id.toolbar_left_text2) as TextView
        view.includeFontPadding = false
        // Zero padding and zero content insets let the toolbar's own child views reach its edges.
        toolbar.setPadding(0, 0, 0, 0)
        toolbar.setContentInsetsAbsolute(0, 0)

        val actionBar = supportActionBar
        // After setSupportActionBar the toolbar is the action bar, so the default home icon and
        // title are turned off and only the layout's own views show.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false)
            actionBar.setDisplayShowTitleEnabled(false)
        }
    }

    /**
     * resolveAttribute follows references (third argument true), so for a color attribute data
     * holds the color itself; if the attribute does not resolve, data stays at TypedValue's
     * default of 0.
     */
    fun GetThemeColor(ThemeCol: Int): Int {
        val value = TypedValue()
        theme.resolveAttribute(ThemeCol, value, true)
        return value.data
    }

    /**
     * Returns the resource id of the theme's selectableItemBackground drawable, for use as a view
     * background.
     */
    fun GetSelectableItemBackground(): Int {
        val value = TypedValue()
        theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        return value.resourceId
    }

    /**
     * Replaces any touch listener already on the EditText. A touch counts as hitting the right
     * drawable when x falls in the right strip as wide as totalPaddingRight. Example: width 300
     * and totalPaddingRight 48 give a strip from x 252 to 300.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun EditText.onRightDrawableClicked(onClicked: (view: EditText) -> Unit) {
        this.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                var hasConsumed = false
                if (v is EditText) {
                    if (event.x >= v.width - v.totalPaddingRight) {
                        // The callback fires only on ACTION_UP, so a press in the strip triggers
                        // it once.
                        if (event.action == MotionEvent.ACTION_UP) {
                            onClicked(this@onRightDrawableClicked)
                        }
                        // Every event in the strip, including DOWN and MOVE, is consumed, so the
                        // EditText's own touch handling (cursor, focus) does not run there;
                        // touches elsewhere return false and behave as usual.
                        hasConsumed = true
                    }
                }
                return hasConsumed
            }
        })
    }

    /**
     * The title and the three buttons are looked up without null checks, so the dialog must
     * contain them; the message view is optional. Each size is reset to text_size_m before
     * scaling, so calling this again on the same dialog does not compound the scale.
     */
    fun ConfigMaterialDialogComponents(dialog: MaterialDialog) {
        val titleTxt = dialog.findViewById<TextView>(R.id.md_text_title)
        titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_m))
        ScaleParams(titleTxt, S_TEXT_SIZE)

        val contentTxt = dialog.findViewById<TextView>(R.id.md_text_message)
        if (contentTxt != null) {
            contentTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_m))
            ScaleParams(contentTxt, S_TEXT_SIZE)
        }
        val txt = dialog.findViewById<TextView>(R.id.md_button_positive)
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_m))
        ScaleParams(txt, S_TEXT_SIZE)

        val txt2 = dialog.findViewById<TextView>(R.id.md_button_negative)
        txt2.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_m))
        ScaleParams(txt2, S_TEXT_SIZE)

        val txt3 = dialog.findViewById<TextView>(R.id.md_button_neutral)
        txt3.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_m))
        ScaleParams(txt3, S_TEXT_SIZE)
    }

    /**
     * Returns the collection that loadHierarchy points to, plus the (id, slug) path down to it. A
     * null message, or one of another type, returns (null, empty) and leaves the views alone; on
     * failure the error views are filled in and shown.
     */
    fun ProcessGetCollection(message: Message?, loadHierarchy: IntArray?, loading: View, error: TextView, retry: View, contactUs: View): Pair<PartData.PartCommon?, Array<Pair<Int, String>>> {
        var hasLoadParentFailed = false
        var newCol: PartData.PartCommon? = null
        val collectionHierarchy: ArrayList<Pair<Int, String>> = ArrayList()
        if (message != null) {
            if (message.what != DatabaseManager.MessageType.COLLECTION.ordinal) {
                ELog.Log("${this::class.java.simpleName} ProcessGetCollection database manager return another message type: " + message.what)
            } else {
                if (message.obj != null) {
                    try {
                        newCol = message.obj as PartData.PartCommon
                        collectionHierarchy.add(Pair(newCol.id, newCol.slug))
                        if (loadHierarchy != null) {
                            for (i in loadHierarchy) {
                                // Each index picks a child of the current node. Example:
                                // loadHierarchy [2, 0] goes root, then children[2], then that
                                // node's children[0], giving three pairs in the hierarchy.
                                newCol = newCol!!.children!![i] as PartData.PartCommon
                                collectionHierarchy.add(Pair(newCol.id, newCol.slug))
                            }
                        }
                    } catch (e: Exception) {
                        // A wrong type, a null children list or an index out of range lands here;
                        // pairs added before the failure stay in collectionHierarchy and are still
                        // returned.
                        newCol = null
                        hasLoadParentFailed = true
                        ELog.Log("***** ${this::class.java.simpleName} ProcessGetCollection error ******")
                        ELog.Log(EelException.GetErrorInfo(e))
                    }

                }
                // Error choice: a failed walk shows unknownError with contact-us; a null result
                // with arg1 SERVER_CONNECTION shows noServerConnection with retry; any other null
                // result shows serverBadResponse with contact-us.
                if (message.obj == null || hasLoadParentFailed) {
                    if (!hasLoadParentFailed)
                        ELog.Log("${this::class.java.simpleName} ProcessGetCollection database manager return null part")
                    if (hasLoadParentFailed) {
                        error.text = resources.getString(R.string.unknownError)
                        contactUs.visibility = View.VISIBLE
                    } else if (message.arg1 == DatabaseManager.Errors.SERVER_CONNECTION.ordinal) {
                        error.text = resources.getString(R.string.noServerConnection)
                        retry.visibility = View.VISIBLE
                    } else {
                        error.text = resources.getString(R.string.serverBadResponse)
                        contactUs.visibility = View.VISIBLE
                    }
                    // In every error case the loading view is hidden and the error text shown.
                    loading.visibility = View.GONE
                    error.visibility = View.VISIBLE
                }
            }
        }
        return Pair(newCol, collectionHierarchy.toTypedArray())
    }

    /**
     * Delegates to the companion version, with this activity named in log lines.
     */
    fun ProcessGetWord(message: Message?): Pair<WPId, DatabaseManager.Companion.WPLeitnerPack?>? {
        return Companion.ProcessGetWord(this, message)
    }

    /**
     * Fills sumStats with the summed word count and the latest day's change, and tvStreakCount
     * with the current study streak. statistics[0] is treated as the latest record, and the streak
     * loop walks backward one day per step, so the list must run from newest to oldest.
     */
    fun CalculateWordIndexAndStreak(statistics: ArrayList<StatisticsData>, sumStats: TextView?, tvStreakCount: TextView?, forceAllPopStreak: Boolean = false) {
        // All day math uses the start of today in the fixed Asia/Tehran time zone.
        val now = DateTime.now(DateTimeZone.forID("Asia/Tehran")).withTimeAtStartOfDay()

        if (sumStats != null) {
            var w2wCount = 0.0
            if (statistics.size > 0) {
                val f = DateTime(statistics[0].date, DateTimeZone.forID("Asia/Tehran"))
                val dayDiff = DatabaseManager.RobustDayDiff(f, now)
                // The change is shown only when the latest record is from today or yesterday (diff
                // 0 or 1), clamped at 0; otherwise it stays 0.
                if (dayDiff == 0 || dayDiff == 1)
                    w2wCount = max(0.0, statistics[0].getWordCount(StatisticsData.INDEX_WCY2W, StatisticsData.WPStatisticsIndex.SUM))
            }
            val totalChangeStr = String.format(ZApplication.GetLocale(), "%.2f", w2wCount)
            var wordCount = 0.0
            for (record in statistics)
                wordCount += record.getWordCount(StatisticsData.INDEX_WCY2W, StatisticsData.WPStatisticsIndex.SUM)
            // Fewer digits as the total grows: 7.456 shows "7.46", 42.37 shows "42.4", 123.6 shows
            // "124".
            val str = String.format(ZApplication.GetLocale(), if (wordCount < 10) "%.2f" else if (wordCount < 100) "%.1f" else "%.0f", wordCount)
            val strFinal = "$str\n▲$totalChangeStr"
            val sb = SpannableString(strFinal)
            val color = GetThemeColor(R.attr.colorAccent)
            // The span starts at str.length + 1 to skip the newline. Example: "42.4\n▲1.25" is
            // colored from index 5 to its end at 10, covering only the change line.
            sb.setSpan(ForegroundColorSpan(color), str.length + 1, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sumStats.text = sb
        }
        if (tvStreakCount != null) {
            // Uses this app's own listening total unless the sum-study-goal preference is set or
            // forceAllPopStreak is true, in which case the SUM over all apps counts.
            val streakCountKey = if (!SettingsManager.userPreferences.getBoolean("pref_sumStudyGoal", false) && !forceAllPopStreak)
                StatisticsData.AppStatisticsIndex.values()[ZApplication.appNum]
            else
                StatisticsData.AppStatisticsIndex.SUM
            val minimumDuration = DatabaseManager.GetStudyDurationGoal()
            var currentStreak = 0
            var gapCount = 0
            var toleratedGaps = 1
            // checkedDay is the next day the streak expects a record for; it starts at today and
            // moves back one day per inner step.
            var checkedDay = DateTime(now.millis, DateTimeZone.forID("Asia/Tehran"))
            for (record in statistics) {
                // Records dated after the start of today are skipped; a record for today must
                // carry exactly today's start-of-day millis.
                if (record.date > now.millis)
                    continue
                val targetDayDate = DateTime(record.date, DateTimeZone.forID("Asia/Tehran")).toDateTime()
                val expectedDay = checkedDay.toDateTime()
                // Steps from the record's day gap down to 0. Example: today's record is short of
                // the goal and the two days before met it: today gives j=0 with no goal, gap 1
                // (tolerated); yesterday and the day before each give j=0 and count, so the streak
                // is 2 and blinks.
                for (j in DatabaseManager.RobustDayDiff(targetDayDate, expectedDay) downTo 0) {
                    // Only j == 0, meaning the record is on the expected day, can add to the
                    // streak; with j > 0 the days in between had no record.
                    if (j == 0 && record.getListen(streakCountKey) >= minimumDuration) {
                        currentStreak++
                        if (record.date == now.millis)
                            toleratedGaps = 0
                    } else {
                        // Each day that was missed, or fell short of the goal, counts as a gap.
                        // The loop stops once the gaps exceed toleratedGaps. toleratedGaps starts at 1 so
                        // an unfinished today is forgiven; it drops to 0 once today is done.
                        gapCount++
                        if (gapCount > toleratedGaps)
                            break
                    }
                    checkedDay = checkedDay.minusDays(1)
                }
            }
            // The streak is formatted in the app locale, so its digits follow that locale.
            val currentStreakStr = String.format(ZApplication.GetLocale(), "%d", currentStreak)
            tvStreakCount.text = currentStreakStr
            // The streak count blinks while it is positive but today's goal is still unmet
            // (toleratedGaps still 1), as a nudge to study today.
            if (currentStreak > 0 && toleratedGaps == 1) {
                val anim = AlphaAnimation(0.0f, 1.0f)
                anim.duration = 500
                anim.interpolator = AnticipateOvershootInterpolator()
                anim.repeatMode = Animation.REVERSE
                anim.repeatCount = Animation.INFINITE
                tvStreakCount.startAnimation(anim)
            } else {
                tvStreakCount.clearAnimation()
            }
        }
    }

    /**
     * Instance shortcut for the companion GetNetworkStat with this activity as context.
     */
    fun GetNetworkStat(): Boolean {
        return GetNetworkStat(this)
    }

    /**
     * The typeface is loaded from the asset once and cached in the companion, shared by all
     * instances; it is used only when the app language is Farsi, otherwise the system sans-serif
     * is returned.
     */
    fun GetFont(): Typeface {
        if (font == null)
            font = Typeface.createFromAsset(assets, "fonts/IRANSansMobile.ttf")
        return if (ZApplication.isFarsi()) font!! else Typeface.SANS_SERIF
    }

    /**
     * Builds a full-screen overlay for the caller to add to its own layout: a white layer at 70%
     * opacity, a centered ProgressBar and a hidden centered status text, found later by their ids.
     */
    fun GetProgressLayout(): RelativeLayout {
        val layout = RelativeLayout(this)
        layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT
            , ViewGroup.LayoutParams.MATCH_PARENT
        )
        val overlay = View(this)
        overlay.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlay.setBackgroundColor(ContextCompat.getColor(this, R.color.EELWhite))
        overlay.alpha = 0.7f
        overlay.id = R.id.prog_progOverlay
        layout.addView(overlay)
        val prog = ProgressBar(this)
        prog.id = R.id.prog_prog
        val rLayoutParam = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT)
        layout.addView(prog, rLayoutParam)
        val progressStatText = TextView(this)
        progressStatText.id = R.id.prog_progStat
        // 30 px side padding before scaling; ScaleParams below multiplies it by the x factor along
        // with the text size.
        progressStatText.setPadding(30, 0, 30, 0)
        progressStatText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.text_size_m))
        progressStatText.gravity = Gravity.CENTER
        progressStatText.visibility = View.GONE
        val progressStatParam = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        progressStatParam.addRule(RelativeLayout.CENTER_IN_PARENT)
        layout.addView(progressStatText, progressStatParam)
        ScaleParams(progressStatText, S_TEXT_SIZE or S_PADDING)
        return layout
    }

    /**
     * Picks ZApplication's y, x or mixed factor and scales it by 0.8. SF_AUTO and SF_M both use
     * the mixed factor: for example psm 1.5 gives 1.2.
     */
    @JvmOverloads
    fun GetTextScale(scaleFactor: Long = SF_AUTO): Float {
        val mx = ZApplication.psx
        val my = ZApplication.psy
        val mm = ZApplication.psm
        val scale = if (scaleFactor == SF_Y) my else if (scaleFactor == SF_X) mx else mm
        return scale * 0.8f
    }

    /**
     * The id must be in the current content view; a missing view gives null, which the non-null
     * View parameter does not accept.
     */
    fun ScaleParams(i: Int, scaleFlags: Long) {
        ScaleParams(findViewById<View>(i), scaleFlags)
    }

    @JvmOverloads
    fun ScaleParams(v: View, scaleFlags: Long, scaleFactor: Long = SF_AUTO) {
        var mx = ZApplication.psx
        var my = ZApplication.psy
        var mm = ZApplication.psm
        // A named scaleFactor makes all three factors equal. Example: SF_X with psx 1.2 makes mx,
        // my and mm 1.2; SF_AUTO leaves each factor as it was.
        if (scaleFactor == SF_X) {
            my = mx
            mm = my
        }
        if (scaleFactor == SF_Y) {
            mx = my
            mm = mx
        }
        if (scaleFactor == SF_M) {
            mx = mm
            my = mx
        }
        // Only positive sizes are scaled, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) stay as they
        // are. Example: height 48 with my 1.5 becomes 72.
        if (scaleFlags and S_HEIGHT > 0) {
            if (v.layoutParams.height > 0) v.layoutParams.height = (v.layoutParams.height * my).toInt()
        }
        if (scaleFlags and S_WIDTH > 0) {
            if (v.layoutParams.width > 0) v.layoutParams.width = (v.layoutParams.width * mx).toInt()
        }
        if (scaleFlags and S_HEIGHT_M > 0) {
            if (v.layoutParams.height > 0) v.layoutParams.height = (v.layoutParams.height * mm).toInt()
        }
        if (scaleFlags and S_WIDTH_M > 0) {
            if (v.layoutParams.width > 0) v.layoutParams.width = (v.layoutParams.width * mm).toInt()
        }
        // Vertical padding uses my and horizontal uses mx; relative padding keeps start/end so
        // right-to-left layouts stay mirrored.
        if (scaleFlags and S_PADDING > 0) {
            val paddingBottom = (v.paddingBottom * my).toInt()
            val paddingTop = (v.paddingTop * my).toInt()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && v.isPaddingRelative)
                v.setPaddingRelative((v.paddingStart * mx).toInt(), paddingTop, (v.paddingEnd * mx).toInt(), paddingBottom)
            else {
                val paddingRight = (v.paddingRight * mx).toInt()
                val paddingLeft = (v.paddingLeft * mx).toInt()
                v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            }
        }
        // Text sizes are multiplied by GetTextScale, which has the 0.8 factor in it. Example: 20
        // px with psm 1.25 stays 20 px; each branch also sets the font from GetFont.
        if (scaleFlags and S_TEXT_SIZE > 0) {
            if (v is TextView) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.textSize * GetTextScale(scaleFactor))
                v.typeface = GetFont()
            } else if (v is EditText) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.textSize * GetTextScale(scaleFactor))
                v.typeface = GetFont()
            } else if (v is TextInputLayout) {
                v.typeface = GetFont()
            } else if (v is Button) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.textSize * GetTextScale(scaleFactor))
                v.typeface = GetFont()
            } else if (v is ToggleButton) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.textSize * GetTextScale(scaleFactor))
                v.typeface = GetFont()
            } else if (v is RadioButton) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.textSize * GetTextScale(scaleFactor))
                v.typeface = GetFont()
            } else if (v is CircleProgressBar) {
                v.textSize = v.textSize * GetTextScale()
                v.bottomTextSize = v.bottomTextSize * GetTextScale(scaleFactor)
                v.font = GetFont()
            } else if (v is WordProgressBar) {
                v.textSize = v.textSize * GetTextScale()
                v.font = GetFont()
            } else if (v is WebView) {
                // The WebView's default font size is multiplied by ZApplication.desdpi over
                // ZApplication.dpi, then by the text scale, then halved, and cut to an Int.
                v.settings.defaultFontSize = (((v.settings.defaultFontSize * ZApplication.desdpi / ZApplication.dpi).toFloat() * GetTextScale()) / 2).toInt()
            }
        }
        if (scaleFlags and S_MARGIN > 0) {
            // S_MARGIN requires MarginLayoutParams; other layout params make this cast throw. The
            // fields are changed on the existing params object.
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = (params.bottomMargin * my).toInt()
            params.topMargin = (params.topMargin * my).toInt()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && params.isMarginRelative) {
                params.marginStart = (params.marginStart * mx).toInt()
                params.marginEnd = (params.marginEnd * mx).toInt()
            } else {
                params.rightMargin = (params.rightMargin * mx).toInt()
                params.leftMargin = (params.leftMargin * mx).toInt()
            }
        }
        // S_PRG_THCK requires v to be a CircleProgressBar; all three thicknesses use the mixed
        // factor.
        if (scaleFlags and S_PRG_THCK > 0) {
            (v as CircleProgressBar).progressThickness = v.progressThickness * mm
            v.progressBackgroundThickness = v.progressBackgroundThickness * mm
            v.progressBackgroundStrokeThickness = v.progressBackgroundStrokeThickness * mm
        }
    }

    /**
     * With minimumViolation the dialog cannot be cancelled and dismissing it ends the process.
     * noAutoDismiss keeps the dialog open after the update button starts the market intent.
     */
    fun ShowAppUpdateDialog(minimumViolation: Boolean, updateUrl: String) {
        val dialog = MaterialDialog(this)
            .message(if (minimumViolation) R.string.newVersionAvailableForcedUpdate else R.string.newVersionAvailable)
            .positiveButton(R.string.updateByMarket, null, {
                try {
                    // If no app handles the market link, a toast is shown and the dialog stays.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this@ZActivity, R.string.noMarket, Toast.LENGTH_LONG).show()
                }
            }).cancelable(!minimumViolation).noAutoDismiss()
        dialog.onDismiss {
            if (minimumViolation) {
                System.exit(0)
            }
        }

        if ("main" != ZApplication.MARKET_MYKET) {
            dialog.negativeButton(R.string.updateByApp, null, {
                UserAccountManager.UpdateApp(this@ZActivity, updateUrl)
            })
        }

        ConfigMaterialDialogComponents(dialog)
        dialog.show()
    }

    /**
     * Message.what carries the enum's ordinal, so BackgroundTaskProgressHandler decodes it with
     * the same enum. arg1 and arg2 default to 1; for PROGRESS they are progress and max.
     */
    fun SendBackgroundTaskProgressMessage(handler: Handler, what: BackgroundTaskMessageType, arg1: Int = 1, arg2: Int = 1) {
        val message = Message()
        message.what = what.ordinal
        message.arg1 = arg1
        message.arg2 = arg2
        handler.sendMessage(message)
    }

    /**
     * Any dialog still open is dismissed first. The new one cannot be cancelled; its cancel button
     * only interrupts the thread set by SetAndStartBackgroundTask, and the dialog stays until an
     * INTERRUPTED or DONE message reaches the handler.
     */
    fun ShowBackgroundTaskProgressDialog() {
        backgroundTaskProgressBar = ProgressBar(this)
        backgroundTaskProgressBar!!.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        backgroundTaskProgressBar!!.isIndeterminate = false
        backgroundTaskProgressDialog?.dismiss()
        backgroundTaskProgressDialog = MaterialDialog(this)
            .title(R.string.please_wait)
            .message(text = "")
            .cancelable(false).customView(
                view = backgroundTaskProgressBar)
            .negativeButton(R.string.cancel) { backgroundTask?.interrupt() }
            .noAutoDismiss()
        ConfigMaterialDialogComponents(backgroundTaskProgressDialog!!)
        backgroundTaskProgressDialog!!.show()
    }

    /**
     * Shared between ShowBackgroundTaskProgressDialog, SetAndStartBackgroundTask and
     * BackgroundTaskProgressHandler; the handler updates the bar and dismisses the dialog.
     */
    private var backgroundTaskProgressBar: ProgressBar? = null
    private var backgroundTaskProgressDialog: MaterialDialog? = null
    private var backgroundTask: Thread? = null
    private var backgroundTaskErrorOccured = false
    /**
     * Call after ShowBackgroundTaskProgressDialog, so progress messages find the bar and the
     * cancel button finds this thread.
     */
    fun SetAndStartBackgroundTask(thread: Thread) {
        backgroundTask = thread
        backgroundTask?.start()
    }

    /**
     * Runs each message on the handler's thread. ERROR only sets a flag, and DONE then shows
     * updateError or done; PROGRESS updates the bar; INTERRUPTED closes the dialog and shows
     * canceled.
     */
    val BackgroundTaskProgressHandler: (Message?) -> Unit = { msg ->
        if (msg != null) {
            if (msg.what == BackgroundTaskMessageType.DONE.ordinal) {
                backgroundTaskProgressDialog?.dismiss()
                backgroundTaskProgressDialog = null
                if (backgroundTaskErrorOccured) {
                    val dialog = MaterialDialog(this).message(R.string.updateError).positiveButton(R.string.ok)
                    ConfigMaterialDialogComponents(dialog)
                    dialog.show()
                } else {
                    val dialog = MaterialDialog(this).message(R.string.done).positiveButton(R.string.ok)
                    ConfigMaterialDialogComponents(dialog)
                    dialog.show()
                }
            } else if (msg.what == BackgroundTaskMessageType.ERROR.ordinal) {
                backgroundTaskErrorOccured = true
            } else if (msg.what == BackgroundTaskMessageType.PROGRESS.ordinal) {
                // Progress is set before max, both taken straight from the message.
                backgroundTaskProgressBar?.progress = msg.arg1
                backgroundTaskProgressBar?.max = msg.arg2
            } else if (msg.what == BackgroundTaskMessageType.INTERRUPTED.ordinal) {
                backgroundTaskProgressDialog?.dismiss()
                backgroundTaskProgressDialog = null
                val dialog = MaterialDialog(this).message(R.string.canceled).positiveButton(R.string.ok)
                ConfigMaterialDialogComponents(dialog)
                dialog.show()
            } else {
                ELog.Log("ERROR 12356489215838")
            }
        }
    }

    /**
     * Random per instance, so alertReceiver can tell whether this instance is the one that resumed
     * last.
     */
    private val alertReceiverId: Int = Random().nextInt()
    private val alertReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            //only the most recently resumed activity shows the alert
            if (alertReceiverId == latestAlertReceiverId) {
                // A HELP activity does not show alerts: it sends the same intent again after 2000
                // ms, repeating while it stays the latest, until another activity resumes and
                // takes it.
                if (activityType == ActivityType.HELP) {
                    Handler().postDelayed({
                        LocalBroadcastManager.getInstance(ZApplication.appContext).sendBroadcast(intent)
                    }, 2000)
                } else {
                    // The extra is an ordinal of PredefinedAlert, with NONE when missing; a value
                    // outside the enum's range would throw here.
                    val preDefined = PredefinedAlert.values()[intent.getIntExtra(ALERT_PREDEFINED, PredefinedAlert.NONE.ordinal)]
                    when (preDefined) {
                        PredefinedAlert.APP_UPDATE -> {
                            val url = intent.getStringExtra("updateUrl")
                            // These two extras arrive as strings through BroadCastAlert's extras
                            // list; only "1" counts as a forced update.
                            val minimumViolation = intent.getStringExtra("minimumViolation") == "1"
                            ShowAppUpdateDialog(minimumViolation, url)
                        }
                        PredefinedAlert.USER_RATING -> {
                            RatingDialog.ShowAskForRatingDialog(this@ZActivity)
                        }
                        PredefinedAlert.NONE -> {
                            val dialog = MaterialDialog(this@ZActivity)
                            val title = intent.getStringExtra(ALERT_TITLE)
                            val text = intent.getStringExtra(ALERT_TEXT)
                            val url = intent.getStringExtra(ALERT_URL)
                            val onSeenUrl = intent.getStringExtra(ALERT_ON_SEEN)
                            val forceClose = intent.getBooleanExtra(ALERT_FORCE_CLOSE, false)
                            // BroadCastAlert never sets this extra, so alerts it sends cannot be
                            // cancelled.
                            val isCancellable = intent.getBooleanExtra(ALERT_CANCELLABLE, false)
                            if (title != null && !title.isEmpty())
                                dialog.title(text = title)
                            if (text != null && !text.isEmpty())
                                dialog.message(text = text)
                            dialog.cancelable(isCancellable)
                            // Without a url the dialog has one button, Exit when forceClose is set
                            // and OK otherwise; with a url it offers Yes, which opens the link,
                            // and No.
                            if (url == null || url.isBlank()) {
                                dialog.positiveButton(if (forceClose) R.string.exit else R.string.ok)
                            } else {
                                dialog.positiveButton(R.string.yes, null, {
                                    try {
                                        val customTabsIntent = CustomTabsIntent.Builder().build()
                                        // NO_HISTORY keeps the opened tab off the back stack once
                                        // the user leaves it.
                                        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                        customTabsIntent.launchUrl(this@ZActivity, Uri.parse(url))
                                    } catch (e: Exception) {
                                        ELog.Log("** vc url erro***\n" + e.toString())
                                    }
                                }).negativeButton(R.string.no)
                            }
                            // The dismiss hook is added only when needed: it requests onSeenUrl
                            // with a GET, then ends the process if forceClose is set.
                            if ((onSeenUrl != null && !onSeenUrl.isBlank()) || forceClose) {
                                dialog.onDismiss {
                                    if (onSeenUrl != null && !onSeenUrl.isBlank()) {
                                        NetworkIO("message on seen", onSeenUrl, "GET").Start()
                                    }
                                    if (forceClose)
                                        System.exit(0)
                                }
                            }
                            ConfigMaterialDialogComponents(dialog)
                            dialog.show()
                        }
                    }
                }
            }
        }
    }

    companion object {
        enum class ActivityType {
            GENERAL,
            LAUNCHER,
            HELP
        }

        /**
         * The ordinal is sent as Message.what, so sender and BackgroundTaskProgressHandler must
         * use the same enum order.
         */
        enum class BackgroundTaskMessageType {
            DONE,
            PROGRESS,
            ERROR,
            INTERRUPTED
        }

        //broadcasts an alert that the most recently resumed activity shows in a dialog
        fun BroadCastAlert(
            title: String? = null,       //title of the alert
            text: String? = null,        //text to show
            url: String? = null,         //url to open
            onSeenUrl: String? = null,   //url requested when the alert is dismissed
            forceClose: Boolean = false,  //if forceClose is true, dismissing the alert exits the app
            predefinedAlert: PredefinedAlert = PredefinedAlert.NONE,
            extras: List<Pair<String, String>>? = null
        ) {
            // A predefined alert carries only its ordinal and the extras list, and the title, text
            // and URL arguments are ignored; a NONE alert carries the text fields, and extras are
            // ignored.
            val intent = Intent(ZApplication.ACTION_ALERT)
            if (predefinedAlert != PredefinedAlert.NONE) {
                intent.putExtra(ALERT_PREDEFINED, predefinedAlert.ordinal)
                if (extras != null)
                    for (i in extras)
                        intent.putExtra(i.first, i.second)
            } else {
                intent.putExtra(ALERT_TITLE, title)
                intent.putExtra(ALERT_TEXT, text)
                intent.putExtra(ALERT_URL, url)
                intent.putExtra(ALERT_ON_SEEN, onSeenUrl)
                intent.putExtra(ALERT_FORCE_CLOSE, forceClose)
            }
            LocalBroadcastManager.getInstance(ZApplication.appContext).sendBroadcast(intent)
        }

        /**
         * Turns DatabaseManager message types into alerts with a localized error title; any other
         * message type is ignored.
         */
        val BackgroundHandler: (Message?) -> Unit = { msg ->
            val defaultTitle = ZApplication.appLocaleContext.resources.getString(R.string.error)
            if (msg != null) {
                if (msg.what == DatabaseManager.MessageType.WP_DB_UPGRADE.ordinal) {
                    BroadCastAlert(title = defaultTitle, text = ZApplication.appLocaleContext.resources.getString(R.string.wordDbUpgrade))
                } else if (msg.what == DatabaseManager.MessageType.PROVIDER_RESPONSE_ERROR.ordinal) {
                    BroadCastAlert(title = defaultTitle, text = ZApplication.appLocaleContext.resources.getString(R.string.providerBadResponse))
                } else if (msg.what == DatabaseManager.MessageType.PROVIDER_VERSION_MISSMATCH.ordinal) {
                    // msg.obj must be a String or null; null shows "NA". Another type makes the
                    // cast throw.
                    val providerObj = (msg.obj as String?) ?: "NA"
                    BroadCastAlert(title = defaultTitle, text = ZApplication.appLocaleContext.resources.getString(R.string.providerVersionMissmatch, providerObj))
                } else if (msg.what == DatabaseManager.MessageType.PROVIDER_VERSION_MISSMATCH_FORCE_CLOSE.ordinal) {
                    val providerObj = (msg.obj as String?) ?: "NA"
                    // The force-close variant adds forceClose, so dismissing the alert ends the
                    // process.
                    BroadCastAlert(title = defaultTitle, text = ZApplication.appLocaleContext.resources.getString(R.string.providerVersionMissmatchForceCLose, providerObj), forceClose = true)
                }
            }
        }
        /**
         * One shared instance that wraps BackgroundHandler, kept for callers that do not create
         * their own.
         */
        val WeakBackgroundHandler: WeakReferenceHandler = WeakReferenceHandler(BackgroundHandler)
        //handler that keeps only a weak reference to its callback
        class WeakReferenceHandler(onMessage: (Message?) -> Unit) : Handler() {
            // Holds the callback weakly, so a handler with queued messages does not keep the
            // callback alive; if the callback has been collected, messages are dropped.
            val onMsg: WeakReference<(Message?) -> Unit>
            init {
                onMsg = WeakReference(onMessage)
            }
            override fun handleMessage(msg: Message?) {
                onMsg.get()?.invoke(msg)
            }
        }


        /**
         * Static form of GetThemeColor for callers that have only a Context; references are
         * resolved the same way.
         */
        fun GetThemeColor(context: Context, ThemeCol: Int): Int {
            val value = TypedValue()
            context.theme.resolveAttribute(ThemeCol, value, true)
            return value.data
        }

        enum class PredefinedAlert {
            NONE,           //not a predefined alert
            APP_UPDATE,
            USER_RATING
        }
        /**
         * Intent extra keys shared by BroadCastAlert and alertReceiver.
         */
        private val ALERT_TITLE = "title"
        private val ALERT_TEXT = "text"
        private val ALERT_URL = "url"
        private val ALERT_ON_SEEN = "on_seen"
        private val ALERT_FORCE_CLOSE = "force_close"
        private val ALERT_CANCELLABLE = "cancellable"
        private val ALERT_PREDEFINED = "pre_defined"
        private var visibleActivities = 0
        /**
         * Written by onResume and read by alertReceiver.
         */
        internal var latestAlertReceiverId = 0

        /**
         * Returns the (id, pack) pair from a WP_LEITNER_PACK message, or null for a null message,
         * another type, a null obj or a failed cast. Because of erasure the cast checks only that
         * obj is an android.util.Pair, not its element types.
         */
        fun ProcessGetWord(caller: Any, msg: Message?): Pair<WPId, DatabaseManager.Companion.WPLeitnerPack?>? {
            if (msg != null) {
                if (msg.what != DatabaseManager.MessageType.WP_LEITNER_PACK.ordinal) {
                    ELog.Log("${caller::class.java.simpleName} ProcessGetWord database manager return another message type: " + msg.what)
                } else {
                    var newWord: Pair<WPId, DatabaseManager.Companion.WPLeitnerPack?>? = null
                    var hasLoadParentFailed = false
                    if (msg.obj != null) {
                        try {
                            val wordPair = msg.obj as android.util.Pair<WPId, DatabaseManager.Companion.WPLeitnerPack?>
                            newWord = Pair(wordPair.first, wordPair.second)
                        } catch (e: Exception) {
                            hasLoadParentFailed = true
                            ELog.Log("***** ${caller::class.java.simpleName} ProcessGetCollection error ******")
                            ELog.Log(EelException.GetErrorInfo(e))
                        }
                    }
                    if (msg.obj == null || hasLoadParentFailed) {
                        ELog.Log("***** ${caller::class.java.simpleName} ProcessGetWord database return null or has error ******")
                        return null
                    } else return newWord
                }
            }
            return null
        }

        private var timeCompared = false
        fun CompareNtpTime() {
            if (timeCompared)
                return
            timeCompared = true
        }

        /**
         * Shared cache for GetFont, filled on first use.
         */
        private var font: Typeface? = null

        /**
         * Returns true only when an active network exists and reports connected; a null network or
         * any exception gives false.
         */
        fun GetNetworkStat(context: Context): Boolean {
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                val activeNetwork = (connectivityManager as ConnectivityManager).activeNetworkInfo
                if (activeNetwork != null && activeNetwork.isConnected)
                    return true
            } catch (e: Exception) {
            }

            return false
        }


        /**
         * The same values as Activity.RESULT_CANCELED (0), RESULT_OK (-1) and RESULT_FIRST_USER
         * (1).
         */
        val RESULT_CANCELED = 0
        var RESULT_OK = -1
            private set
        var RESULT_PENDING = 1
            private set
    }

    /**
     * -1 until SetTheme stores the chosen index; HELP activities never set it and never check it.
     */
    private var lastSelectedTheme = -1

    //scaling + positioning system
    val S_WIDTH = 1L
    /**
     * Bit flags for ScaleParams, combined with or; S_SIZE is 12, both mixed-factor size flags.
     */
    val S_HEIGHT = 2L
    val S_WIDTH_M = 4L
    val S_HEIGHT_M = 8L
    val S_SIZE = S_WIDTH_M or S_HEIGHT_M
    val S_TEXT_SIZE = 16L
    val S_PADDING = 32L
    val S_MARGIN = 64L
    val S_PRG_THCK = 128L

    /**
     * Scale-factor choices for ScaleParams and GetTextScale, compared with == rather than as bits:
     * SF_AUTO is 1, and SF_X, SF_Y and SF_M reuse the values 2, 4 and 8.
     */
    val SF_AUTO = 1L
    val SF_X = S_HEIGHT
    val SF_Y = S_WIDTH_M
    val SF_M = S_HEIGHT_M

}
