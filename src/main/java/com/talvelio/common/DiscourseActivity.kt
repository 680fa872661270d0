/*
 * Fetches a list of forum topics from a server for the ids and slugs given in the launching
 * intent, shows them in a list, and opens a topic or a topic-creation page in a Custom Tab.
 * onResume and the retry button call GetTopicFromServer, which posts the ids and slugs as JSON
 * through NetworkIO and passes the reply to HandleResponse. HandleResponse rebuilds the shared
 * topics list, stores creationUrl and switches between the loading, error and content views. The
 * adapter reads the activity's topics list directly and shows one placeholder row when it is
 * empty.
 */
package com.talvelio.common

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Hours
import org.json.JSONArray
import org.json.JSONObject

class DiscourseActivity : ZActivity() {
    /**
     * Read once in onCreate and used only as the key that picks the request domain.
     */
    private var appNum = -1
    /**
     * Both arrays are sent unchanged on every request, so they must stay the same for the
     * activity's lifetime.
     */
    private lateinit var slugList: Array<String>
    private lateinit var idList: IntArray
    private lateinit var loading: ProgressBar
    private lateinit var error: TextView
    private lateinit var retry: ImageButton
    private lateinit var contactUs: Button
    private lateinit var topicRecyclerView: RecyclerView
    private lateinit var baseLayout: RelativeLayout
    private lateinit var addTopic: Button

    private val topics = ArrayList<Topic>()
    private lateinit var topicAdapter: TopicListAdapter
    /**
     * Blocks a new request while one is running; only HandleResponse sets it back to false.
     */
    private var gettingTopics = false
    /**
     * Stays null until a response parses fully, which makes AddTopic show the "Not available"
     * toast.
     */
    private var creationUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.discourse_activity)

        loading = findViewById(R.id.loading)
        error = findViewById(R.id.error)
        retry = findViewById(R.id.retry)
        contactUs = findViewById(R.id.contactUs)
        baseLayout = findViewById(R.id.baseLayout)

        InitializeToolbar()
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.forum_topics)
        findViewById<ImageButton>(R.id.toolbar_left_button).setImageResource(R.drawable.ic_back)
        findViewById<ImageButton>(R.id.toolbar_left_button).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.toolbar_right_button).visibility = View.GONE

        appNum = intent.getIntExtra("appNum", -1)
        // The !! throws if the caller left out either array extra, so callers must always supply
        // both.
        slugList = intent.getStringArrayExtra("slugList")!!
        idList = intent.getIntArrayExtra("idList")!!
        addTopic = findViewById(R.id.addTopic)
        val color = GetThemeColor(R.attr.colorAccent)
        CustomDrawable.SetButtonDrawable(this, addTopic, color, color)

        topicRecyclerView = findViewById(R.id.topicList)
        topicRecyclerView.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        topicAdapter = TopicListAdapter(this)
        topicRecyclerView.adapter = topicAdapter

        // Flags are combined with bitwise or, so a single call scales several aspects of the view.
        ScaleParams(error, S_PADDING or S_TEXT_SIZE)
        ScaleParams(contactUs, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(retry, S_SIZE)
        ScaleParams(R.id.topicList, S_PADDING)
        ScaleParams(R.id.addTopic, S_TEXT_SIZE or S_MARGIN)
    }

    fun ContactUs(v: View) {
        startActivity(Intent(this, ContactUsActivity::class.java))
    }

    fun Retry(v: View) {
        GetTopicFromServer()
    }

    /**
     * Runs every time the activity comes back to the foreground, so returning from a Custom Tab or
     * the contact screen reloads the list.
     */
    override fun onResume() {
        super.onResume()

        GetTopicFromServer()
    }

    private fun GetTopicFromServer() {
        // Resume and retry can both trigger a load, and this check turns the second call into a
        // no-op.
        if (gettingTopics) return
        gettingTopics = true
        loading.visibility = View.VISIBLE

        // Everything except the spinner is hidden, so no stale error or list shows while waiting.
        error.visibility = View.GONE
        retry.visibility = View.GONE
        contactUs.visibility = View.GONE
        baseLayout.visibility = View.GONE

        // Builds a body of the form {"ids":[...],"slugs":[...]}; for example idList [3,7] and
        // slugList ["a"] give {"ids":[3,7],"slugs":["a"]}.
        val postData = JSONObject()
        val idJson = JSONArray()
        val slugJson = JSONArray()
        for (i in idList)
            idJson.put(i)
        for (i in slugList)
            slugJson.put(i)
        postData.put("ids", idJson)
        postData.put("slugs", slugJson)

        // appNum defaults to -1 when the extra is absent. The !! then throws unless appCodeToName
        // has an entry for that key.
        val domain = ZApplication.appCodeToName[appNum]!!
        // The reply is asked for as bytes, and Kotlin's String(ByteArray) decodes it as UTF-8
        // before parsing.
        NetworkIO("get topics", "topic.php", "POST", domain, NetworkIO.RETURN_BYTE_ARRAY,
                onFinish = { result, content ->
            HandleResponse(result, String(content))
        }, json = postData).Start()
    }

    /**
     * A false result counts as a connection failure and offers retry. A true result with
     * unparsable content counts as a server fault and offers contact us instead.
     */
    private fun HandleResponse(result: Boolean, content: String) {
        loading.visibility = View.GONE
        if (result) {
            try {
                val response = JSONObject(content)
                // The list is cleared before parsing, so a successful reply fully replaces the
                // earlier topics instead of adding to them.
                topics.clear()
                // Every element needs all five keys. A missing key or a wrong type throws
                // JSONException, which the catch below turns into the bad-response message.
                for (i in 0 until response.getJSONArray("topics").length()) {
                    val element = response.getJSONArray("topics").getJSONObject(i)
                    topics.add(Topic(element.getString("topic_title"), element.getString("topic_url"),
                            element.getInt("posts_count"), element.getLong("last_posted_at"), element.getString("avatar_url")))
                }
                // A missing creation URL also throws, so the whole reply is treated as bad even
                // after all topics were parsed.
                creationUrl = response.getString("topic_creation_url")
                topicAdapter.notifyDataSetChanged()
                baseLayout.visibility = View.VISIBLE
            } catch (e: Exception) {
                contactUs.visibility = View.VISIBLE
                error.visibility = View.VISIBLE
                error.setText(R.string.serverBadResponse)
                ELog.Log("***get topics response error***")
                ELog.Log(content)
                ELog.Log(EelException.GetErrorInfo(e))
            }
        } else {
            retry.visibility = View.VISIBLE
            error.visibility = View.VISIBLE
            error.setText(R.string.noServerConnection)
        }
        // Reached on both branches because the exception is caught, which lets the next resume or
        // retry start a new request.
        gettingTopics = false
    }

    /**
     * Null and blank URLs are treated alike and never launched.
     */
    fun AddTopic(v: View) {
        val url = creationUrl
        if (url == null || url.isBlank())
            Toast.makeText(this, "Not available", Toast.LENGTH_SHORT).show()
        else
            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
    }

    /**
     * lastPostedAt is passed to DateTime(long) as epoch milliseconds.
     */
    private inner class Topic(var title: String, var url: String, var posts: Int, var lastPostedAt: Long, var avatar: String)

    /**
     * The adapter keeps no copy of the data, so notifyDataSetChanged must follow every change to
     * act.topics.
     */
    class TopicListAdapter(private val act: DiscourseActivity) : RecyclerView.Adapter<TopicListAdapter.Holder>() {
        /**
         * The !! calls require discourse_item to contain all five ids; otherwise the holder throws
         * when it is created.
         */
        class Holder(var root: View) : RecyclerView.ViewHolder(root) {
            var title: TextView = root.findViewById<TextView>(R.id.title)!!
            var posts: TextView = root.findViewById<TextView>(R.id.posts)!!
            var lastPosted: TextView = root.findViewById<TextView>(R.id.last_posted)!!
            var avatar: ImageView = root.findViewById<ImageView>(R.id.avatar)!!
            var divider: View = root.findViewById<View>(R.id.divider)!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val holder = Holder(act.layoutInflater.inflate(R.layout.discourse_item, parent,
                    false))
            act.ScaleParams(holder.root, act.S_PADDING)
            act.ScaleParams(holder.title, act.S_PADDING or act.S_TEXT_SIZE)
            act.ScaleParams(holder.posts, act.S_TEXT_SIZE or act.S_WIDTH)
            act.ScaleParams(holder.lastPosted, act.S_TEXT_SIZE or act.S_WIDTH)
            act.ScaleParams(holder.avatar, act.S_SIZE)
            act.ScaleParams(holder.divider, act.S_HEIGHT or act.S_MARGIN)
            return holder
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // A position can reach topics.size only when the list is empty, because getItemCount
            // then reports 1; that single row becomes the placeholder.
            if (position < act.topics.size) {
                holder.root.setOnClickListener { onItemClick(position) }

                // A recycled holder may have been the placeholder with these views hidden, so they
                // are shown again here.
                holder.posts.visibility = View.VISIBLE
                holder.lastPosted.visibility = View.VISIBLE
                holder.avatar.visibility = View.VISIBLE

                holder.title.text = act.topics[position].title
                holder.posts.text = "${StringFormatPersian.format(act.topics[position].posts)} ${act.resources.getString(R.string.posts)}"

                // If the day difference is not positive, whole hours are used instead. For
                // example, 90 minutes gives 1 hour, and 40 minutes gives 0 and falls back to the
                // just-now text.
                val now = DateTime.now(DateTimeZone.forID("Asia/Tehran"))
                val lastPosted = DateTime(act.topics[position].lastPostedAt)
                val diff = DatabaseManager.RobustDayDiff(lastPosted.toDateTime(), now.toDateTime())
                val txt = if (diff > 0)
                    "${StringFormatPersian.format(diff)} ${act.resources.getString(R.string.day)}"
                else {
                    val hourDiff = Hours.hoursBetween(lastPosted.toDateTime(), now.toDateTime())
                    if (hourDiff.hours > 0)
                        "${StringFormatPersian.format(hourDiff.hours)} ${act.resources.getString(R.string.hour)}"
                    else
                        act.resources.getString(R.string.just_right_now)
                }
                holder.lastPosted.text = txt

                // CenterCrop fills the square before CircleCrop rounds it. The placeholder
                // thumbnail gets the same transform, so it matches the final avatar's shape.
                val multiTransform = MultiTransformation(CenterCrop(), CircleCrop())
                val options: RequestOptions = RequestOptions().transform(multiTransform)

                Glide.with(act)
                        .load(act.topics[position].avatar)
                        .apply(options)
                        .thumbnail(Glide.with(act).load(R.drawable.placeholder).apply(RequestOptions().transform(multiTransform)))
                        .into(holder.avatar)
            } else {
                // Clearing the listener keeps the placeholder row from reacting to taps.
                holder.root.setOnClickListener(null)
                holder.title.setText(R.string.noTopics)
                holder.posts.visibility = View.GONE
                holder.lastPosted.visibility = View.GONE
                holder.avatar.visibility = View.GONE
            }
        }

        private fun onItemClick(pos: Int) {
            // Guards against a stale position captured before the list shrank on reload.
            if (pos < act.topics.size)
                CustomTabsIntent.Builder().build().launchUrl(act, Uri.parse(act.topics[pos].url))
        }

        override fun getItemCount(): Int {
            // Never returns 0, so an empty topic list still shows the noTopics row.
            return act.topics.size.coerceAtLeast(1)
        }
    }
}
