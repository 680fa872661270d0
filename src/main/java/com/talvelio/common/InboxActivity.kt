package com.talvelio.common

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.exception.ELog
import com.exception.EelException
import com.manage.SettingsManager
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.SolarCalendar
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import java.io.StringReader
import java.lang.ref.WeakReference
import java.util.Locale

import kotlin.text.Charsets

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Shows the inbox messages received from the server.
 */

class InboxActivity : ZActivity(ToolbarStat.SHOW_TOOLBAR){

    private lateinit var pagerAdapter : ScreenSlidePagerAdapter
    private lateinit var pager: ViewPager
    private lateinit var serverProblem : TextView

    private val NUM_PAGES = 2

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        /*----- activity layout creation -----*/
        val layout = LinearLayout(this)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        layout.layoutParams = layoutParams
        layout.orientation = LinearLayout.VERTICAL

        // add toolbar to the layout from an XML template
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val toolbar : View = inflater.inflate(R.layout.toolbar, layout, false)
        toolbar.setId(R.id.toolbar)
        layout.addView(toolbar)

        // add a body to the layout
        val body = RelativeLayout(this)
        body.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)

        // add a pager to the layout, it ignores touch so pages change only from code
        pager = object : ViewPager(this@InboxActivity) {
            // Returning false from both touch methods disables swiping, so only setCurrentItem,
            // called from item clicks and back, changes the page.
            override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
                return false
            }

            override fun onTouchEvent(event: MotionEvent): Boolean {
                return false
            }
        }
        pager.id = R.id.default_pager
        // ViewPager raises any limit below 1 to 1, so the detail page is still created next to the
        // list.
        pager.offscreenPageLimit = 0
        pager.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        pagerAdapter = ScreenSlidePagerAdapter(this)
        pager.adapter = pagerAdapter
        body.addView(pager)

        // add the no connection message to the layout, it will initially be hidden
        serverProblem = TextView(this)
        serverProblem.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        serverProblem.gravity = Gravity.CENTER
        serverProblem.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_m))
        serverProblem.text = resources.getString(R.string.noConnection)
        ScaleParams(serverProblem, S_TEXT_SIZE)
        body.addView(serverProblem)

        layout.addView(body)
        setContentView(layout)

        InitializeToolbar() // initialize toolbar
        findViewById<TextView>(R.id.toolbar_title).text = resources.getString(R.string.inbox)
        findViewById<View>(R.id.toolbar_right_button).visibility = View.INVISIBLE

        // set the back button
        val back = findViewById<ImageButton>(R.id.toolbar_left_button)
        back.setImageResource(R.drawable.ic_back)
        back.setOnClickListener { onBackPressed() }

        GetInbox(WeakReference(this))
        ManageVisibility()
    }

    override fun onBackPressed() {
        // Back first returns from the detail page to the list and only finishes the activity on
        // page 0.
        if(pager.currentItem != 0)
            pager.setCurrentItem(pager.currentItem - 1, true)
        else
            super.onBackPressed()
    }

    // show or hide views properly based on the current condition
    private fun ManageVisibility(){
        // On a connection error the pager is made INVISIBLE rather than GONE, so it keeps its
        // layout while the message covers the body.
        if (serverConnectionProblem) {
            pager.visibility = View.INVISIBLE
            serverProblem.visibility = View.VISIBLE
        }
        else {
            pager.visibility = View.VISIBLE
            serverProblem.visibility = View.GONE
        }
    }

    private class ScreenSlidePagerAdapter internal constructor(private val act: InboxActivity) : PagerAdapter() {
        private lateinit var adapter : InboxListAdapter

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(act)
            val layout : ViewGroup
            when (position) {
                0 -> layout = GetInboxList(inflater, collection)
                else // 1 - detail page
                    -> layout = GetInboxDetail(inflater, collection)
            }
            collection.addView(layout)
            return layout
        }

        override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
            collection.removeView(view as View)
        }

        override fun getCount(): Int {
            return act.NUM_PAGES
        }

        /**
         * Creates the detail page which contains selected item details
         * @param inflater layout inflater object to load xml template
         * @param group the pager group
         * @return the created page
         */
        private fun GetInboxDetail(inflater: LayoutInflater, group: ViewGroup): ViewGroup{
            val layout = inflater.inflate(R.layout.inbox_detail_page, group, false) as LinearLayout

            // get the views in the layout
            val title = layout.findViewById<TextView>(R.id.title)
            val msg = layout.findViewById<WebView>(R.id.web)
            val divider = layout.findViewById<View>(R.id.divider)

            // set a default font size for the web view
            val settings = msg.settings
            settings.defaultFontSize = act.resources.getDimension(R.dimen.text_size_m).toInt()

            act.ScaleParams(layout, act.S_PADDING)
            act.ScaleParams(title, act.S_TEXT_SIZE)
            act.ScaleParams(divider, act.S_MARGIN)
            act.ScaleParams(msg, act.S_TEXT_SIZE)

            msg.setBackgroundColor(0x00000000)
            // The mask keeps only the RGB bytes of the theme colour, because CSS #RRGGBB has no
            // alpha. Example: 0xFF336699 becomes #336699.
            val color = String.format(Locale.ENGLISH, "#%06X", 0xFFFFFF and act.GetThemeColor(android.R.attr.textColor))
            val colorAccent = String.format(Locale.ENGLISH, "#%06X", 0xFFFFFF and act.GetThemeColor(R.attr.colorAccent))

            // This guard leaves the detail page blank when the pager builds page 1 before any item
            // exists or after ResetInbox emptied the list.
            if(inbox.size > selectedItem) {
                title.text = inbox[selectedItem].title
                msg.loadDataWithBaseURL(null, "<html><head><style>\n" +
                        ".image {border: 0;  display: block;  position: relative;  border-radius: 5px;  text-align: center;  margin-left: auto;  margin-right: auto;}\n" +
                        "img { max-width:90%; margin-left: auto;  margin-right: auto;}\n" +
                        "img + em {display: block; font-weight: 500; font-style: normal !important; margin-top: 10px;}\n" +
                        ".image img { max-width:90%; }\n" +
                        "img + em {display: block; font-weight: 500; font-style: normal !important; margin-top: 10px;}\n" +
                        " a{color: " + colorAccent + "}" +
                        "@font-face {font-family: IRANSansMobile;" +
                        "src: url(\"file:///android_asset/fonts/IRANSansMobile.ttf\")}</style></head><body style=\"font-family: " +
                        "IRANSansMobile; color: " + color + "; direction: rtl;\">" + inbox[selectedItem].msg + "</body></html>", "text/html", "utf-8", null)
            }

            return layout
        }

        /**
         * Creates the first page of inbox list
         * @param inflater layout inflater object to load xml template
         * @param group the pager group
         * @return the created page
         */
        private fun GetInboxList(inflater: LayoutInflater, group: ViewGroup): ViewGroup{
            val layout = LinearLayout(act)
            layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layout.orientation = LinearLayout.VERTICAL
            val items = RecyclerView(act)
            items.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            items.id = android.R.id.list
            items.layoutManager = LinearLayoutManager(act, LinearLayoutManager.VERTICAL, false)
            items.setOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // get more data from the server if the list has reached its end
                    if (!recyclerView.canScrollVertically(1)) {
                        // When the list cannot scroll down any further, another fetch is
                        // attempted. GetInbox's own guards decide whether a request is actually
                        // sent.
                        GetInbox(WeakReference(act))
                    }
                }
            })

            adapter = InboxListAdapter(act)
            items.adapter = adapter

            layout.addView(items)

            return layout
        }

        override fun getItemPosition(`object`: Any): Int {
            // refresh all pages when data set changed
            return POSITION_NONE
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        class InboxListAdapter (private val act : InboxActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            var VIEW_TYPE_ITEM = 0
                private set
            val VIEW_TYPE_LOADING = 1

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val viewHolder: RecyclerView.ViewHolder

                // inflate or create the view for display based on view type
                if (viewType == VIEW_TYPE_ITEM) {
                    // regular inbox item view
                    val itemView = act.layoutInflater.inflate(R.layout.inbox_list_child, parent, false)
                    viewHolder = ItemHolder(itemView)
                    act.ScaleParams(viewHolder.root, act.S_PADDING)
                    act.ScaleParams(viewHolder.date, act.S_PADDING or act.S_TEXT_SIZE)
                    act.ScaleParams(viewHolder.title, act.S_TEXT_SIZE)
                    act.ScaleParams(viewHolder.msg, act.S_TEXT_SIZE)
                }
                else {
                    // loading or empty inbox view
                    val layout = RelativeLayout(act)
                    layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    layout.setPadding(0, 20, 0, 20)

                    val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                    params.addRule(RelativeLayout.CENTER_IN_PARENT)
                    // This choice is made when the holder is created, not when it is bound, so a
                    // loading holder keeps its spinner or empty text even if noMoreData changes
                    // later.
                    if(noMoreData && inbox.size == 0){
                        // show an empty view if the inbox is empty
                        val empty = TextView(act)
                        empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.resources.getDimension(R.dimen.text_size_m))
                        empty.text = act.resources.getString(R.string.emptyInbox)
                        act.ScaleParams(empty, act.S_TEXT_SIZE)
                        layout.addView(empty, params)
                    }
                    else {
                        layout.addView(ProgressBar(act), params)
                    }
                    act.ScaleParams(layout, act.S_PADDING)
                    viewHolder = LoadingHolder(layout)
                }

                return viewHolder
            }

            override fun getItemCount(): Int {
                // One extra trailing row is a spinner or empty-inbox message. It is dropped only
                // when all data is loaded and at least one item exists. Example: 3 items and
                // noMoreData gives 3, while an empty finished inbox gives 1 row showing the empty
                // message.
                return inbox.size + if(noMoreData && inbox.size != 0) 0 else 1
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                if(holder is ItemHolder){
                    // The stored date is read as epoch milliseconds and shown in the Asia/Tehran
                    // zone before conversion to the solar calendar.
                    val date = DateTime(inbox[position].date, DateTimeZone.forID("Asia/Tehran")).toDateTime()
                    val solarDate = SolarCalendar(date)

                    // set the item date and title, and style it by its seen state
                    holder.date.text = StringFormatPersian.format(solarDate.date.toString(), ZApplication.isFarsi()) + " " + solarDate.getMonthStr(ZApplication.isFarsi())
                    // U+200F is a right-to-left mark, so the title is laid out from the right even
                    // when it starts with Latin text.
                    holder.title.text = "\u200F» " + inbox[holder.adapterPosition].title

                    if(inbox[position].seen) {
                        holder.title.setTypeface(act.GetFont(), Typeface.NORMAL)
                        holder.title.setTextColor(act.GetThemeColor(R.attr.ColorTextPale))
                        holder.msg.setTextColor(act.GetThemeColor(R.attr.ColorTextPale))
                        holder.date.setTextColor(act.GetThemeColor(R.attr.ColorTextPale))
                    }
                    else {
                        holder.title.setTypeface(act.GetFont(), Typeface.BOLD)
                        holder.title.setTextColor(act.GetThemeColor(android.R.attr.textColor))
                        holder.msg.setTextColor(act.GetThemeColor(android.R.attr.textColor))
                        holder.date.setTextColor(act.GetThemeColor(android.R.attr.textColor))
                    }

                    // show a short preview of the message
                    val msg = StringBuilder()
                    // A message that does not start with '<' is treated as plain text and cut to
                    // 200 characters. Otherwise only the text nodes are collected.
                    if(!inbox[position].msg.startsWith("<")) {
                        val limit = 200
                        val txt = inbox[position].msg.trim { it <= ' ' }
                        msg.append(if (txt.length > limit) txt.substring(0, limit) else txt)
                    }
                    else {
                        try {
                            val factory = XmlPullParserFactory.newInstance()
                            val parser = factory!!.newPullParser()
                            val xmlString = inbox[position].msg
                            parser.setInput(StringReader(xmlString))

                            var eventType = parser.eventType
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.TEXT) {
                                    val text = parser.text.trim { it <= ' ' }

                                    if (text.isNotEmpty()) {
                                        msg.append("$text ")
                                        // return when the description reached the max limit
                                        if (msg.length > 200)
                                            break
                                    }
                                }
                                eventType = parser.next()
                            }
                        } catch (e: Exception) {
                            // keep whatever text was read before the error
                        }

                    }
                    holder.msg.text = msg.toString()

                    holder.root.setOnClickListener {
                        // go to detail page if the item exist
                        if(holder.adapterPosition < inbox.size) {
                            selectedItem = holder.adapterPosition
                            // Pages are refreshed before moving to page 1 so that the detail page
                            // shows selectedItem.
                            act.pagerAdapter.notifyDataSetChanged()
                            act.pager.setCurrentItem(1, true)

                            // update seen
                            SetInboxSeen(holder.adapterPosition)
                        }
                    }
                }
            }

            override fun getItemViewType(position: Int): Int {
                return if (position < inbox.size) VIEW_TYPE_ITEM else VIEW_TYPE_LOADING
            }

            private fun onItemClick(position: Int) {

            }

            class ItemHolder (var root : View) : RecyclerView.ViewHolder(root){
                var date : TextView
                var title : TextView
                var msg : TextView

                init {
                    date = root.findViewById(R.id.date)
                    title = root.findViewById(R.id.title)
                    msg = root.findViewById(R.id.msg)
                }
            }

            class LoadingHolder (var root : View) : RecyclerView.ViewHolder(root)
        }
    }

    private class InboxData constructor(internal var id : Long, internal var date : Long, seen : Boolean, internal var title : String, internal var msg : String){
        /**
         * The constructor's seen argument overwrites this default in init.
         */
        internal var seen : Boolean = true

        init {
            this.seen = seen
        }
    }

    /**
     * Static and companion functions needed to get information from server and update the list of available inboxes on the phone
     */
    companion object {
        /**
         * These are kept in the companion, so the list and flags outlive the activity. Only
         * ResetInbox clears the list and noMoreData.
         */
        private val inbox = ArrayList<InboxData>()
        private var selectedItem = 0
        private var noMoreData = false
        /**
         * This is cleared inside the network callback on both success and failure. Another
         * GetInbox call made while a request is in flight is ignored.
         */
        internal var loading = false // prevents duplication
        internal var serverConnectionProblem = false

        // true if there is at least one message that has not been seen yet
        @Volatile
        internal var unseenAvailable = false

        // prevents fetching unseen info multiple times in one run
        internal var unseenInfoAvailable = false

        /**
         * Turn back to initial state of class, call this function to get new data from the server
         */
        fun ResetInbox(){
            inbox.clear()
            noMoreData = false
        }

        /**
         * Get inbox information as JSON from the server and update inbox data
         */
        fun GetInbox(act: WeakReference<InboxActivity>? = null) {
            // Both guards are checked before serverConnectionProblem is cleared, so a blocked call
            // leaves the previous error state as it was.
            if (!noMoreData && !loading) {
                loading = true
                serverConnectionProblem = false
                val parameters = HashMap<String, String>()
                parameters["request"] = "inbox"
                NetworkIO("inbox", "inbox.php", "GET", null, NetworkIO.RETURN_BYTE_ARRAY, null, 0, 0, false, parameters, null, null, null, null, null, null, null, { success, rs ->
                    if(success) {
                        try {
                            // The weak reference lets a response that arrives after the activity
                            // is gone update only the static list. In that case no views are
                            // touched.
                            UpdateInbox(String(rs, Charsets.UTF_8), act)
                        }
                        // on error
                        catch (e: Exception) {
                            ELog.Log("*** inbox json error ***")
                            ELog.Log(String(rs, Charsets.UTF_8))
                            ELog.Log(EelException.GetErrorInfo(e))
                            // A parse error in the middle of the loop leaves the items read before
                            // it in the list. noMoreData stays false, so a later call requests the
                            // whole list again.
                            serverConnectionProblem = true
                        }
                    }
                    else
                        serverConnectionProblem = true
                    loading = false
                    act?.get()?.ManageVisibility()
                }).Start()
            }
        }

        /**
         * Adds the inbox items of the server response to the list and updates the activity if it is still available
         * @param jsonString jsonString to be parsed. It should be a valid json
         */
        fun UpdateInbox(jsonString : String, act: WeakReference<InboxActivity>? = null) {
            // get the inbox items json
            val array = JSONObject(jsonString).getJSONArray("data")

            // add the items to the inbox list
            for (i in 0 until array.length()) {
                // This local name hides the companion's inbox list, which is why the add below
                // uses InboxActivity.inbox.
                val inbox = array.getJSONObject(i)

                // read the item fields
                val id = inbox.getLong("id")
                val title = inbox.getString("title").trim { it <= ' ' }
                val msg = inbox.getString("content").trim { it <= ' ' }
                val date = inbox.getLong("date")

                // check if the item is seen already
                val inboxStats = JSONObject(SettingsManager.appPreferences.getString("inboxStats", "{}"))
                val isSeen = if(inboxStats.has("" + id)){
                    inboxStats.getJSONObject("" + id).getBoolean("seen")
                }
                else {
                    val status = JSONObject()
                    status.put("seen", false)
                    inboxStats.put("" + id, status)
                    // commit writes synchronously, so the entry is on disk before the next item
                    // rereads the stats.
                    SettingsManager.appPreferences.edit().putString("inboxStats", inboxStats.toString()).commit()
                    false
                }

                val inboxData = InboxData(id, date, isSeen, title, msg)
                InboxActivity.inbox.add(inboxData)

            }
            // This is set after a single response, so later GetInbox calls do nothing until
            // ResetInbox clears it. Scrolling to the list end therefore never sends a second
            // request.
            noMoreData = true

            act?.get()?.let {
                it.pagerAdapter.notifyDataSetChanged()
                it.ManageVisibility()
            }
        }

        fun SetInboxSeen(position : Int){
            if(!inbox[position].seen){
                try {
                    val inboxStats = JSONObject(SettingsManager.appPreferences.getString("inboxStats", "{}"))
                    // getJSONObject throws if the id has no entry. In that case the catch logs the
                    // error and the item stays unseen in memory.
                    inboxStats.getJSONObject("" + inbox[position].id).put("seen", true)
                    SettingsManager.appPreferences.edit().putString("inboxStats", inboxStats.toString()).commit()
                    inbox[position].seen = true
                }
                // on error just log it
                catch (e: Exception) {
                    ELog.Log("*** inbox set seen error ***")
                    ELog.Log(EelException.GetErrorInfo(e))
                }
            }

            // update unseen state
            unseenAvailable = false
            for(item in inbox)
                if(!item.seen){
                    unseenAvailable = true
                    break
                }
        }

        /**
         * Get the list of available inbox items in the server and compare it with seen items in the phone to determine if there is a new message that not seen before
         * @inboxOnFinish will be called when the network call get final result, it will be used by child activities to update their notification icon if needed
         */
        fun isUnseenAvailable(act: ZActivity, inboxOnFinish : (unseen : Boolean) -> Unit){
            // The fetch runs at most once per process. Afterwards the cached unseenAvailable is
            // returned, or the callback is called at once when there is no network.
            if(!unseenInfoAvailable && act.GetNetworkStat()){
                unseenInfoAvailable = true
                val parameters = HashMap<String, String>()
                parameters["request"] = "id-list"
                NetworkIO("inbox unseen", "inbox.php", "GET", null, NetworkIO.RETURN_BYTE_ARRAY, null, 0, 0, false, parameters, null, null, null, null, null, null, null, { success, rs ->
                    if(success) {
                        try {
                            // get online id list
                            val array = JSONArray(String(rs, Charsets.UTF_8))

                            // go over items and check if there are any id that not exist in the seen item list
                            val inboxStats = JSONObject(SettingsManager.appPreferences.getString("inboxStats", "{}"))

                            // stop at the first unseen item
                            for(i in 0 until array.length()) {
                                val id = array.getInt(i)
                                // An id with no stored entry, or with no true seen flag, counts as
                                // unseen. The loop stops at the first such id.
                                unseenAvailable = if(inboxStats.has("" + id)){
                                    val inbox = inboxStats.getJSONObject("" + id)
                                    !(inbox.has("seen") && inbox.getBoolean("seen"))
                                }
                                else
                                    true

                                if(unseenAvailable)
                                    break
                            }

                            inboxOnFinish.invoke(unseenAvailable)
                            // On success the label returns before the retry reset, so the
                            // once-per-run flag stays set. After a parse error the flag also stays
                            // set, and the callback is never invoked for this request.
                            return@NetworkIO
                        }
                        // on error just log it
                        catch (e: Exception) {
                            ELog.Log("*** inbox unseen json error ***")
                            ELog.Log(String(rs, Charsets.UTF_8))
                            ELog.Log(EelException.GetErrorInfo(e))
                        }
                    }
                    // reset the flag if there was a connectivity problem
                    else
                        unseenInfoAvailable = false

                }).Start()
            }
            // call the finish function with needed value
            else {
                inboxOnFinish.invoke(unseenAvailable)
            }
        }
    }
}
