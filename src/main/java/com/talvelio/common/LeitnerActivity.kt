/*
 * Runs a Leitner review session: it asks DatabaseManager for word packs, keeps only those whose
 * remaining time is zero or less, orders them by the sort mode passed in the intent, and shows
 * them one at a time. The answer handlers Tick, Cross and Skip update the word's stat and its
 * leitner record through DatabaseManager, then call Next, which advances index and re-runs
 * Initialize to draw the next pack or the empty state. Sentences are played either as a slice of
 * an audio file through the bound AudioPlayerService or by a TextToSpeech engine created lazily
 * after an engine-data check. Both report their state into isAudioPlaying and isTTSPlaying, which
 * HandlePlayPauseChange reads to pick the play or pause icon. onPause saves the edited comment and
 * shuts the engine down, and onDestroy unbinds the service.
 */
package com.talvelio.common

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.database.LeitnerData
import com.database.StatisticsData
import com.database.WPData
import com.database.WPId
import com.exception.ELog
import com.exception.EelException
import com.manage.DatabaseManager
import com.manage.DatabaseManager.Companion.WPLeitnerPack
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.manage.WordInformationManager
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.CircleProgressBar
import io.codetail.animation.ViewAnimationUtils
import java.util.Locale
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements TextToSpeech.OnInitListener so that passing this to the TextToSpeech constructor in
 * onActivityResult routes engine start-up to onInit.
 */
class LeitnerActivity : ZActivity(ZActivity.ToolbarStat.SHOW_TOOLBAR), TextToSpeech.OnInitListener
{
    private lateinit var toolbarTitle: TextView
    private lateinit var wordIndex: TextView
    private lateinit var word: TextView
    private lateinit var copy: ImageButton
    private lateinit var sentence: TextView
    private lateinit var leitnerPos: ImageView
    // Request code for the engine-data check started in PlaySentenceTTS and matched in
    // onActivityResult.
    private val TTS_CHECK_CODE = 1
    // Stays null until onServiceConnected runs, which happens asynchronously after bindService, so
    // most uses go through safe calls.
    private var audioPlayerSrv: AudioPlayerService? = null
    private var isAudioPlaying = false
    // Written only inside handler posts from the utterance listener, and cleared directly in
    // onPause and Next.
    internal var isTTSPlaying = false
    // Default order; onCreate replaces it with the ordinal sent as "sort_mode".
    private var sortMode = SortMode.SHUFFLE
    // Holds only packs that were due when loaded. Skip moves entries to the end and RemoveWord
    // deletes them, so positions shift during a session.
    private var data = ArrayList<WPLeitnerPack>()
    private lateinit var wordData: WPData
    private lateinit var leitnerData: LeitnerData
    private var tts: TextToSpeech? = null
    private var ttsInitialized = false
    // Index of the shown pack. A value equal to data.size means the session is over, and
    // Initialize then shows the empty view.
    private var index = 0
    private var audioPlayerIntent: Intent? = null
    // True only while a pack is on screen, so onPause never reads wordData before Initialize has
    // assigned it.
    private var saveCommentOnPause = false
    // Smallest remaining time seen among packs that are not yet due or were just answered.
    // Int.MAX_VALUE means none is known, and Initialize picks its message by this.
    private var minTime = Int.MAX_VALUE
    private lateinit var loading: CircleProgressBar
    // True when the intent carried an "ids" list, which makes the empty state use the
    // no_leitner_words_in_part text.
    private var openedForPart = false
    // Created during construction, so it posts to the thread that built the activity; the
    // utterance callbacks use it to change state there.
    internal val handler = Handler()

    private val audioPlayerConnection = object : ServiceConnection
    {
        // The cast to AudioPlayerBinder assumes the bound service is AudioPlayerService, which
        // matches the intent built in onCreate.
        override fun onServiceConnected(name: ComponentName, service: IBinder)
        {
            ELog.Log("leitner service connected")
            audioPlayerSrv = (service as AudioPlayerService.AudioPlayerBinder).service
            // Registers the listener so that play, pause and stop events from the service update
            // isAudioPlaying and the icon.
            audioPlayerSrv!!.SetListener(audioPlayerListener)
        }

        //------------------------------------------------------------------------------------------
        override fun onServiceDisconnected(name: ComponentName)
        {
            ELog.Log("leitner service disconnected")
            // Drops the listener before forgetting the service so that it holds no reference back
            // to this activity.
            audioPlayerSrv?.SetListener(null)
            audioPlayerSrv = null
        }
    }
    //----------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.leitner_activity)
        InitializeToolbar()
        findViewById<View>(R.id.toolbar).setBackgroundColor(GetThemeColor(R.attr.colorAccent))
        toolbarTitle = findViewById(R.id.toolbar_title)
        toolbarTitle.visibility = View.VISIBLE
        toolbarTitle.setTextColor(GetThemeColor(R.attr.ColorTextSecondary))
        toolbarTitle.text = ""
        val indexButton = findViewById<ImageButton>(R.id.toolbar_left_button)
        indexButton.visibility = View.VISIBLE
        indexButton.setImageResource(R.drawable.word_index_stroked)
        wordIndex = findViewById(R.id.toolbar_left_text)
        wordIndex.visibility = View.VISIBLE
        wordIndex.setTextColor(GetThemeColor(R.attr.ColorTextSecondary))
        // Farsi text gets a top padding of 9, which ScaleParams then adjusts like the other scaled
        // views.
        if (ZApplication.isFarsi())
        {
            wordIndex.setPadding(0, 9, 0, 0)
            ScaleParams(wordIndex, S_PADDING)
        }
        val searchButton = findViewById<ImageButton>(R.id.toolbar_right_button)
        searchButton.visibility = View.VISIBLE
        searchButton.setImageResource(R.drawable.search)
        // The index check matters because wordData is lateinit and only assigned when a pack is
        // shown; in the empty state it would throw.
        searchButton.setOnClickListener { if (index < data.size) DictionaryActivity.Show(this@LeitnerActivity, wordData.text) }
        val removeButton = findViewById<ImageButton>(R.id.toolbar_right_button2)
        removeButton.visibility = View.VISIBLE
        removeButton.setImageResource(R.drawable.remove)
        // Same guard as the search button, since RemoveWord reads wordData, leitnerData and
        // data[index].
        removeButton.setOnClickListener { if (index < data.size) RemoveWord() }
        val divider = findViewById<View>(R.id.toolbar_divider)
        val params = divider.layoutParams
        // A raw height of 4 is set first and then passed through ScaleParams with S_HEIGHT.
        params.height = 4
        divider.layoutParams = params
        ScaleParams(divider, S_HEIGHT)
        divider.setBackgroundColor(GetThemeColor(R.attr.ColorTextSecondary))
        divider.visibility = View.VISIBLE
        word = findViewById(R.id.word)
        copy = findViewById(R.id.copy)
        sentence = findViewById(R.id.sentence)
        leitnerPos = findViewById(R.id.leitnerPos)
        // newDrawable().mutate() gives the icon its own state, so tinting it here and again in
        // ShowMore does not recolour other uses of R.drawable.copy.
        var drawable = ContextCompat.getDrawable(this, R.drawable.copy)
        @Suppress("KotlinConstantConditions")
        drawable = DrawableCompat.wrap(drawable!!.constantState!!.newDrawable().mutate())
        @Suppress("DEPRECATION")
        DrawableCompat.setTint(drawable, GetThemeColor(android.R.attr.textColor))
        @Suppress("DEPRECATION")
        copy.setImageDrawable(drawable)

        WordInformationManager.InitializeDescriptionToolbar(this, true, false)
        // Help is attached to both the index button and its text, each passing both views as the
        // highlight set.
        HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_WORD_INDEX, indexButton, arrayOf(wordIndex, indexButton), 1.0f, HelpActivity.SHAPE_OVAL)
        HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_WORD_INDEX, wordIndex, arrayOf(wordIndex, indexButton), 1.0f, HelpActivity.SHAPE_OVAL)
        HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_LEITNER_POSITION, leitnerPos, arrayOf<View>(leitnerPos))

        ScaleParams(R.id.progress, S_SIZE or S_MARGIN or S_TEXT_SIZE or S_PRG_THCK)
        ScaleParams(R.id.leitnerEmpty, S_PADDING or S_TEXT_SIZE)
        ScaleParams(R.id.word, S_TEXT_SIZE or S_PADDING)
        ScaleParams(R.id.copy, S_SIZE or S_PADDING or S_MARGIN)
        ScaleParams(R.id.leitnerMore, S_SIZE)
        ScaleParams(R.id.leitnerPos, S_SIZE or S_MARGIN)
        ScaleParams(R.id.pronunciationUS, S_SIZE or S_PADDING)
        ScaleParams(R.id.pronunciationUK, S_SIZE or S_PADDING)
        ScaleParams(R.id.sentenceLay, S_MARGIN)
        ScaleParams(R.id.sentence, S_PADDING or S_TEXT_SIZE)
        ScaleParams(R.id.playSentence, S_SIZE or S_MARGIN)
        ScaleParams(R.id.bottomBar, S_PADDING)
        ScaleParams(R.id.skip, S_SIZE)
        ScaleParams(R.id.unknown, S_SIZE)
        ScaleParams(R.id.known, S_SIZE)
        ScaleParams(R.id.skipTitle, S_TEXT_SIZE or S_PADDING)
        ScaleParams(R.id.unknownTitle, S_TEXT_SIZE or S_PADDING)
        ScaleParams(R.id.knownTitle, S_TEXT_SIZE or S_PADDING)

        // BIND_AUTO_CREATE creates the service if needed. The connection arrives later, so
        // sentence audio does nothing until audioPlayerSrv is set.
        audioPlayerIntent = Intent(this, AudioPlayerService::class.java)
        bindService(audioPlayerIntent, audioPlayerConnection, Context.BIND_AUTO_CREATE)

        loading = findViewById(R.id.progress)
        loading.text = null
        loading.bottomText = resources.getString(R.string.loading)

        // A missing "ids" extra gives null, which is passed on to GetWPLeitnerList unchanged, and
        // openedForPart records that case.
        val ids = intent.getParcelableArrayListExtra<WPId>("ids")
        openedForPart = ids != null
        // The stored integer is used as an index into SortMode.values(), so it must be a valid
        // ordinal of the enum as currently ordered.
        sortMode = SortMode.values()[intent.getIntExtra("sort_mode", SortMode.SHUFFLE.ordinal)]
        // Results come back as a series of messages handled by HandleWordLeitnerList, one per pack
        // plus an end or empty signal.
        DatabaseManager.GetWPLeitnerList(ids?.toTypedArray(), ZActivity.Companion.WeakReferenceHandler(HandleWordLeitnerList))
    }

    //----------------------------------------------------------------------------------------------
    val audioPlayerListener: (AudioPlayerService.AudioPlayerMessageType, Any?) -> Unit = { msg, obj ->
        when (msg)
        {
            AudioPlayerService.AudioPlayerMessageType.ON_PLAY_PAUSE ->
                {
                isAudioPlaying = obj as Boolean
                HandlePlayPauseChange()
            }
            AudioPlayerService.AudioPlayerMessageType.ON_STOP ->
                {
                isAudioPlaying = false
                HandlePlayPauseChange()
            }
            else -> { }
        }
    }
    //----------------------------------------------------------------------------------------------

    val HandleWordLeitnerList: (Message?) -> Unit =
        { msg ->
            val res = ProcessGetWord(msg)
            if( res != null )
            {
                val pack = res.second
                if( pack?.wp != null && pack.leitner != null )
                {
                    val remainingTime = DatabaseManager.LeitnerRemainingTime(pack)
                    if (remainingTime <= 0)
                        data.add(pack)
                    else if (remainingTime < minTime)
                        minTime = remainingTime
                    loading.SetProgress(msg!!.arg1)
                    loading.max = msg.arg2
                }

                // When arg1 reaches arg2 the last pack has arrived, so the list is sorted once and
                // the first word is shown.
                if (msg!!.arg1 == msg.arg2)
                {
                    when (sortMode)
                    {
                        SortMode.SHUFFLE -> data.shuffle()
                        // The size check skips sorting lists of zero or one entries; the !! relies
                        // on only packs with non-null wp being added.
                        SortMode.ALPHABETIC_ASCE -> if (data.size > 1)
                            data.sortBy { it.wp!!.text }
                        SortMode.ALPHABETIC_DESC -> if (data.size > 1)
                            data.sortByDescending { it.wp!!.text }
                        // The SLOT modes order by the word's stat value, which Tick and Cross
                        // raise and lower.
                        SortMode.SLOT_ASCE -> if (data.size > 1)
                            data.sortBy { it.wp!!.stat }
                        SortMode.SLOT_DESC -> if (data.size > 1)
                            data.sortByDescending { it.wp!!.stat }
                        else -> { }
                    }
                    loading.visibility = View.GONE
                    Initialize()
                }
            }

            if( msg != null && msg.what == DatabaseManager.MessageType.EMPTY_WP_LEITNER_PACK.ordinal )
            {
                loading.visibility = View.GONE
                Initialize()
            }
        }

    //----------------------------------------------------------------------------------------------
    val HandleStatistics: (Message?) -> Unit =
        { msg ->
            if (msg != null)
            {
                // Messages of another type are only logged, and the index text is left unchanged.
                if (msg.what != DatabaseManager.MessageType.STATISTICS.ordinal)
                    ELog.Log("Wrong message type for getting statistics type: ${msg.what}  ${javaClass.simpleName}")
                else
                {
                    @Suppress("UNCHECKED_CAST")
                    val p = msg.obj as android.util.Pair<Long, StatisticsData?>
                    val statistics = p.second

                    val cnt = if (statistics != null) max(0.0f, statistics.getWordCount(StatisticsData.INDEX_WCY2W, StatisticsData.WPStatisticsIndex.SUM).toFloat()) else 0.0f
                    wordIndex.text = String.format(ZApplication.GetLocale(), "%.2f▲", cnt)
                }
            }
        }
    //----------------------------------------------------------------------------------------------
    val onUtteranceListener = object : UtteranceProgressListener()
    {
        override fun onStart(id: String?)
        {
            handler.post {
                isTTSPlaying = true
                HandlePlayPauseChange()
            }
        }

        //------------------------------------------------------------------------------------------
        override fun onDone(id: String)
        {
            handler.post {
                isTTSPlaying = false
                HandlePlayPauseChange()
            }
        }

        //------------------------------------------------------------------------------------------
        override fun onError(id: String)
        {
            ELog.Log("*** tts error ***")
            ELog.Log(id)
            handler.post {
                isTTSPlaying = false
                HandlePlayPauseChange()
            }
        }

        //------------------------------------------------------------------------------------------
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onError(id: String, code: Int)
        {
            ELog.Log("*** tts error ***")
            ELog.Log("*** tts error 2 ***")
            ELog.Log("$id   code: $code")
            handler.post {
                isTTSPlaying = false
                HandlePlayPauseChange()
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    override fun onResume()
    {
        super.onResume()
        // Redraws the play button, since playback state may have changed while the activity was in
        // the background.
        HandlePlayPauseChange()
    }

    //----------------------------------------------------------------------------------------------
    override fun onPause()
    {
        super.onPause()

        // Persists any comment typed for the current word; skipped when no pack is shown.
        if( saveCommentOnPause )
        {
            UpdateCommentFromUser()
            DatabaseManager.UpdateWP(wordData, null, true)
        }

        WordInformationManager.StopPronounce()

        // Only one source is stopped, preferring the audio service when both flags are set; both
        // flags are then cleared anyway.
        if( isAudioPlaying )
            audioPlayerSrv?.Pause()
        else if( isTTSPlaying )
            tts?.stop()

        isAudioPlaying = false
        isTTSPlaying = false

        // The engine is released on every pause, and clearing ttsInitialized makes the next
        // PlaySentenceTTS repeat the data check and build a new engine.
        tts?.shutdown()
        tts = null
        ttsInitialized = false
    }

    //----------------------------------------------------------------------------------------------
    override fun onDestroy()
    {
        super.onDestroy()
        audioPlayerSrv?.SetListener(null)
        // Matches the bindService in onCreate.
        unbindService(audioPlayerConnection)
    }

    //----------------------------------------------------------------------------------------------
    fun Initialize()
    {
        // Runs on every Initialize, so the index figure is refreshed after each answer or removal.
        DatabaseManager.GetTodayStatistics(ZActivity.Companion.WeakReferenceHandler(HandleStatistics))
        if (data.size == 0 || index >= data.size)
        {
            saveCommentOnPause = false
            findViewById<View>(R.id.leitnerActivity).visibility = View.GONE
            val emptyView = findViewById<TextView>(R.id.leitnerEmpty)
            emptyView.visibility = View.VISIBLE
            // Int.MAX_VALUE means no waiting pack is known, giving the plain "no words" text;
            // otherwise minTime is formatted and placed before all_leitner_reviewd.
            if( minTime == Int.MAX_VALUE )
                emptyView.setText(if (openedForPart) R.string.no_leitner_words_in_part else R.string.no_leitner_words)
            else
                emptyView.text = "${StringFormatPersian.format(minTime, ZApplication.isFarsi())} ${resources.getString(R.string.all_leitner_reviewd)}"
        }
        else
        {
            findViewById<View>(R.id.leitnerEmpty).visibility = View.GONE
            findViewById<View>(R.id.leitnerActivity).visibility = View.VISIBLE
            // The !! holds because HandleWordLeitnerList only adds packs whose wp and leitner are
            // both non-null.
            wordData = data[index].wp!!
            leitnerData = data[index].leitner!!
            saveCommentOnPause = true
            findViewById<View>(R.id.sentenceLay).visibility = View.VISIBLE

            WordInformationManager.SetCurrentWord(this@LeitnerActivity, wordData.text, false)

            // Fills leitner_progress with a one-based position and the total, e.g. index 0 of 12
            // packs gives 1 and 12, then localises the digits for Farsi.
            val title = java.lang.String.format(Locale.ENGLISH, resources.getString(R.string.leitner_progress), index + 1, data.size)
            toolbarTitle.text = StringFormatPersian.format(title, ZApplication.isFarsi())
            // Builds a drawable name from the stat, e.g. stat 2 looks up word_stat2.
            val id = resources.getIdentifier("word_stat" + wordData.stat, "drawable", packageName)
            leitnerPos.setImageResource(id)
            val text = wordData.text
            // First letter upper case, the rest lower case, so "hELLO" becomes "Hello".
            word.text = text.substring(0, 1).uppercase(Locale.getDefault()) + text.substring(1).lowercase(Locale.getDefault())
            // The trim removes every character at or below the space code, and an empty result
            // shows the no_sentence_available text.
            sentence.text = leitnerData.sentence.trim { it <= ' ' }.ifEmpty { resources.getString(R.string.no_sentence_available) }
            findViewById<TextView>(R.id.comment).text = wordData.comment.trim { it <= ' ' }

            // "0" passes the same true flag that the US pronunciation button passes in Pronounc
            // and "1" passes false; any other value plays nothing automatically.
            when( SettingsManager.userPreferences.getString("pref_leitnerDefaultPronounciation", "0") )
            {
                "0" -> WordInformationManager.Pronounce(this, wordData, true, false)
                "1" -> WordInformationManager.Pronounce(this, wordData, false, false)
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    fun UpdateCommentFromUser()
    {
        // Only copies the trimmed text into wordData; callers persist it afterwards with UpdateWP.
        wordData.comment = findViewById<EditText>(R.id.comment).text.toString().trim { it <= ' ' }
    }
    //----------------------------------------------------------------------------------------------

    fun ShowMore(v : View)
    {
        // Removing the listener makes the reveal run only once per view.
        v.setOnClickListener(null)

        // Size and padding are captured before animating so each frame scales from the originals;
        // over 400 ms a 40 px word ends at 32 px.
        val wordBaseSize = word.textSize
        val wordBasePaddingL = word.paddingLeft
        val wordBasePaddingT = word.paddingTop
        val shrinkAnimation = ValueAnimator.ofFloat(1.0f, 0.8f)
        shrinkAnimation.duration = 400
        shrinkAnimation.addUpdateListener { animator ->
            val animFract = animator.animatedValue as Float
            word.setTextSize(TypedValue.COMPLEX_UNIT_PX, wordBaseSize * animFract)
            word.setPadding((wordBasePaddingL * animFract).toInt(), (wordBasePaddingT * animFract).toInt(), 0, 0)
        }
        shrinkAnimation.start()

        // The word text and the copy icon's tint fade together from textColor to
        // ColorTextSecondary, which is why the icon drawable was mutated in onCreate.
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), GetThemeColor(android.R.attr.textColor), GetThemeColor(R.attr.ColorTextSecondary))
        colorAnimation.duration = 400
        colorAnimation.addUpdateListener { animator ->
            word.setTextColor(animator.animatedValue as Int)
            @Suppress("DEPRECATION")
            DrawableCompat.setTint(copy.drawable, animator.animatedValue as Int)
        }
        colorAnimation.start()

        // The reveal starts at the top-right corner (width, 0). Its end radius is the diagonal, so
        // a 300 by 400 layout uses 500 and reaches the far corner.
        val target = findViewById<View>(R.id.detailedLayout)
        val w = target.width
        val h = target.height
        @Suppress("LocalVariableName")
        val r = Math.hypot(w.toDouble(), h.toDouble()).toFloat()
        val animation = ViewAnimationUtils.createCircularReveal(target, w, 0, 0f, r)
        animation.interpolator = DecelerateInterpolator(1.5f)
        animation.duration = 400
        // The view is made visible before the animation starts so that the reveal has something to
        // draw.
        target.visibility = View.VISIBLE
        animation.start()
    }
    //----------------------------------------------------------------------------------------------
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() { finish() }
    //----------------------------------------------------------------------------------------------
    fun Skip(v : View)
    {
        UpdateCommentFromUser()
        DatabaseManager.UpdateWP(wordData, null, true)
        val skippedPack = data.removeAt(index)
        data.add(skippedPack)
        --index
        Next()
    }
    //----------------------------------------------------------------------------------------------
    fun Tick(v : View)
    {
        UpdateCommentFromUser()
        wordData.stat = wordData.stat + 1
        DatabaseManager.UpdateWP(wordData, null, true)
        if( wordData.stat == WPData.STAT_KNOWN )
            DatabaseManager.RemoveLeitner(wordData.id, true, null)
        else
        {
            leitnerData.rightAns = leitnerData.rightAns + 1
            leitnerData.setCurrentDate()
            DatabaseManager.UpdateLeitner(leitnerData, null)
            // data[index] holds the same leitnerData object just updated, so the remaining time
            // reflects the new date.
            val remainingTime = DatabaseManager.LeitnerRemainingTime(data[index])
            if( remainingTime < minTime )
                minTime = remainingTime
        }
        Next()
    }
    //----------------------------------------------------------------------------------------------
    fun Cross(v : View)
    {
        UpdateCommentFromUser()
        if( wordData.stat > WPData.STAT_UNKNOWN )
            wordData.stat = wordData.stat - 1
        DatabaseManager.UpdateWP(wordData, null, true)
        leitnerData.wrongAns = leitnerData.wrongAns + 1
        leitnerData.setCurrentDate()
        DatabaseManager.UpdateLeitner(leitnerData, null)
        val remainingTime = DatabaseManager.LeitnerRemainingTime(data[index])
        if( remainingTime < minTime )
            minTime = remainingTime
        Next()
    }
    //----------------------------------------------------------------------------------------------
    private fun Next()
    {
        ++index
        Initialize()

        if( audioPlayerSrv != null )
            audioPlayerSrv!!.Pause()

        if( isTTSPlaying )
        {
            tts?.stop()
            isTTSPlaying = false
            HandlePlayPauseChange()
        }
    }

    //----------------------------------------------------------------------------------------------
    fun RemoveWord()
    {
        val dialog = MaterialDialog(this)
        val root = layoutInflater.inflate(R.layout.leitner_dialog_remove, null)

        // Outside Farsi, both radio buttons get the platform btn_radio drawable set explicitly at
        // its intrinsic size on the left side.
        if( !ZApplication.isFarsi() )
        {
            val moveToWhite = root.findViewById<RadioButton>(R.id.move_to_white)
            val preserveState = root.findViewById<RadioButton>(R.id.preserve_stat)
            @Suppress("DEPRECATION")
            val white_radio = ContextCompat.getDrawable(this, android.R.drawable.btn_radio)!!
            @Suppress("DEPRECATION")
            val none_radio = ContextCompat.getDrawable(this, android.R.drawable.btn_radio)!!
            val height = white_radio.intrinsicHeight
            val width = white_radio.intrinsicWidth
            white_radio.setBounds(0,0,width,height)
            none_radio.setBounds(0,0,width,height)
            moveToWhite.setCompoundDrawables(white_radio,null,null,null)
            preserveState.setCompoundDrawables(none_radio,null,null,null)
        }

        ScaleParams(root, S_PADDING)

        val titleView =  root.findViewById<TextView>(R.id.title)
        ScaleParams(titleView, S_PADDING or S_TEXT_SIZE)

        val preserveStatButton =  root.findViewById<RadioButton>(R.id.preserve_stat)
        ScaleParams(preserveStatButton, S_TEXT_SIZE)

        val moveToWhiteButton =  root.findViewById<RadioButton>(R.id.move_to_white)
        ScaleParams(moveToWhiteButton, S_TEXT_SIZE)

        dialog.customView(view = root, scrollable = true)
            .positiveButton(R.string.yes ) {
                if( it.findViewById<RadioButton>(R.id.move_to_white).isChecked )
                {
                    wordData.stat = WPData.STAT_KNOWN
                    DatabaseManager.UpdateWP(wordData, null, true)
                }
                DatabaseManager.RemoveLeitner(leitnerData.id, false, null)
                data.removeAt(index)
                Initialize()
            }
            .negativeButton(R.string.no)

        ConfigMaterialDialogComponents(dialog)
        dialog.show()
    }
    //----------------------------------------------------------------------------------------------

    fun Copy(v : View)
    {
        @Suppress("DEPRECATION")
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", wordData.text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, R.string.copiedToClipboard, Toast.LENGTH_SHORT).show()
    }

    //----------------------------------------------------------------------------------------------
    fun Pronounc(v : View)
    {
        WordInformationManager.Pronounce(this, wordData, R.id.pronunciationUS == v.id)
    }
    //----------------------------------------------------------------------------------------------
    fun PlaySentence(v : View)
    {
        if( isAudioPlaying )
        {
            audioPlayerSrv?.Pause()
            return
        }
        else if( isTTSPlaying )
        {
            tts?.stop()
            return
        }

        // "0" uses audio only and reports failures; "1" tries audio silently and offers TTS; "2"
        // falls back to TTS without asking; "3" always uses TTS. Choosing "always" in the dialog
        // stores "2".
        when( SettingsManager.userPreferences.getString("pref_leitnerSentenceReader", "1") )
        {
            "0" ->
                PlaySentenceAudio(true)
            "1" ->
                if( !PlaySentenceAudio(false) )
                {
                    val dialog = MaterialDialog(this)
                        .message(R.string.lesson_audio_not_available_play_tts)
                        .negativeButton(R.string.no)
                        .neutralButton(R.string.once) { PlaySentenceTTS() }
                        .positiveButton(R.string.always) { SettingsManager.userPreferences.edit().putString("pref_leitnerSentenceReader", "2").apply(); PlaySentenceTTS() }

                    ConfigMaterialDialogComponents(dialog)
                    dialog.show()
                }
            "2" ->
                if( !PlaySentenceAudio(false) )
                    PlaySentenceTTS()
            "3" ->
                PlaySentenceTTS()
        }
    }
    //----------------------------------------------------------------------------------------------
    private fun PlaySentenceAudio(notifyUser: Boolean) : Boolean
    {
        if( !TextUtils.isEmpty(leitnerData.address) )
        {
            try 
            {
                val jsonBody = JSONObject(leitnerData.address)
                val audioFileName = jsonBody.getString("audioName")
                val appNumber = if (jsonBody.has("appNum")) jsonBody.getInt("appNum") else -1

                val startPos = jsonBody.getInt("startPos")
                val endPos = jsonBody.getInt("endPos")
                val audioFilePath = ResourceManager.GetResourcePath(appNumber, audioFileName)
                var ok = false
                if (audioFilePath != null && !audioFilePath.isBlank())
                {
                    audioPlayerSrv?.LoadAudio(audioFilePath, sliceMode = true, startPos = startPos, endPos = endPos)
                    audioPlayerSrv?.Play()
                    ok = true
                }
                else if (notifyUser)
                    Toast.makeText(this@LeitnerActivity, R.string.lesson_audio_not_available, Toast.LENGTH_LONG).show()

                return ok
            }
            catch (e: JSONException)
            {
                ELog.Log("*** leinter activity play json error ***")
                ELog.Log(EelException.GetErrorInfo(e))
                leitnerData.address = ""
                DatabaseManager.UpdateLeitner(leitnerData, null)
                if( notifyUser )
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
                return false
            }
            catch (e: Exception)
            {
                ELog.Log("*** leinter activity play error ***")
                ELog.Log(EelException.GetErrorInfo(e))
                if( notifyUser )
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
                return false

            }
        }
        else
        {
            if( notifyUser )
                Toast.makeText(this, R.string.leitner_not_available, Toast.LENGTH_SHORT).show()
            return false
        }
    }
    //----------------------------------------------------------------------------------------------
    fun PlaySentenceTTS()
    {
        if (!ttsInitialized)
        {
            val checkIntent = Intent()
            checkIntent.action = TextToSpeech.Engine.ACTION_CHECK_TTS_DATA
            startActivityForResult(checkIntent, TTS_CHECK_CODE)
        }
        else
        {
            // A null engine counts as LANG_NOT_SUPPORTED, and a language is usable unless it
            // reports NOT_SUPPORTED or MISSING_DATA.
            val resUS = tts?.isLanguageAvailable(Locale.US) ?: TextToSpeech.LANG_NOT_SUPPORTED
            val resUK = tts?.isLanguageAvailable(Locale.UK) ?: TextToSpeech.LANG_NOT_SUPPORTED
            val us = resUS != TextToSpeech.LANG_NOT_SUPPORTED && resUS != TextToSpeech.LANG_MISSING_DATA
            val uk = resUK != TextToSpeech.LANG_NOT_SUPPORTED && resUK != TextToSpeech.LANG_MISSING_DATA

            // accent stays 0 when the preferred accent is unavailable or the preference is not "0"
            // or "1", which leads to the toast below.
            var accent = 0
            when( SettingsManager.userPreferences.getString("pref_leitnerSentenceReaderAccent", "0") )
            {
                "0" -> if( us ) accent = 1
                "1" -> if( uk ) accent = 2
            }

            if( accent != 0 )
            {
                if( accent == 1)
                    tts?.setLanguage(Locale.US)
                else
                    tts?.setLanguage(Locale.UK)

                var text = leitnerData.sentence.trim { it <= ' ' }
                if (text.isEmpty())
                    text = resources.getString(R.string.no_sentence_available)
                // Before Lollipop the HashMap form of speak is used. Both forms use the music
                // stream, and the sentence text doubles as the utterance id reported to
                // onUtteranceListener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    val params = HashMap<String, String>()
                    params[TextToSpeech.Engine.KEY_PARAM_STREAM] = AudioManager.STREAM_MUSIC.toString()
                    params[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = text
                    tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params)
                }
                else
                {
                    val params = Bundle()
                    params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC.toString())
                    tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params, text)
                }
            }
            else
                Toast.makeText(this, R.string.tts_language_not_available, Toast.LENGTH_SHORT).show()
        }
    }
    //----------------------------------------------------------------------------------------------

    @Suppress("RedundantOverride")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        // When the check passes, a new engine is built with this as its init listener; otherwise
        // the platform installer for voice data is opened.
        if( requestCode == TTS_CHECK_CODE )
        {
            if( resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS )
            {
                tts = TextToSpeech(this, this)
                tts?.setOnUtteranceProgressListener(onUtteranceListener)
            }
            else
            {
                val installIntent = Intent()
                installIntent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                startActivity(installIntent)
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    override fun onInit(status: Int)
    {
        if( status == TextToSpeech.SUCCESS )
        {
            ttsInitialized = true
            PlaySentenceTTS()
        }
        else
        {
            ELog.Log("*** tts init failed ***")
            Toast.makeText(this@LeitnerActivity, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }
    //----------------------------------------------------------------------------------------------

    internal fun HandlePlayPauseChange()
    {
        val btn = findViewById<ImageButton>(R.id.playSentence)
        if( isAudioPlaying || isTTSPlaying )
            btn.setImageResource(R.drawable.pause)
        else
            btn.setImageResource(R.drawable.play)
    }

    // Sent through the intent as an ordinal, so reordering these constants changes which mode an
    // existing caller selects.
    enum class SortMode
    {
        ALPHABETIC_ASCE,
        ALPHABETIC_DESC,
        SLOT_ASCE,
        SLOT_DESC,
        SHUFFLE
    }
    //----------------------------------------------------------------------------------------------

    enum class SentencePlayResult
    {
        OK,
        NO_DATA,
        NO_FILE,
        ERROR
    }
}
//--------------------------------------------------------------------------------------------------
