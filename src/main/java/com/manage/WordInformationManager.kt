/*
 * Drives a word-description panel made of a two-page ViewPager (a comment page and a WebView
 * dictionary page) and a bar of dictionary buttons, and manages the dictionary list behind it.
 * Dictionaries come from .db files in storage folders, merged with JSON entries kept in
 * SettingsManager preferences and sorted by a stored list of hashes. The add-dictionary dialog
 * lays a server list over that result. Panel flags and the current word live in an
 * InformationHolder stored as the pager's tag, while search records, the cached server reply,
 * pronunciation downloads and a lazily built SoundPool live in this singleton.
 * InitializeDescriptionToolbar must run first; it builds the bar through UpdateDictionaryList,
 * which ends by reselecting the last saved tab through SetCurrentWord and SelectWordDescription.
 */
package com.manage

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Message
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.widget.ImageViewCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.database.WPData
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.R
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import java.io.File
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Locale
import java.util.Random

import kotlin.concurrent.thread
import kotlin.math.ceil

import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so every field below is shared by all activities that use it, and values such as
 * lastSearchedDic or serverResponse persist across screens until they are overwritten.
 */
object WordInformationManager {

    var TABLE_DICTIONARY: String = "dictionary"
    var COLUMN_WORD: String = "word"
    var COLUMN_DEFINITION: String = "definition"

    /**
     * Table and column of the info table inside each dictionary database that QueryInfo reads:
     * rows are found by COLUMN_KEY and their COLUMN_VALUE text is returned.
     */
    private var TABLE_INFO: String = "info"
    private var COLUMN_KEY: String = "key"
    private var COLUMN_VALUE: String = "value"

    /**
     * INFO_KEY_NAME decides whether a .db file is listed at all; INFO_KEY_VALUE_TYPE becomes
     * Dictionary.dataType.
     */
    private var INFO_KEY_NAME: String = "name"
    private var INFO_KEY_VALUE_TYPE: String = "value_type"

    /**
     * Fragments copied into Dictionary.htmlBase, cssBase and cssDic; each is null when its row is
     * absent.
     */
    private var INFO_KEY_BASE_HTML: String = "base_html"
    private var INFO_KEY_BASE_CSS: String = "base_css"
    private var INFO_KEY_DIC_CSS: String = "dic_css"

    /**
     * Cached body of the server dictionary list. HandleServerResponse sets it before parsing and
     * resets it to null if parsing fails, so GetDicListFromServer skips the network only after a
     * reply that parsed.
     */
    private var serverResponse: String? = null

    /**
     * Style block placed after the closing body tag in the HTML pages this object builds; it
     * styles the heading and rule made by GetDicName and sets the body margin.
     */
    var css =
        "<style>h1.dic-title {    text-align: center;    font-size: initial;    font-weight: initial;    margin: 0 0 15px 0 !important;    }hr.dic-title-hr {    margin: 0 0 15px 0 !important;    height: 1px;    border: 0;    border-top: 1px solid #e6e6eb    }body {    margin: 15px !important;    }</style>"

    /**
     * Record of the latest local search, written by LoadDictionaryContent just before it starts
     * the background task; lastSearchedDic_dicPage holds that call's allowSearchInDictionary
     * argument.
     */
    var lastSearchedDic: Dictionary? = null
    var lastSearchHash: Int = 0
    var lastSearchedDic_dicPage: Boolean = false
    /**
     * Set by LoadTalvelioSearch before each lookup; reading it before the first such call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var talvelioGetWordAct: WeakReference<ZActivity>

    /**
     * Weak reference to the activity of the latest local dictionary search, so the singleton does
     * not keep a finished activity alive.
     */
    var weakActivity: WeakReference<ZActivity>? = null

    /**
     * Cleared by LoadTalvelioSearch when a lookup starts and set by SelectWordDescription when a
     * dictionary tab is chosen.
     */
    var interruptTalvelioGetWord: Boolean = false

    /**
     * Panel settings kept as the ViewPager's tag. GetInformation returns that same instance, so
     * field writes take effect at once; SetInformation only matters when a fresh holder had to be
     * created.
     */
    private class InformationHolder {
        var showClose: Boolean = false;
        var showZabanSearch: Boolean = false;
        var currentWord:String = ""
    }

    private fun SetInformation(act: ZActivity, info:InformationHolder)
    {
        act.findViewById<View>(R.id.wordDescriptionPager).tag = info
    }

    /**
     * Returns the holder stored on wordDescriptionPager. A missing tag makes the cast fail, and
     * that or any other failure yields a new default holder, which stays unstored until
     * SetInformation is called.
     */
    private fun GetInformation(act: ZActivity) : InformationHolder
    {
        try {
            return act.findViewById<View>(R.id.wordDescriptionPager).tag as InformationHolder
        }
        catch(e:Exception)
        {
            return InformationHolder()
        }
    }

    /**
     * Must run before the other panel methods. It stores the flags, attaches the two-page adapter,
     * scales views, enables JavaScript in the dictionary WebView and wires the buttons, then
     * builds the bar, which selects the last saved tab.
     */
    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    fun InitializeDescriptionToolbar(act: ZActivity, showClose: Boolean, showZabanSearch: Boolean) {
        val information = GetInformation(act)
        information.showZabanSearch = showZabanSearch
        information.showClose = showClose
        SetInformation(act, information)

        val mViewPager = act.findViewById<ViewPager>(R.id.wordDescriptionPager)
        mViewPager.adapter = WordDescriptionAdapter()
        // With only two pages, a limit of one keeps both pages attached while the user switches
        // between them.
        mViewPager.offscreenPageLimit = 1

        act.ScaleParams(R.id.editLay, act.S_SIZE)
        act.ScaleParams(R.id.edit, act.S_SIZE or act.S_PADDING)
        act.ScaleParams(R.id.addDictionary, act.S_SIZE or act.S_PADDING)
        act.ScaleParams(R.id.addDictionaryText, act.S_TEXT_SIZE)
        act.ScaleParams(R.id.close, (act.S_SIZE or act.S_PADDING))
        act.ScaleParams(R.id.ShowInformation, act.S_PADDING or act.S_MARGIN or act.S_TEXT_SIZE)
        act.ScaleParams(R.id.commentLayout, act.S_PADDING or act.S_TEXT_SIZE)
        act.ScaleParams(R.id.comment, act.S_TEXT_SIZE)

        act.findViewById<TextView>(R.id.addDictionaryText).setTypeface(act.GetFont(), Typeface.BOLD)

        val web = act.findViewById<WebView>(R.id.dictionary)
        web.webViewClient = InitializeDescriptionToolbarWebViewClient(act)
        val settings = web.settings
        settings.javaScriptEnabled = true
        settings.defaultFontSize = act.resources.getDimension(R.dimen.text_size_m).toInt()

        act.findViewById<ImageButton>(R.id.addDictionary).setOnClickListener (AddDictionaryClickListener(act))
        act.findViewById<TextView>(R.id.addDictionaryText).setOnClickListener(AddDictionaryClickListener(act))
        act.findViewById<TextView>(R.id.ShowInformation).setOnClickListener(WordDescriptionClickListener(act))

        val backShape = GradientDrawable()
        // Pill-shaped outline. The radius is psm times 25 truncated to whole pixels and the stroke
        // is psm rounded up; for example psm 1.5 gives radius 37 and stroke 2.
        backShape.cornerRadius = (ZApplication.psm*25).toInt().toFloat()
        backShape.setStroke(ceil(ZApplication.psm).toInt(), act.GetThemeColor(android.R.attr.textColor))
        act.findViewById<TextView>(R.id.ShowInformation).background = backShape

        web.setOnTouchListener(InitializeDescriptionToolbarTouchListener())

        // The close button is wired only when showClose is set: it starts invisible, and its
        // listener is built with index -1.
        if (showClose) {
            val close = act.findViewById<View>(R.id.close)
            close.setVisibility(View.INVISIBLE)
            act.findViewById<ImageButton>(R.id.close).setOnClickListener(UpdateDictionaryListClickListener(act, -1))
        }

        // Builds the dictionary buttons and, through SetCurrentWord, reselects the last saved tab;
        // the WebView is scaled afterwards.
        UpdateDictionaryList(act)
        act.ScaleParams(web, act.S_TEXT_SIZE)
    }

    /**
     * Stores the word, then either reopens the tab index last saved in preferences (default 0) or
     * selects -1, which hides the pager.
     */
    fun SetCurrentWord(act: ZActivity, word: String, selectLast: Boolean) {
        val info = GetInformation(act)
        info.currentWord = word
        SetInformation(act, info)

        when {
            selectLast -> SelectWordDescription(act, SettingsManager.appPreferences.getInt("last_word_description_index", 0))
            else -> SelectWordDescription(act, -1)
        }
    }

    /**
     * Tab 0 is the first bar button, tabs 1..n map to dictionaries[i - 1], and -1 hides the pager.
     * i is capped at childCount - 1, and any result other than -1 is saved as
     * last_word_description_index, so the choice survives restarts.
     */
    fun SelectWordDescription(act: ZActivity, i: Int) {
        val info = GetInformation(act);
        if (!act.isFinishing) {
            val vp = act.findViewById<ViewPager>(R.id.wordDescriptionPager)
            val close = act.findViewById<View>(R.id.close)
            val layout = act.findViewById<LinearLayout>(R.id.dictionaryBar)

            // Example: with two dictionaries the bar has five children, so i = 9 becomes 4; 4 is
            // saved, then it exceeds the dictionary count and the later branch falls back to -1.
            val index = Math.min(i, layout.childCount - 1)
            if (index != -1)
                SettingsManager.appPreferences.edit().putInt("last_word_description_index", index).commit()
            // Restyles tab 0 and every dictionary button, skipping the two fixed trailing
            // children. The chosen tab gets the primary background and accent tint; the others get
            // a cleared background and the secondary text colour.
            for (j in 0..layout.childCount - 3) {
                val btn = layout.getChildAt(j) as FrameLayout
                val button = btn.getChildAt(0) as ImageButton
                var textView: TextView? = null
                // Only dictionary buttons have a letter TextView as their second child.
                if (j != 0) {
                    textView = (layout.getChildAt(j) as FrameLayout).getChildAt(1) as TextView
                }

                if (j == index) {
                    button.setBackgroundColor(act.GetThemeColor(R.attr.colorPrimary))
                    // Tab 0 shows the edit icon when showZabanSearch is off and the vector icon
                    // otherwise.
                    if(j == 0 && !info.showZabanSearch)
                    {
                        button.setImageResource(R.drawable.edit);
                    }
                    else
                    if (j == 0) {
                        button.setImageResource(R.drawable.icon_vector)
                    } else {
                        button.setImageResource(R.drawable.dictionary)
                        textView!!.setTextColor(act.GetThemeColor(R.attr.colorAccent))
                    }

                    ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(act.GetThemeColor(R.attr.colorAccent)))
                } else {
                    button.setBackgroundResource(0)
                    if(j == 0 && !info.showZabanSearch)
                    {
                        button.setImageResource(R.drawable.edit);
                    }
                    else
                    if (j == 0) {
                        button.setImageResource(R.drawable.icon_vector)
                    } else {
                        button.setImageResource(R.drawable.dictionary)
                        textView!!.setTextColor(act.GetThemeColor(R.attr.ColorTextSecondary))
                    }

                    ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(act.GetThemeColor(R.attr.ColorTextSecondary)))
                }
            }
            // -1 hides the pager. The close button stays in the layout but invisible when
            // showClose is set; otherwise it is removed with GONE.
            if (index == -1) {
                vp.visibility = View.INVISIBLE
                if (info.showClose) {
                    close.visibility = View.INVISIBLE
                }
                else
                {
                    close.visibility = View.GONE
                }
            } else if (index == 0) {
                vp.visibility = View.VISIBLE
                // With showZabanSearch, tab 0 uses the dictionary page (page 1) and reloads it
                // with LoadTalvelioSearch for the current word; otherwise it shows the comment
                // page.
                if(info.showZabanSearch) {
                    vp.setCurrentItem(1, false)
                }
                else
                {
                    vp.setCurrentItem(0, true)
                }
                if (info.showClose)
                    close.visibility = View.VISIBLE
                if (info.showZabanSearch) {
                    val web = act.findViewById<WebView>(R.id.dictionary)
                    web.stopLoading()
                    web.loadUrl("about:blank")
                    LoadTalvelioSearch(act, web, info.currentWord)
                }
            } else {
                val dictionaries = GetDictionaries(act)
                // An index past the list can arrive here because the cap above counts the two
                // fixed trailing children; it falls back to hiding.
                if (index > dictionaries.size) {
                    SelectWordDescription(act, -1)
                } else {
                    vp.visibility = View.VISIBLE
                    vp.setCurrentItem(1, true)
                    interruptTalvelioGetWord = true
                    // With an empty word the page switches, but nothing is loaded.
                    if (!TextUtils.isEmpty(info.currentWord)) {
                        val dictionary = dictionaries[index - 1]
                        LoadDictionaryContent(act, dictionary, info.currentWord, true)
                    }
                }

                if (info.showClose)
                    close.visibility = View.VISIBLE
            }
        }
        SetInformation(act, info)
    }

    /**
     * Makes the bar hold tab 0, one button per dictionary and the two fixed trailing children,
     * adding or removing buttons at position 1. It then rebinds every listener and letter by
     * position, so the button order always follows GetDictionaries.
     */
    fun UpdateDictionaryList(act: ZActivity) {
        val info = GetInformation(act);
        if (!act.isFinishing) {
            val layout = act.findViewById<LinearLayout>(R.id.dictionaryBar)
            val dictionaries = GetDictionaries(act)
            // New buttons are 90x90 px before ScaleParams adjusts them; each FrameLayout takes the
            // bar's child count at creation as its id.
            while (layout.childCount - 3 < dictionaries.size) {
                val btn = FrameLayout(act)
                btn.layoutParams = LinearLayout.LayoutParams(-2, -2)
                btn.id = layout.childCount

                val button = AppCompatImageButton(act)
                button.layoutParams = ViewGroup.LayoutParams(90, 90)
                button.setPadding(10, 10, 10, 10)
                button.setBackgroundResource(0)
                button.setImageResource(R.drawable.dictionary)
                button.scaleType = ImageView.ScaleType.FIT_CENTER
                btn.addView(button)

                val textView = TextView(act)
                textView.layoutParams = ViewGroup.LayoutParams(90, 90)

                textView.setPadding(0, 13, 2, 0)
                textView.gravity = Gravity.CENTER
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.resources.getDimension(R.dimen.text_size_s))
                btn.addView(textView)

                act.ScaleParams(button, (act.S_SIZE or act.S_PADDING))
                act.ScaleParams(textView, (act.S_SIZE or act.S_PADDING or act.S_TEXT_SIZE))
                textView.setTypeface(Typeface.createFromAsset(act.getAssets(), "fonts/IRANSansMobile_Black.ttf"), Typeface.BOLD)

                // Inserted at position 1, after tab 0 and before the fixed children; the rebinding
                // loop below decides which dictionary each physical button serves.
                layout.addView(btn, 1)
            }
            // Surplus buttons are also removed from position 1; for example, going from three
            // dictionaries to one removes two.
            while (layout.childCount - 3 > dictionaries.size) {
                layout.removeViewAt(1)
            }
            // Example: with two dictionaries j runs 0..2. j = 1 shows the upper-cased first letter
            // of dictionaries[0] and j = 2 that of dictionaries[1], and each listener carries its
            // j as the tab index.
            for (j in 0..layout.childCount - 3) {
                val btn = layout.getChildAt(j) as FrameLayout
                val button = btn.getChildAt(0) as ImageButton
                button.setOnClickListener(UpdateDictionaryListClickListener(act, j))
                if (j > 0) {
                    val textView = (layout.getChildAt(j) as FrameLayout).getChildAt(1) as TextView
                    textView.text = dictionaries[j - 1].name.substring(0, 1).toUpperCase()
                }
            }
            // The add-dictionary label is shown only while no dictionary exists.
            if (dictionaries.size > 0)
                layout.findViewById<View>(R.id.addDictionaryText).visibility = View.GONE
            else
                layout.findViewById<View>(R.id.addDictionaryText).visibility = View.VISIBLE
            // Reapplies the stored word and the last saved tab, so the selection and content match
            // the rebuilt bar.
            SetCurrentWord(act, info.currentWord, true)
        }
        SetInformation(act, info)
    }

    fun ShowLeitnerReview(act: ZActivity) {
        SelectWordDescription(act, -1)
    }

    /**
     * For a non-empty word it clears the interrupt flag, keeps the activity weakly and asks
     * DatabaseManager for the matching WPData, with replies going to GetWordHandler. An empty word
     * instead renders a not-found page, with empty quotes, in the given WebView.
     */
    fun LoadTalvelioSearch(act: ZActivity, web: WebView, word: String) {
        if (!TextUtils.isEmpty(word)) {
            interruptTalvelioGetWord = false
            talvelioGetWordAct = WeakReference(act)
            DatabaseManager.GetWPByText(word, ZActivity.Companion.WeakReferenceHandler(GetWordHandler))
        } else {
            web.loadDataWithBaseURL(null, "<html><body><h2>\"$word\" not found in talvelio</h2></body>$css</html>", "text/html", "utf-8", null)
        }
    }

    /**
     * Blanks the WebView and shows the progress view, then takes the first case that applies. A
     * local file plus the features product starts a background search. Otherwise a non-blank
     * online URL loads a web page, with a toast if a local file exists but is locked. Otherwise a
     * local file alone opens the purchase dialog.
     */
    fun LoadDictionaryContent(act: ZActivity, dic: Dictionary, word: String, allowSearchInDictionary: Boolean) {
        val web = act.findViewById<WebView>(R.id.dictionary)
        web.stopLoading()
        web.loadUrl("about:blank")
        act.findViewById<View>(R.id.dicProgress).visibility = View.VISIBLE

        // Theme colours become CSS hex by masking off alpha; for example 0xFF202124 gives #202124.
        // They colour the offline message page.
        val colorStr = String.format(Locale.ENGLISH, "#%06X", 0xFFFFFF and act.GetThemeColor(android.R.attr.textColor))
        val bgStr = String.format(Locale.ENGLISH, "#%06X", 0xFFFFFF and act.GetThemeColor(R.attr.colorPrimary))
        val hasProduct = PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, false)
        val exists = File(dic.fileLocation).exists()
        when {
            exists && hasProduct -> {
                val errorMessage = act.resources.getString(R.string.dictionary_error)

                // Records this search in the shared fields before the thread starts: a new random
                // hash, kept in lastSearchHash and handed to the task, plus the activity, the
                // dictionary and the allowSearchInDictionary flag.
                lastSearchHash = Random().nextInt()
                weakActivity = WeakReference(act)
                lastSearchedDic = dic
                lastSearchedDic_dicPage = allowSearchInDictionary

                SearchWPInDictionary(dic.fileLocation, dic.dataType, word, errorMessage, lastSearchHash, ZActivity.Companion.WeakReferenceHandler(SearchDicHandler))
            }
            dic.urlOnline.isNotBlank() -> {
                if(exists)
                {
                    Toast.makeText(act, R.string.purchase_required_dictionary, Toast.LENGTH_LONG).show()
                }

                if (act.GetNetworkStat()) {
                    // urlOnline acts as a format string whose placeholder receives the URL-encoded
                    // word; for example a %s pattern with "take off" gets take+off. The result
                    // then goes through DownloadManager.GetMirroredUrl.
                    val url = String.format(Locale.ENGLISH, (dic.urlOnline), URLEncoder.encode(word, "utf-8"))
                    web.loadUrl(DownloadManager.GetMirroredUrl(url))
                } else {
                    // Offline, it shows an inline page with the dictionary title, the
                    // no-connection text and the shared CSS, coloured with the theme values above.
                    web.loadDataWithBaseURL(null, "<html><body style=\"color: $colorStr; background-color:$bgStr\"> <meta charset=\"utf-8\">${GetDicName(dic.name)}" + act.resources.getString(R.string.noConnection) + "</body>$css</html>", "text/html", "utf-8", null)
                }
            }
            exists ->
            {
                PurchaseManager.ShowPurchaseRequiredDialog(act, PurchaseManager.PRODUCT_FEATURES, R.string.purchase_required_dictionary)
            }
        }
    }


    /**
     * Each call starts a new thread running SearchWPInDictionaryTask with the handler passed in;
     * earlier threads are not stopped.
     */
    fun SearchWPInDictionary(dicLocation: String, dicType: Int, wp: String, errorMessage: String, wsHash: Int, handler: ZActivity.Companion.WeakReferenceHandler) {

        val runnable = SearchWPInDictionaryTask(dicLocation, dicType, errorMessage, wp, wsHash, handler)

        thread {
            runnable.run()
        }
    }

    /**
     * Heading plus rule, styled by the dic-title classes in css.
     */
    fun GetDicName(name: String): String {
        return "<h1 class=\"dic-title\">$name</h1><hr class=\"dic-title-hr\">"
    }

    /**
     * Builds the list in stages: local .db dictionaries from every storage folder, then a one-time
     * migration of old online entries, then a merge with the stored JSON entries, then an order
     * migration, and finally a sort by the saved hash order. Each call reopens every database and
     * may rewrite preferences.
     */
    fun GetDictionaries(act: ZActivity): ArrayList<Dictionary> {
        // Every existing DIR_DICTIONARY folder under each storage directory contributes its files.
        val dics = FileManager.getStorageDirectories(act).map { it + File.separator + ResourceManager.DIR_DICTIONARY }.filter { File(it).exists() }.map { File(it) }.flatMap { it.listFiles()!!.toList() }

        val lst = ArrayList<Dictionary>()
        for (i in dics.indices) {
            // Only regular files ending in .db and not starting with temp_ count, both checked
            // case-insensitively.
            if (dics[i].isFile && dics[i].name.toLowerCase().endsWith(".db") && !dics[i].name.toLowerCase().startsWith("temp_")) {
                try {
                    // Opened read-only. A file whose info table has no name row is left out, while
                    // a file that fails to open or be queried is still listed under the name
                    // unknown, with its file name and path.
                    val db = SQLiteDatabase.openDatabase(dics[i].absolutePath, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
                    val name = QueryInfo(db, INFO_KEY_NAME)
                    if (name != null) {
                        val dictionary = Dictionary(name, fileName = dics[i].name, fileLocation = dics[i].absolutePath)
                        try {

                            // A missing or non-numeric value_type falls back to DATA_RAW.
                            dictionary.dataType = QueryInfo(db, INFO_KEY_VALUE_TYPE)!!.toInt()
                        } catch (e: Exception) {
                            dictionary.dataType = Dictionary.Companion.DATA_RAW
                        }

                        dictionary.htmlBase = QueryInfo(db, INFO_KEY_BASE_HTML)
                        dictionary.cssBase = QueryInfo(db, INFO_KEY_BASE_CSS)
                        dictionary.cssDic = QueryInfo(db, INFO_KEY_DIC_CSS)
                        lst.add(dictionary)
                    }
                    db.close()
                } catch (e: Exception) {
                    ELog.Log("***Dictionary act error dic: " + dics[i].name + "***\n" + EelException.GetErrorInfo(e))
                    lst.add((Dictionary("unknown", fileName = dics[i].name, fileLocation = dics[i].absolutePath)))
                }

            }
        }

        /***
         * OnlineDictionaries
         *
         */
        try {
            // Converts the older "onlineDictionaries" entries (name, url) to the "dictionaries"
            // format with an empty offline URL and file name, then deletes the old key. Unparsable
            // data is cleared so this step does not fail again.
            val storedDictionaries = SettingsManager.appPreferences.getString("onlineDictionaries", "")
            if (!TextUtils.isEmpty(storedDictionaries)) {
                val jsonArray = JSONArray(storedDictionaries)
                val items = JSONArray()
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.getJSONObject(i)

                    val name_item = item.getString("name")
                    val urlOnline_item = item.getString("url")
                    val urlOffline_item = ""

                    val map = mapOf("name" to name_item, "url_online" to urlOnline_item, "url_offline" to urlOffline_item, "file_name" to "")
                    val jsonObject = JSONObject(map)
                    items.put(jsonObject)
                }
                // Overwrites any existing dictionaries value rather than appending to it.
                SettingsManager.appPreferences.edit().putString("dictionaries", items.toString()).commit()
                SettingsManager.appPreferences.edit().remove("onlineDictionaries").commit()
            }
        } catch (e: Exception) {
            SettingsManager.appPreferences.edit().putString("onlineDictionaries", "").commit()
        }

        /***
         * Online Dictionaries
         *
         */
        try {
            // Each stored entry with a non-empty file_name updates the local dictionary with that
            // file name: its URLs, onlineInUse, and its name if it was unknown. Entries that match
            // nothing, including every entry with an empty file_name, are appended as online-only
            // dictionaries.
            val storedDictionaries = SettingsManager.appPreferences.getString("dictionaries", "")
            if (!TextUtils.isEmpty(storedDictionaries)) {
                val jsonArray = JSONArray(storedDictionaries)
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.getJSONObject(i)
                    val name_item = item.getString("name")
                    val urlOnline_item = item.getString("url_online")
                    val urlOffline_item = item.getString("url_offline")
                    val fileName_item = item.getString("file_name")

                    var isSet = false
                    for (d in lst) {
                        if (fileName_item.isNotEmpty() && d.fileName == fileName_item) {
                            d.urlOnline = urlOnline_item
                            d.urlOffline = urlOffline_item
                            d.onlineInUse = true
                            isSet = true
                            if (d.name == "unknown") {
                                d.name = name_item
                            }
                        }
                    }

                    if (!isSet) {
                        lst.add(Dictionary(name_item, urlOnline_item, urlOffline_item, fileName_item, onlineInUse = true))
                    }
                }
            }
        } catch (e: Exception) {
            ELog.Log("Error on online dictionaries (Get)")
            // Any parse or missing-field failure clears the whole stored list, so later calls
            // start from an empty dictionaries value.
            SettingsManager.appPreferences.edit().putString("dictionaries", "").commit()
        }

        // Converts the older name-based order, once there is one, into a list of Dictionary hash
        // codes under "dictionariesOrder". Names match either URL, so it runs after the merge above.
        try {//old and new version compatibility
            val order = SettingsManager.appPreferences.getString("onlineDictionariesOrder", "")
            if (!TextUtils.isEmpty(order)) {
                val arrayString = order!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }

                val orderHashes = ArrayList<Int>()
                for (name in arrayString) {
                    for (d in lst) {
                        // A name that matches several dictionaries adds each of their hashes;
                        // names that match none are dropped.
                        if (d.urlOffline == name || d.urlOnline == name) {
                            orderHashes.add(d.hashCode())
                        }
                    }
                }

                SettingsManager.appPreferences.edit().putString("dictionariesOrder", orderHashes.joinToString(",")).commit()
                SettingsManager.appPreferences.edit().remove("onlineDictionariesOrder").commit()
            }
        } catch (e: Exception) {
            SettingsManager.appPreferences.edit().putString("onlineDictionariesOrder", "").commit()
        }

        // Example: "123,-45," splits to 123 and -45 once the trailing empty piece is dropped; an
        // empty setting yields an empty order list.
        val savedOrder = SettingsManager.appPreferences.getString("dictionariesOrder", "")
        val arr = savedOrder!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }

        val order = ArrayList<Int>()
        for (str in arr) {
            order.add(Integer.parseInt(str))
        }
        // DictionaryOrderComparator receives these hashes, which are Dictionary.hashCode values.
        lst.sortWith(DictionaryOrderComparator(order))

        return lst
    }

    /**
     * Returns the value column of the first info row whose key equals name, or null when there is
     * none; the key is bound as a query argument.
     */
    private fun QueryInfo(db: SQLiteDatabase, name: String): String? {
        var value: String? = null
        val cursor = db.query(TABLE_INFO, null, COLUMN_KEY + "=?", arrayOf(name), null, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex(COLUMN_VALUE))
            }
            if (!cursor.isClosed)
                cursor.close()
        }
        return value
    }

    /**
     * Moves the dictionary file on the calling thread and reports the outcome with a toast;
     * failures are also logged.
     */
    fun MoveDictionary(activity: ZActivity, dic: Dictionary, storage: ResourceManager.Storage) {
        try {
            ResourceManager.MoveResourceToStorage(ResourceManager.DIR_DICTIONARY + File.separator + dic.fileName, storage)
            Toast.makeText(activity, R.string.move_resource_succeed, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            ELog.Log("*** move dictionary error ***")
            ELog.Log(EelException.GetErrorInfo(e))
            Toast.makeText(activity, R.string.move_resource_error, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * With forceRemove the runner executes at once. Otherwise it runs only from the positive
     * button of a confirmation dialog, and No just closes the dialog.
     */
    fun RemoveDictionary(activity: ZActivity, dialog: Dialog, dic: Dictionary, forceRemove: Boolean = false) {
        val runner = RemoveDictionaryRunner(dic, dialog)
        if (forceRemove)
            runner()
        else
            MaterialDialog(activity).message(R.string.sure_remove_dictionary).negativeButton(R.string.no).positiveButton(R.string.yes, null, RemoveDictionaryDialogCallback(runner)).apply {
                activity.ConfigMaterialDialogComponents(this)
            }.show();
    }

    /**
     * Appends an entry to the dictionaries JSON array in the format GetDictionaries reads. There
     * is no duplicate check, so adding the same dictionary twice stores two entries, and a
     * malformed stored value clears the key.
     */
    fun AddDictionary(dic: Dictionary) {
        try {
            val storedDictionaries = SettingsManager.appPreferences.getString("dictionaries", "")
            val dictionaries = if (storedDictionaries.isNullOrBlank()) JSONArray() else JSONArray(storedDictionaries)
            val item = JSONObject()
            item.put("name", dic.name)
            item.put("url_online", dic.urlOnline)
            item.put("url_offline", dic.urlOffline)
            item.put("file_name", dic.fileName)
            dictionaries.put(item)

            SettingsManager.appPreferences.edit().putString("dictionaries", dictionaries.toString()).commit()
        } catch (e: Exception) {
            ELog.Log("Error on online dictionaries (Add)")
            SettingsManager.appPreferences.edit().putString("dictionaries", "").commit()
        }

    }

    /**
     * Shows local dictionaries at once. With network, HandleServerResponse then replaces them with
     * the merged server list; without network the progress view hides and a no-connection status
     * appears.
     */
    fun AddDictionaryDialog(act: ZActivity, onFinish: Runnable) {
        val dialog = MaterialDialog(act).customView(R.layout.dictionary_dialog, null, true, false, false).title(R.string.dictionaries_list).onDismiss(AddDictionaryDismissCallback(onFinish));
        act.ConfigMaterialDialogComponents(dialog)

        val metrics = DisplayMetrics()
        act.windowManager.defaultDisplay.getMetrics(metrics)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        // The dialog is 85% of the screen width; for example 1080 px gives 918.
        lp.width = (metrics.widthPixels * 0.85).toInt()
        dialog.window!!.attributes = lp

        act.ScaleParams(dialog.findViewById<View>(R.id.progress), act.S_PADDING)
        act.ScaleParams(dialog.findViewById<View>(R.id.status), act.S_PADDING or act.S_TEXT_SIZE)
        act.ConfigMaterialDialogComponents(dialog)

        dialog.show();
        ShowDictionaries(act, dialog, GetDictionaries(act))
        if (act.GetNetworkStat()) {
            GetDicListFromServer(AddDictionaryResponseHandler(act, dialog))
        } else {
            dialog.findViewById<View>(R.id.progress).visibility = View.GONE
            dialog.findViewById<View>(R.id.status).visibility = View.VISIBLE
            (dialog.findViewById<TextView>(R.id.status)).setText(R.string.noConnection)
        }
    }

    /**
     * A cached reply is replayed synchronously with success true; otherwise a GET request runs and
     * calls back when it finishes.
     */
    private fun GetDicListFromServer(callback: (Boolean, ByteArray) -> Unit) {
        if (serverResponse != null) {
            callback(true, serverResponse!!.toByteArray())
        } else
            NetworkIO("get ditionary", "dictionarylist.php", "GET", null, NetworkIO.RETURN_BYTE_ARRAY, onFinish = callback).Start()
    }

    /**
     * Ignores replies that arrive after the dialog has closed or the activity is finishing. The
     * reply is cached before parsing, and server entries are merged only into a fresh in-memory
     * GetDictionaries list.
     */
    fun HandleServerResponse(activity: ZActivity, dialog: Dialog, result: Boolean, rs: String) {
        if (!dialog.isShowing || activity.isFinishing)
            return;
        if (!result) {
            dialog.findViewById<View>(R.id.progress).visibility = View.GONE
            dialog.findViewById<View>(R.id.status).visibility = View.VISIBLE
            (dialog.findViewById<TextView>(R.id.status)).setText(R.string.noServerConnection)
            return
        }

        try {
            dialog.findViewById<View>(R.id.progress).visibility = View.GONE
            dialog.findViewById<View>(R.id.status).visibility = View.GONE
            this.serverResponse = rs
            val jsonArray = JSONArray(rs)
            val dictionaries = WordInformationManager.GetDictionaries(activity)

            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                val name_item = item.getString("name")
                val info_item = item.getString("info")
                val urlOnline_item = if (item.has("url_online")) item.getString("url_online") else ""
                val urlOffline_item = if (item.has("url_offline")) item.getString("url_offline") else ""
                val fileName_item = if (item.has("fileName")) item.getString("fileName") else ""
                // Entries with neither URL are skipped.
                if (urlOnline_item.isEmpty() && urlOffline_item.isEmpty())
                    continue
                var isSet = false
                for (d in dictionaries) {
                    // && binds tighter than ||, so an entry with a fileName matches by file name
                    // and one without matches by a non-blank online URL. For example, fileName ""
                    // with url_online U matches a dictionary whose urlOnline is U.
                    if (!fileName_item.isBlank() && d.fileName == fileName_item || fileName_item.isBlank() && !urlOnline_item.isBlank() && d.urlOnline == urlOnline_item) {
                        d.urlOnline = urlOnline_item
                        d.urlOffline = urlOffline_item
                        d.info = info_item
                        d.onlineInUse = true
                        isSet = true
                    }
                }
                // Unmatched server entries are added with onlineInUse false, so ShowDictionaries
                // offers add or download buttons for them.
                if (!isSet) {
                    dictionaries.add(Dictionary(name_item, urlOnline_item, urlOffline_item, fileName_item, info = info_item))
                }
            }
            ShowDictionaries(activity, dialog, dictionaries)
        } catch (e: Exception) {
            ELog.Log("***diclist server error error***\n")
            ELog.Log("rs")
            ELog.Log(EelException.GetErrorInfo(e))
            // Dropping the cache makes the next dialog fetch the list again.
            this.serverResponse = null;
        }
    }

    /**
     * Inflates one row without attaching it, fills and scales it, adds it to layout and returns
     * its buttons as (item_button1, item_button2). The info line is hidden when info is empty.
     */
    private fun AddDictionaryItem(activity: ZActivity, layout: LinearLayout, title: String, info: String): Pair<Button, Button> {
        val linear = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.dictionary_item_dialog, layout, false) as LinearLayout

        linear.findViewById<TextView>(R.id.item_name).text = title
        if (TextUtils.isEmpty(info))
            linear.findViewById<View>(R.id.item_info).visibility = View.GONE
        else {
            linear.findViewById<View>(R.id.item_info).visibility = View.VISIBLE
            linear.findViewById<TextView>(R.id.item_info).text = info
        }

        activity.ScaleParams(linear.findViewById<View>(R.id.textBarStart), activity.S_PADDING)
        activity.ScaleParams(linear.findViewById<View>(R.id.root), activity.S_PADDING)
        activity.ScaleParams(linear.findViewById<View>(R.id.item_divider), activity.S_HEIGHT)
        activity.ScaleParams(linear.findViewById<View>(R.id.item_name), activity.S_MARGIN or activity.S_TEXT_SIZE)
        activity.ScaleParams(linear.findViewById<View>(R.id.item_info), activity.S_MARGIN or activity.S_TEXT_SIZE)
        activity.ScaleParams(linear.findViewById<View>(R.id.item_button1), activity.S_MARGIN or activity.S_HEIGHT_M or activity.S_TEXT_SIZE)
        activity.ScaleParams(linear.findViewById<View>(R.id.item_button2), activity.S_MARGIN or activity.S_HEIGHT_M or activity.S_TEXT_SIZE)

        layout.addView(linear)

        val btn0 = linear.findViewById<Button>(R.id.item_button1)
        val btn1 = linear.findViewById<Button>(R.id.item_button2)

        btn0.setPadding(0, 0, 0, 0)
        btn1.setPadding(0, 0, 0, 0)

        return Pair<Button, Button>(btn0, btn1)
    }

    /**
     * Rebuilds the dialog list from scratch. Each row's buttons depend on a state checked in this
     * order: an active download (btn1 cancels, btn0 hidden), an existing local file (btn1 removes,
     * btn0 moves), or otherwise download when urlOffline is set, and remove or add depending on
     * onlineInUse and urlOnline.
     */
    fun ShowDictionaries(act: ZActivity, dialog: Dialog, dictionaries: ArrayList<Dictionary>) {
        val layout = dialog.findViewById<LinearLayout>(R.id.availableDictionaries)
        if (layout.childCount > 0) {
            layout.removeAllViews()
        }
        for (dictionary in dictionaries) {
            val (btn0, btn1) = AddDictionaryItem(act, layout, dictionary.name, dictionary.info)

            var color = act.GetThemeColor(R.attr.colorAccent)
            CustomDrawable.SetButtonDrawable(act, btn0, color, color)
            CustomDrawable.SetButtonDrawable(act, btn1, color, color)

            // A GetDownloadProgress of 0 or more counts as a download in progress for that offline
            // URL.
            if (DownloadManager.GetDownloadProgress(dictionary.urlOffline) >= 0) {
                color = act.GetThemeColor(R.attr.ColorTertiary)
                CustomDrawable.SetButtonDrawable(act, btn1, color, color)
                btn1.setText(R.string.cancel)
                btn1.setOnClickListener(ShowDictionariesCancelClick(dictionary, act, layout, dialog))
                btn0.setVisibility(View.GONE)
            } else if (File(dictionary.fileLocation).exists()) {
                color = act.GetThemeColor(R.attr.ColorTertiary)
                CustomDrawable.SetButtonDrawable(act, btn1, color, color)
                btn1.setText(R.string.remove)
                btn1.setOnClickListener(ShowDictionariesRemoveClick(dictionary, act, layout, dialog))
                CustomDrawable.SetButtonDrawable(act, btn0, color, color)
                btn0.setText(R.string.move_resource)
                btn0.setOnClickListener(ShowDictionariesMoveClick(dictionary, act, layout, dialog))
            } else {
                if (!dictionary.urlOffline.isBlank()) {
                    btn1.setText(R.string.download_dictionary)
                    btn1.setOnClickListener(ShowDictionariesDownloadClick(dictionary, act, layout, dialog))
                } else
                    btn1.visibility = View.GONE
                if (dictionary.onlineInUse) {
                    color = act.GetThemeColor(R.attr.ColorTertiary)
                    CustomDrawable.SetButtonDrawable(act, btn0, color, color)
                    btn0.setText(R.string.remove)
                    btn0.setOnClickListener(ShowDictionariesRemoveClick(dictionary, act, layout, dialog))
                } else if (!dictionary.urlOnline.isBlank()) {
                    btn0.setText(R.string.add_dictionary)
                    btn0.setOnClickListener(DictionaryClickListener(dictionary, act, layout, dialog))
                } else
                    btn0.visibility = View.GONE
            }
        }
    }

    /**
     * Clears lastPronounceRequestFile; Pronounce calls this first and then sets the new path.
     */
    fun StopPronounce() {
        lastPronounceRequestFile = ""
    }

    /**
     * Plays a cached MP3 for the word, or downloads it first. Example: text "Don’t" with
     * pronounceUs gives don't_us.mp3 once the curly apostrophe is replaced. That name is used for
     * the local file and, Uri-encoded with : and / kept, in the URL built from pronunciationUrl
     * with "en".
     */
    fun Pronounce(act: ZActivity, word: WPData, pronounceUs: Boolean, showToasts: Boolean = true) {
        StopPronounce()
        try {
            val urlFormat = act.resources.getString(R.string.pronunciationUrl)
            val fName: String
            if (pronounceUs)
                fName = String.format(Locale.ENGLISH, "%s_%s.mp3", word.text!!.toLowerCase(), "us")
            else
                fName = String.format(Locale.ENGLISH, "%s_%s.mp3", word.text!!.toLowerCase(), "uk")
            val url = String.format(Locale.ENGLISH, urlFormat, "en", Uri.encode(fName.replace("’", "'"), ":/"));
            val dir = FileManager.getDeviceExternalFilesDir(act, ResourceManager.DIR_PRONOUNCE)
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Toast.makeText(act, "File creation failed", Toast.LENGTH_SHORT).show();
                    return
                }
            }

            val file = File(dir, fName.replace("’", "'"))

            lastPronounceRequestFile = file.absolutePath

            // A cached file plays at once. Otherwise a download starts only when online and only
            // if this URL is not already in downloadingUrls, so repeated taps do not start
            // parallel downloads.
            if (file.exists()) {
                ELog.Log("pronunciation exists")
                PlayFile(act, file)
            } else if (ZActivity.GetNetworkStat(act)) {
                if (!downloadingUrls.contains(url)) {
                    downloadingUrls.add(url)
                    NetworkIO("get pronunciation", DownloadManager.GetMirroredUrl(url), "GET", null, NetworkIO.RETURN_FILE, file.absolutePath, onFinish = PronounceCallback(file, act, url)).Start()
                }
            } else {
                if (showToasts)
                    Toast.makeText(act, R.string.noConnection, Toast.LENGTH_SHORT).show()
            }

        } catch (e: UnsupportedEncodingException) {
            // Only UnsupportedEncodingException is handled here; other exceptions from this method
            // reach the caller.
            ELog.Log("*** error on encoding pronounciation url ***")
            ELog.Log(EelException.GetErrorInfo(e))
            if (showToasts)
                Toast.makeText(act, R.string.error, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Absolute path of the latest pronunciation request; StopPronounce empties it.
     */
    var lastPronounceRequestFile: String? = null

    /**
     * Builds the shared SoundPool on first use, with 10 streams: the builder from Lollipop on, the
     * deprecated constructor before that. It then queues the file, leaving playback to the
     * PlayFileLoadListener set just before the load.
     */
    fun PlayFile(activity: ZActivity, file: File) {
        if (soundPool == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                soundPool = SoundPool.Builder().setMaxStreams(10).build();
            } else {
                @Suppress("DEPRECATION")
                soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            }
        }

        try {
            ELog.Log("playing pronunciation")
            soundPool!!.setOnLoadCompleteListener(PlayFileLoadListener(activity))
            soundPool!!.load(file.absolutePath, 1)
        } catch (e: Exception) {
            ELog.Log("*** pronunciation play error ***")
            ELog.Log(EelException.GetErrorInfo(e))
            // A file that fails to load is deleted, so the next Pronounce finds no cached copy and
            // downloads it again.
            try {
                if (!file.delete())
                    ELog.Log("Unable to remove pronunciation file")
            } catch (ignore: Exception) {
            }

        }

    }

    private var soundPool: SoundPool? = null

    /**
     * Three-argument calls resolve to this overload, which passes showToasts = true, the same as
     * the four-argument form's default.
     */
    fun Pronounce(act: ZActivity, word: WPData, pronounceUs: Boolean) {
        Pronounce(act, word, pronounceUs, true)
    }

    /**
     * URLs whose pronunciation download Pronounce has started; an entry here blocks another
     * download of the same URL.
     */
    val downloadingUrls = ArrayList<String>()

    /**
     * Serves two pages by returning views already in the layout (commentPage and dictionaryPage)
     * instead of creating them, so isViewFromObject matches by identity.
     */
    private class WordDescriptionAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return 2
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun instantiateItem(collection: ViewGroup, i: Int): Any {
            return collection.findViewById<View>(when (i) {
                0 -> R.id.commentPage
                1 -> R.id.dictionaryPage
                else -> 0
            })
        }
    }

    /**
     * Function values that LoadTalvelioSearch and LoadDictionaryContent wrap in
     * WeakReferenceHandler.
     */
    val GetWordHandler: (Message?) -> Unit = WordGetHandler

    val SearchDicHandler: (Message?) -> Unit = SearchDictionaryHandler

    /**
     * One dictionary: local (fileLocation set), online-only, or both. hashCode joins urlOnline,
     * urlOffline and fileName; for example a local-only a.db hashes as "a.db".hashCode(). These
     * are the values stored in dictionariesOrder.
     */
    class Dictionary(var name: String, var urlOnline: String = "", var urlOffline: String = "", var fileName: String = "", var fileLocation: String = "", var info: String = "", var onlineInUse:Boolean = false) {
        var dataType: Int = 0
        var htmlBase: String? = null
        var cssBase: String? = null
        var cssDic: String? = null

        override fun hashCode(): Int {
            return (urlOnline + urlOffline + fileName).hashCode()
        }

        /**
         * Values for dataType, read from value_type; GetDictionaries falls back to DATA_RAW.
         */
        companion object {
            val DATA_RAW: Int = 0
            val DATA_ZIP: Int = 1
            val DATA_ENC: Int = 2
            val DATA_ZIP_ENC: Int = 3
        }
    }
}
