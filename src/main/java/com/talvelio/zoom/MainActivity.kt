/*
 * Runs the app's main screen: a toolbar with streak and word-index counters, a navigation drawer,
 * a collection list, an inbox button and a delayed offer to resume the last study. onCreate builds
 * the views, starts the avatar fetch and creates a CollectionExplorerHelper. The helper's status
 * callback either reveals the content and calls InitSnackbar, or shows error controls that Retry
 * resets. onResume reloads recent collections, requests statistics (which come back as a Message
 * to GetStatisticsHandler) and checks the inbox. The drawer header, the avatar fetch and upload,
 * and InitSnackbar share state through the preference keys user_avatar_url, user_avatar_defined
 * and lastPlayerStatus.
 */
package com.talvelio.zoom

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.TypedArray
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.database.StatisticsData
import com.exception.ELog
import com.exception.EelException
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.manage.DatabaseManager
import com.manage.PurchaseManager
import com.manage.SettingsManager
import com.manage.UserAccountManager
import com.talvelio.common.AboutActivity
import com.talvelio.common.BackupActivity
import com.talvelio.common.ContactUsActivity
import com.talvelio.common.HelpActivity
import com.talvelio.common.InboxActivity
import com.talvelio.common.LeitnerActivity
import com.talvelio.common.PartActivity
import com.talvelio.common.PlayerActivity
import com.talvelio.common.PurchaseActivity
import com.talvelio.common.RatingDialog
import com.talvelio.common.SettingsActivity
import com.talvelio.common.StatisticsActivity
import com.talvelio.common.SupportActivity
import com.talvelio.common.util.CollectionExplorerHelper
import com.talvelio.common.util.CollectionExplorerHelper.CollectionExplorerStat
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.CustomDrawableSnackbar

import java.util.ArrayList

import org.json.JSONObject

class MainActivity : ZActivity() {

    /**
     * Request code passed with the image-pick intent in the drawer header and checked again in
     * onActivityResult.
     */
    private val GET_AVATAR = 23
    /**
     * Created in onCreate; onResume and Retry assume it exists, so it must not be used before
     * onCreate has run.
     */
    private lateinit var collectionExplorerHelper: CollectionExplorerHelper
    private lateinit var navButton: ImageButton
    /**
     * Set while a delayed snackbar is pending, so a second OK status within the 1000 ms delay does
     * not schedule a second snackbar.
     */
    var snackbarWillShow = false
    /**
     * Kept so onPause can dismiss the resume offer; it is null when none is showing.
     */
    var snackbar : CustomDrawableSnackbar? = null
    /**
     * Ignores a null message and logs any type other than STATISTICS_LIST. The obj cast to
     * ArrayList<StatisticsData> is unchecked, so the sender must put that list in obj.
     */
    private val GetStatisticsHandler: (Message?) -> Unit = { m: Message? ->
        m?.let {
            if (m.what == DatabaseManager.MessageType.STATISTICS_LIST.ordinal) {
                // Hands the list to CalculateWordIndexAndStreak together with both toolbar
                // counters, which must already have been assigned in onCreate.
                CalculateWordIndexAndStreak(
                    m.obj as ArrayList<StatisticsData>, wordIndex, streak)
            }
            else
                ELog.Log("Wrong message type for getting statistic type: " +
                        "${m.what}  ${this.javaClass.simpleName}")
        }
    }
    /**
     * Assigned in onCreate. Statistics are only requested from onResume, which runs after
     * onCreate, so they are set before any reply arrives.
     */
    private lateinit var wordIndex : TextView
    private lateinit var streak: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before any of the findViewById calls below.
        setContentView(R.layout.main_activity)
        InitializeDrawer()
        InitializeDrawerUserAvatar()
        InitializeToolbar()
        // The title is hidden so the toolbar's left slots can show the streak and word-index
        // counters.
        findViewById<View>(R.id.toolbar_title).visibility = View.GONE
        val toolbarLeftButton = findViewById<ImageButton>(R.id.toolbar_left_button)
        val toolbarLeftButton2 = findViewById<ImageButton>(R.id.toolbar_left_button2)
        toolbarLeftButton.setImageResource(R.drawable.streak)
        toolbarLeftButton2.visibility = View.VISIBLE
        toolbarLeftButton2.setImageResource(R.drawable.word_index)
        streak = findViewById(R.id.toolbar_left_text)
        wordIndex = findViewById(R.id.toolbar_left_text2)
        streak.visibility = View.VISIBLE
        wordIndex.visibility = View.VISIBLE
        streak.setTextColor(GetThemeColor(R.attr.ColorTertiary))
        wordIndex.setTextColor(GetThemeColor(R.attr.ColorWordIndex))
        // Placeholder text until GetStatisticsHandler receives the statistics list.
        wordIndex.text = "-"
        streak.text = "-"

        // In Farsi, both counters get an extra top padding of (1.5*6).toInt() = 9 pixels, which
        // ScaleParams then adjusts with S_PADDING.
        if (ZApplication.isFarsi()) {
            streak.setPadding(0, (1.5* 6).toInt(), 0, 0)
            wordIndex.setPadding(0, (1.5* 6).toInt(), 0, 0)
            ScaleParams(streak, S_PADDING)
            ScaleParams(wordIndex, S_PADDING)
        }
        // Each counter's help item is registered on both its icon and its text, so tapping either
        // view reaches the same help. The array passes both views of the pair.
        HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_STREAK, toolbarLeftButton, arrayOf( streak, toolbarLeftButton), 1.0f, HelpActivity.SHAPE_OVAL)
        HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_STREAK, streak, arrayOf( streak, toolbarLeftButton), 1.0f, HelpActivity.SHAPE_OVAL)
        HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_WORD_INDEX, toolbarLeftButton2, arrayOf( wordIndex, toolbarLeftButton2), 1.0f, HelpActivity.SHAPE_OVAL)
        HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_WORD_INDEX, wordIndex, arrayOf( wordIndex, toolbarLeftButton2), 1.0f, HelpActivity.SHAPE_OVAL)
        navButton = findViewById(R.id.toolbar_right_button)
        navButton.setImageResource(R.drawable.ic_menu)
        // Toggles the start drawer: it closes if open, otherwise it opens.
        navButton.setOnClickListener {
            if (findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(Gravity.START))
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
            else
                findViewById<DrawerLayout>(R.id.drawer).openDrawer(Gravity.START)
        }

        // The status callback decides what replaces the loading spinner. OK reveals baseLayout and
        // schedules the resume snackbar. A connection error shows a message with the retry button.
        // A bad response shows a message with the contact-us button but no retry. Any other status
        // leaves the spinner showing.
        collectionExplorerHelper = CollectionExplorerHelper(this,
            ZApplication.appNum,
            findViewById(R.id.collectionsRecyclerView),
            true){
            when(it){
                CollectionExplorerStat.OK -> {
                    findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    findViewById<CoordinatorLayout>(R.id.baseLayout).visibility = View.VISIBLE
                    InitSnackbar()
                }
                CollectionExplorerStat.ERROR_CONNECTION -> {
                    findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    findViewById<TextView>(R.id.error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.error).text = resources.getString(R.string.noServerConnection)
                    findViewById<ImageButton>(R.id.retry).visibility = View.VISIBLE
                }
                CollectionExplorerStat.ERROR_BAD_RESPONSE -> {
                    findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    findViewById<TextView>(R.id.error).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.error).text = resources.getString(R.string.serverBadResponse)
                    findViewById<Button>(R.id.contactUs).visibility = View.VISIBLE
                }
                else -> {}
            }
        }
        // Starts the preview load; the spinner stays visible until the callback above reports a
        // status.
        collectionExplorerHelper.InitCollectionPreview()

        ScaleParams(findViewById<LinearLayout>(R.id.navigationLay), S_HEIGHT)
        ScaleParams(findViewById<TextView>(R.id.error), S_PADDING or S_TEXT_SIZE)
        ScaleParams(findViewById<Button>(R.id.contactUs), S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(findViewById<ImageButton>(R.id.retry), S_SIZE)
        // The inventory check runs 1500 ms later on this thread's looper, after the first screen
        // work is done.
        Handler().postDelayed({ PurchaseManager.CheckInventory() }, 1500)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so changes made in other screens show up when returning here.
        collectionExplorerHelper.InitRecentCollections()
        // The reply is delivered as a Message through ZActivity's WeakReferenceHandler to
        // GetStatisticsHandler.
        DatabaseManager.GetAllStatistics(ZActivity.Companion.WeakReferenceHandler(GetStatisticsHandler))
        // The answer can arrive after the activity has started finishing, so the callback returns
        // early then. Otherwise it picks the icon and shakes it only when unseen items exist.
        InboxActivity.isUnseenAvailable(this) { unseen ->
            if (isFinishing)
                return@isUnseenAvailable
            findViewById<ImageButton>(R.id.inbox).setImageResource(
                    if (unseen) R.drawable.inbox_unseen else R.drawable.inbox)
            if (unseen) {
                val ani = AnimationUtils.loadAnimation(this, R.anim.shake)
                findViewById<View>(R.id.inbox).startAnimation(ani)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Dismisses and drops the resume offer. It reappears only if InitSnackbar runs again and
        // lastPlayerStatus still holds a value it can parse.
        snackbar?.dismiss()
        snackbar = null
    }

    /**
     * Back first closes an open drawer; the activity is only left when the drawer is already
     * closed.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
        } else
            super.onBackPressed()
    }

    /**
     * The View parameter lets a layout onClick call this. It restores the loading state, hides
     * both error controls and reruns both loads, so the status callback in onCreate decides the
     * outcome again.
     */
    fun Retry(v: View){
        findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.error).visibility = View.GONE
        findViewById<ImageButton>(R.id.retry).visibility = View.GONE
        findViewById<Button>(R.id.contactUs).visibility = View.GONE
        collectionExplorerHelper.InitCollectionPreview()
        collectionExplorerHelper.InitRecentCollections()
    }

    /**
     * Vertical list whose rows come from DrawerAdapter.
     */
    private fun InitializeDrawer() {
        findViewById<RecyclerView>(R.id.drawerList).layoutManager =
            LinearLayoutManager(
                applicationContext,
                RecyclerView.VERTICAL,
                false)
        val adapter = DrawerAdapter(this)
        findViewById<RecyclerView>(R.id.drawerList).adapter = adapter
    }

    private fun InitializeDrawerUserAvatar(){
            // Captured before the request so the drawer is redrawn only when the server returns a
            // different URL.
            val prevUrl = SettingsManager.appPreferences.getString("user_avatar_url", "") ?: ""
            // Saves the server's hasAvatar flag and url when stat is true. A false stat leaves the
            // preferences unchanged. A JSON error is logged with the raw body, and a failed
            // request is ignored without notice.
            NetworkIO(
                "geting avatar",
                    "avatar.php",
                    "GET",
                    returnType = NetworkIO.RETURN_BYTE_ARRAY,
                    onFinish = { status: Boolean, rs: ByteArray ->
                        if (status) {
                            try {
                                val response = JSONObject(String(rs))
                                if (response.getBoolean("stat")) {
                                    SettingsManager.appPreferences.edit()
                                        .putBoolean("user_avatar_defined",
                                                response.getBoolean("hasAvatar")).commit()
                                    SettingsManager.appPreferences.edit().putString("user_avatar_url",
                                            response.getString("url")).commit()
                                    if (prevUrl != response.getString("url"))
                                        findViewById<RecyclerView>(R.id.drawerList).adapter?.notifyDataSetChanged()
                                }
                            } catch (e: Exception) {
                                ELog.Log("*** getting avatar response json error ***")
                                ELog.Log(String(rs))
                            }
                        }
                    }
            ).Start()
    }

    /**
     * Adapter position 0 is the user header. Positions 1 to n map to index position-1 of the
     * drawer_strs and drawer_imgs arrays, and a string entry that is not a resource is drawn as a
     * divider.
     */
    class DrawerAdapter(private val act : MainActivity) : RecyclerView.Adapter<ViewHolder>() {

        private val imgs: IntArray
        private val txts: IntArray

        /**
         * getResourceId returns -1 for entries that are not resources, and the bind code uses -1
         * to choose divider rows and rows without an icon.
         */
        init {
            val drawerImgs: TypedArray = act.resources.obtainTypedArray(R.array.drawer_imgs)
            val drawerStrs: TypedArray = act.resources.obtainTypedArray(R.array.drawer_strs)
            imgs = IntArray(drawerImgs.length())
            for (i in imgs.indices)
                imgs[i] = drawerImgs.getResourceId(i, -1)

            txts = IntArray(drawerStrs.length())
            for (i in txts.indices)
                txts[i] = drawerStrs.getResourceId(i, -1)
        }


        /**
         * View type 0 is the header and 1 is any drawer row; onCreateViewHolder inflates a layout
         * by this value.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position == 0) 0
            else 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return if(viewType == 0){
                val itemView = act.layoutInflater.inflate(R.layout.drawer_header, parent, false)
                HeaderHolder(itemView)
            } else {
                val itemView = act.layoutInflater.inflate(R.layout.drawer_child, parent, false)
                ItemHolder(itemView)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if(position == 0){
                val headerHolder = holder as HeaderHolder
                headerHolder.image.setOnClickListener{
                    // Picks an image from external media; the result comes back to the activity's
                    // onActivityResult under GET_AVATAR.
                    val intent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    act.startActivityForResult(intent, act.GET_AVATAR)
                }
                val url = SettingsManager.appPreferences.getString("user_avatar_url", "") ?: ""
                // The avatar is centre-cropped and then cut to a circle. The placeholder is loaded
                // as a thumbnail with the same transform and shows until the URL loads.
                val transfo = MultiTransformation(CenterCrop(), CircleCrop())
                Glide.with(act)
                    .load(url)
                    .apply(RequestOptions().transform(transfo))
                    .thumbnail(Glide.with(act)
                        .load(R.drawable.placeholder_profile)
                        .apply( RequestOptions().transform(transfo)))
                    .into(headerHolder.image)

                // The upload prompt is cleared once an avatar is defined and shown otherwise. The
                // avatar fetch and upload set this flag.
                if(SettingsManager.appPreferences.getBoolean("user_avatar_defined", false))
                    headerHolder.upload_notification.text = ""
                else
                    headerHolder.upload_notification.setText(R.string.uploadAvatarMessage)
                headerHolder.username.text = UserAccountManager.GetUserInfo().username
                headerHolder.user_email.text = UserAccountManager.GetUserInfo().email
            } else {
                val itemHolder = holder as ItemHolder
                // Shifts past the header to an array index: adapter position 3 reads txts[2] and
                // imgs[2].
                val position = position - 1 //skip header
                if (txts[position] != -1) {
                    itemHolder.text.setText(txts[position])
                    itemHolder.text.typeface = act.GetFont()
                    itemHolder.text.visibility = View.VISIBLE
                    // imgs may have fewer entries than txts, so an index outside it or a -1 entry
                    // hides the icon.
                    if (position < imgs.size && imgs[position] != -1) {
                        itemHolder.icon.setImageResource(imgs[position])
                        itemHolder.icon.visibility = View.VISIBLE
                    } else {
                        itemHolder.icon.visibility = View.GONE
                    }
                    itemHolder.divider.visibility = View.GONE
                    itemHolder.root.isEnabled = true
                    // The listener captures the shifted array index, which is what onItemClick
                    // expects.
                    itemHolder.root.setOnClickListener{ onItemClick(position) }
                } else {
                    // Divider rows are disabled and their listener removed because a recycled
                    // holder could still carry a previous row's click listener.
                    itemHolder.divider.visibility = View.VISIBLE
                    itemHolder.text.visibility = View.GONE
                    itemHolder.icon.visibility = View.GONE
                    itemHolder.root.isEnabled = false
                    itemHolder.root.setOnClickListener(null)
                }
            }

        }

        override fun getItemCount(): Int {
            // For example, 10 drawer strings give 11 rows.
            return txts.size + 1 //+1 for header
        }


        class HeaderHolder(var root: View) : ViewHolder(root) {
            val image: ImageView = root.findViewById(R.id.user_picture)
            val upload_notification: TextView = root.findViewById(R.id.uploadAvatarMessage)
            var username : TextView = root.findViewById(R.id.username)
            var user_email: TextView = root.findViewById(R.id.user_email)

        }

        class ItemHolder(var root: View) : ViewHolder(root) {
            var icon: ImageView = root.findViewById(R.id.item_icon)
            var text: TextView = root.findViewById(R.id.item_text)
            var divider: View = root.findViewById(R.id.item_divider)
        }

        /**
         * Dispatches on the string resource ID at the array index, not on the position, so the
         * array order can change freely. An ID not listed here does nothing.
         */
        fun onItemClick(pos : Int) {
            when (txts[pos]) {
                R.string.settings -> {
                    val myIntent = Intent(act, SettingsActivity::class.java)
                    act.startActivity(myIntent)
                }
                R.string.about ->{
                    val myIntent = Intent(act, AboutActivity::class.java)
                    act.startActivity(myIntent)
                }
                R.string.share -> {
                    // Picks the store link by comparing against ZApplication's market constants,
                    // then fills the share_message format with a video URL, the app title and that
                    // link. Any exception is swallowed, so a failed share gives no feedback.
                    try {
                        var link: String
                        when {
                            "main" == ZApplication.MARKET_CAFE -> {
                                link = act.getString(R.string.appLinkCafe)
                            }
                            "main" == ZApplication.MARKET_MYKET -> {
                                link = act.getString(R.string.appLinkMyket)
                            }
                            else -> {
                                link = act.getString(R.string.appLinkGoogle)
                            }
                        }
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.app_title))
                        intent.putExtra(
                            Intent.EXTRA_TEXT, act.getString(R.string.share_message, "https://www.aparat.com/v/sample", act.getString(R.string.app_title), link))
                        act.startActivity(Intent.createChooser(intent, "choose one"))
                    } catch (e: Exception) {
                    }
                }
                R.string.logout ->{
                    // Asks for confirmation. Yes clears the local databases before
                    // UserAccountManager.Logout runs; No only closes the dialog.
                    val dia = MaterialDialog(act)
                        .message(R.string.logoutMessage)
                        .negativeButton(R.string.no)
                        .positiveButton(R.string.yes) {
                            DatabaseManager.ClearDatabases()
                            UserAccountManager.Logout()
                        }
                    // The dialog is styled by the activity before it is shown.
                    act.ConfigMaterialDialogComponents(dia)
                    dia.show()
                }
                R.string.instagram_channel -> {
                    // First targets the app package named in setPackage. If that app is missing,
                    // startActivity throws ActivityNotFoundException and the web address opens
                    // instead.
                    val uri = Uri.parse("http://instagram.com/_u/sample_channel")
                    val likeIng = Intent(Intent.ACTION_VIEW, uri)
                    likeIng.setPackage("com.instagram.android")
                    try {
                        act.startActivity(likeIng)
                    } catch (e: android.content.ActivityNotFoundException) {
                        act.startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/sample_channel")))
                    }
                }
                R.string.telegram_channel -> {
                    // The custom-scheme link opens the installed app. When nothing handles it, the
                    // https address is opened instead.
                    val uri = Uri.parse("tg://resolve?domain=sample_channel")
                    val likeIng = Intent(Intent.ACTION_VIEW, uri)
                    try {
                        act.startActivity(likeIng)
                    } catch (e: ActivityNotFoundException) {
                        act.startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://t.me/sample_channel")))
                    }
                }
                R.string.support -> {
                    val myIntent = Intent(act, SupportActivity::class.java)
                    act.startActivity(myIntent)
                }
                R.string.plans -> {
                    val myIntent = Intent(act, PurchaseActivity::class.java)
                    act.startActivity(myIntent)
                }
                R.string.rate_us ->{
                    RatingDialog.ShowRatingDialog(act, ZApplication.appNum)
                }
                R.string.backup_manager -> {
                    val myIntent = Intent(act, BackupActivity::class.java)
                    act.startActivity(myIntent)
                }
            }
        }


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, selectedImage: Intent?) {
        super.onActivityResult(requestCode, resultCode, selectedImage)
        // Only a successful pick for GET_AVATAR that returns an intent is handled; any other
        // result is only passed to super.
        if (requestCode == GET_AVATAR && resultCode == ZActivity.RESULT_OK && selectedImage != null) {
            try {
                val data = selectedImage.data
                // A null URI makes data!! throw. The outer catch logs it and shows the error
                // toast, as it does when opening the stream fails.
                val stream = contentResolver.openInputStream(data!!)
                val type = contentResolver.getType(data)
                val mimeType = MimeTypeMap.getSingleton()
                // The extension is looked up from the content's MIME type and sent with the stream
                // as a Pair.
                val ext = mimeType.getExtensionFromMimeType(type)
                // On stat true, stores the new URL, marks the avatar as defined and redraws the
                // drawer header. A false stat changes nothing and shows no toast. A failed request
                // or unparseable reply shows "Upload failed".
                NetworkIO(
                        "Avatar uploading",
                        "avatar.php",
                        "POST",
                        returnType = NetworkIO.RETURN_BYTE_ARRAY,
                        onFinish = { status: Boolean, rs: ByteArray ->
                            if (status) {
                                try {
                                    val response = JSONObject(String(rs))
                                    if (response.getBoolean("stat")) {
                                        SettingsManager.appPreferences.edit().putString("user_avatar_url",
                                                response.getString("url")).commit()
                                        SettingsManager.appPreferences.edit().putBoolean("user_avatar_defined",
                                                true).commit()
                                        findViewById<RecyclerView>(R.id.drawerList).adapter?.notifyDataSetChanged()
                                    }
                                } catch (e: Exception) {
                                    Toast.makeText(this, "Upload failed", Toast.LENGTH_LONG).show()
                                    ELog.Log("*** upload avatar response json error ***")
                                    ELog.Log(String(rs))
                                    ELog.Log(EelException.GetErrorInfo(e))
                                }
                            }
                            else{
                                Toast.makeText(this, "Upload failed", Toast.LENGTH_LONG).show()
                            }
                        },
                        stream = Pair(stream, ext)
                ).Start()
            }
                    catch (e: Exception){
                        ELog.Log("*** avatar upload eror ***")
                        ELog.Log(EelException.GetErrorInfo(e))
                        Toast.makeText(this, "error on uploading avatar", Toast.LENGTH_LONG).show()
                    }
        }
    }

    /**
     * This and the following View-taking methods are click targets that each open one screen.
     */
    fun ContactUs(v : View){
        val myIntent= Intent(this, ContactUsActivity::class.java)
        startActivity(myIntent)
    }

    /**
     * Opens the discussion site in a Custom Tab with default styling.
     */
    fun Discourse(v : View){
        val builder = CustomTabsIntent.Builder()
        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(this, Uri.parse("https://talk.example"))
    }

    fun Support(v : View){
        val myIntent= Intent(this, SupportActivity::class.java)
        startActivity(myIntent)
    }

    fun Inbox(v : View){
        val myIntent= Intent(this, InboxActivity::class.java)
        startActivity(myIntent)
    }

    fun Statistics(v : View){
        val myIntent= Intent(this, StatisticsActivity::class.java)
        startActivity(myIntent)
    }

    fun Leitner(v : View){
        val myIntent= Intent(this, LeitnerActivity::class.java)
        startActivity(myIntent)
    }

    /**
     * Reads the stored lastPlayerStatus JSON (appNum, collectionId, partInd array, lessonName) and
     * offers to resume it after one second. An empty, missing or malformed value throws, and the
     * catch clears the key.
     */
    fun InitSnackbar(){
        try {
            val data = JSONObject(SettingsManager.appPreferences.getString("lastPlayerStatus", ""))
            val appNum = data.getInt("appNum")
            val collectionId = data.getInt("collectionId")
            val partInd = data.getJSONArray("partInd")
            val inds  = IntArray(partInd.length())
            for (i in inds.indices)
                inds[i] = partInd.getInt(i)
            val lesson = data.getString("lessonName")

            val txt = resources.getString(R.string.lastStudy) + "\n" + lesson
            val spannable = SpannableString(txt)
            // The span covers only the lastStudy label, which is drawn at 80% size above the
            // full-size lesson name.
            spannable.setSpan(RelativeSizeSpan(0.8f), 0, resources.getString(R.string.lastStudy).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (!snackbarWillShow) {
                snackbarWillShow = true
                Handler().postDelayed(object: Runnable{
                    @SuppressLint("RestrictedApi")
                    override fun run() {
                        snackbarWillShow = false
                        // Skips showing if the activity began finishing during the 1000 ms delay;
                        // snackbarWillShow is cleared first, so a later call can schedule again.
                        if (!isFinishing) {
                            snackbar = CustomDrawableSnackbar
                                    .make(this@MainActivity, findViewById(R.id.baseLayout), BaseTransientBottomBar.LENGTH_INDEFINITE, R.layout.drawable_snack)
                                    .setText(spannable)
                                    .setAction {
                                        // one PartActivity per level of the part path, then the player on top
                                        val intents = Array<Intent?>(inds.size  + 1) { null}
                                        // For inds = [2, 5] this builds three intents:
                                        // PartActivity with partInd [], PartActivity with [2], and
                                        // PlayerActivity with the full path in a bundle.
                                        // startActivities stacks them, so Back from the player
                                        // walks up through the parts.
                                        for (i in intents.indices){
                                            val intent = Intent(this@MainActivity, if(i < inds.size) PartActivity::class.java else PlayerActivity::class.java)
                                            intent.putExtra("appNum", appNum)
                                            intent.putExtra("collectionId", collectionId)
                                            if( i == inds.size) {
                                                val bundle = Bundle()
                                                bundle.putSerializable("partInd", arrayOf(inds))
                                                intent.putExtras(bundle)
                                            }else {
                                                intent.putExtra("partInd", inds.sliceArray(0 until i))
                                            }
                                            intents[i] = intent
                                        }
                                        this@MainActivity.startActivities(intents)
                                    }
                            snackbar?.view?.setBackgroundColor(GetThemeColor(R.attr.ColorBarsTrans))
                            snackbar?.show()
                            // The stored status is cleared once shown, so each saved position is
                            // offered only once.
                            SettingsManager.appPreferences.edit().putString("lastPlayerStatus", "").commit()
                        }
                    }
                }, 1000)
            }
        }
        catch (e : Exception){
            // Clears an unreadable value so it is not parsed again on the next OK status.
            SettingsManager.appPreferences.edit().putString("lastPlayerStatus", "").commit()
        }
    }

}
