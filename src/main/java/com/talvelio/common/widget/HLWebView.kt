/*
 * Shows a lesson transcript in a WebView, colours each word and phrase by its learning stat, and
 * scrolls the page in step with playback time. SetData parses the transcript XML with Jsoup,
 * collects the translation languages and sentence time bounds, builds the ids array, and posts a
 * task that fetches word progress. GetWordLeitnerHandler fills wps and then runs LoadData, which
 * styles the DOM and loads it as HTML together with the injected jQuery and click scripts. Once
 * the page has finished, a poll on the scroll range asks the page for sentence positions.
 * InitializeAutoScroll then turns positions and times into a spline-driven scroll animation.
 * Almost all work is posted to the single member handler, so SetData must come before LoadData,
 * because dom is lateinit.
 */
package com.talvelio.common.widget

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.animation.Interpolator
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.browser.customtabs.CustomTabsIntent

import com.database.WPData
import com.database.WPId
import com.exception.ELog
import com.manage.DatabaseManager
import com.manage.SettingsManager
import com.talvelio.common.R
import com.talvelio.common.util.Spline
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import java.util.Arrays
import java.util.EnumSet
import java.util.Locale

import kotlin.math.min
import kotlin.properties.Delegates

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.parser.Parser
import org.jsoup.select.Elements

class HLWebView : WebView {

    constructor(context: Context) : super(context) {
        Initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        Initialize()
    }

    /**
     * Runs inside onPageFinished before pageLoaded is set, so any Highlight, Underline or
     * translate call made from this callback returns early.
     */
    var onPageLoadComplete: (() -> Unit)? = null

    var onWordSelect: ((id: Int, phId: String?, senId: Int, txt: String) -> Unit)? = null

    /**
     * Receives MOVE_ALL_BLUE when hasBlue is true at the time of the click, and GO_TO_DISCOURSE
     * otherwise.
     */
    var onExtraEvent: ((status: Int) -> Unit)? = null

    /**
     * A no-argument Handler binds to the looper of the thread that builds the view. Bridge
     * callbacks, HTML loading and both polls are posted here, so they run on that thread.
     */
    internal var handler = Handler()
    /**
     * The array is replaced as a whole, never mutated in place. Spans come first in DOM order,
     * followed by phrases.
     */
    @Volatile
    var ids = arrayOf<WPId>()
    /**
     * A missing key and a null value both make LoadData leave that element unstyled.
     */
    @Volatile
    var wps = HashMap<WPId, DatabaseManager.Companion.WPLeitnerPack?>()
    private lateinit var dom: Document
    /**
     * Gates every loadUrl script call, because functions such as highlight and getpos exist only
     * after the injected scripts have loaded.
     */
    private var pageLoaded = false
    private var previousScrollRange = 0
    var onAutoScrollNeedUpdateListener: (() -> Unit)? = null
    var onScrollSizeChange: (() -> Unit)? = null
    var onScrollChangedCallback: ((length: Int, range: Int) -> Unit)? = null
    var onContextMenuListener: (() -> Unit)? = null
    /**
     * The value tells whether that language is shown. Every value starts false, and insertion
     * order follows the document.
     */
    val translateLangs = LinkedHashMap<String, Boolean>()
    var translateAvailable = false
        private set
    /**
     * Mode 1 visually hides the sentence text while any translation is shown.
     */
    var translateVisualizationMode = 0

    private lateinit var animator: ObjectAnimator
    private var duration = 0L
    /**
     * Holds a flat list of start and end pairs, two entries per timed sentence.
     */
    private val milestones = ArrayList<Float>()
    /**
     * Each milestone is scaled by 1000 / duration, so 30 with a duration of 60000 becomes 0.5.
     */
    private var milestonesNormalized: ArrayList<Float>? = null
    internal var pos: ArrayList<Float>? = null
    private var animatorInit = false
    private var animatorInitialPos = 0L
    var animatorSpeed = 1f

    /**
     * The theme text colour as #RRGGBB. The 0xffffff mask drops the alpha byte.
     */
    private val textColor = String.format(Locale.ENGLISH,
            "#%06X", ZActivity.GetThemeColor(context, android.R.attr
            .textColor) and 0xffffff)
    /**
     * Index 0 is the theme text colour and indices 1 to 3 are fixed tints. computeWPColor reads
     * indices 0, 1 and 2 for most slots and index 3 only for slot 7.
     */
    private val baseWordColorArray = intArrayOf(ZActivity.GetThemeColor(context, android.R
            .attr.textColor), Color.rgb(0, 220, 255),
            Color.rgb(255, 255, 0), Color.rgb(255, 100, 0))
    private val basePhraseColorArray = intArrayOf(ZActivity.GetThemeColor(context, android.R
            .attr.textColor), Color.rgb(0, 160, 255),
            Color.rgb(255, 220, 0), Color.rgb(255, 100, 0))

    /**
     * Eight CSS colours: slot 0 is the default, slots 1 to 6 are stat colours picked by
     * GetHighlightColor, and slot 7 (last()) marks Leitner entries due for review.
     */
    private val wordColorArray = Array(8) { "#ffffff" }
    private val phraseColorArray = Array(8) { "#ffffff" }

    /**
     * Read only by HighlightSentence.
     */
    private var scaleFactor = 1f
    private var lineSpacing = 1f
    private var textFont = "arial"
    private var isAudioLesson = true
    internal var hasBlue = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun Initialize() {
        // Preferences are stored as strings and parsed here, so a non-numeric value throws
        // NumberFormatException while the view is being built.
        translateVisualizationMode = SettingsManager.userPreferences.getString("pref_playerTranslateVisualMode", "0").toInt()
        val size = SettingsManager.userPreferences.getString("pref_player_text_size", "1f").toFloat()
        val lineSpace = SettingsManager.userPreferences.getString("pref_player_line_space", "1f")
                .toFloat()
        val textFont = SettingsManager.userPreferences.getString("pref_player_font", "0").toInt()

        // Scales the WebView's base font size. For example, 16 × 1.5 gives 24.
        settings.defaultFontSize = (settings.defaultFontSize * size).toInt()
        SetScaleFactor(size)
        SetLineHeight(lineSpace)
        // Any stored value other than 0 selects Bookerly.
        SetTextFont(if (textFont == 0) Fonts.ARIAL else Fonts.BOOKERLY)
        settings.javaScriptEnabled = true
        // Exposes WebAppInterface as window.Android. The injected button script and the selection
        // script call Android.onExtraEvent and Android.getText.
        addJavascriptInterface(WebAppInterface(), "Android")

        setBackgroundColor(Color.TRANSPARENT)

        // Animates the view's scrollY property. The start and end values and the interpolator are
        // set later, in InitializeAutoScroll.
        animator = ObjectAnimator.ofInt(this, "scrollY", 0)

        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                onPageLoadComplete?.invoke()
                pageLoaded = true
                // Starts the scroll-range poll, which re-arms itself on every page finish.
                OnScrollRangeChangeListener()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Any URL containing "http" (https included) opens in a Custom Tab, and returning
                // true keeps the WebView on the lesson. Other URLs load in place.
                return if (url.contains("http")) {
                    val builder = CustomTabsIntent.Builder()
                    val customTabsIntent = builder.build()
                    customTabsIntent.launchUrl(context, Uri.parse(url))
                    true
                } else
                    false

            }

            override fun onReceivedError(webView: WebView, code: Int, message: String, url: String) {
                ELog.Log("player web on error $code $message")
            }

            @TargetApi(23)
            override fun onReceivedError(view: WebView, req: WebResourceRequest, error: WebResourceError) {
                // Forwards to the older callback, so both error paths produce the same log line.
                onReceivedError(view, error.errorCode, error.description.toString(), req.url.toString())
            }

            @TargetApi(23)
            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                ELog.Log("player web on http error ${errorResponse.reasonPhrase}")
                super.onReceivedHttpError(view, request, errorResponse)
            }
        }

        // For each of the 8 slots, picks a base colour: slot 0 uses base 0, slot 1 uses base 1,
        // slots 2 to 6 use base 2, and slot 7 uses base 3. Slots 0, 1 and 7 pull their HSV value
        // toward the primary colour's value at a 1:2 ratio. For example, V 1.0 with primary V 0.4
        // gives 0.6. Slots 2 to 6 average the value (giving 0.7) and then blend RGB toward primary
        // with weights (8−i)/6 and (i−2)/6. So slot 2 keeps its own colour, slot 5 is half and
        // half, and slot 6 is two thirds primary.
        val computeWPColor = { colorArray: IntArray, stringArray: Array<String> ->
            val fgColorHSV = FloatArray(3)
            val primary = ZActivity.GetThemeColor(context, R.attr.colorPrimary)
            Color.colorToHSV(primary, fgColorHSV)
            val cColorHSV = FloatArray(3)
            for (i in stringArray.indices) {
                val baseColor = colorArray[if (i == 7) 3 else min(i, 2)]
                Color.colorToHSV(baseColor, cColorHSV)
                if (i == 0 || i == 1 || i == 7) {
                    cColorHSV[2] = (cColorHSV[2] + fgColorHSV[2] * 2) / 3
                    stringArray[i] = String.format(Locale.ENGLISH, "#%06X", Color
                            .HSVToColor(cColorHSV) and 0xffffff)
                } else {
                    cColorHSV[2] = (cColorHSV[2] + fgColorHSV[2]) / 2
                    val nColor = Color.HSVToColor(cColorHSV)
                    val r = (Color.red(nColor) * (8 - i) + Color.red(primary) * (i - 2)) / 6
                    val g = (Color.green(nColor) * (8 - i) + Color.green(primary) * (i - 2)) / 6
                    val b = (Color.blue(nColor) * (8 - i) + Color.blue(primary) * (i - 2)) / 6
                    stringArray[i] = String.format(Locale.ENGLISH, "#%06X", Color.rgb(r, g, b) and 0xffffff)
                }
            }
        }
        computeWPColor(baseWordColorArray, wordColorArray)
        computeWPColor(basePhraseColorArray, phraseColorArray)
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending post on this handler: the scroll-range
     * poll, the auto-scroll retry, a queued LoadData page load and any bridge tasks not yet run.
     */
    fun Reset() {
        ids = arrayOf()
        wps = HashMap()
        pageLoaded = false
        previousScrollRange = 0

        duration = 0L
        milestones.clear()
        milestonesNormalized = null
        pos = null
        animatorInit = false

        this.handler.removeCallbacksAndMessages(null)

        // posted after the clear, so the running animation is cancelled
        this.autoScroll = false
    }

    enum class LoadStat{
        OK,
        UPDATE_AVAILABLE,
        DB_UPDATE_AVAILABLE,
        EMPTY_LESSON
    }

    /**
     * Throws on malformed XML, bad bounds or bad ids. Returns the status set (OK is always
     * present, so callers test for the other flags), the translation language codes, and the flat
     * start/end milestone list.
     */
    @Throws(Exception::class)
    fun SetData(data: String, dataVersion: Int, isAudioLesson: Boolean): Triple<EnumSet<LoadStat>, Array<String>, FloatArray>{
        this.isAudioLesson = isAudioLesson
        // The XML parser keeps custom tags such as sen, phrase and translate as they are. child(0)
        // is the root element, whose attributes carry the versions.
        dom = Jsoup.parse(data, "", Parser.xmlParser())
        val domTranscript = dom.child(0)

        val dbOutdated = if (domTranscript.hasAttr("dbVersion")) {
            val dbVersion = domTranscript.attr("dbVersion").toInt()
            !DatabaseManager.IsDatabaseUptodate(dbVersion)
        } else
            false
        // A missing version attribute counts as current. A version of 3 with dataVersion 5 yields
        // UPDATE_AVAILABLE.
        val textOutdated = domTranscript.hasAttr("version") &&
                domTranscript.attr("version").toInt() < dataVersion

        //extract javascript data

        //clear previous data
        pos = null

        // Both scripts are read once and cached in the companion, so every instance in the process
        // shares them.
        if (clickJS == null || jQuery == null) {
            val clickId = resources.getIdentifier("click", "raw", context.packageName)
            val jqueryId = resources.getIdentifier("jquery", "raw", context.packageName)

            val clickStream = resources.openRawResource(clickId)
            val clickBuffer = ByteArray(clickStream.available())
            clickStream.read(clickBuffer)
            clickJS = String(clickBuffer)
            clickStream.close()

            val jqueryStream = resources.openRawResource(jqueryId)
            val jqueryBuffer = ByteArray(jqueryStream.available())
            jqueryStream.read(jqueryBuffer)
            jQuery = String(jqueryBuffer)
            jqueryStream.close()
        }

        // Needs dom to be set, so it must follow the parse.
        InitializeData()

        val loadStat = EnumSet.of(LoadStat.OK)
        if (dbOutdated)
            loadStat.add(LoadStat.DB_UPDATE_AVAILABLE)
        if (textOutdated)
            loadStat.add(LoadStat.UPDATE_AVAILABLE)
        if (ids.isEmpty())
            loadStat.add(LoadStat.EMPTY_LESSON)

        return Triple(loadStat, translateLangs.keys.toTypedArray(), milestones.toFloatArray())
    }

    @Throws(Exception::class)
    private fun InitializeData() {
        //remove translation
        for (translate in dom.getElementsByTag("translate")) {
            // Removes translate tags. The lookup below matches elements with the class translate,
            // not the tag.
            translate.remove()
        }

        //extract translate available for each languages
        val elements = dom.getElementsByClass("translate")

        translateLangs.clear()
        // Language codes come from trimmed element ids, and blank ids are skipped. The ids "fa", "
        // fa" and "en" give {fa=false, en=false}.
        for (tran in elements) {
            val lang = tran.id()
            if (lang == null || lang.isBlank()) continue
            if (translateLangs.containsKey(lang.trim()))
                continue
            translateLangs[lang.trim()] = false
        }

        translateAvailable = translateLangs.size > 0

        //extract milestones
        milestones.clear()
        // A bounds value of "12.5,14.0" adds 12.5 and then 14.0. A sentence without bounds adds
        // nothing. A single number fails the destructuring, and a non-number throws
        // NumberFormatException.
        for (sen in dom.getElementsByTag("sen")){
            val bounds = sen.attr("bounds")
            if (bounds.isBlank()) continue
            val (start, end) = bounds.split(",").map { it.toFloat() }
            milestones.add(start)
            milestones.add(end)
        }

        //initialize ids list
        val elementsSpan = dom.getElementsByTag("span")
        val elementsPhrase = dom.getElementsByTag("phrase")

        //move the id attribute of each element into data-id
        val convertIdToData = ConvertIdToData

        convertIdToData(elementsSpan)
        convertIdToData(elementsPhrase)

        val elementSentence = dom.getElementsByTag("sen")
        convertIdToData(elementSentence)

        //initialize ids
        ids = Array(elementsSpan.size + elementsPhrase.size) { i ->
            if (i < elementsSpan.size) {
                val el = elementsSpan[i]
                if(el.childNodeSize() != 1)
                    throw Exception("wrong span with number of children ${el.childNodeSize()}")
                val id = if (el.hasAttr("data-id"))
                    el.attr("data-id").substring(1).toInt()
                else
                    el.attr("class").substring(6).toInt()
                WPId(id, WPId.WpType.WORD)
            } else {
                val idAttr = elementsPhrase[i - elementsSpan.size].attr("data-id")
                val type = idAttr.substring(0, 1)
                val id = elementsPhrase[i - elementsSpan.size].attr("data-id").substring(1).toInt()
                // The leading letter picks the type: "v7" gives (7, PHRASAL_VERB), and any other
                // letter, as in "p7", gives (7, PHRASE).
                WPId(id, if (type == "v") WPId.WpType.PHRASAL_VERB else WPId.WpType.PHRASE)
            }
        }

        //get word prog data
        handler.post(InitializeDataRunnable(this))
    }

    /**
     * Rewrites the style attribute of each span and phrase that has a pack, serialises dom, and
     * posts the page load. Style: rounded corners, a background from the stat, then a bottom
     * border. The border is solid in the last slot colour when the Leitner time left is zero or
     * below. Otherwise it is dotted in the text colour when a non-blank comment exists. If neither
     * holds, there is no border.
     */
    fun LoadData() {
        val elementsSpan = dom.getElementsByTag("span")
        val elementsPhrase = dom.getElementsByTag("phrase")

        //apply color to span
        for (e in elementsSpan) {
            val id = if (e.hasAttr("data-id"))
                e.attr("data-id").substring(1).toInt()
            else
                e.attr("class").substring(6).toInt()
            val leitnerPack = wps[WPId(id, WPId.WpType.WORD)] ?: continue
            var stylesToAdd = "border-radius: 3px;"
            val stat = leitnerPack.wp?.stat
            if (stat != null)
                // A stat of STAT_KNOWN gives a transparent background. See GetHighlightColor.
                stylesToAdd += "background-color: ${GetHighlightColor(stat, wordColorArray)};"
            // With no Leitner entry this is false, and the comment check decides.
            var leitnerRequireReview = leitnerPack.leitner != null &&
                    DatabaseManager
                            .LeitnerRemainingTime(leitnerPack) <= 0

            var hasComment = !leitnerRequireReview &&
                    !(leitnerPack.wp?.comment).isNullOrBlank()
            var wpColor : String? = null

            if(leitnerRequireReview){
                wpColor = wordColorArray.last()
            }else if(hasComment){
                wpColor = String.format(Locale.ENGLISH,
                        "#%06X", ZActivity.GetThemeColor(context, android.R.attr
                        .textColor) and 0xffffff)
            }

            if(wpColor != null) {
                // Produces, for example, "border-bottom:2px solid #RRGGBB" appended after the
                // background.
                stylesToAdd += "border-" +
                        if(leitnerRequireReview) "bottom:2px solid "
                        else if(hasComment) "bottom:2px dotted "
                        else ""
                stylesToAdd += wpColor
            }

            e.attr("style", stylesToAdd)
        }

        //apply color to phrase
        for (e in elementsPhrase) {
            val idAttr = e.attr("data-id")
            val type = idAttr.substring(0, 1)
            val id = e.attr("data-id").substring(1).toInt()

            val wpType = if(type == "v")
                WPId.WpType.PHRASAL_VERB
            else
                WPId.WpType.PHRASE

            val wpId = WPId(id, wpType)
            val leitnerPack = wps[wpId] ?: continue

            // Phrases stay inline and get padding only when they carry a stat, so phrases without
            // a stat keep their text spacing.
            var stylesToAdd = "border-radius: 3px; display:inline;"
            val stat = leitnerPack.wp?.stat
            if (stat != null)
                stylesToAdd += "padding:4px 4px 4px 4px; background-color: ${GetHighlightColor(stat, phraseColorArray)};"

            var leitnerRequireReview = leitnerPack.leitner != null &&
                    DatabaseManager
                            .LeitnerRemainingTime(leitnerPack) <= 0

            var hasComment = !leitnerRequireReview &&
                    !(leitnerPack.wp?.comment).isNullOrBlank()
            var wpColor : String? = null

            if(leitnerRequireReview){
                wpColor = phraseColorArray.last()
            }else if(hasComment){
                wpColor = String.format(Locale.ENGLISH,
                        "#%06X", ZActivity.GetThemeColor(context, android.R.attr
                        .textColor) and 0xffffff)
            }

            if(wpColor != null) {
                stylesToAdd += "border-" +
                        if(leitnerRequireReview) "bottom:2px solid "
                        else if(hasComment) "bottom:2px dotted "
                        else ""
                stylesToAdd += wpColor
            }

            e.attr("style", stylesToAdd)
        }

        //add id to sentences
        ConvertIdToData(dom.getElementsByTag("sen"))

        //output data
        val outputSettings = Document.OutputSettings()
        // With pretty printing off, no line breaks or indentation are added between the inline
        // spans, which would otherwise render as extra spaces.
        outputSettings.prettyPrint(false)
        dom.outputSettings(outputSettings)
        val html = dom.html()

        //load html
        handler.post(object : Runnable {
            override fun run() {
                //add extra feature
                val extraColor = String.format(Locale.ENGLISH, "#%06X", ZActivity
                        .GetThemeColor(context,
                                if(hasBlue) R.attr.colorAccent
                                else R.attr.ColorTertiary) and 0xffffff)
                val extraString = context.resources.getString(
                        if(hasBlue) R.string.knowRemainingBlues
                        else R.string.openDiscourse)
                // A centred button that calls the page's onExtraEvent. When hasBlue holds, that
                // function first hides every input and then calls the Android bridge.
                val extra = "<div style='text-align:center;' id='zbut'>" +
                        "<input type='button' onclick='onExtraEvent()' value='$extraString' " +
                        "style=\"padding:5px;border:none; border-radius: 5px; background-color:" +
                        " $extraColor; color: #ffffff; width:60%; font-size: 120%; font-family:IRANSansWeb;" +
                        " white-space: normal;\">" +
                        "</div>" + "<script> function onExtraEvent(){" +
                        (if(hasBlue) "$('input').hide();" else "") +
                        "Android.onExtraEvent();}</script>"

                // Audio lessons show images centred, with the following em as a caption. Other
                // lessons hide both.
                val imgStyles = if(isAudioLesson)
                    " img { max-width:90%; display: block; margin: 0 auto;}\n" +
                    "img + em {display: block; font-weight: 500; " +
                    "font-style: normal !important; margin-top: 10px;}"
                else
                    "img{display: none;} \n" +
                    "img + em {display: none;}"
                // Line height is 160% × lineSpacing, so 1.2 gives 192%. jQuery is always appended,
                // while the extra button and clickJS are added only when the lesson has ids.
                loadDataWithBaseURL(null, "<html><head>" +
                        "<style>\n" +
                        "$imgStyles\n" +
                        " @font-face {font-family: IRANSansWeb; " +
                        "src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}\n" +
                        " @font-face {font-family: arial; " +
                        "src: url(\"file:///android_asset/fonts/arial.ttf\")}\n" +
                        " @font-face {font-family: Bookerly; " +
                        "src: url(\"file:///android_asset/fonts/Bookerly_Regular.ttf\" )}\n" +
                        " body{font-family: $textFont;  " +
                        "line-height: ${(160 * lineSpacing).toInt()}%}\n" +
                        " #fa.translate{font-family: IRANSansWeb; font-size: 85%; direction: rtl;}" +
                        "</style>" +
                        "</head>" + " <body style=\"color: $textColor;margin-bottom: " +
                        "${ZApplication.psy * 180f * 160f / ZApplication.dpi}px;" + "\">"
                        + html + (if (ids.isEmpty()) "" else extra) + "</body>$jQuery" + (if (ids.isEmpty()) "" else clickJS) + "</html>",
                        "text/html",
                        "utf-8", null)
            }
        })
    }

    /**
     * Stores the family for the next LoadData. It is applied live only once the page has loaded.
     */
    fun SetTextFont(font: Fonts) {
        textFont = when (font) {
            Fonts.ARIAL -> "arial"
            Fonts.BOOKERLY -> "Bookerly"
        }

        if (!pageLoaded) return


        loadUrl("javascript:document.body.style.fontFamily  =  '$textFont';")
    }

    fun SetLineHeight(height: Float) {
        // Adds 0.2 to the preference, so 1 becomes 1.2, which renders as 192%.
        lineSpacing = 0.2f + height
        if (!pageLoaded) return

        loadUrl("javascript:document.body.style.lineHeight =  '${(160 * lineSpacing).toInt()}%';")
    }

    fun SetScaleFactor(scale: Float) {
        this.scaleFactor = scale
    }

    /**
     * A colour of 0 or above is treated as a stat and mapped through the word or phrase palette. A
     * negative colour uses toAccent as a literal CSS colour.
     */
    fun Highlight(id: WPId, color: Int = -1, toAccent: String = "transparent",
                  removeMargin: Boolean = true) {
        if (!pageLoaded) return

        val array = if(id.type == WPId.WpType.WORD) wordColorArray else phraseColorArray

        val cColor = if(color >= 0)
            GetHighlightColor(color, array)
        else
            toAccent

        loadUrl("javascript:highlight(\"" + id.id + "\", \"" + id.type.v + "\", \"" + cColor + "\"," +
                removeMargin + ");")
    }

    fun Underline(id: WPId, hasComment: Boolean, isBlue: Boolean){
        if (!pageLoaded) return

        // Blue uses slot 7 of the matching palette. Otherwise the theme text colour is used.
        val color = if(isBlue){
            if(id.type == WPId.WpType.WORD) wordColorArray[7]
            else phraseColorArray[7]
        }else{
            String.format(Locale.ENGLISH,
                    "#%06X", ZActivity.GetThemeColor(context, android.R.attr
                    .textColor) and 0xffffff)
        }

        // The third argument is true when there is a comment or blue. The fourth is false only for
        // blue.
        loadUrl("javascript:underline( \"" + id.id + "\", \"" + id.type.v + "\", "+ (hasComment || isBlue) +
                " , ${!isBlue}, \"$color\");")
    }

    fun HighlightSentence(id: Int) {
        if (!pageLoaded) return
        // Rounds the scale up, with a minimum of 1: 1.3 gives 2 and 0.8 gives 1. A negative id
        // sends an empty selector.
        val scaleInt = Math.max(1, Math.ceil(scaleFactor.toDouble()).toInt())
        loadUrl("javascript:highlightSen(\"" + (if (id >= 0) ".si" + id else "") + "\", \"" + scaleInt + "\", \"" + textColor + "\")  ")
    }

    /**
     * Maps the six non-known stats to slots 1 to 6 and known to transparent. Any other value gets
     * slot 0.
     */
    fun GetHighlightColor(stat : Int,
                          colorArray: Array<String> = wordColorArray) : String{
        return when(stat){
            WPData.STAT_UNSEEN -> colorArray[1]
            WPData.STAT_UNKNOWN -> colorArray[2]
            WPData.STAT_SEMIKNOWN_1 -> colorArray[3]
            WPData.STAT_SEMIKNOWN_2 -> colorArray[4]
            WPData.STAT_SEMIKNOWN_3 -> colorArray[5]
            WPData.STAT_SEMIKNOWN_4 -> colorArray[6]
            WPData.STAT_KNOWN -> "transparent"
            else -> colorArray[0]
        }
    }

    /**
     * A known language code toggles or sets only that language. A null or unknown code toggles
     * every language and ignores status.
     */
    fun ToggleTranslate(index: String? = null, status: Boolean? = null) {
        if (index != null && translateLangs.containsKey(index)) {
            ToggleTranslateVisibility(index, status)
        } else {
            for ((lang, _) in translateLangs)
                ToggleTranslateVisibility(lang)
        }
    }

    private fun ToggleTranslateVisibility(index: String, status: Boolean? = null) {
        if (!pageLoaded) return
        // With status null this toggles. Otherwise it sets visibility to status. hide is true when
        // the language ends up hidden.
        val hide = if (status != null) !status else translateLangs[index]!!
        translateLangs[index] = !hide

        // Selects the element whose id is the language code and whose class is translate, such as
        // #fa.translate.
        loadUrl("javascript: $(\"#$index.translate\")." + (if (hide) "hide()" else "show()") + ';')
        if(translateVisualizationMode == 1){
            // While any language is shown, the parent of each sentence is clipped to 1px, so only
            // the translations remain visible. Once none is shown, the inline styles are cleared.
            if(translateLangs.any { it.value }){
                loadUrl("javascript: $(\"sen\").parent().css({'position': 'absolute', 'height': '1px', 'overflow': 'hidden', 'clip': 'rect(1px, 1px, 1px, 1px)'});")
            }else{
                loadUrl("javascript: $(\"sen\").parent().css({'position': '', 'height': '', 'overflow': '', 'clip': ''});")
            }
        }
    }

    /**
     * Falls back to the caller's positions as milestones only when the document had no bounds.
     * Milestones are then scaled by 1000 / duration into playback fractions.
     */
    fun SetScrollData(duration: Long, pos: FloatArray) {
        this.duration = duration
        if (milestones.isEmpty())
            pos.forEach{ milestones.add(it) }

        if (milestones.size % 2 != 0) {
            ELog.Log("*** player auto scrool error***")
            ELog.Log("length of milestone should be odd but is ${milestones.size}")
            throw RuntimeException("auto scroll encounter a problem")
        }
        this.milestonesNormalized = ArrayList(milestones.size)

        for (i in milestones.indices) {
            milestonesNormalized!!.add(milestones[i] * 1000 / duration)
        }

        // Forces InitializeAutoScroll to rebuild the animator with the new timing.
        animatorInit = false
        InitializeAutoScroll()
    }

    /**
     * Builds a mapping from playback fraction to scroll fraction. It needs pos, duration and the
     * normalised milestones, retries until layout is measured, and asks for new positions when
     * fewer than two are known.
     */
    internal fun InitializeAutoScroll() {

        //test if position was not already initialize
        if (pos == null || duration == 0L || milestonesNormalized == null) return

        // The maximum scroll in pixels. A contentHeight of 2000 CSS px at density 2 in a 1000 px
        // view gives 3000.
        val lenScrollFloat = contentHeight * resources.displayMetrics.density - height

        // When the layout is not measured yet, this retries every second on the member handler, one
        // retry at a time, so Reset and detaching from the window cancel it.
        if (contentHeight <= 0 || height <= 0 || lenScrollFloat < 0) {
            //activity not ready
            handler.removeCallbacks(autoScrollRetry)
            handler.postDelayed(autoScrollRetry, 1000)
            return
        }

        //we need to wait for page to adjust positions
        if (pos!!.size < 2 || milestonesNormalized!!.isEmpty()){
            onAutoScrollNeedUpdateListener?.invoke()
            return
        }
        val milestonesNormalize = ArrayList(milestonesNormalized!!)
        //normalize positions
        val posNormalize = ArrayList(pos!!)

        // Sentence positions are shifted so each one arrives near this line, about mid-view, as it
        // plays.
        val targetY = height / 2 - ZApplication.psy * 160f * 160f / ZApplication.dpi

        for (i in posNormalize.indices)
            // A position of 800 at density 2, with targetY 400 and length 3000, gives (1600 − 400)
            // / 3000 = 0.4.
            posNormalize[i] = (posNormalize[i] * resources.displayMetrics.density - targetY) / lenScrollFloat

        // Trims or pads positions, repeating the last one, so that there is one position per
        // milestone.
        while (posNormalize.size > milestonesNormalize.size)
            posNormalize.removeAt(posNormalize.size - 1)
        while (posNormalize.size < milestonesNormalize.size)
            posNormalize.add(posNormalize[posNormalize.size - 1])

        //normal positions tracking
        val maxPos = (0.15f*height)/lenScrollFloat
        //simplify pos & milestone
        for (i in 0 until posNormalize.size-1) {
            var i2 = i+1
            while (i2 < posNormalize.size && posNormalize[i2] - posNormalize[i] < maxPos)
                i2++
            //merge val
            if (i2 > i + 1) {
                var count = i2 - i
                var posVal = 0f
                var milestoneVal = 0f
                for (j in i2 - 1 downTo i)
                    if (j == i || posNormalize[j] >= posNormalize[i]) {
                        posVal += posNormalize[j]
                        milestoneVal += milestonesNormalize[j]
                    } else
                        count--
                while (i2-1 > i) {
                    posNormalize.removeAt(i2-1)
                    milestonesNormalize.removeAt(i2-1)
                    i2--
                }
                posNormalize[i] = posVal / count.toFloat()
                milestonesNormalize[i] = milestoneVal / count.toFloat()
            }
        }

        //simplify milestone if possible
        for (i in 0 until milestonesNormalize.size-1) {
            var i2 = i+1
            while (i2 < milestonesNormalize.size && milestonesNormalize[i2] - milestonesNormalize[i] < .00001f)
                i2++
            if (i2 > i + 1) {
                var posVal = 0f
                var milestoneVal = 0f
                for (j in i2 - i - 1 downTo 0) {
                    posVal += posNormalize.removeAt(i+j)
                    milestoneVal += milestonesNormalize.removeAt(i+j)
                }
                posNormalize.add(i, posVal/(i2-i).toFloat())
                milestonesNormalize.add(i, milestoneVal/(i2-i).toFloat())
            }
        }
        //check values
        val pos = FloatArray(posNormalize.size)
        val mil = FloatArray(posNormalize.size)

        for(i in mil.indices){
            // Clamps to 0..1, because positions near the top or bottom can fall outside the
            // scrollable range.
            if(posNormalize[i]<0f) posNormalize[i] = 0f
            if(posNormalize[i]>1f) posNormalize[i] = 1f

            mil[i] = milestonesNormalize[i]
            pos[i] = posNormalize[i]
        }

        animator.cancel()

        ELog.Log("initializing autoscroll with duration " + this.duration +  "  pos length " +
                pos.size + "  scrollLength " + lenScrollFloat +  "  height: " + height)

        // The animator runs scrollY from 0 to the full scroll length. The spline maps the time
        // fraction to the scroll fraction.
        animator.setIntValues(0, lenScrollFloat.toInt())

        // Speed 2 halves the run time, for example from 60000 to 30000.
        animator.duration = (this.duration/animatorSpeed).toLong()
        animator.interpolator = SplineInterpolator(mil, pos)
        animatorInit = true

        if(autoScroll) {
            animator.start()
            SetCurrentAutoScroll(animatorInitialPos, animatorSpeed)
        }
    }

    /**
     * Seeks to a playback position. Position 30000 at speed 1.5 sets the duration to 40000 (out of
     * 60000) and the play time to 20000. Before the animator is ready, the values are kept, and
     * initialisation seeks to them once it succeeds.
     */
    fun SetCurrentAutoScroll(position: Long, speed: Float){
        animatorInitialPos = position
        animatorSpeed = speed

        if(animatorInit) {
            if (autoScroll) {
                animator.duration = (this.duration / speed).toLong()
                animator.currentPlayTime = (position / speed).toLong()
            }
        } else
            InitializeAutoScroll()
    }

    /**
     * Only a real change posts work. Because the work runs on the handler, a value set just after
     * Reset's clear still takes effect.
     */
    var autoScroll : Boolean by Delegates.observable(false){
        _, oldVal, newVal ->
        if(newVal != oldVal){
            handler.post {
                if (newVal) {
                    if (animatorInit) {
                        animator.start()
                        SetCurrentAutoScroll(animatorInitialPos, animatorSpeed)
                    } else
                        InitializeAutoScroll()
                } else
                    animator.cancel()
            }
        }
    }

    /**
     * Polls the scroll range every 500 ms until Reset or detaching from the window; each page
     * finish restarts the one poll. A size change asks the page to report sentence positions again
     * through getpos().
     */
    private fun OnScrollRangeChangeListener() {
        // A change in range means the layout moved, so the page is asked to report sentence
        // positions again.
        val range = this.computeVerticalScrollRange()
        if (range != previousScrollRange) {
            previousScrollRange = range
            InitializePosData()
        }
        handler.removeCallbacks(scrollRangePoll)
        handler.postDelayed(scrollRangePoll,500)
    }

    /**
     * Kept as single instances so that removeCallbacks can find and replace the one pending post.
     */
    private val scrollRangePoll = Runnable { OnScrollRangeChangeListener() }

    private val autoScrollRetry = Runnable { InitializeAutoScroll() }

    override fun onDetachedFromWindow() {
        // the polls hold the view, so they end with it
        handler.removeCallbacks(scrollRangePoll)
        handler.removeCallbacks(autoScrollRetry)
        super.onDetachedFromWindow()
    }

    private fun InitializePosData() {
        if (!pageLoaded) return
        loadUrl("javascript:getpos()")
    }

    /**
     * The listener runs after the platform has filled the menu.
     */
    override fun onCreateContextMenu(menu: ContextMenu?) {
        super.onCreateContextMenu(menu)
        onContextMenuListener?.invoke()
    }

    /**
     * Both branches run the same script, which passes the current selection to Android.getText,
     * and that call writes it to the clipboard. evaluateJavascript exists from API 19.
     */
    fun CopySelectedTextToClipboard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript("javascript:" +
                    "(function getSelectedText() {" +
                    "var txt;" +
                    "if (window.getSelection) {" +
                    "txt = window.getSelection().toString();" +
                    "} else if (window.document.getSelection) {" +
                    "txt = window.document.getSelection().toString();" +
                    "} else if (window.document.selection) {" +
                    "txt = window.document.selection.createRange().text;" +
                    "}" +
                    "Android.getText(txt);" +
                    "})()", null)
        } else {
            loadUrl("javascript:" +
                    "(function getSelectedText() {" +
                    "var txt;" +
                    "if (window.getSelection) {" +
                    "txt = window.getSelection().toString();" +
                    "} else if (window.document.getSelection) {" +
                    "txt = window.document.getSelection().toString();" +
                    "} else if (window.document.selection) {" +
                    "txt = window.document.selection.createRange().text;" +
                    "}" +
                    "Android.getText(txt);" +
                    "})()")
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Passes the new horizontal and vertical scroll offsets.
        onScrollChangedCallback?.invoke(l, t)
    }

    /**
     * WebView calls these methods on its own background thread. Each one posts to the handler,
     * except getText, which writes the clipboard directly.
     */
    inner class WebAppInterface {
        @JavascriptInterface
        fun onWordSelect(id: String, phId: String?, senId: String, txt: String) {
            handler.post(OnWordSelectTask(this@HLWebView, id, senId, phId, txt))
        }

        @JavascriptInterface
        fun onExtraEvent(){
            handler.post { this@HLWebView.onExtraEvent?.invoke(if (hasBlue) MOVE_ALL_BLUE else GO_TO_DISCOURSE) }
        }

        @JavascriptInterface
        fun getSentencePos(jsPos: String) {
            handler.post(GetSentencePosTask(this@HLWebView, jsPos))
        }

        @JavascriptInterface
        fun getText(text: String){
            val clipboard = context
                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.primaryClip = ClipData
                    .newPlainText("text", text)
        }
    }


    /**
     * Stores each word's pack as it arrives, marks hasBlue, and runs LoadData after the last one,
     * because the extra button's text and colour depend on hasBlue.
     */
    val GetWordLeitnerHandler : (Message?) -> Unit = WordLeitnerHandler(this)

    // re-highlights a word in the shown page after its stat or Leitner entry changed
    val ProcessWordLeitnerPack : (DatabaseManager.Companion.WPLeitnerPack) -> Unit = PackHighlighter(this)

    /**
     * Built with x as the playback fractions and y as the scroll fractions. If the spline rejects
     * them, both arrays are logged and the exception is rethrown.
     */
    private class SplineInterpolator(x: FloatArray, y: FloatArray): Interpolator{
        private var spline : Spline?

        init {
            spline = try {
                Spline.createMonotoneCubicSpline(x, y)
            }catch (e : IllegalArgumentException){
                ELog.Log("x vals " + Arrays.toString(x))
                ELog.Log("y vals " + Arrays.toString(y))
                throw e
            }
        }

        override fun getInterpolation(input: Float): Float {
            return spline!!.interpolate(input)
        }
    }


    /**
     * The scripts are cached per process. The two constants are the status values passed to
     * onExtraEvent.
     */
    companion object {
        private var clickJS : String? = null
        private var jQuery : String? = null
        const val MOVE_ALL_BLUE = 0
        const val GO_TO_DISCOURSE = 1

        enum class Fonts {
            ARIAL, BOOKERLY
        }
    }

}
