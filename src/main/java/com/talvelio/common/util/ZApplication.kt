/*
 * Holds process-wide app state and setup in the companion object of an Application subclass;
 * onCreate hands the context to Initialize. Initialize records the context, version, name and
 * package, installs the crash handler and Crashlytics, opens the log, applies the fixed locale,
 * computes a signature digest, starts and syncs the settings, database and download managers,
 * creates notification channels, and derives screen-scale factors against a 720x1134, 320 dpi
 * reference. Paired calls to StopActivityTransitionTimer and StartActivityTransitionTimer keep a
 * session counter and a delayed background flag. Most lateinit fields can only be read after
 * Initialize has run.
 */
package com.talvelio.common.util

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.manage.DownloadManager
import com.manage.SettingsManager
import com.talvelio.common.R
import io.fabric.sdk.android.Fabric
import java.security.MessageDigest
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class ZApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Initialize(this)
    }

    override fun onLowMemory() {
        ELog.Log("on low memory")
        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        ELog.Log("on trim memory $level")
        super.onTrimMemory(level)
    }

    companion object {

        /**
         * A later call with a different context object than the stored one runs the whole setup
         * again and replaces appContext.
         */
        private var initialized: Boolean = false
        /**
         * Reading any lateinit field before Initialize assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
        lateinit var appLocaleContext: Context
        lateinit var apkVersion: String
        lateinit var appName: String
        /**
         * Stays -1 until Initialize parses R.string.app_num; a non-numeric resource makes parseInt
         * throw out of Initialize.
         */
        var appNum: Int = -1
        private lateinit var packageName: String
        private var activityTransitionTimer: Timer? = null
        private var activityTransitionTimerTask: TimerTask? = null
        private var locale: Locale? = null
        /**
         * Only StopActivityTransitionTimer raises it and only StartActivityTransitionTimer lowers
         * it.
         */
        var numberOfActiveSessions = 0
            private set
        /**
         * Empty until CalcSg succeeds, then the Base64 text of a signature digest.
         */
        var sg: String = ""
        /**
         * Captured when the companion object loads, before Initialize installs EelException, so
         * the wrapper receives the earlier handler rather than itself.
         */
        private val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

        fun getPackageName(): String = packageName

        val MARKET_MAIN: String
        val MARKET_CAFE: String
        val MARKET_MYKET: String
        val CODE_EN: String
        val CODE_TEST: String
        val ACTION_SYNC: String
        val ACTION_ALERT: String
        val NOTIFICATION_ID_MEDIA_PLAYER: Int
        val NOTIFICATION_ID_DOWNLOAD: Int
        val NOTIFICATION_CHANNEL_MEDIA_PLAYER: String
        val NOTIFICATION_CHANNEL_DOWNLOAD: String
        val appCodeToName = hashMapOf(
                1 to "zapp",
                2 to "zoom",
                3 to "zbook"
        )

        init {
            appNum = -1
            MARKET_MAIN = "main"
            MARKET_CAFE = "cafe"
            MARKET_MYKET = "myket"
            CODE_EN = "en"
            CODE_TEST = "test"
            ACTION_SYNC = "com.talvelio.action.sync"
            ACTION_ALERT = "com.talvelio.action.alert"
            NOTIFICATION_ID_MEDIA_PLAYER = 1
            NOTIFICATION_ID_DOWNLOAD = 2
            NOTIFICATION_CHANNEL_MEDIA_PLAYER = "mediaPlayer"
            NOTIFICATION_CHANNEL_DOWNLOAD = "download"
        }

        /**
         * Reference design size and density; the ps* and ds* factors below divide by these values.
         */
        var despx = 720f
            private set
        var despy = 1134f
            private set
        var desdpi = 320
            private set

        var displayX: Int = 0  //current physical display resolution
        var displayY: Int = 0
        var dpi: Int = 0

        var psx: Float = 0F    //physical screen scale = physical screen resolution / desired physical screen resolution
        var psy: Float = 0F
        var psm: Float = 0F
        var dsx: Float = 0F    //screen density scale = desired screen density / physical screen density
        var dsy: Float = 0F
        var dsm: Float = 0F
        var density = 0f

        private var LOCALE_FARSI = "fa"

        var wentToBackgroundMayNeedUpdate: Boolean = true
        var isBackground: Boolean = true
        var isFarsi: Boolean = false
        /**
         * JvmName keeps these functions from clashing on the JVM with the property getters
         * isBackground() and isFarsi().
         */
        @JvmName("isBackgroundNow") fun isBackground() = isBackground
        @JvmName("isFarsiLocale") fun isFarsi() = isFarsi

        /**
         * Delay in milliseconds before the background task runs.
         */
        private var MAX_ACTIVITY_TRANSITION_TIME: Long = 1500

        fun Initialize(context: Context) {

            // Runs once per application object (in a process, once); later calls, including the one
            // from onCreate after an earlier call from a content provider, return at once.
            if (initialized && appContext === context)
                return

            initialized = true

            appContext = context

            try {
                // Any failure in the package lookup leaves apkVersion as an empty string rather
                // than unset.
                apkVersion = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
            } catch (e: Exception) {
                apkVersion = ""
            }

            appName = appContext.resources.getString(R.string.app_name)
            appNum = Integer.parseInt(appContext.resources.getString(R.string.app_num))
            packageName = appContext.packageName

            // Turns off persistent HTTP connections for the JDK URL connection classes in this
            // process.
            System.setProperty("http.keepAlive", "false")
            Thread.setDefaultUncaughtExceptionHandler(EelException(defaultUncaughtExceptionHandler));

            Fabric.with(
                    context,
                    Crashlytics.Builder()
                            .core(CrashlyticsCore.Builder()
                                    .disabled(false)
                                    .build())
                            .build())

            // The log is opened before the first ELog.Log call below.
            ELog.Open(appContext)
            appLocaleContext = SetLocale(appContext)

            ELog.Log("application started")
            ELog.Log("app name" + context.resources.getString(R.string.app_name))

            // CalcSg reads appContext, so it must follow that assignment.
            CalcSg()

            SettingsManager.Initialize(appContext)
            DatabaseManager.Initialize(appContext)
            DownloadManager.Initialize(appContext)
            CreateNotificationChannels(appContext)

            // Sync and OpenDatabases run only after all three managers have been initialized.
            SettingsManager.Sync()
            DatabaseManager.OpenDatabases()

            val deviceDisplay: Display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val statusBarResourceIdentifier = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            // Looks up the system dimen by name; a missing resource gives identifier 0 and a
            // height of 0.
            val statusBarHeight = if (statusBarResourceIdentifier > 0) context.resources.getDimensionPixelSize(statusBarResourceIdentifier) else 0
            val navigationBarResourceIdentifier = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            val navigationBarHeight = if (navigationBarResourceIdentifier > 0) context.resources.getDimensionPixelSize(navigationBarResourceIdentifier) else 0

            val metrics = DisplayMetrics()
            deviceDisplay.getMetrics(metrics)

            var displayWidth = metrics.widthPixels
            var displayHeight = metrics.heightPixels

            // Example: real height 1920, app height 1794 and a 126 px navigation bar give a
            // difference of 126, so a 72 px status bar is removed, leaving 1722; any other
            // difference keeps the height as is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                deviceDisplay.getRealMetrics(metrics)
                val realHeightDifference: Int = metrics.heightPixels - displayHeight
                if (realHeightDifference == 0 || realHeightDifference == navigationBarHeight)
                    displayHeight -= statusBarHeight
            } else {
                displayHeight -= statusBarHeight
            }

            // getRealMetrics overwrote metrics, so it is read again before taking dpi and density.
            deviceDisplay.getMetrics(metrics)
            dpi = metrics.densityDpi
            density = metrics.density
            // Taking the min and max makes displayX the short side and displayY the long side in
            // either orientation.
            displayX = Math.min(displayWidth, displayHeight)
            displayY = Math.max(displayWidth, displayHeight)
            // Example: a 1080x1722 screen gives psx 1080/720 = 1.5, psy 1722/1134 ≈ 1.52 and psm
            // 1.5.
            psx = displayX.toFloat() / despx
            psy = displayY.toFloat() / despy
            psm = Math.min(psx, psy)
            // Both axes use the same densityDpi, so dsx, dsy and dsm are equal; at 480 dpi each is
            // 320/480 ≈ 0.667.
            dsx = desdpi.toFloat() / metrics.densityDpi
            dsy = desdpi.toFloat() / metrics.densityDpi
            dsm = Math.min(dsx, dsy)
        }

        fun StartActivityTransitionTimer() {

            // The background flag is set at once, but the update flag only after the delay, and
            // only if no Stop call cancels the task first.
            if (--numberOfActiveSessions <= 0) {
                isBackground = true
                activityTransitionTimer = Timer()
                activityTransitionTimerTask = object : TimerTask() {
                    override fun run() {
                        ELog.Log("Application went to background")
                        wentToBackgroundMayNeedUpdate = true
                    }
                }

                // Each qualifying call makes a new Timer, which is the one Stop cancels.
                activityTransitionTimer?.schedule(activityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME)
            }
        }

        fun StopActivityTransitionTimer() {

            // Cancelling both the task and the timer stops a pending background report when
            // another session starts within the delay.
            numberOfActiveSessions++
            isBackground = false

            if (activityTransitionTimerTask != null) {
                activityTransitionTimerTask!!.cancel()
            }

            if (activityTransitionTimer != null) {
                activityTransitionTimer!!.cancel()
            }
        }

        fun GetLocale(): Locale {
            // The locale is built on the first call and cached; later calls return the same
            // instance.
            if (locale == null) {
                var languageCode = LOCALE_FARSI
                if (languageCode == "ru")
                    languageCode = LOCALE_FARSI

                // languageCode starts as LOCALE_FARSI here, so isFarsi becomes true.
                locale = Locale(languageCode.toLowerCase())
                isFarsi = languageCode == LOCALE_FARSI
            }

            return locale!!
        }

        fun SetLocale(c: Context): ContextWrapper {

            // Sets the JVM default locale as well as the configuration of the given context's
            // resources.
            val locale = GetLocale()
            val res = c.resources
            val config = res.configuration
            Locale.setDefault(locale)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(locale)
            } else {
                config.locale = locale
            }

            var context: Context = c
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLayoutDirection(locale)
                // From API 17, the configuration is applied to a new configuration context, which
                // is what gets wrapped and returned.
                context = c.createConfigurationContext(config)
            }
            context.resources.updateConfiguration(config, context.resources.displayMetrics)

            // Callers get a wrapper whose resources use the fixed locale; Initialize keeps it as
            // appLocaleContext.
            return ContextWrapper(context)
        }

        fun SetLocaleLegacy(context: Context) {
            // Updates the given context's resources in place; any Exception is logged and
            // swallowed.
            try {
                val locale = GetLocale()
                val res = context.resources
                val config = res.configuration
                Locale.setDefault(locale)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    config.setLocale(locale)
                } else {
                    config.locale = locale
                }

                config.setLayoutDirection(locale)
                context.resources.updateConfiguration(config, context.resources.displayMetrics)
            } catch (exception: Exception) {
                ELog.Log("*** set locale legacy failed ***")
                ELog.Log(EelException.GetErrorInfo(exception))
            }

        }

        fun CreateNotificationChannels(context: Context) {

            // Channels exist only from API 26; on older versions nothing is created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                val notificationManager = context.getSystemService(NotificationManager::class.java)

                var notificationChannel: NotificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_MEDIA_PLAYER, "Media Player", NotificationManager.IMPORTANCE_LOW)
                // Media player notifications show in full on the lock screen, while download
                // notifications use private visibility.
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(notificationChannel)

                notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_DOWNLOAD, "Download", NotificationManager.IMPORTANCE_LOW)
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }

        fun CalcSg() {

            try {
                val info = appContext.packageManager.getPackageInfo(
                        appContext.packageName,
                        PackageManager.GET_SIGNATURES)
                // Each signature overwrites sg, so sg ends up as the Base64 SHA digest of the last
                // signature listed.
                for (signature in info.signatures) {
                    signature.toByteArray()
                    val md = MessageDigest.getInstance("SHA")
                    md.update(signature.toByteArray())
                    sg = Base64.encodeToString(md.digest(), Base64.NO_WRAP)
                }
            } catch (e: Exception) {

            }
        }

        fun IsPackageExisted(targetPackage: String): Boolean {
            val pm = appContext.packageManager
            try {
                // Only NameNotFoundException maps to false; any other exception from the lookup
                // propagates to the caller.
                pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA)
            } catch (e: PackageManager.NameNotFoundException) {
                return false
            }

            return true
        }
    }
}
