/*
 * Shows one part of a collection, addressed by the index path in partInd, either as a list of its
 * child parts or as an info page with a difficulty chart, stat buttons and publisher details.
 * onCreate requests the collection from DatabaseManager. GetCollectionHandler then stores the
 * resolved part and idSlugList and calls InitializeViews, which picks the page and requests word
 * statistics and visit data for the part and its children. GetWordStatHandler and GetPartHandler
 * write those results into wordStatMap and the PartData objects. They then refresh either the
 * parent's chart and progress bar or the child list, through the adapter's rate-limited notify.
 * Opening a child extends partInd by the child's index and starts either this activity again or
 * the player.
 */
package com.talvelio.common

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.database.PartData
import com.database.PartVariableData
import com.exception.ELog
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.manage.DatabaseManager
import com.manage.PurchaseManager
import com.manage.SettingsManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZActivity.Companion.WeakReferenceHandler
import com.talvelio.common.util.ZApplication
import com.talvelio.common.widget.WordProgressBar
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.IntRange

class PartActivity : ZActivity()
{
    /**
     * The part being shown, resolved from the collection by partInd. It stays null until
     * GetCollectionHandler runs, and every !! use below relies on that having happened.
     */
    private var part: PartData.PartCommon? = null
    private lateinit var contactUs: Button
    private lateinit var childrenList: RecyclerView
    private lateinit var infoList: NestedScrollView
    private lateinit var toolbarRightBut: ImageButton
    private lateinit var parentWordStat: WordProgressBar
    private lateinit var headerImage: ImageView
    /**
     * Read from the intent in onCreate, and -1 when the extra is missing. It is passed unchanged
     * to every DatabaseManager, rating and child-activity call.
     */
    private var appNum = -1
    private var collectionId = -1
    /**
     * Index path from the collection root to this part, one child index per level, and null for
     * the root. Children extend it, so [2] plus child 4 gives [2, 4].
     */
    private var partInd: IntArray? = null
    /**
     * True while the info page is visible. It starts from the showInfo extra, is set by
     * ShowInfoList and ShowChildrenList, and is read by ToggleList.
     */
    private var currentListIsInfo = false
    private lateinit var baseLayout: CoordinatorLayout
    private lateinit var loading: ProgressBar
    private lateinit var error: TextView
    private lateinit var retry: ImageButton
    /**
     * Chain of (id, slug) pairs for this part's address, as returned by ProcessGetCollection. It
     * is lateinit, so it is only readable after the collection arrives; ratings, the discourse
     * screen and ShowMore use it.
     */
    private lateinit var idSlugList: Array<Pair<Int, String>>

    /**
     * Word statistics keyed by part id, for the parent and the children alike. Indices 1 and 2 are
     * subtracted from index 0 to form the third progress segment, and a missing entry reads as [0,
     * 0, 0].
     */
    private val wordStatMap = HashMap<Int, IntArray>()

    /**
     * Created anew by each ShowChildrenList that passes the access check, and null until then, so
     * the ?. calls in the handlers skip refreshes before the list exists.
     */
    private var childrenListAdapter: PartChildrenListAdapter? = null

    /**
     * Receives the GetCollection reply. ProcessGetCollection is given the loading, error, retry
     * and contact views; only a non-null part on an activity that is not finishing is stored and
     * leads to InitializeViews.
     */
    val GetCollectionHandler: (Message?) -> Unit = { msg ->
        val (tmpPart, tmpIdSlugList) = ProcessGetCollection(msg, partInd, loading, error, retry, contactUs)
        if (tmpPart != null && !this.isFinishing)
        {
            part = tmpPart
            idSlugList = tmpIdSlugList

            ELog.Log("PartActivity idSlugList:" + idSlugList.joinToString(" , ") { "${it.first}:${it.second}" })
            InitializeViews()
        }
    }

    /**
     * Receives GetPartKnownWordStat replies carrying a part id and its stats. A child's result
     * triggers a throttled list refresh, and the parent's result redraws the chart bar and the
     * header progress bar.
     */
    val GetWordStatHandler: (Message?) -> Unit = GetWordStatHandler@{ msg ->
        if (null == msg)
            return@GetWordStatHandler

        when (msg.what)
        {
            DatabaseManager.MessageType.PART_WP_STAT.ordinal ->
            {
                // For PART_WP_STAT the payload is an android.util.Pair of part id and stats array.
                val result = msg.obj as android.util.Pair<Int, IntArray>

                wordStatMap[result.first] = result.second
                // Routing goes by id: any id other than the shown part's is treated as a child
                // row.
                if (result.first != part!!.id) //message is for a child part
                {
                    childrenListAdapter?.RateLimitedNotifyDataSetChanged()
                }
                else
                {
                    HandleParentPartWordStat()
                }
            }
            else ->
            {
                //it is another message type which is not expected
                ELog.Log("PartActivity GetWordStatHandler database manager return another message type: " + msg.what)
            }
        }
    }

    /**
     * Receives GetParts replies with a part id and its stored visit data, and ignores a null
     * payload. The values are copied into the matching PartData object, so the list rows and the
     * last-visit sort see them.
     */
    val GetPartHandler: (Message?) -> Unit = GetPartHandler@{ msg ->
        if (null == msg)
            return@GetPartHandler

        when (msg.what)
        {
            DatabaseManager.MessageType.PART.ordinal ->
            {
                val result = msg.obj as android.util.Pair<Int?, PartVariableData?>
                if (result.second != null)
                {
                    if (result.first != part!!.id) //message is for a child part
                    {
                        // Children are matched by id rather than by position, so the reply order
                        // does not matter, and an id not among the children changes nothing.
                        part!!.children?.forEach {
                            val child = it as PartData.PartCommon
                            if (child.id == result.first)
                            {
                                child.lastVisit = result.second!!.lastVisit
                                child.listenTime = result.second!!.lstnTime
                            }
                        }

                        // The row refresh is rate-limited. Whatever the argument, the refresh
                        // re-runs Sort, so new lastVisit values reorder the list under the
                        // last-visit sort.
                        childrenListAdapter?.RateLimitedNotifyDataSetChanged(true)
                    }
                    else
                    {
                        part!!.lastVisit = result.second!!.lastVisit
                        part!!.listenTime = result.second!!.lstnTime
                        this.HandleParentPartUserData()
                    }
                }
            }
            else ->
            {
                //it is another message type which is not expected
                ELog.Log("PartActivity GetPartHandler database manager return another message type: " + msg.what)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.part_activity)

        loading = findViewById(R.id.loading)
        error = findViewById(R.id.error)
        retry = findViewById(R.id.retry)
        contactUs = findViewById(R.id.contactUs)
        baseLayout = findViewById(R.id.baseLayout)

        headerImage = findViewById(R.id.header)
        parentWordStat = findViewById(R.id.parentWordStat)
        // The thicknesses scale with ZApplication.psy and match the values the adapter uses for
        // each child row.
        parentWordStat.progressThickness = 10 * ZApplication.psy
        parentWordStat.progressStrokeThickness = 3f * ZApplication.psy
        parentWordStat.progressStrokeOffset = 3f * ZApplication.psy

        childrenList = findViewById(R.id.childrenList)
        infoList = findViewById(R.id.infoList)

        InitializeToolbar()
        // Title and background are removed from the toolbar. The collapsing toolbar uses the
        // ColorBars scrim, set below, once collapsed.
        findViewById<View>(R.id.toolbar_title).visibility = View.GONE
        findViewById<View>(R.id.toolbar).background = null

        findViewById<ImageButton>(R.id.toolbar_left_button).setImageResource(R.drawable.ic_more_horiz)
        // The more button calls ShowMore for the shown part itself, with Ind -1.
        findViewById<ImageButton>(R.id.toolbar_left_button).setOnClickListener { ShowMore(part!!, -1) }

        toolbarRightBut = findViewById(R.id.toolbar_right_button)
        toolbarRightBut.setOnClickListener { ToggleList() }

        val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        collapsingToolbarLayout.setContentScrimColor(GetThemeColor(R.attr.ColorBars))
        // Header height is half the display width, which gives a 2:1 banner.
        headerImage.layoutParams.height = ZApplication.displayX / 2

        // partInd is absent for a root part, and showInfo asks to open on the info page instead of
        // the child list.
        appNum = intent.getIntExtra("appNum", -1)
        collectionId = intent.getIntExtra("collectionId", 0)
        partInd = intent.getIntArrayExtra("partInd")
        currentListIsInfo = intent.getBooleanExtra("showInfo", false)

        // The load is asynchronous, so the screen stays in its loading state until
        // GetCollectionHandler fires.
        DatabaseManager.GetCollection(appNum, collectionId, WeakReferenceHandler(GetCollectionHandler))

        ScaleParams(error, S_PADDING or S_TEXT_SIZE)
        ScaleParams(contactUs, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(retry, S_SIZE)
        ScaleParams(R.id.parentStatbar, S_HEIGHT or S_MARGIN)
        ScaleParams(R.id.parentStatbarDivider, S_HEIGHT)
        ScaleParams(parentWordStat, S_WIDTH or S_TEXT_SIZE)
        ScaleParams(childrenList, S_PADDING)
        ScaleParams(infoList, S_PADDING)
        ScaleParams(R.id.partThumb, S_SIZE or S_MARGIN)
        ScaleParams(R.id.partTitle, S_TEXT_SIZE)
        ScaleParams(R.id.partDesc, S_TEXT_SIZE)
        ScaleParams(R.id.showChildrenList, S_TEXT_SIZE or S_PADDING or S_MARGIN)
        ScaleParams(R.id.divider1, S_HEIGHT or S_MARGIN)
        ScaleParams(R.id.partDifficultyTitle, S_TEXT_SIZE)
        ScaleParams(R.id.partDifficulty, S_TEXT_SIZE or S_PADDING)
        ScaleParams(R.id.partDifficultyChart, S_SIZE or S_MARGIN)
        ScaleParams(R.id.partDifficultyFitness, S_TEXT_SIZE or S_PADDING)
        ScaleParams(R.id.divider2, S_HEIGHT or S_MARGIN)
        ScaleParams(R.id.divider3, S_HEIGHT or S_MARGIN)
        ScaleParams(R.id.extraInfo, S_TEXT_SIZE)

        // The ids imgBut0..imgBut3 and txtStat0..txtStat3 are looked up by name, so the layout
        // must define all four pairs; ShowInfoList fills the same four.
        for (i in 0..3)
        {
            val imgBut = resources.getIdentifier("imgBut" + i, "id", packageName)
            val txtStat = resources.getIdentifier("txtStat" + i, "id", packageName)
            ScaleParams(imgBut, S_SIZE or S_TEXT_SIZE or S_MARGIN)
            ScaleParams(txtStat, S_SIZE or S_TEXT_SIZE)
        }
    }

    override fun onResume()
    {
        super.onResume()
        // On the first resume part is normally still null, so these requests run only when
        // returning to the screen. InitializeViews issues the same four requests for the first
        // load.
        part?.let { part ->
            //update word stat and part data on return to this activity
            DatabaseManager.GetPartKnownWordStat(arrayOf(part), WeakReferenceHandler(GetWordStatHandler))
            // Children must be non-null and hold no null entries, or requireNoNulls throws. Parent
            // and children are requested separately, so their replies arrive as separate messages.
            DatabaseManager.GetPartKnownWordStat(part.children!!.requireNoNulls(), WeakReferenceHandler(GetWordStatHandler))
            DatabaseManager.GetParts(appNum, intArrayOf(part.id), WeakReferenceHandler(GetPartHandler))
            DatabaseManager.GetParts(appNum, part.children!!.map { (it as PartData.PartCommon).id }.toIntArray(),
                    WeakReferenceHandler(GetPartHandler))
        }
    }

    /**
     * Target of the layout's retry button. It puts the screen back into loading and repeats the
     * collection request.
     */
    fun Retry(v: View)
    {
        loading.visibility = View.VISIBLE
        error.visibility = View.GONE
        retry.visibility = View.GONE
        contactUs.visibility = View.GONE
        DatabaseManager.GetCollection(appNum, collectionId, WeakReferenceHandler(GetCollectionHandler))
    }

    fun ContactUs(v: View)
    {
        startActivity(Intent(this, ContactUsActivity::class.java))
    }

    private fun InitializeViews()
    {
        // The collection reply is asynchronous and the activity may have closed in the meantime;
        // in that case no views are touched and no Glide request starts.
        if (!isFinishing && !isDestroyed)
        {
            loading.visibility = View.GONE
            baseLayout.visibility = View.VISIBLE

            // Placeholder corners are 0.5% of the display width, while the real header image is
            // only center-cropped.
            val compositeTransformation = MultiTransformation(
                    CenterCrop(),
                    RoundedCorners((0.005f * ZApplication.displayX).toInt()))

            Glide.with(this)
                    .load(part!!.thumbUrl.wide)
                    .apply(
                            RequestOptions()
                                    .transform(CenterCrop()))
                    .thumbnail(
                            Glide.with(this).load(R.drawable.placeholder)
                                    .apply(RequestOptions().transform(compositeTransformation)))
                    .into(headerImage)

            // Access rule, repeated in ShowChildrenList and onItemClick. An empty license means
            // free; on the main flavor the license alone suffices, and other flavors also need
            // PRODUCT_BASIC. Example: a non-main flavor with the license owned but basic not owned
            // gives false.
            val hasLicense = if (part!!.license.isEmpty()) true else PurchaseManager.HasProduct(part!!.license, true)
            val hasBasic = if(BuildConfig.FLAVOR == "main")
                hasLicense
            else if(hasLicense)
                PurchaseManager.HasProduct(PurchaseManager.PRODUCT_BASIC, true)
            else
                false

            // Without access the info page is forced even if the intent asked for the list, and
            // the help points at the showChildrenList button.
            if (hasBasic && !currentListIsInfo)
            {
                ShowChildrenList()
                if(HelpActivity.IsBeforeStage(HelpActivity.HELP_STAGE_SHOW_PART_DETAIL))
                    HelpActivity.ShowHelp(this,HelpActivity.HELP_STAGE_SHOW_PART_DETAIL,toolbarRightBut, 200, 0.8f)
            }
            else
            {
                ShowInfoList()
                HelpActivity.ShowHelp(this,HelpActivity.HELP_STAGE_OPEN_PART_LIST,findViewById<View>(R.id.showChildrenList), 200, 0.8f)
            }

            // Runs first with whatever is in wordStatMap, usually the [0, 0, 0] default, and runs
            // again when the parent's stats arrive through GetWordStatHandler.
            HandleParentPartWordStat()
            DatabaseManager.GetPartKnownWordStat(arrayOf(part!!), WeakReferenceHandler(GetWordStatHandler))
            DatabaseManager.GetPartKnownWordStat(part!!.children!!.requireNoNulls(), WeakReferenceHandler(GetWordStatHandler))
            DatabaseManager.GetParts(appNum, intArrayOf(part!!.id), WeakReferenceHandler(GetPartHandler))
            DatabaseManager.GetParts(appNum, part!!.children!!.map { (it as PartData.PartCommon).id }.toIntArray(),
                    WeakReferenceHandler(GetPartHandler))
        }
    }

    /**
     * Redraws the parent's stats. The chart bar changes only once ShowInfoList has built the chart
     * data; before that, only the header progress bar is updated.
     */
    fun HandleParentPartWordStat()
    {
        val knowledge = wordStatMap[part!!.id] ?: intArrayOf(0, 0, 0)

        val chart = findViewById<HorizontalBarChart>(R.id.partDifficultyChart)
        val data = chart.data as BarData?
        if (data != null && data.dataSetCount >= 2)
        {
            // Index 2 is dataSetKnowledge, the user-knowledge bar, the third set added in ShowInfoList.
            // The guard above only ensures a count of at least 2, so this lookup relies on the
            // chart always being built with all three sets.
            val knowledgeSet = data.getDataSetByIndex(2) as IBarDataSet
            if (knowledgeSet.entryCount > 0)
            {
                // Worked example: stats [100, 30, 10] give 30/40 = 0.75 times min(1, 2.5*40/100 =
                // 1.0), so 0.75. The max(1, ...) guards keep an all-zero entry at 0 instead of
                // dividing by zero.
                var userKnowledge = knowledge[1].toFloat() / max(1, knowledge[1] + knowledge[2]) * min(1.0f, 2.5f * (knowledge[1] + knowledge[2]) / max(1, knowledge[0]))
                // Piecewise rescale that puts 0.85 at 1: 0.75 becomes 0.88, and 0.95 becomes 1 +
                // 0.10/0.15 = 1.67. After the times 3 below, 1 lands on the appropriate label at 3
                // and 2 lands on simple at 6.
                userKnowledge = if (userKnowledge <=0.85f) userKnowledge / 0.85f else 1 + (userKnowledge - 0.85f) / 0.15f

                (knowledgeSet.getEntryForIndex(0) as BarEntry).setVals(floatArrayOf(min(6.0f, userKnowledge * 3)))
                chart.invalidate()
            }
        }

        // Three segments: index 1, index 2 and the rest of index 0. With [100, 30, 10] they are
        // 30, 10 and 60.
        parentWordStat.SetProgress(intArrayOf(knowledge[1], knowledge[2], (knowledge[0] - knowledge[1] - knowledge[2])))
    }

    fun HandleParentPartUserData()
    {
    }

    /**
     * Rebuilds the whole info page, including a fresh chart data object, on each call, so it
     * reflects the current part and wordStatMap.
     */
    private fun ShowInfoList()
    {
        currentListIsInfo = true
        childrenList.visibility = View.GONE
        infoList.visibility = View.VISIBLE
        toolbarRightBut.setImageResource(R.drawable.ic_list)

        findViewById<ImageView>(R.id.partThumb).let { iv ->
            val compositeTransformation = MultiTransformation(
                    CenterCrop(),
                    RoundedCorners((0.1f * iv.layoutParams.width).toInt()))

            Glide.with(this)
                    .load(part!!.thumbUrl.square)
                    .apply(
                            RequestOptions()
                                    .transform(compositeTransformation))
                    .thumbnail(
                            Glide.with(this).load(R.drawable.placeholder)
                                    .apply(RequestOptions().transform(compositeTransformation)))
                    .into(iv)
        }

        findViewById<TextView>(R.id.partTitle).apply { text = part!!.title.value }
        findViewById<TextView>(R.id.partDesc).apply { text = part!!.desc.value }

        findViewById<TextView>(R.id.partDifficulty).apply {
            val d = part!!.difficulty
            // Buckets the 0..6 total into difficulty_levels indices 0..2. total/2-0.5 rounded down
            // makes below 3 give 0, 3 up to but not including 5 give 1, and 5 and above give 2.
            // The clamp keeps out-of-range totals inside the array.
            val level = min(2, max(0, Math.floor(d.total / 2 - 0.5).toInt()))
            text = resources.getStringArray(R.array.difficulty_levels)[level]
        }

        val chart = findViewById<HorizontalBarChart>(R.id.partDifficultyChart)
        chart.description = null
        chart.legend.isEnabled = false
        chart.setDrawValueAboveBar(false)
        chart.setDrawBarShadow(true)
        chart.setExtraOffsets(0f, 0f, 0f, (20 * GetTextScale() / ZApplication.density))

        chart.xAxis.textSize = resources.getDimension(R.dimen.text_size_s) * GetTextScale() / ZApplication.density
        chart.xAxis.typeface = GetFont()
        chart.xAxis.setTextColor(GetThemeColor(android.R.attr.textColor))
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.setDrawGridLines(false)
        // Forcing 12 labels across 0..5.5 places them at steps of 0.5. The formatter therefore
        // receives exactly 0.5, 2.0, 3.0, 4.0 and 5.0 where bars sit, and blanks every other
        // label.
        chart.xAxis.setLabelCount(12, true)
        chart.xAxis.valueFormatter = object : ValueFormatter()
        {
            override fun getFormattedValue(value: Float): String
            {
                return when (value)
                {
                    5.0f -> resources.getString(R.string.difficultyWord)
                    4.0f -> resources.getString(R.string.difficultySentence)
                    3.0f -> resources.getString(R.string.difficultyPace)
                    2.0f -> resources.getString(R.string.difficultyTotal)
                    0.5f -> resources.getString(R.string.difficultyFitness)
                    else -> ""
                }
            }
        }
        // The range 0..5.5 leaves room below the fitness bar at 0.5 and above the word bar at 5.0.
        chart.xAxis.axisMinimum = 0.0f
        chart.xAxis.axisMaximum = 5.5f

        chart.axisLeft.isEnabled = false
        chart.axisLeft.axisMinimum = 0f
        // Both value axes span 0..6, the scale of the difficulty values and of the scaled fitness
        // value; only the right axis is drawn.
        chart.axisLeft.axisMaximum = 6f

        chart.axisRight.isEnabled = true
        chart.axisRight.axisMinimum = 0f
        chart.axisRight.axisMaximum = 6f

        chart.axisRight.textSize = resources.getDimension(R.dimen.text_size_s) * GetTextScale() / ZApplication.density
        chart.axisRight.typeface = GetFont()
        chart.axisRight.setTextColor(GetThemeColor(android.R.attr.textColor))
        chart.axisRight.setLabelCount(2)
        chart.axisRight.setDrawGridLines(false)
        chart.axisRight.setDrawAxisLine(false)
        // Labels only the two ends and the middle of the 0..6 scale: 6 simple, 3 appropriate and 0
        // hard.
        chart.axisRight.valueFormatter = object : ValueFormatter()
        {
            override fun getFormattedValue(value: Float): String
            {
                return when (value)
                {
                    6.0f -> resources.getString(R.string.simple)
                    3.0f -> resources.getString(R.string.appropriate)
                    0.0f -> resources.getString(R.string.hard)
                    else -> ""
                }
            }
        }

        val d = part!!.difficulty
        val valDifficulty = ArrayList<BarEntry>(arrayListOf(
                BarEntry(5.0f, d.word),
                BarEntry(4.0f, d.sentence),
                BarEntry(3.0f, d.pace)))
        val dataSetDifficulty = BarDataSet(valDifficulty, "")
        dataSetDifficulty.color = GetThemeColor(R.attr.ColorGraph)
        dataSetDifficulty.barShadowColor = GetThemeColor(R.attr.ColorBars)
        dataSetDifficulty.isHighlightEnabled = false

        // Total sits alone at x 2 in its own data set, so it can take a distinct color.
        val valTotal = ArrayList<BarEntry>(arrayListOf(BarEntry(2.0f, d.total)))
        val dataSetTotal = BarDataSet(valTotal, "")
        dataSetTotal.color = GetThemeColor(R.attr.ColorGraphTotal)
        dataSetTotal.barShadowColor = GetThemeColor(R.attr.ColorBars)
        dataSetTotal.isHighlightEnabled = false

        val wordStat = wordStatMap[part!!.id]?:intArrayOf(0,0,0)
        // Same formula as in HandleParentPartWordStat, applied to whatever stats are known when
        // the page is built.
        val userKnowledge = wordStat[1].toFloat() / max(1, wordStat[1] + wordStat[2]) * min(1.0f, 2.5f * (wordStat[1] + wordStat[2]) / max(1, wordStat[0]))
        // The fitness bar sits at x=0.5, under the difficultyFitness label. Unlike the update
        // path, this value is not capped at 6, so it can exceed the 0..6 axis when userKnowledge is
        // above 0.925.
        val valKnowledge = arrayListOf(BarEntry(0.5f, (if(userKnowledge <=0.85f) userKnowledge / 0.85f else 1 + (userKnowledge - 0.85f) / 0.15f) * 3))
        val dataSetKnowledge = BarDataSet(valKnowledge, "")
        dataSetKnowledge.color = GetThemeColor(R.attr.ColorUserKnowledge)
        dataSetKnowledge.barShadowColor = GetThemeColor(R.attr.ColorBars)
        dataSetKnowledge.isHighlightEnabled = false

        val dataSet = arrayListOf<IBarDataSet>(dataSetDifficulty, dataSetTotal, dataSetKnowledge)
        val barData = BarData(dataSet)
        barData.isHighlightEnabled = false
        // A width of 0.7 x units keeps bars placed 1 apart from touching; the sentence bar at 4,
        // for example, spans 3.65 to 4.35.
        barData.barWidth = 0.7f
        barData.setDrawValues(false)
        chart.data = barData
        chart.invalidate()

        for (i in 0..3)
        {
            val imgBut = findViewById<Button>(resources.getIdentifier("imgBut" + i, "id", packageName))
            val txtStat = findViewById<TextView>(resources.getIdentifier("txtStat" + i, "id", packageName))
            // Padding is reset on each pass and set per button below. The final ScaleParams scales
            // whatever padding the branch chose.
            imgBut.setPadding(0, 0, 0, 0)
            when (i)
            {
                0 ->
                {
                    imgBut.background = ContextCompat.getDrawable(this, R.drawable.rating_button)
                    // Shown until GetRating answers. Its callback replaces both texts with the
                    // fetched average, to one decimal, and the rating count.
                    imgBut.text = StringFormatPersian.format("5★", ZApplication.isFarsi())
                    txtStat.text = StringFormatPersian.format(resources.getString(R.string.rateCount, 0), ZApplication.isFarsi())
                    imgBut.setOnClickListener {
                        RatingDialog.ShowRatingDialog(this, appNum, idSlugList)
                    }
                    RatingDialog.GetRating(appNum, idSlugList) { rate, rateCount ->
                        imgBut.text = StringFormatPersian.format(String.format(Locale.ENGLISH, "%.1f★", rate), ZApplication.isFarsi())
                        txtStat.text = StringFormatPersian.format(resources.getString(R.string.rateCount, rateCount), ZApplication.isFarsi())
                    }
                }
                1 ->
                {
                    imgBut.background = CustomDrawable.CircleProgressDrawable(
                            ContextCompat.getDrawable(this, R.drawable.word_button)!!,
                            GetThemeColor(R.attr.ColorWordCount),
                            ContextCompat.getColor(this, R.color.EELWhiteTrans))
                    // A bottom padding of 30 lifts the word count above the lower part of the
                    // drawable before scaling.
                    imgBut.setPadding(0, 0, 0, 30)
                    imgBut.text = StringFormatPersian.format(part!!.numWords, ZApplication.isFarsi())
                    txtStat.setText(R.string.wordsCount)
                    HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_PART_WORD_COUNT, imgBut, imgBut)
                }
                2 ->
                {
                    imgBut.background = ContextCompat.getDrawable(this, R.drawable.duration_button)
                    imgBut.setPadding(0, 0, 0, 0)

                    val durHour = floor(part!!.duration / 3600.0)

                    val durMin = floor(part!!.duration / 60.0 % 60)
                    val durTime = part!!.duration % 60

                    imgBut.text = PartData.EncodeTime(part!!.duration, ZApplication.isFarsi())

                    txtStat.setText(R.string.duration)
                    HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_PART_DURATION, imgBut, imgBut)
                }
                3 ->
                {
                    imgBut.background = CustomDrawable.CircleProgressDrawable(
                            ContextCompat.getDrawable(this, R.drawable.translate)!!,
                            GetThemeColor(R.attr.ColorTranslate),
                            ContextCompat.getColor(this, R.color.EELWhiteTrans))
                    // The translate ring is drawn at 0 when the part has a translation and at 100
                    // when it does not.
                    if (part!!.translate)
                    {
                        txtStat.setText(R.string.with_translate)
                        CustomDrawable.SetProgress(imgBut.background, 0)
                    }
                    else
                    {
                        txtStat.setText(R.string.without_translate)
                        CustomDrawable.SetProgress(imgBut.background, 100)
                    }
                    HelpActivity.ShowItemHelp(this, HelpActivity.HELP_ITEM_PART_TRANSLATE, imgBut, imgBut)
                }
            }
            ScaleParams(imgBut, S_PADDING)
        }

        // Author and publisher details exist only on collections; for other parts extraInfo keeps
        // its layout content.
        if(part is PartData.PartCollection)
        {
            val part = part as PartData.PartCollection
            val about = "<b>${resources.getString(R.string.author)}: </b>${part.author}"
            val publisher = "<b>${resources.getString(R.string.publisher)}: </b>${part.publisher}"
            val publisherDesc = "<b>${resources.getString(R.string.publisher_desc)}: </b>${part.publisherDesc.value}"
            val publisherLink = "<b>${resources.getString(R.string.publisher_link)}: </b>${part.publisherLink}"

            // Each label is wrapped in <b> and the fields are joined with <br/>, so the text is
            // parsed as HTML below.
            val content = "${about}<br/>${publisher}<br/>${publisherLink}<br/>${publisherDesc}"
            // The fromHtml overload with flags needs API 24, so older devices use the
            // single-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                findViewById<View>(R.id.extraInfo).let { (it as TextView).text = Html.fromHtml(content,Html.FROM_HTML_MODE_LEGACY)}
            else
               findViewById<View>(R.id.extraInfo).let { (it as TextView).text = Html.fromHtml(content)}
        }
    }

    /**
     * Click target of the layout's showChildrenList button.
     */
    fun ShowChildrenList(v: View)
    {
        ShowChildrenList()
    }

    /**
     * Switches between the two pages. ShowChildrenList may show the purchase dialog instead, which
     * leaves the info page in place.
     */
    fun ToggleList()
    {
        if (currentListIsInfo)
            ShowChildrenList()
        else ShowInfoList()
    }

    /**
     * Opens the child list only when the access check passes. Each call creates a new adapter,
     * which reloads the saved sort type and binds from the current data.
     */
    private fun ShowChildrenList()
    {
        val hasLicense = if (part!!.license.isEmpty()) true else PurchaseManager.HasProduct(part!!.license, true)
        val hasBasic = if(BuildConfig.FLAVOR == "main")
            hasLicense
        else if(hasLicense)
            PurchaseManager.HasProduct(PurchaseManager.PRODUCT_BASIC, true)
        else
            false

        if (hasBasic)
        {
            if (part is PartData.PartCollection)
            {
                // Collections are handed to DatabaseManager.AddCollectionToDb, with false as the
                // second argument, whenever their list is opened.
                DatabaseManager.AddCollectionToDb(part as PartData.PartCollection, false)
            }

            currentListIsInfo = false
            infoList.visibility = View.GONE
            childrenList.visibility = View.VISIBLE
            toolbarRightBut.setImageResource(R.drawable.ic_info)

            childrenList.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
            childrenListAdapter = PartChildrenListAdapter(this)
            childrenList.adapter = childrenListAdapter

        }
        else
        {
            PurchaseManager.ShowPurchaseRequiredDialog(this, part!!.license, R.string.purchase_required_license)
        }
    }

    /**
     * Opens the action dialog either for the shown part, with Ind -1 from the toolbar, or for a
     * child, with Ind set to its child index.
     */
    fun ShowMore(part: PartData.PartCommon, Ind: Int)
    {
        //we should add current address to idSlug list
        val fullAddress = mutableListOf<Pair<Int, String>>()
        idSlugList.forEach {
            fullAddress.add(Pair(it.first, it.second))
        }

        // The part's pair is appended unless its slug already ends the chain, so an address that
        // already ends with this slug is not extended.
        if (idSlugList.last().second != part.slug)
            fullAddress.add(Pair(part.id, part.slug))

        // Index path for the dialog: a child extends partInd, so [2] with Ind 3 gives [2, 3], and
        // the root gives [3]. Ind -1 passes partInd itself, or an empty array at the root.
        PartActionDialog(this, part, if (Ind >= 0) partInd?.plus(Ind) ?: intArrayOf(Ind) else partInd
                ?: intArrayOf(), fullAddress.toTypedArray())
    }

    /**
     * Lists the part's children under one header row. Adapter position 0 is the header, and
     * position p shows child sortOrder[p - 1]. It also throttles the refreshes that the activity's
     * handlers request.
     */
    class PartChildrenListAdapter(private val act: PartActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        val VIEW_TYPE_ITEM = 1
        /**
         * The header type is 0 to match what getItemViewType returns for position 0.
         */
        var VIEW_TYPE_HEADER = 0
            private set

        /**
         * The sort choice is kept in preferences, so each new adapter starts with the last choice.
         */
        private var sortType = SettingsManager.appPreferences.getInt("pref_parts_sort_type", 0)
        /**
         * Starting at -1 forces a Sort on the first bind.
         */
        private var previousSortType = -1
        private val sortOrder = ArrayList<Int>()

        /**
         * notify records that a refresh was requested, and notifyInProgress marks that a 500 ms
         * throttle chain is running.
         */
        private var notify = false
        private var notifyInProgress = false
        /**
         * Handler() binds to the looper of the creating thread, and ShowChildrenList builds the
         * adapter on the UI thread.
         */
        private val handle = Handler()

        class ItemHolder(var root: View)
            : RecyclerView.ViewHolder(root)
        {
            var thumb = root.findViewById<ImageView>(R.id.thumbnail)
            var title = root.findViewById<TextView>(R.id.title)
            var more = root.findViewById<ImageButton>(R.id.more)
            var statBar = root.findViewById<View>(R.id.statBar)
            var listenTimeRoot = root.findViewById<View>(R.id.listenTime)
            var listenTimeIcon = listenTimeRoot.findViewById<ImageView>(R.id.statIcon)
            var listenTimeText = listenTimeRoot.findViewById<TextView>(R.id.statText)
            var wordStat = root.findViewById<WordProgressBar>(R.id.wordStat)
            var divider = root.findViewById<View>(R.id.divider)
        }

        class HeaderHolder(act: PartActivity, var root: View)
            : RecyclerView.ViewHolder(root)
        {
            var sortSpinner = root.findViewById<ImageButton>(R.id.sortSpinner)
            var ratePart = root.findViewById<ImageButton>(R.id.ratePart)
            var discourse = root.findViewById<ImageButton>(R.id.discourse)
            var divider = root.findViewById<View>(R.id.divider)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
        {
            // The header row holds the sort popup, the rate button and the discourse button.
            if (viewType == VIEW_TYPE_HEADER)
            {
                val holder = HeaderHolder(act, act.layoutInflater.inflate(R.layout.part_header, parent, false))

                // Fixed 10 px padding, which ScaleParams then scales.
                holder.ratePart.setPadding(10, 10, 10, 10)

                act.ScaleParams(holder.sortSpinner, act.S_SIZE or act.S_MARGIN)
                act.ScaleParams(holder.ratePart, act.S_SIZE or act.S_PADDING or act.S_MARGIN)
                act.ScaleParams(holder.discourse, act.S_SIZE or act.S_MARGIN)
                act.ScaleParams(holder.divider, act.S_HEIGHT or act.S_MARGIN)

                val sortList = act.resources.getStringArray(R.array.sortTypes)
                val sAdapter = SpinnerAdapter(act, sortList, sortType, 20)
                val sList = ListPopupWindow(act)

                // The popup width is the widest sort label, as measured by SpinnerAdapter.
                sList.width = sAdapter.measureContentWidth()
                sList.height = ViewGroup.LayoutParams.WRAP_CONTENT
                sList.setAdapter(sAdapter)
                sList.anchorView = holder.sortSpinner
                sList.isModal = true
                sList.setBackgroundDrawable(ColorDrawable(act.GetThemeColor(R.attr.ColorBars)))

                holder.sortSpinner.setOnClickListener { sList.show() }

                // Stores the choice with commit, a synchronous write, then rebinds.
                // onBindViewHolder sees that sortType differs from previousSortType and re-sorts
                // before binding.
                sList.setOnItemClickListener { _, _, position, _ ->
                    sortType = position
                    sAdapter.selectedInd = sortType
                    SettingsManager.appPreferences.edit().putInt("pref_parts_sort_type", sortType).commit()
                    notifyDataSetChanged()
                    sList.dismiss()
                }

                holder.ratePart.setOnClickListener { RatingDialog.ShowRatingDialog(act, act.appNum, act.idSlugList) }
                holder.discourse.setOnClickListener {
                    val intent = Intent(act, DiscourseActivity::class.java)
                    val idSlugArray = act.idSlugList

                    // The discourse screen receives the address as two parallel arrays, ids and
                    // slugs, in idSlugList order.
                    val idList = IntArray(idSlugArray.size)
                    for (i in 0 until idList.size)
                        idList[i] = act.idSlugList[i].first

                    intent.putExtra("appNum", act.appNum)
                    intent.putExtra("idList", idList)
                    intent.putExtra("slugList", idSlugArray.map{ it.second }.toTypedArray())

                    act.startActivity(intent)
                }

                return holder
            }
            else
            {
                // Item row: the listen-time icon width scales horizontally, and the progress-bar
                // thickness matches the parent bar.
                val holder = ItemHolder(act.layoutInflater.inflate(R.layout.part_item, parent, false))

                holder.listenTimeRoot.setPaddingRelative(0,0,40,0)
                holder.listenTimeIcon.layoutParams.width = (40 * ZApplication.psx).toInt()
                holder.listenTimeIcon.setImageResource(R.drawable.headphone)
                holder.listenTimeText.setTextColor(act.GetThemeColor(R.attr.ColorListenTime))

                holder.wordStat.progressThickness = 10 * ZApplication.psy
                holder.wordStat.progressStrokeThickness = 3f * ZApplication.psy
                holder.wordStat.progressStrokeOffset = 3f * ZApplication.psy
                act.ScaleParams(holder.root, act.S_PADDING)
                act.ScaleParams(holder.title, act.S_TEXT_SIZE or act.S_PADDING)
                act.ScaleParams(holder.thumb, act.S_SIZE or act.S_PADDING)
                act.ScaleParams(holder.more, act.S_SIZE or act.S_PADDING)
                act.ScaleParams(holder.statBar, act.S_HEIGHT or act.S_MARGIN)
                act.ScaleParams(holder.listenTimeRoot, act.S_PADDING)
                act.ScaleParams(holder.listenTimeText, act.S_TEXT_SIZE or act.S_PADDING)
                act.ScaleParams(holder.wordStat, act.S_WIDTH or act.S_TEXT_SIZE)
                act.ScaleParams(holder.divider, act.S_HEIGHT or act.S_MARGIN)

                return holder
            }
        }

        override fun onBindViewHolder(holderGeneral: RecyclerView.ViewHolder, position: Int)
        {
            // Sorting happens lazily on bind, at most once per change of sort type, not in the
            // click handler.
            if(previousSortType != sortType)
            {
                previousSortType = sortType
                Sort()
            }

            if (holderGeneral is ItemHolder)
            {
                // position - 1 skips the header, and sortOrder maps the row to an original child
                // index.
                val pos = sortOrder[position - 1]
                val part = act.part!!.children!![pos] as PartData.PartCommon

                // The help anchors on the child with original index 0, wherever the sort places
                // it.
                if (pos == 0)
                {
                    HelpActivity.ShowHelp(act, HelpActivity.HELP_STAGE_OPEN_PART, holderGeneral.root, 200, 0.8f)
                    if(HelpActivity.IsBeforeStage(HelpActivity.HELP_STAGE_WORD_PROGRESS) && part is PartData.PartLesson)
                        HelpActivity.ShowHelp(act,intArrayOf(HelpActivity.HELP_STAGE_LISTEN_PROGRESS,HelpActivity.HELP_STAGE_WORD_PROGRESS),arrayOf<View>(holderGeneral.listenTimeRoot,holderGeneral.wordStat),200)
                }

                HelpActivity.ShowItemHelp(act,HelpActivity.HELP_STAGE_WORD_PROGRESS,holderGeneral.wordStat,holderGeneral.wordStat)
                HelpActivity.ShowItemHelp(act,HelpActivity.HELP_STAGE_LISTEN_PROGRESS,holderGeneral.listenTimeRoot,holderGeneral.listenTimeRoot)

                val itemWidth = holderGeneral.thumb.layoutParams.width
                holderGeneral.title.text = part.title.value

                val compositeTransformation = MultiTransformation(
                        CenterCrop(),
                        RoundedCorners((0.1f * itemWidth).toInt()))

                Glide.with(act)
                        .load(part.thumbUrl.square)
                        .apply(
                                RequestOptions()
                                        .transform(compositeTransformation))
                        .thumbnail(
                                Glide.with(act).load(R.drawable.placeholder)
                                        .apply(RequestOptions().transform(compositeTransformation)))
                        .into(holderGeneral.thumb)

                // pos is the child index, not the adapter position, so a click still opens the
                // right child after sorting.
                holderGeneral.itemView.setOnClickListener { onItemClick(pos) }

                val wordStat = act.wordStatMap[part.id]?:intArrayOf(0,0,0)
                //for collections we dont show listen time
                if(part is PartData.PartLesson)
                {
                    holderGeneral.listenTimeText.visibility = View.VISIBLE
                    holderGeneral.listenTimeIcon.visibility = View.VISIBLE
                }
                else
                {
                    holderGeneral.listenTimeText.visibility = View.GONE
                    holderGeneral.listenTimeIcon.visibility = View.GONE
                }

                // Set even when hidden: one decimal, passed through StringFormatPersian with the
                // Farsi flag.
                holderGeneral.listenTimeText.text = StringFormatPersian.format(String.format(Locale.ENGLISH, "%.1f", part.listenTime), ZApplication.isFarsi())

                // Same three segments as the parent's header bar.
                holderGeneral.wordStat.SetProgress(intArrayOf(wordStat[1], wordStat[2], wordStat[0] - wordStat[1] - wordStat[2]))

                holderGeneral.more.setOnClickListener { act.ShowMore(part, pos) }
                holderGeneral.itemView.setOnLongClickListener { act.ShowMore(part, pos);true }
            }
        }

        /**
         * Rebuilds sortOrder as a permutation of child indices 0..n-1. Example: three children
         * with lastVisit 30, 10 and 30 give [1, 0, 2] under type 1, with the tie kept in index
         * order.
         */
        private fun Sort()
        {
            ELog.Log("********** sort *************")
            sortOrder.clear()
            //item count is child count + 1 (because of header) -1 (for index)
            val chList = IntRange(0, itemCount - 2)
            fun getPart(ind: Int): PartData.PartCommon = act.part!!.children!![ind] as PartData.PartCommon
            sortOrder.addAll(when (sortType)
                             {
                                 //last visit
                                 1 -> chList.map { Pair(it, getPart(it).lastVisit) }
                                         .sortedWith(compareBy({ it.second }, { it.first }))
                                         .map { it.first }

                                 //total difficulty, easiest first
                                 2 -> chList.map { Pair(it, getPart(it).difficulty.total) }
                                         .sortedWith(compareBy(PartChildrenSortValue, PartChildrenSortIndex))
                                         .map { it.first }

                                 // Total difficulty, hardest first. Ties fall back to index order.
                                 3 -> chList.map { Pair(it, getPart(it).difficulty.total) }
                                         .sortedWith(compareBy(PartChildrenSortNegatedValue, PartChildrenSortIndex))
                                         .map { it.first }

                                 //index
                                 else -> chList.toMutableList()
                             })
        }

        /**
         * position is a child index. Lessons open the player after the access check; any other
         * part opens another PartActivity one level down.
         */
        private fun onItemClick(position: Int)
        {
            if (act.part!!.children!![position] is PartData.PartLesson) //show player
            {
                val part = act.part!!.children!![position] as PartData.PartCommon
                val hasLicense = if (part.license.isEmpty()) true else PurchaseManager.HasProduct(part.license, true)
                val hasBasic = if(BuildConfig.FLAVOR == "main")
                    hasLicense
                else if(hasLicense)
                    PurchaseManager.HasProduct(PurchaseManager.PRODUCT_BASIC, true)
                else
                    false

                if (hasBasic)
                {
                    val intent = Intent(act, PlayerActivity::class.java)
                    val bundle = Bundle()

                    val childPartInd = act.partInd?.plus(position) ?: intArrayOf(position)
                    bundle.putInt("appNum", act.appNum)
                    bundle.putInt("collectionId", act.collectionId)
                    // The player receives an array of index paths, here holding only this child's
                    // path.
                    bundle.putSerializable("partInd", arrayOf(childPartInd))

                    intent.putExtras(bundle)
                    act.startActivity(intent)
                }
                else
                {
                    PurchaseManager.ShowPurchaseRequiredDialog(act, part.license, R.string.purchase_required_license)
                }
            }
            else
            {
                // Example: at partInd [1], child 2 opens with [1, 2]; at the root it opens with
                // [2].
                val childPartInd = act.partInd?.plus(position) ?: intArrayOf(position)
                val intent = Intent(act, PartActivity::class.java)
                intent.putExtra("appNum", act.appNum)
                intent.putExtra("collectionId", act.collectionId)
                intent.putExtra("partInd", childPartInd)
                act.startActivity(intent)
            }
        }

        /**
         * With no part or no children list the count is -1 + 1 = 0, so not even the header is
         * shown.
         */
        override fun getItemCount(): Int
        {
            //+1 is for header
            return (act.part?.children?.size ?: -1) + 1
        }

        override fun getItemViewType(position: Int): Int
        {
            return if (position == 0) VIEW_TYPE_HEADER else VIEW_TYPE_ITEM
        }


        //in part activity we limit notifyDataSetChanged to not be called too frequently
        private fun DelayedNotifyDataSetChanged(sort: Boolean = false)
        {
            // Each pass that finds a pending request refreshes, re-sorts and checks again 500 ms
            // later, and a pass with nothing pending ends the chain. Example: requests at 0, 100
            // and 300 ms give one refresh at 0 and one at 500 ms, and the chain stops at 1000 ms.
            if (notify)
            {
                notifyDataSetChanged()
                notify = false
                // Sort runs after the notify call. The rows rebind on the next layout pass, and by
                // then sortOrder is already current.
                Sort()

                handle.postDelayed({ DelayedNotifyDataSetChanged() }, 500)
            }
            else
                notifyInProgress = false
        }

        /**
         * Entry point for the handlers. The first call in a quiet period refreshes at once; later
         * calls only set notify and are picked up by the running chain.
         */
        fun RateLimitedNotifyDataSetChanged(sort: Boolean = false)
        {
            notify = true
            if (!notifyInProgress)
            {
                notifyInProgress = true
                DelayedNotifyDataSetChanged(sort)
            }
        }
    }

    /**
     * Adapter for the sort popup. The entry at selectedInd is drawn in the accent color, and the
     * header's click handler updates that index.
     */
    class SpinnerAdapter(val act: ZActivity,
                         val valueList: Array<String>,
                         var selectedInd: Int,
                         val padding: Int) : BaseAdapter()
    {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
        {
            // convertView is not reused; each call builds a new TextView.
            val mainTextView = TextView(act)
            mainTextView.setPadding(padding, padding, padding, padding)
            mainTextView.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            mainTextView.text = valueList[position]

            if (position == selectedInd)
                mainTextView.setTextColor(ZActivity.GetThemeColor(act, com.talvelio.common.R.attr.colorAccent))
            else
                mainTextView.setTextColor(ZActivity.GetThemeColor(act, android.R.attr.textColor))

            // The size is set in pixels from text_size_m, then scaled together with the padding by
            // ScaleParams.
            mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.resources.getDimension(com.talvelio.common.R.dimen.text_size_m))
            act.ScaleParams(mainTextView, act.S_PADDING or act.S_TEXT_SIZE)

            return mainTextView
        }

        override fun getItem(position: Int): Any?
        {
            return null
        }

        override fun getItemId(position: Int): Long
        {
            return (-1)
        }

        override fun getCount(): Int
        {
            return valueList.size
        }

        //measures every item to find the widest one
        fun measureContentWidth(): Int
        {
            var mView: View? = null
            var mParent: ViewGroup? = null
            var mMaxWidth = 0
            var prevViewType = 0
            // UNSPECIFIED specs let each TextView report its natural width, and the loop keeps the
            // largest.
            val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

            for (i in 0 until count)
            {
                // BaseAdapter's default getItemViewType returns 0 for every position, so this
                // branch never resets mView.
                val positionType = getItemViewType(i)
                if (positionType != prevViewType)
                {
                    mView = null
                    prevViewType = positionType
                }
                // One FrameLayout is created once and serves as the parent for every measurement.
                if (null == mParent)
                    mParent = FrameLayout(act)

                mView = getView(i, mView, mParent)
                mView.measure(widthMeasureSpec, heightMeasureSpec)
                val w = mView.measuredWidth

                if (w > mMaxWidth)
                    mMaxWidth = w

            }
            return mMaxWidth

        }
    }
}
