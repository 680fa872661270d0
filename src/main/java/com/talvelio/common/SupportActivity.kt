/*
 * Shows a support screen in one of two modes, chosen by the launching intent. When a "webSupport"
 * extra is present, that URL loads into a full-screen WebView under a progress overlay. Otherwise
 * an FAQ JSON is downloaded to faq.txt (or the bundled copy is used), built into a tree of
 * DataHolder nodes, and shown in a RecyclerView. The node on screen is held in currentData;
 * onItemClick and onBackPressed replace it, then hand it to ItemListAdapter and refresh. The
 * adapter draws a LIST node's children as rows, or a WEB_CONTENT node's HTML as a single WebView
 * row.
 */
package com.talvelio.common

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import java.io.BufferedReader
import java.io.File
import java.util.Locale
import org.json.JSONObject

class SupportActivity : ZActivity()
{
    //==================================  Nested Class  ==================================

    class DataHolder(var name : String?, var icon : Int, var function : Function, var parent : DataHolder?)
    {
        /**
         * HTML body shown when function is WEB_CONTENT; ParseFAQ sets it for leaves, to "No
         * content" when the JSON has none.
         */
        var content : String? = null

        /**
         * Child rows of this node, each holding a parent link back here. A child with icon 0 is a
         * subtitle or divider row and cannot be clicked.
         */
        var data = ArrayList<DataHolder>()

        enum class Function
        {
            // LIST and WEB_CONTENT move within the tree; the other three open another screen from
            // onItemClick.
            LIST, CONTACT_US, TELEGRAM, INSTAGRAM, WEB_CONTENT
        }
    }


    class ItemListAdapter(private val act : SupportActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        /**
         * Must be set before the RecyclerView asks for a count or a type, because getItemCount and
         * getItemViewType both dereference it with !!.
         */
        var data : DataHolder? = null
        val VIEW_TYPE_LIST = 0
        val VIEW_TYPE_WEB  = 1

        class ListHolder(var root : View) : RecyclerView.ViewHolder(root)
        {
            var icon    = root.findViewById<ImageView>(R.id.item_icon)
            var text    = root.findViewById<TextView>(R.id.item_text)
            var divider = root.findViewById<View>(R.id.item_divider)
        }

        class WebHolder(var web : WebView) : RecyclerView.ViewHolder(web)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerView.ViewHolder
        {
            val holder : RecyclerView.ViewHolder

            if(viewType == VIEW_TYPE_LIST)
            {
                val root  = act.layoutInflater.inflate(R.layout.drawer_child, parent, false)

                holder = ListHolder(root)
                holder.text.typeface = act.GetFont()
            }
            else
            {
                val htmlWeb = WebView(act)
                // Transparent, so the page text sits on the activity's own background.
                htmlWeb.setBackgroundColor(0)
                htmlWeb.id = R.id.webview

                val ws = htmlWeb.settings
                // getDimension returns pixels, and the cast drops the fraction.
                ws.defaultFontSize = act.resources.getDimension(R.dimen.text_size_m).toInt()

                act.ScaleParams(htmlWeb, act.S_TEXT_SIZE)

                holder = WebHolder(htmlWeb)
            }

            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int)
        {
            if(holder is ListHolder)
            {
                // pos indexes the children of the node the adapter currently shows.
                val data = this.data!!.data[pos]

                // Holders are recycled, so all three views are reset before each case below hides
                // some of them again.
                holder.divider.visibility = View.GONE
                holder.text.visibility    = View.VISIBLE
                holder.icon.visibility    = View.VISIBLE

                // A positive icon marks an actionable row; subtitles and dividers are built with
                // icon 0.
                if(data.icon > 0)
                {
                    val attrs = act.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackground))

                    holder.root.background = attrs.getDrawable(0)
                    // The click passes only the position; onItemClick looks it up in currentData,
                    // so currentData and this adapter's data must be the same node.
                    holder.root.setOnClickListener { act.onItemClick(pos) }
                    holder.root.isClickable = true
                    holder.root.isFocusable = true
                }
                else
                {
                    // Clears what a recycled holder may still carry from an earlier clickable row.
                    holder.root.background = null
                    holder.root.setOnClickListener(null)
                    holder.root.isClickable = false
                    holder.root.isFocusable = false
                }

                // Example from the root list: the null-name entry after the FAQ items becomes a
                // bare divider, while "contact us" with icon 0 becomes a pale subtitle above its
                // clickable twin.
                if(data.icon <= 0)
                {
                    //draw divider
                    if(TextUtils.isEmpty(data.name))
                    {
                        holder.divider.visibility = View.VISIBLE
                        holder.text.visibility    = View.GONE
                        holder.icon.visibility    = View.GONE
                    }
                    else //draw sub title
                    {
                        holder.divider.visibility = View.GONE
                        holder.icon.visibility    = View.GONE

                        holder.text.text = data.name
                        holder.text.setTextColor(act.GetThemeColor(R.attr.ColorTextPale))
                    }
                }
                else
                {
                    holder.text.text = data.name
                    holder.text.setTextColor(act.GetThemeColor(android.R.attr.textColor))
                    holder.icon.setImageResource(data.icon)
                }
            }
            else if(holder is WebHolder)
            {
                // The mask drops the alpha byte so CSS gets six hex digits, e.g. 0xFF336699
                // becomes "#336699".
                val textColor = String.format(Locale.ENGLISH, "#%06X", 0xFFFFFF and act.GetThemeColor(android.R.attr.textColor))
                val colorHyperlink = String.format(Locale.ENGLISH, "#%06X", 0xFFFFFF and act.GetThemeColor(R.attr.colorAccent))

                // content is placed raw inside the body, styled right-to-left with a font from the
                // app assets; the null base URL leaves no page origin.
                holder.web.loadDataWithBaseURL(null, "<html><head><style>\n" +
                        ".image {border: 0;  display: block;  position: relative;  border-radius: 5px;  text-align: center;  margin-left: auto;  margin-right: auto;}\n.image img { max-width:90%; }\n" +
                        "img + em {display: block; font-weight: 500; font-style: normal !important; margin-top: 10px;}" +
                        "\n a{color: "+colorHyperlink+"} " +
                        "@font-face {font-family: IRANSansMobile;src: url(\"file:///android_asset/fonts/IRANSansMobile.ttf\")}</style></head>" +
                        "<body style=\"font-family: IRANSansMobile; color: " + textColor + "; direction: rtl;\">"+this.data!!.content+"</body></html>", "text/html", "utf-8", null)
            }
        }

        override fun getItemCount(): Int
        {
            // A WEB_CONTENT node shows one row holding its HTML, whatever its data list holds.
            return if(this.data!!.function == DataHolder.Function.WEB_CONTENT) 1 else this.data!!.data.size
        }

        override fun getItemViewType(position : Int) :Int
        {
            return if(this.data!!.function == DataHolder.Function.WEB_CONTENT) VIEW_TYPE_WEB else VIEW_TYPE_LIST
        }
    }



    //================================  Member Variable  =================================

    private lateinit var itemList        : RecyclerView
    private lateinit var itemListAdapter : ItemListAdapter
    /**
     * Set only once FAQ data is built; in web mode it stays unset.
     */
    private lateinit var currentData     : DataHolder
    /**
     * Set only when the intent carries the "webSupport" extra.
     */
    private lateinit var webSupport      : String

    //=======================================  Life Cycle  =========================================

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Both branches call setContentView, so InitializeToolbar below finds the toolbar views of
        // whichever layout was set.
        if(intent.hasExtra("webSupport"))
        {
            this.webSupport = intent.getStringExtra("webSupport")!!
            InitializeWebSupport()
        }
        else
        {
            InitializeSupport()
        }

        InitializeToolbar()

        val rightButton = findViewById<View>(R.id.toolbar_right_button)
        rightButton.visibility = View.INVISIBLE

        val leftButton = findViewById<ImageButton>(R.id.toolbar_left_button)
        leftButton.setImageResource(R.drawable.ic_back)
        leftButton.setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed()
    {
        try
        {
            // In web mode, or before the FAQ has loaded, currentData is unset; reading it throws,
            // and the catch below finishes the activity.
            val parent = currentData.parent
            if(parent != null)
            {
                // Moves up one level; at the root parent is null, so back closes the screen.
                currentData = parent
                itemListAdapter.data = currentData
                itemListAdapter.notifyDataSetChanged()
            }
            else
            {
                finish()
            }
        }
        catch(e : Exception)
        {
            finish()
        }
    }

    //===================================  Utility Method  ===============================================

    private fun InitializeSupport()
    {
        setContentView(R.layout.support_activity)

        findViewById<TextView>(R.id.toolbar_title).setText(R.string.support)

        itemList = findViewById(R.id.supportList)
        itemList.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)

        itemListAdapter = ItemListAdapter(this)
        itemList.adapter = itemListAdapter


        // The same file that InitializeSupportData reads through getFileStreamPath and
        // openFileInput.
        val path = File(filesDir, "faq.txt").absolutePath
        // Both callback arguments are ignored, so the tree is built whether or not the download
        // worked; bad or missing content falls back to the bundled copy.
        NetworkIO("get faq", "faq.php", "GET", returnType = NetworkIO.RETURN_FILE, outputFilePath = path, onFinish = {_,_ ->

            InitializeSupportData()

        }).Start()
    }

    private fun InitializeSupportData()
    {
        try
        {
            // If the file is missing, the empty string makes JSONObject throw and sends control to
            // the bundled FAQ.
            var data = ""
            val file = getFileStreamPath("faq.txt")
            if(file != null && file.exists())
            {
                val inputStream = openFileInput("faq.txt")
                data = inputStream.bufferedReader().use(BufferedReader::readText)
            }

            val json = try
            {
                JSONObject(data)
            }
            catch(e : Exception)
            {
                // fall back to the bundled FAQ
                val ins = resources.openRawResource(R.raw.faq)
                val buffer = ByteArray(ins.available())
                while(ins.read(buffer) != -1) {}
                data = String(buffer)
                JSONObject(data)
            }

            // Root node with no name and no parent; rows are appended to it in display order.
            currentData = DataHolder(null, 0, DataHolder.Function.LIST, null)

            currentData.data.add(DataHolder(resources.getString(R.string.faq), 0, DataHolder.Function.LIST, currentData))

            // FAQ entries land right after the "FAQ" subtitle. If the top-level JSON has no "data"
            // array, the root itself becomes a WEB_CONTENT node.
            ParseFAQ(currentData, json)

            // Null name with icon 0 draws a divider row.
            currentData.data.add(DataHolder(null, 0, DataHolder.Function.LIST, currentData))

            currentData.data.add(DataHolder(resources.getString(R.string.contact_us), 0, DataHolder.Function.LIST, currentData))
            currentData.data.add(DataHolder(resources.getString(R.string.contact_us), R.drawable.ic_contactus, DataHolder.Function.CONTACT_US, currentData))
            currentData.data.add(DataHolder(resources.getString(R.string.telegram_channel), R.drawable.ic_telegram, DataHolder.Function.TELEGRAM, currentData))
            currentData.data.add(DataHolder(resources.getString(R.string.instagram_channel), R.drawable.ic_instagram, DataHolder.Function.INSTAGRAM, currentData))

            itemListAdapter.data = currentData
            itemListAdapter.notifyDataSetChanged()

            // The list stays hidden behind the progress view until the tree is ready.
            findViewById<View>(R.id.progress).visibility = View.GONE
            itemList.visibility = View.VISIBLE
        }
        catch(e : Exception)
        {
            // Any failure, including a bad bundled file, is logged; the cached faq.txt is then
            // deleted and the screen closes.
            ELog.Log("*** support act read error ***")
            ELog.Log(EelException.GetErrorInfo(e))

            deleteFile("faq.txt")
            finish()
        }
    }


    private fun InitializeWebSupport()
    {
        val root = LinearLayout(this)
        root.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        root.orientation = LinearLayout.VERTICAL

        (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.toolbar, root, false).apply { id = R.id.toolbar; root.addView(this) }

        // The code expects the overlay, bar and status text as the first three children of this
        // layout.
        val progLayout = GetProgressLayout()
        val progOverlay = progLayout.getChildAt(0)
        val prog        = progLayout.getChildAt(1) as ProgressBar
        val progStat    = progLayout.getChildAt(2) as TextView

        val web = WebView(this)
        web.loadUrl(this.webSupport)
        web.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        web.webViewClient = object : WebViewClient()
        {
            override fun onPageFinished(view: WebView, url: String)
            {
                // Hides the overlay and spinner once a page finishes.
                progOverlay.visibility = View.GONE
                prog.visibility = View.GONE
            }

            // On failure the overlay stays and the status text shows the no-connection message.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String)
            {
                ELog.Log("support activity web on error $description")

                prog.visibility = View.GONE
                progStat.visibility = View.VISIBLE
                progStat.setText(R.string.noServerConnection)
            }

            // The request-based overload forwards to the older one, so both paths share one error
            // display.
            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView, req: WebResourceRequest, error: WebResourceError)
            {
                // Redirect to deprecated method
                onReceivedError(view, error.errorCode, error.description.toString(), req.url.toString())
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse)
            {
                ELog.Log("support activity web on http error ${errorResponse.reasonPhrase}")
                super.onReceivedHttpError(view, request, errorResponse)
            }

            // http and https links stay in the WebView. Another scheme, such as "tel:123", goes to
            // the system and the activity finishes; if nothing handles it, the error is logged and
            // the page stays.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean
            {
                if(url.startsWith("http"))
                {
                    view.loadUrl(url)
                    return false
                }

                try
                {
                    startActivity(Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(url) })
                    finish()
                }catch(e : Exception)
                {
                    ELog.Log("**** support act url redirect error ****")
                    ELog.Log(EelException.GetErrorInfo(e))
                }

                return true
            }
        }

        // Index 0 puts the WebView under the overlay; the child references above were taken before
        // this shift.
        progLayout.addView(web, 0)
        // Zero height with weight 1 fills the space left below the toolbar.
        progLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)

        root.addView(progLayout)
        setContentView(root)

        findViewById<TextView>(R.id.toolbar_title).setText(R.string.sale_support)
    }

    /**
     * Recursive: a node with a "data" array gets one LIST child per element, titled from its
     * "title", and each child is parsed in turn; a node without "data" becomes a WEB_CONTENT leaf.
     * Example: {"data":[{"title":"A","content":"<p>x</p>"}]} gives one child "A" holding that
     * HTML. A missing "title" throws, which InitializeSupportData catches.
     */
    private fun ParseFAQ(parentNode : DataHolder, node : JSONObject)
    {
        if(node.has("data"))
        {
            val data = node.getJSONArray("data")
            val count = data.length()
            for(i in 0 until count)
            {
                val child = data.getJSONObject(i)

                parentNode.data.add(DataHolder(child.getString("title"), R.drawable.ic_description, DataHolder.Function.LIST, parentNode))
                // The child just added is the last element.
                ParseFAQ(parentNode.data[parentNode.data.size - 1], child)
            }
        }
        else // is a leaf
        {
            parentNode.function = DataHolder.Function.WEB_CONTENT
            parentNode.content = "No content"
            if(node.has("content"))
                parentNode.content = node.getString("content")
        }
    }

    fun onItemClick(position : Int)
    {
        // position comes from the row bound in ItemListAdapter, so it indexes currentData's
        // children.
        when(currentData.data[position].function)
        {
            DataHolder.Function.LIST, DataHolder.Function.WEB_CONTENT ->
            {
                // Descending into a WEB_CONTENT node makes the adapter show its HTML as a single
                // row.
                currentData = currentData.data[position]
                itemListAdapter.data = currentData
                itemListAdapter.notifyDataSetChanged()
            }

            DataHolder.Function.CONTACT_US ->
            {
                startActivity(Intent(this, ContactUsActivity::class.java))
            }

            DataHolder.Function.TELEGRAM ->
            {
                // Tries the app link first; if no app handles it, the https address opens instead.
                val telegram = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=example_channel"))
                try { startActivity(telegram) }
                catch(ex : ActivityNotFoundException) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"))) }
            }

            DataHolder.Function.INSTAGRAM ->
            {
                val uri = Uri.parse("http://instagram.com/_u/example_channel")
                val instagram = Intent(Intent.ACTION_VIEW, uri)

                // Limits the intent to that package, so the catch falls back to a plain web link
                // when the app is missing.
                instagram.setPackage("com.instagram.android")

                try { startActivity(instagram) }
                catch (e: ActivityNotFoundException) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/example_channel"))) }
            }
        }
    }
}
