/*
 * Refreshes a part action dialog's buttons, storage summary and disk-usage pie chart from its file
 * map. All work runs while holding the lock on dialog.files, so other code that also locks the map
 * cannot change it mid-refresh. Button and label views are looked up by the ids imgBut1 to imgBut6
 * and txtStat1 to txtStat6, and only slots 4 to 6 are wired, to download or stop, move and remove
 * handlers. Per-storage byte totals then fill the text summary and the three chart slices.
 */
package com.talvelio.common

import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.widget.Button
import android.widget.TextView
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieEntry
import com.manage.ResourceManager
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZApplication
import java.util.regex.Pattern
import kotlin.math.max

internal class UpdateUiRunnable(private val dialog: PartActionDialog) : Runnable {
    override fun run() {
        synchronized(dialog.files) {
            // Returns early when the dialog is closed or the activity is finishing, because its
            // views are no longer on screen.
            if (!dialog.dlg.isShowing || dialog.act.isFinishing) return

            val resources = dialog.act.resources

            for (i in 1..6) {
                val butId = resources.getIdentifier(
                    "imgBut$i", "id", dialog.act.packageName
                )
                val txtId = resources.getIdentifier(
                    "txtStat$i", "id", dialog.act.packageName
                )
                val button = dialog.dlg.findViewById<Button>(butId)
                val textStat = dialog.dlg.findViewById<TextView>(txtId)
                when (i) {
                    1 -> {}
                    2 -> {

                    }

                    3 -> {

                    }

                    4 -> {
                        button.isEnabled = true
                        // Download is disabled once no file has storage NONE, and an empty map
                        // counts as all stored. Otherwise any dlProgress of zero or more marks a
                        // running download, so the button offers to stop it.
                        if (dialog.files.values.all { f: PartActionDialog.FileData ->
                                f.storage != ResourceManager.Storage.NONE
                            })
                            button.isEnabled = false
                        else if (dialog.files.values.any { f: PartActionDialog.FileData -> f.dlProgress >= 0 }) {
                            textStat.setText(R.string.stop_download)
                            button.setOnClickListener(StopDownloadClick(button, resources, dialog))
                        } else {
                            textStat.setText(R.string.download)
                            button.setOnClickListener(StartDownloadClick(button, resources, dialog))
                        }
                    }

                    // Moving needs more than one storage directory and at least one stored file.
                    // The listener is cleared otherwise.
                    5 -> if (FileManager.getStorageDirectories(ZApplication.appContext).size > 1 && dialog.files.values.any { f: PartActionDialog.FileData ->
                            f.storage != ResourceManager.Storage.NONE
                        }) {
                        button.isEnabled = true
                        button.setOnClickListener(MoveResourcesClick(resources, dialog))
                    } else {
                        button.isEnabled = false
                        button.setOnClickListener(null)
                    }

                    6 -> if (dialog.files.values.any { f: PartActionDialog.FileData -> f.storage != ResourceManager.Storage.NONE }) {
                        button.isEnabled = true
                        button.setOnClickListener(RemoveResourcesClick(button, resources, dialog))
                    } else {
                        button.isEnabled = false
                        button.setOnClickListener(null)
                    }

                    else -> {}
                }
            }

            val chart = dialog.dlg.findViewById<PieChart>(R.id.diskConsumption)
            val txtInfo = dialog.dlg.findViewById<TextView>(R.id.diskInfo)

            // Byte totals for all files, for files on EXTERNAL storage and for files on SD
            // storage.
            val sumTotal = dialog.files.values.sumOf { f: PartActionDialog.FileData -> f.size }
            val sumExt =
                dialog.files.values.sumOf { f: PartActionDialog.FileData -> if (f.storage == ResourceManager.Storage.EXTERNAL) f.size else 0L }
            val sumSd =
                dialog.files.values.sumOf { f: PartActionDialog.FileData -> if (f.storage == ResourceManager.Storage.SD) f.size else 0L }
            // This counts files rather than bytes, with 1 added for each stored file.
            val sumStored =
                dialog.files.values.sumOf { f: PartActionDialog.FileData -> if (f.storage != ResourceManager.Storage.NONE) 1L else 0L }
            // Doubling each newline puts an empty line between the summary rows, and the loop
            // below shrinks it.
            val txtInfoStr = dialog.act.resources.getString(R.string.storage_usage_info,
                SizeFormatter(sumTotal),
                SizeFormatter(sumExt),
                SizeFormatter(sumSd),
                sumStored).replace("\n", "\n\n")

            val sb: Spannable = SpannableString(txtInfoStr)
            val regex = Pattern.compile("\n\n")
            val matcher = regex.matcher(txtInfoStr)
            // Each span covers the second newline of a pair, so the blank line renders at 35% size
            // and leaves only a small gap.
            while (matcher.find()) {
                sb.setSpan(
                    RelativeSizeSpan(.35f),
                    matcher.start() + 1,
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            txtInfo.text = sb

            // The third slice holds all bytes that are not on EXTERNAL or SD storage.
            val sumInt = sumTotal - (sumExt + sumSd)
            // A nonzero SD or external slice is raised to at least 1% of the total so it stays
            // visible. With 1000 bytes in total and 3 on SD, the SD slice becomes 10.
            val minVal = sumTotal / 100f
            (dialog.chartDataSet.getEntryForIndex(0) as PieEntry).y =
                (if (sumSd == 0L) 0f else max(minVal, sumSd.toFloat()))
            (dialog.chartDataSet.getEntryForIndex(1) as PieEntry).y =
                (if (sumExt == 0L) 0f else max(minVal, sumExt.toFloat()))
            (dialog.chartDataSet.getEntryForIndex(2) as PieEntry).y =
                sumInt.toFloat()
            // The entries were changed in place, so the chart has to be told that its data changed
            // and then be redrawn.
            chart.notifyDataSetChanged()
            chart.invalidate()
        }
    }
}
