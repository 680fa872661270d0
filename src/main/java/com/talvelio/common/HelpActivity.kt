/*
 * Shows help overlays one at a time. ShowHelp and ShowItemHelp pass views to Show, which after the
 * delay queues a closure; when run, the closure measures the views on screen and starts this
 * activity with their rects, the text, dim alpha, shape and cut flag. Next runs queued closures
 * until one starts an overlay, and that overlay's onDestroy calls Next again. The shared state is
 * the queue, the showing flag and the stage read from pref_show_help.
 */
package com.talvelio.common

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.manage.SettingsManager
import com.talvelio.common.util.ZActivity

// Translucent coach-mark overlay: dims the screen, marks the given views and explains them; a tap closes it
class HelpActivity : ZActivity(ZActivity.ToolbarStat.HIDE_TOOLBAR, ZActivity.Companion.ActivityType.HELP) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only rects is required; without the other extras the overlay dims to 80%, draws
        // rectangles and cuts holes.
        val rects = intent.getParcelableArrayListExtra<Rect>("rects")!!
        // For example, alpha 0.8 gives 204 of 255 for the dim layer.
        val dim = (intent.getFloatExtra("alpha", 0.8f) * 255).toInt()
        val shape = intent.getIntExtra("shape", SHAPE_RECT)
        val cut = intent.getBooleanExtra("cut", true)
        val dp = resources.displayMetrics.density
        val text = TextView(this).apply {
            text = intent.getStringExtra("text")
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding((24 * dp).toInt(), 0, (24 * dp).toInt(), 0)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val root = object : FrameLayout(this) {
            // the marked views' bounds in this view's coordinates
            val local = ArrayList<RectF>()

            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
                super.onLayout(changed, l, t, r, b)
                // The rects are screen coordinates, so each is shifted by this view's screen
                // position; a root at (0, 72) turns a rect top of 200 into 128.
                val at = IntArray(2).also { getLocationOnScreen(it) }
                local.clear()
                rects.forEach { local.add(RectF(it).apply { offset(-at[0].toFloat(), -at[1].toFloat()) }) }
                // minOf and maxOf need at least one rect; Show starts the overlay only when one or
                // more views were measured.
                val top = local.minOf { it.top }
                val bottom = local.maxOf { it.bottom }
                // The text goes on the roomier side; an arrow points down at the bottom, so its text sits above the arrow
                text.y = if (shape == SHAPE_ARROW_DOWN) bottom - 140 * dp - text.height
                    else if (top > height - bottom) top - 16 * dp - text.height else bottom + 16 * dp
            }

            override fun dispatchDraw(canvas: Canvas) {
                // EVEN_ODD leaves each mark, covered by both the full rect and its own shape,
                // undimmed; where two marks overlap, the area is covered three times and dims
                // again.
                val path = Path().apply {
                    fillType = Path.FillType.EVEN_ODD
                    addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
                    if (cut) local.forEach { if (shape == SHAPE_OVAL) addOval(it, Path.Direction.CW) else addRect(it, Path.Direction.CW) }
                }
                paint.style = Paint.Style.FILL
                paint.color = Color.argb(dim, 0, 0, 0)
                canvas.drawPath(path, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3 * dp
                paint.color = Color.WHITE
                // Each arrow has a 110dp shaft ending 24dp above the mark's bottom edge, with two
                // 16dp strokes meeting at its tip.
                if (shape == SHAPE_ARROW_DOWN) local.forEach {
                    val x = it.centerX()
                    val y = it.bottom - 24 * dp
                    canvas.drawLine(x, y - 110 * dp, x, y, paint)
                    canvas.drawLine(x - 16 * dp, y - 16 * dp, x, y, paint)
                    canvas.drawLine(x + 16 * dp, y - 16 * dp, x, y, paint)
                }
                // The children are drawn last, so the text sits above the dim layer.
                super.dispatchDraw(canvas)
            }
        }
        root.addView(text, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        root.setOnClickListener { finish() }
        setContentView(root)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a real finish moves the queue on; a destroy without finishing leaves showing true
        // and the queue waiting.
        if (isFinishing)
            Next()
    }

    companion object {
        // Stages are shown in this order; seeing one passes every earlier one
        const val HELP_STAGE_OPEN_PART_LIST = 0
        const val HELP_STAGE_SHOW_PART_DETAIL = 1
        const val HELP_STAGE_OPEN_PART = 2
        const val HELP_STAGE_LISTEN_PROGRESS = 3
        const val HELP_STAGE_WORD_PROGRESS = 4
        const val HELP_STAGE_HIGHLIGHT = 5
        const val HELP_STAGE_MOVE_REMAINING_TO_KNOWN = 6

        // Items are explained whenever their view is tapped
        const val HELP_ITEM_STREAK = 100
        const val HELP_ITEM_WORD_INDEX = 101
        const val HELP_ITEM_LEITNER_POSITION = 102
        const val HELP_ITEM_PART_WORD_COUNT = 103
        const val HELP_ITEM_PART_DURATION = 104
        const val HELP_ITEM_PART_TRANSLATE = 105

        const val SHAPE_RECT = 0
        const val SHAPE_OVAL = 1
        const val SHAPE_ARROW_DOWN = 2

        /**
         * The next due stage as last read from user preference pref_show_help (a number as a
         * string, "0" shows all help again); -1 reads it again.
         */
        var lastReadHelpShow = -1

        // overlays waiting for the one on screen to close; each returns whether it showed
        private val queue = ArrayList<() -> Boolean>()
        /**
         * Stays true while an overlay started by Next is open; Next and onDestroy reset it.
         */
        private var showing = false

        private fun Stage(): Int {
            if (lastReadHelpShow < 0)
                lastReadHelpShow = SettingsManager.userPreferences.getString("pref_show_help", "0")!!.toIntOrNull() ?: 0
            return lastReadHelpShow
        }

        fun IsBeforeStage(stage: Int) = Stage() <= stage

        fun ShowHelp(act: Activity, stage: Int, view: View, delay: Int, alpha: Float, cut: Boolean = true, shape: Int = SHAPE_RECT) =
            ShowHelp(act, intArrayOf(stage), arrayOf(view), delay, alpha, cut, shape)

        // Shows the due stages one after another; returns false when none is due
        fun ShowHelp(act: Activity, stages: IntArray, views: Array<View>, delay: Int, alpha: Float = 0.8f, cut: Boolean = true, shape: Int = SHAPE_RECT): Boolean {
            val due = stages.indices.filter { IsBeforeStage(stages[it]) }
            if (due.isEmpty() || act.isFinishing)
                return false
            // The stored stage becomes the highest stage asked plus one, whether or not that stage
            // was due; stored 2 with stages [1, 3] shows only 3 and stores 4.
            lastReadHelpShow = stages.max() + 1
            SettingsManager.userPreferences.edit().putString("pref_show_help", lastReadHelpShow.toString()).apply()
            // The help_stages array is indexed by stage number, so its order must match the
            // HELP_STAGE values.
            val texts = act.resources.getStringArray(R.array.help_stages)
            due.forEach { Show(act, arrayOf(views[it]), texts[stages[it]], delay, alpha, cut, shape) }
            return true
        }

        fun ShowItemHelp(act: Activity, item: Int, anchor: View, highlight: View) = ShowItemHelp(act, item, anchor, arrayOf(highlight))

        fun ShowItemHelp(act: Activity, item: Int, anchor: View, highlight: Array<out View>, alpha: Float = 0.8f, shape: Int = SHAPE_RECT) {
            // Items from 100 index help_items from 0 (for example, 102 gives 2); smaller values
            // pick a text from help_stages instead.
            val index = if (item >= HELP_ITEM_STREAK) item - HELP_ITEM_STREAK else item
            val texts = act.resources.getStringArray(if (item >= HELP_ITEM_STREAK) R.array.help_items else R.array.help_stages)
            // Only the anchor's click listener is set; the overlay appears on tapping it, queued
            // like any other.
            anchor.setOnClickListener { Show(act, highlight, texts[index], 0, alpha, true, shape) }
        }

        private fun Show(act: Activity, views: Array<out View>, text: String, delay: Int, alpha: Float, cut: Boolean, shape: Int) {
            // The closure is queued only after the delay, on the main looper, where onDestroy also
            // calls Next.
            Handler(Looper.getMainLooper()).postDelayed({
                queue.add {
                    // The views are measured when the overlay opens; gone or closed ones are skipped
                    val rects = ArrayList(views.filter { it.isShown }.map {
                        val at = IntArray(2).also { a -> it.getLocationOnScreen(a) }
                        Rect(at[0], at[1], at[0] + it.width, at[1] + it.height)
                    })
                    if (act.isFinishing || rects.isEmpty())
                        false
                    else {
                        act.startActivity(Intent(act, HelpActivity::class.java).putParcelableArrayListExtra("rects", rects)
                            .putExtra("text", text).putExtra("alpha", alpha).putExtra("shape", shape).putExtra("cut", cut))
                        true
                    }
                }
                // If an overlay is already open, this one waits for that overlay to finish.
                if (!showing)
                    Next()
            }, delay.toLong())
        }

        private fun Next() {
            showing = false
            while (!showing && queue.isNotEmpty())
                // A closure that returns false (activity finishing or no view shown) is dropped,
                // and the next one is tried at once.
                showing = queue.removeAt(0)()
        }
    }
}
