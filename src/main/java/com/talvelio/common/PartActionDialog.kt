/*
 * Shows a dialog for one part of a collection. It displays the part's title, duration, rating and
 * a pie chart of where its files are stored, plus six round buttons for word review, playing,
 * editing in a browser tab, downloading, moving and removing files. The constructor fills and
 * shows the dialog, then starts a worker through GatherInfo and a rating request. Downloads,
 * moves, removals and errors each end by calling GatherInfo again, which rebuilds the file
 * information. Move progress reaches progressHandler as messages from a worker thread; that
 * handler drives the modal dialog built by ShowProgressDialog and closes it.
 */
package com.talvelio.common

import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.graphics.drawable.DrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.database.PartData
import com.database.WPId
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.manage.DownloadManager
import com.manage.PurchaseManager
import com.manage.ResourceManager
import com.manage.SettingsManager
import com.tonyodev.fetch2.Priority
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication
import java.io.File
import me.zhanghai.android.materialratingbar.MaterialRatingBar

/**
 * partInd is the index path of this part; each lesson's own path is appended to it when playing.
 * idSlugList holds one (id, slug) pair per level: the first id is passed on as the collection id,
 * and all the slugs form the edit path.
 */
class PartActionDialog(val act:ZActivity, val part: PartData.PartCommon, val partInd:IntArray, val idSlugList:Array<Pair<Int,String>>) {
    /**
     * One row of the files map: where a resource is stored, its size and its download progress.
     */
    class FileData(val storage:ResourceManager.Storage, val size:Long, val dlProgress:Int)

    /**
     * Closing the dialog asks any running info worker to stop, so it does not keep touching the
     * views of a dismissed dialog.
     */
    val dlg = MaterialDialog(act).customView(R.layout.part_action_dialogue).onDismiss{
        gatherInfoThread?.interrupt()
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so work
     * posted through it runs there rather than on the caller's thread.
     */
    private val handler: Handler = Handler()
    /**
     * Safe to call from a worker because everything runs inside handler.post. Play (button 2) is
     * enabled only when ResourceStorage reports some storage for the part, and Download (button 4)
     * only when it reports NONE, so exactly one of the two is enabled.
     */
    fun UpdateUi() {
        handler.post {
            val foundAll: Boolean = ResourceManager.ResourceStorage(part) != ResourceManager.Storage.NONE
            var imgBut: Button = dlg.findViewById(R.id.imgBut2)
            imgBut.setEnabled(foundAll)

            imgBut = dlg.findViewById(R.id.imgBut4)
            imgBut.setEnabled(!foundAll)
            UpdateUiRunnable(this).run()
        }
    }

    /**
     * Holds the latest info worker so that GatherInfo and dismissal can interrupt it.
     */
    public var gatherInfoThread: Thread? = null

    private var editUrl = ""
    /**
     * Filled per resource, read when the chart and status text are refreshed.
     */
    val files = HashMap<String, FileData>()
    /**
     * Assigned in init before GatherInfo runs, so later readers always find it set.
     */
    lateinit var chartDataSet: PieDataSet

    /**
     * Lists every lesson text and media of the part with its storage, size and download progress on
     * a worker thread (GatherInfoAction), which then refreshes the buttons, pie chart and text.
     */
    fun GatherInfo() {
        // Interrupting is only a request; the old worker must check its interrupted flag to
        // actually stop before the new one starts.
        gatherInfoThread?.interrupt()
        gatherInfoThread = kotlin.concurrent.thread(block = GatherInfoAction(this))
    }

    /**
     * Runs on the main thread through the handler created in MoveResources. Every branch that
     * closes the progress dialog also calls GatherInfo, so the chart and buttons reflect the new
     * file locations.
     */
    val progressHandler: (Message?) -> Unit = { msg ->
        if (msg != null) {
            if (msg.what == 0) {
                // Max is set before progress, so a value like 3 of 5 is never clamped against an
                // older, smaller maximum.
                progressBar?.setMax(msg.arg2)
                progressBar?.setProgress(msg.arg1)
                progressText?.setText(msg.obj as String)
                // The last step arrives with arg1 equal to arg2, for example 5 of 5. That message
                // closes the dialog and triggers a refresh.
                if (msg.arg1 == msg.arg2) {
                    progressDialog?.dismiss()
                    progressDialog = null
                    GatherInfo()
                }
            }
            else if(msg.what == 1) {
                progressDialog?.dismiss()
                progressDialog = null
                // This local dlg shadows the class property; it is a separate error box.
                val dlg = MaterialDialog(act).title(R.string.error).message(msg.obj as Int).positiveButton(
                    R.string.ok
                )
                act.ConfigMaterialDialogComponents(dlg)
                dlg.show()
                GatherInfo()
            }
            else
            {
                // Any other code, such as an interrupted worker, just closes the progress dialog
                // and refreshes.
                progressDialog?.dismiss()
                progressDialog = null
                GatherInfo()
            }
        }
    }

    // what 0 carries progress (obj of arg1 of arg2), what 1 carries an error string resource, 2 an interruption
    val sendMessage = MessageSender

    fun CheckRating(){
        // The callback can arrive after the dialog has closed or the activity is finishing, so the
        // views are updated only while both are still alive. The count is shown in parentheses,
        // for example "(12)".
        RatingDialog.GetRating(part.appNum, idSlugList){ rating: Float, count: Int ->
            if(dlg.isShowing && !act.isFinishing) {
                val bar = dlg.findViewById<MaterialRatingBar>(R.id.ratingbar)
                bar.rating = rating
                val rateCount = dlg.findViewById<TextView>(R.id.rateCount)
                rateCount.text = String.format("(%d)", count)
            }
        }
    }

    /**
     * Both arguments are ignored; every finished file just rebuilds the whole info.
     */
    val onDownloadComplete = { _: String, _: String? ->
        GatherInfo()
    }


    /**
     * Queues only the resources that ResourceLocation reports as NONE, so files already present
     * are not fetched again.
     */
    fun StartDownload(){

        // The preference value "0" (also the default when the key is unset) picks device storage;
        // any other value picks the SD card.
        val storage = if(SettingsManager.userPreferences.getString("pref_storageLocation", "0") == "0") ResourceManager.Storage.EXTERNAL else ResourceManager.Storage.SD
        part.ApplyToAllLessons(null){ lesson, ind ->
            if (ResourceManager.ResourceLocation(lesson) == ResourceManager.Storage.NONE)
            {
                DownloadManager.StartDownload(lesson.urlText, ResourceManager.ResourceDownloadPath(lesson), storage, Priority.LOW, onDownloadComplete)
            }
            lesson.children?.let {
                // mediaInd advances for every child, including children that are not PartContent,
                // so a media index is the child's position in the list. For children [content,
                // other, content], the indices used are 0 and 2.
                var mediaInd = 0
                for(child in it)
                {
                    if(child is PartData.PartContent)
                    {
                        if (ResourceManager.ResourceLocation(lesson, mediaInd) == ResourceManager.Storage.NONE)
                        {
                            DownloadManager.StartDownload(child.urlMedia, ResourceManager.ResourceDownloadPath(lesson, mediaInd), storage, Priority.LOW, onDownloadComplete)
                        }
                    }
                    mediaInd++
                }
            }
        }
    }

    /**
     * Only URLs starting with "http" are cancelled; text or media URLs with any other form are
     * skipped.
     */
    fun StopDownload(){
        part.ApplyToAllLessons(null) { lesson, _ ->
            if(lesson.urlText.startsWith("http")) {
                DownloadManager.CancelDownload(lesson.urlText)
            }
            lesson.children?.let {
                for (child in it) {
                    if (child is PartData.PartContent) {
                        if (child.urlMedia.startsWith("http")) {
                            DownloadManager.CancelDownload(child.urlMedia)
                        }
                    }
                }
            }
        }
    }

    fun PlayPart()
    {
        var needPurchase = false
        var license = ""
        val list = ArrayList<IntArray>()
        // Each lesson's index path is the part path followed by the lesson path, for example [2] +
        // [0, 3] gives [2, 0, 3].
        part.ApplyToAllLessons(null){part: PartData.PartLesson, ind:IntArray ->
            list.add(partInd + ind)

            // The test groups as needPurchase || (has license && not owned), so once one lesson
            // needs a purchase the flag stays set for the rest.
            needPurchase = needPurchase || part.license.length != 0 && !PurchaseManager.HasProduct(part.license, true)
            // The first lesson that needs a purchase supplies the license; it is non-empty because
            // that is what set the flag.
            if(needPurchase && license.length == 0) {
                license = part.license
            }
        }

        // If any lesson is locked, nothing plays; only the purchase dialog for that first license
        // is shown.
        if(needPurchase){
            PurchaseManager.ShowPurchaseRequiredDialog(act, license, R.string.purchase_required_license)
        }
        else {
            val intent = Intent(act, PlayerActivity::class.java)
            val extras = Bundle()
            val indexes = list.toTypedArray()
            extras.putInt("appNum", part.appNum)
            // idSlugList[0] must exist; with an empty list this line throws.
            extras.putInt("collectionId", idSlugList[0].first)
            // Passed as a serializable Array<IntArray>, one index path per lesson in visiting
            // order.
            extras.putSerializable("partInd", indexes)
            intent.putExtras(extras)
            act.startActivity(intent)
        }
    }

    /**
     * Returns how many lessons ApplyToAllLessons visits, with no filter.
     */
    fun CountLessons(): Int{
        var count = 0
        part.ApplyToAllLessons(null){ lesson, _->
            count++
        }
        return count
    }



    init {
        val resources = act.resources
        // The edit URL carries the app name looked up by appNum, and a path under collections.
        var url = "https://editor.langapp.example/edit/?name=" + ZApplication.appCodeToName[part.appNum] + "&code=en&path=collections"
        // The slugs are joined with "/" after a leading "/_", so slugs [a, b] add "/_a/b".
        url += "/_" + idSlugList.joinToString("/"){ item ->
            item.second
        };
        editUrl = url

        // duration is in seconds. For example, 3725 gives hour 1, min 2, sec 5, shown as
        // "01:02:05" after the label.
        val sec = part.duration % 60
        var min: Int = part.duration % 3600 / 60
        val hour: Int = part.duration / 3600

        val durStr = act.resources.getString(R.string.duration)
        dlg.findViewById<TextView>(R.id.title).text = part.title.value
        dlg.findViewById<TextView>(R.id.duration).text = String.format("%s: %02d:%02d:%02d", durStr, hour, min, sec)
        val chart: PieChart = dlg.findViewById(R.id.diskConsumption)
        chart.setDescription(null)
        chart.setExtraBottomOffset(-5f * ZApplication.psm)
        val chartLegend = chart.legend
        chartLegend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER)
        chartLegend.setOrientation(Legend.LegendOrientation.HORIZONTAL)
        chartLegend.setWordWrapEnabled(true)
        chartLegend.setYEntrySpace(-4f * ZApplication.psm)
        chartLegend.setTextSize(resources.getDimension(R.dimen.text_size_n) * act.GetTextScale() / ZApplication.density)
        chartLegend.setTypeface(act.GetFont())
        chartLegend.setTextColor(act.GetThemeColor(android.R.attr.textColor))

        // The legend is custom, with entries only for SD and device. The third chart slice has no
        // legend entry.
        chartLegend.setCustom(
            arrayOf(
                LegendEntry(
                    resources.getString(R.string.storage_sd), Legend.LegendForm.SQUARE, 5f * ZApplication.psm, 0f, null, act.GetThemeColor(R.attr.colorAccent)
                ),
                LegendEntry(
                    resources.getString(R.string.storage_device), Legend.LegendForm.SQUARE, 5f * ZApplication.psm, 0f, null, act.GetThemeColor(R.attr.ColorTertiary)
                )
            )
        )

        chart.setCenterText(resources.getString(R.string.storage_usage))
        chart.setCenterTextSize(resources.getDimension(R.dimen.text_size_u) * act.GetTextScale() / ZApplication.density)
        chart.setCenterTextTypeface(act.GetFont())
        chart.setCenterTextColor(act.GetThemeColor(android.R.attr.textColor))

        chart.setDrawHoleEnabled(true)
        chart.setHoleColor(0)
        chart.setHighlightPerTapEnabled(false)
        chart.setDrawEntryLabels(false)

        // Initial values 0, 0 and 1 draw a full ring in the third color until real sizes are
        // filled into chartDataSet. The order of entries matches the order of colors: SD, device,
        // third.
        val entries = arrayListOf(PieEntry(0f, ""), PieEntry(0f, ""), PieEntry(1f, ""))
        chartDataSet = PieDataSet(entries, "")
        chartDataSet.setColors(
            arrayListOf(
                act.GetThemeColor(R.attr.colorAccent), act.GetThemeColor(R.attr.ColorTertiary), act.GetThemeColor(R.attr.ColorBars)))
        val chartData = PieData(chartDataSet)
        chartData.setHighlightEnabled(false)

        chartData.setDrawValues(false)
        chart.data = chartData

        // The six buttons and their labels are found by the names imgBut1 to imgBut6 and txtStat1
        // to txtStat6, so the layout must contain all twelve ids.
        for(i in 1..6)
        {
            val imgButId = act.resources.getIdentifier("imgBut${i}", "id", act.packageName)
            val statTxtId = act.resources.getIdentifier("txtStat${i}", "id", act.packageName)
            val imgBut = dlg.findViewById<Button>(imgButId)
            val statTxt = dlg.findViewById<TextView>(statTxtId)

            val imgButRes = when(i)
            {
                1 -> {
                    statTxt.setText(R.string.part_leitner)
                    // A null word list counts as -1, so Leitner review is enabled only when the
                    // part has at least one word. Phrases or phrasal verbs alone leave it
                    // disabled.
                    if ((part.words?.size ?: -1) > 0) {
                        imgBut.setOnClickListener {
                            val intent = Intent(act, LeitnerActivity::class.java)
                            val ids = ArrayList<WPId>()
                            // Words, then phrases, then phrasal verbs are tagged with their type,
                            // in that order, for LeitnerActivity.
                            part.words?.forEach { ids.add(WPId(it, WPId.WpType.WORD)) }
                            part.phrases?.forEach { ids.add(WPId(it, WPId.WpType.PHRASE)) }
                            part.phrasals?.forEach { ids.add(WPId(it, WPId.WpType.PHRASAL_VERB)) }
                            intent.putParcelableArrayListExtra("ids", ids)
                            act.startActivity(intent)
                            dlg.dismiss()
                        }
                    }
                    else
                        imgBut.setEnabled(false)
                    VectorDrawableCompat.create(resources, R.drawable.leitner2, act.theme)!!
                }
                2 -> {
                    statTxt.setText(R.string.play)
                    imgBut.setOnClickListener {
                        PlayPart()
                        dlg.dismiss()
                    }
                    VectorDrawableCompat.create(resources, R.drawable.play, act.theme)!!
                }
                3 -> {
                    statTxt.setText(R.string.edit)
                    imgBut.setOnClickListener{
                        val builder = CustomTabsIntent.Builder()
                        val customTabsIntent = builder.build()
                        // FLAG_ACTIVITY_NO_HISTORY keeps the browser tab out of the back stack
                        // once the user leaves it.
                        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        customTabsIntent.launchUrl(act, Uri.parse(editUrl))
                    }
                    VectorDrawableCompat.create(resources, R.drawable.edit, act.theme)!!
                }
                4 -> {
                    statTxt.setText(R.string.download)
                    // Download starts disabled; UpdateUi enables it when the part has no stored
                    // files. Move and Remove below also start disabled.
                    imgBut.setEnabled(false)
                    VectorDrawableCompat.create(resources, R.drawable.file_download, act.theme)!!

                }
                5 -> {
                    imgBut.setEnabled(false)
                    statTxt.setText(R.string.move_resource)
                    VectorDrawableCompat.create(resources, R.drawable.file_move, act.theme)!!
                }
                6 -> {
                    imgBut.setEnabled(false)
                    statTxt.setText(R.string.remove_file)
                    VectorDrawableCompat.create(resources, R.drawable.file_remove, act.theme)!!
                }
                else -> throw RuntimeException("index error")
            }
            // newDrawable().mutate() gives this button its own drawable state, so tinting it does
            // not change other users of the same vector resource.
            val unwrappedImgButDrawable = imgButRes.getConstantState()!!.newDrawable().mutate()
            val wrappedImgButDrawable = DrawableCompat.wrap(unwrappedImgButDrawable)
            DrawableCompat.setTint(wrappedImgButDrawable, act.GetThemeColor(R.attr.ColorTertiary))
            // The icon is inset by 12 scaled pixels on every side inside its circular background.
            var insetImgButDrawable = InsetDrawable(wrappedImgButDrawable, (12*ZApplication.psm).toInt())

            val colorDisabled = act.GetThemeColor(R.attr.ColorDisabled)
            // The circle background receives both the bar color and the disabled color, alongside
            // the tinted icon.
            imgBut.background = CustomDrawable.CircleDrawable(insetImgButDrawable, act.GetThemeColor(R.attr.ColorBars), colorDisabled)
            act.ScaleParams(imgBut, (act.S_SIZE or act.S_MARGIN))
            act.ScaleParams(statTxt, (act.S_TEXT_SIZE or act.S_PADDING))
        }

        var view = dlg.findViewById<View>(R.id.root)
        act.ScaleParams(view, (act.S_PADDING))
        view = dlg.findViewById<View>(R.id.title)
        act.ScaleParams(view, (act.S_TEXT_SIZE or act.S_PADDING))
        view = dlg.findViewById<View>(R.id.ratingbar)
        act.ScaleParams(view, (act.S_SIZE))
        view = dlg.findViewById<View>(R.id.rateCount)
        act.ScaleParams(view, (act.S_TEXT_SIZE or act.S_PADDING))

        view = dlg.findViewById<View>(R.id.duration)
        act.ScaleParams(view, (act.S_TEXT_SIZE))
        view = dlg.findViewById<View>(R.id.actions)
        act.ScaleParams(view, (act.S_PADDING))
        view = dlg.findViewById<View>(R.id.divider)
        act.ScaleParams(view, (act.S_HEIGHT))
        view = dlg.findViewById<View>(R.id.diskInfoBar)
        act.ScaleParams(view, (act.S_HEIGHT or act.S_PADDING))
        view = dlg.findViewById<View>(R.id.diskConsumption)
        act.ScaleParams(view, (act.S_SIZE))
        view = dlg.findViewById<View>(R.id.diskInfo)
        act.ScaleParams(view, (act.S_TEXT_SIZE or act.S_PADDING))



        // The info worker and the rating request start only after every view is set up, because
        // both update these views.
        GatherInfo()
        CheckRating()

        act.ConfigMaterialDialogComponents(dlg)
        dlg.show()

    }



    /**
     * Asks where to move the files. The negative button means device storage and the positive
     * button means SD; either choice disables Move before the move starts.
     */
    fun MoveResources()
    {
        val dlg = MaterialDialog(act)
            .message(R.string.move_resource_to)
            .negativeButton(R.string.storage_device) {
                // this@PartActionDialog is needed because the local dlg shadows the main dialog.
                this@PartActionDialog.dlg.findViewById<View>(R.id.imgBut5).setEnabled(false)
                MoveResources(part, ResourceManager.Storage.EXTERNAL)
            }
            .positiveButton(R.string.storage_sd) {
                this@PartActionDialog.dlg.findViewById<View>(R.id.imgBut5).setEnabled(false)
                MoveResources(part, ResourceManager.Storage.SD)
            }
        act.ConfigMaterialDialogComponents(dlg)
        dlg.show()
    }

    /**
     * Deletion runs only after the user confirms with yes.
     */
    fun RemoveResources()
    {
        val dlg = MaterialDialog(act)
            .title(R.string.remove_file)
            .message(R.string.sure_remove_file)
            .negativeButton(R.string.no)
            .positiveButton(R.string.yes, click = RemoveResourcesAction(this))
        act.ConfigMaterialDialogComponents(dlg)
        dlg.show()
    }
    /**
     * These three are set by ShowProgressDialog and read by progressHandler; all three are null
     * until the first progress dialog is built.
     */
    var progressBar: ProgressBar? = null
    var progressDialog: MaterialDialog? = null
    var progressText: TextView? = null

    /**
     * Moves every stored text and media of the part onto the given storage on a worker thread,
     * reporting progress to progressHandler.
     */
    fun MoveResources(part: PartData.PartCommon, storage:ResourceManager.Storage)
    {
        // The worker reports through this handler, which delivers its messages to progressHandler.
        val handler = ZActivity.Companion.WeakReferenceHandler(progressHandler)
        val thread = Thread(MoveResourcesRunnable(this, part, handler, storage))

        // The progress views are created before the worker starts, so its first message finds them
        // in place.
        ShowProgressDialog(thread, R.string.move_resource)
        thread.start()
    }



    /**
     * Builds a dialog that cannot be cancelled, with a text line and a progress bar; its cancel
     * button interrupts the thread, which closes the dialog when it stops.
     */
    fun ShowProgressDialog(thread: Thread, titleRes:Int)
    {
        val layout = LinearLayout(act)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT)
        progressText = TextView(act)
        var params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // The margins of 50 are raw pixels that ScaleParams adjusts below.
        params.setMargins(50, 0, 50, 0)
        progressText!!.layoutParams = params
        progressText!!.setTypeface(act.GetFont())
        layout.addView(progressText)
        act.ScaleParams(progressText!!, act.S_MARGIN)

        progressBar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal)
        progressBar!!.setLayoutParams(LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        progressBar!!.setIndeterminate(false)
        layout.addView(progressBar)

        // Any earlier progress dialog is closed so only one exists, and the properties point at
        // the new views.
        progressDialog?.dismiss()
        // cancelable(false) blocks back presses and outside taps, and noAutoDismiss keeps the
        // dialog open after Cancel is pressed. Only progressHandler dismisses it.
        progressDialog = MaterialDialog(act).title(titleRes).customView(view = layout).cancelable(false).negativeButton(R.string.cancel, click = ProgressDialogCanceller(thread))
            .noAutoDismiss()
        act.ConfigMaterialDialogComponents(progressDialog!!)

        progressDialog!!.show()
        progressBar?.setProgress(0)
    }
}
