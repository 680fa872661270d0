/*
 * Loads the user's purchase plans through PurchaseManager, parses the JSON reply into Plan and
 * Variant objects, and shows one card per plan in a ViewPager. Control runs from onResume to
 * Initialize, then to the GetPurchases callback, HandleServerResponse, UpdateUIs and the adapter,
 * which builds each card. A card's button opens the Purch dialog, where a variant is chosen and
 * the purchase is handed back to PurchaseManager. The Variant.default flags are shared by parsing,
 * the dialog radios and the purchase button. The companion's screenWidth must be set by UpdateUIs
 * before any dialog opens.
 */
package com.talvelio.common

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.exception.ELog
import com.exception.EelException
import com.manage.PurchaseManager
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.StringFormatPersian
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import org.json.JSONArray
import org.json.JSONException

/**
 * Screen with four visible states: loading, connection error with retry, bad response with contact
 * button, and the plan pager inside baseLayout. Initialize and UpdateUIs switch between them by
 * toggling visibility.
 */
class PurchaseActivity : ZActivity(ZActivity.ToolbarStat.SHOW_TOOLBAR_TAB_ONLY) {
    private lateinit var loading: ProgressBar
    private lateinit var error: TextView
    private lateinit var retry: ImageButton
    private lateinit var contactUs: Button
    private lateinit var baseLayout: RelativeLayout
    private lateinit var pager: ViewPager
    /**
     * After SetData, the adapter holds the only reference to the parsed plans, including the
     * selection flags that the dialog mutates.
     */
    private lateinit var pagerAdapter: ScreenSlidePagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.purchase_activity)

        loading = findViewById(R.id.loading)
        error = findViewById(R.id.error)
        retry = findViewById(R.id.retry)
        contactUs = findViewById(R.id.contactUs)
        baseLayout = findViewById(R.id.baseLayout)
        pager = findViewById(R.id.pager)

        pagerAdapter = ScreenSlidePagerAdapter(this)
        pager.adapter = pagerAdapter

        ScaleParams(
            error,
            S_PADDING or S_TEXT_SIZE
        )
        ScaleParams(contactUs, S_PADDING or S_MARGIN or S_TEXT_SIZE)
        ScaleParams(retry, S_SIZE)
    }

    override fun onResume() {
        super.onResume()
        // Because loading runs on every resume, the plan list is fetched again whenever the user
        // returns from the contact, support or purchase screens.
        Initialize()
    }

    override fun onDestroy() {
        super.onDestroy()
        PurchaseManager.CheckInventory()
    }

    fun Initialize() {
        // Every load starts from the loading-only state, so an error or retry button left by a
        // previous attempt does not stay on screen.
        loading.visibility = View.VISIBLE
        error.visibility = View.GONE
        retry.visibility = View.GONE
        contactUs.visibility = View.GONE
        baseLayout.visibility = View.GONE
        // A false result means no usable reply and offers retry. A true result decodes the bytes
        // as UTF-8 and parses them. Any exception while parsing or building the UI is shown as a
        // bad server response with only the contact button. Such exceptions include missing keys,
        // a non-numeric remaining_time and an empty variation array.
        PurchaseManager.GetPurchases { result: Boolean, s: ByteArray ->
            loading.visibility = View.GONE
            if (result) {
                try {
                    val plans = HandleServerResponse(String(s))
                    UpdateUIs(plans)
                } catch (ex: Exception) {
                    ELog.Log("*** parsing purchase dara error ***")
                    ELog.Log(String(s))
                    ELog.Log(EelException.GetErrorInfo(ex))
                    contactUs.visibility = View.VISIBLE
                    error.visibility = View.VISIBLE
                    error.text = resources.getString(R.string.serverBadResponse)
                }
            } else {
                retry.visibility = View.VISIBLE
                error.visibility = View.VISIBLE
                error.text = resources.getString(R.string.noServerConnection)
            }
        }
    }

    /**
     * Reruns the whole load from the loading state; the View argument is ignored.
     */
    fun Retry(v: View) {
        Initialize()
    }

    fun ContactUs(v: View) {
        startActivity(Intent(this@PurchaseActivity, ContactUsActivity::class.java))
    }

    @Throws(JSONException::class)
    private fun HandleServerResponse(s: String): ArrayList<Plan> {
        val jsonArray = JSONArray(s)
        val list = ArrayList<Plan>()
        for (i in 0 until jsonArray.length()) {
            val p = jsonArray.getJSONObject(i)
            val plan = Plan()
            plan.title = p.getString("title")
            plan.excerpt = Array(p.getJSONArray("excerpt").length()) { "" }
            for (e in plan.excerpt.indices) {
                plan.excerpt[e] = p.getJSONArray("excerpt").getString(e)
            }
            plan.image = p.getString("image")
            plan.sku = p.getString("sku")
            var hasDefaultVariation = false
            plan.variation =
                Array(p.getJSONArray("variation").length()) { PurchaseActivity.Variant() }
            for (v in plan.variation.indices) {
                val variant = p.getJSONArray("variation").getJSONObject(v)
                val variantObj = Variant()
                variantObj.id = variant.getInt("id")
                variantObj.purch_sku = variant.getString("purch_sku")
                variantObj.price = variant.getInt("price")
                // -1 stands for no discount here; the dialog shows a discounted price only when
                // this value is above zero.
                variantObj.finalPrice = if (variant.has("final_price")) variant.getInt("final_price") else -1
                variantObj.period = variant.getString("period")
                variantObj.interval = variant.getInt("interval")
                variantObj.default = if (variant.has("default")) variant.getBoolean("default") else false
                // Records whether the server flagged any variant, so the fallback below runs only
                // when none was flagged. Several flagged variants are all kept as flagged.
                hasDefaultVariation = hasDefaultVariation || variantObj.default
                plan.variation[v] = variantObj
            }
            // Without an explicit default, the first variation is preselected
            if (!hasDefaultVariation) {
                // With an empty variation array this index throws, and Initialize reports that as
                // a bad server response.
                plan.variation[0].default = true
            }
            plan.active = if (p.has("active")) p.getBoolean("active") else false
            if (p.has("remaining_time")) {
                val st = p.getString("remaining_time")
                // A value such as "1-2-15" becomes [1, 2, 15], which the card reads as years,
                // months and days. Without the key, the plan keeps its default of [0, 0, 0].
                plan.remaining = st.split("-").map { it.toInt() }.toTypedArray()
            }
            list.add(plan)
        }
        return list
    }

    private fun UpdateUIs(plans: ArrayList<Plan>) {
        loading.visibility = View.GONE
        error.visibility = View.GONE
        retry.visibility = View.GONE
        contactUs.visibility = View.GONE
        baseLayout.visibility = View.VISIBLE
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // Stored in the companion and read later by Purch for the dialog width, so a dialog is
        // only sized correctly after this call.
        screenWidth = size.x
        // Keeps every page alive at once. With a single plan the value is 0, and ViewPager raises
        // it to its minimum of 1.
        pager.offscreenPageLimit = plans.size - 1
        // Each side is padded by 5% of the screen width; for a 1080 px screen that is 54 px. With
        // clipToPadding off, neighbouring cards draw inside that padding.
        pager.setPadding((screenWidth * pagePaddingRatio).toInt(), (screenWidth * pagePaddingRatio).toInt(), (screenWidth * pagePaddingRatio).toInt(), (screenWidth * pagePaddingRatio).toInt())
        pager.clipToPadding = false
        if (plans.size > 1) {
            // A gap between pages is added only when there is more than one page; for a 1080 px
            // screen it is 54 px.
            pager.pageMargin = (screenWidth * pageMarginRatio).toInt()
        }
        pagerAdapter.SetData(plans)
        // Because getItemPosition returns POSITION_NONE, this rebuilds every card from the new
        // list rather than reusing old ones.
        pagerAdapter.notifyDataSetChanged()
        val i = intent
        if (i.hasExtra("plan")) {
            // The "plan" extra preselects the card whose sku matches it. If nothing matches, the
            // pager stays on its current page. If several match, the last one wins.
            val select = plans.indices.filter { i.getStringExtra("plan") == plans[it].sku }
            for (selected in select) {
                pager.currentItem = selected
            }
        }
    }

    /**
     * Builds and shows the variant chooser for one plan. The change flag reveals the notice shown
     * when another plan is already active.
     */
    private fun Purch(plan: Plan, change: Boolean) {
        val dialog = MaterialDialog(this)
        dialog.customView(R.layout.purchase_dialog)
        val params = WindowManager.LayoutParams()
        params.copyFrom(dialog.window!!.attributes)
        // The dialog takes 90% of the stored screen width; for a 1080 px screen that is 972 px.
        params.width = screenWidth * 9 / 10
        dialog.window!!.attributes = params
        val root = dialog.findViewById<View>(R.id.root)!! as LinearLayout
        val title: TextView = root.findViewById(R.id.title)
        val changeInformation: TextView = root.findViewById(R.id.change_information)
        val variations: LinearLayout = root.findViewById(R.id.variation)
        val purchBtn: Button = root.findViewById(R.id.plan_purch)
        val support: View = root.findViewById(R.id.support)
        title.text = plan.title
        if (change) {
            changeInformation.visibility = View.VISIBLE
        }
        val vchecks = ArrayList<ImageButton>()
        for (variant in plan.variation) {
            // Each variant gets its own row with a radio image, a duration line and a price line.
            val vtemplate = layoutInflater.inflate(R.layout.purchase_dialog_item, variations, false)!!
            val vcheck: ImageButton = vtemplate.findViewById(R.id.radioSelect)
            val vduration: TextView = vtemplate.findViewById(R.id.duration)
            val vprice: TextView = vtemplate.findViewById(R.id.price)
            val price = SpannableStringBuilder()
            price.append(StringFormatPersian.format(variant.price, ZApplication.isFarsi) + " " + resources.getString(R.string.thousand_toman))
            // Example: price 120 with final_price 90 shows "120 …" struck through on the first
            // line. The second line shows "90 …" followed by the discount label, which is red and
            // at 0.8 size. A final_price of 0 or -1 shows only the plain price.
            if (variant.finalPrice > 0) {
                price.setSpan(StrikethroughSpan(), 0, price.length, 0)
                price.append("\n" + StringFormatPersian.format(variant.finalPrice, ZApplication.isFarsi) + " " + resources.getString(R.string.thousand_toman))
                val start = price.length
                price.append(" " + resources.getString(R.string.discount_sale))
                price.setSpan(ForegroundColorSpan(Color.RED), start, price.length, 0)
                price.setSpan(RelativeSizeSpan(0.8f), start, price.length, 0)
            }
            vprice.text = price
            val membership = resources.getString(R.string.membership)
            // The variant's period must name a string resource. Otherwise getIdentifier returns 0
            // and getString throws Resources.NotFoundException.
            val duration = resources.getString(resources.getIdentifier(variant.period, "string", packageName))
            val interval = StringFormatPersian.format(variant.interval, ZApplication.isFarsi)
            vduration.text = "$membership $interval $duration"
            vchecks.add(vcheck)
            // The radio starts from the stored flag. Changes persist in the Plan object held by
            // the adapter, so reopening the dialog shows the last choice until the data is
            // reloaded.
            if (variant.default) vcheck.setImageResource(R.drawable.radio_selected)
            vcheck.setOnClickListener {
                // A tap clears every flag and every radio image, then marks only the tapped
                // variant, leaving exactly one variant selected.
                for (v in plan.variation) v.default = false
                variant.default = true
                for (c in vchecks) c.setImageResource(R.drawable.radio_unselected)
                (it as ImageButton).setImageResource(R.drawable.radio_selected)
            }
            ScaleParams(vtemplate, S_MARGIN)

            ScaleParams(vcheck, S_SIZE or S_MARGIN)
            ScaleParams(vduration, S_TEXT_SIZE)
            ScaleParams(vprice, S_TEXT_SIZE)

            variations.addView(vtemplate)
        }
        purchBtn.background = CustomDrawable.RoundRectangle(GetThemeColor(R.attr.ColorTertiary), ZApplication.psm * 40)
        purchBtn.setOnClickListener {
            // Finds the last variant flagged as default; max always equals i at the check. If no
            // variant is flagged, index stays 0.
            var index = 0
            var max = 0
            for (i in plan.variation.indices) {
                if (plan.variation[i].default) {
                    index = max
                }
                max++
            }
            val variant = plan.variation[index]
            // When MARKET_MAIN is "main", only the variant id and plan sku are passed. Otherwise
            // the call also gets purch_sku and a callback that reloads the plans.
            if ("main" == ZApplication.MARKET_MAIN) {
                PurchaseManager.Purch(this, variant.id, plan.sku)
                dialog.dismiss()
            } else {
                // Reloads the plan list from scratch once the purchase flow calls back.
                val refreshUiAfterPurch = {
                    Initialize()
                }
                val doPurchAction = {
                    dialog.dismiss()
                    PurchaseManager.Purch(this, variant.id, plan.sku, variant.purch_sku, refreshUiAfterPurch)
                }
                doPurchAction()

            }
        }
        support.isClickable = true
        support.setOnClickListener {
            val i = Intent(this@PurchaseActivity, SupportActivity::class.java)
            // Passes "en" as the format argument of the sale support link resource.
            i.putExtra("webSupport", resources.getString(R.string.sale_support_link, "en"))
            startActivity(i)
        }
        ScaleParams(root, S_PADDING)

        ScaleParams(variations, S_MARGIN)

        ScaleParams(title, S_TEXT_SIZE)
        ScaleParams(changeInformation, S_TEXT_SIZE)
        ScaleParams(purchBtn, S_TEXT_SIZE or S_HEIGHT)
        ScaleParams(support, S_MARGIN)
        val info: View = root.findViewById(R.id.info)
        ScaleParams(info, S_SIZE or S_MARGIN)
        val saleSupport: View = root.findViewById(R.id.sale_support)
        ScaleParams(saleSupport, S_PADDING or S_TEXT_SIZE)
        val enamad: View = root.findViewById(R.id.enamad)
        ScaleParams(enamad, S_SIZE)

        ConfigMaterialDialogComponents(dialog)
        dialog.show()
    }

    /**
     * PurchaseManager gets the first claim on every result. When it reports the result as handled,
     * the cards are rebuilt; otherwise default handling applies.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!PurchaseManager.HandleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
        else {
            pagerAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Builds one CardView per plan. It keeps the activity to reach its theme colors, scaling
     * helper and purchase dialog.
     */
    class ScreenSlidePagerAdapter(private val act: PurchaseActivity) : PagerAdapter() {
        private var plans = ArrayList<Plan>()
        fun SetData(plans: ArrayList<Plan>) {
            this.plans = plans
        }

        override fun getCount() = plans.size

        /**
         * With several plans each page takes 80% of the width, so neighbouring cards peek in from
         * the sides; a single plan fills the page.
         */
        override fun getPageWidth(position: Int) = if (plans.size > 1) 0.8f else 1f

        override fun instantiateItem(collection: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(act)
            val layout = inflater.inflate(R.layout.purchase_page, collection, false) as CardView

            val rad = 10 * ZApplication.psm
            layout.background = CustomDrawable.RoundRectangle(act.GetThemeColor(R.attr.ColorBars), rad)

            val title: TextView = layout.findViewById(R.id.plan_title)
            val image: ImageView = layout.findViewById(R.id.plan_image)
            val desc: LinearLayout = layout.findViewById(R.id.plan_desc)
            val remaining: TextView = layout.findViewById(R.id.plan_remaining)
            val purch: Button = layout.findViewById(R.id.plan_purch)

            title.text = plans[position].title
            // The listener consumes every touch on the image, so the image's own touch handling
            // never runs.
            image.setOnTouchListener { _, _ -> true }
            image.setVerticalScrollBarEnabled(false)

            // A null or empty image URL hides the image view instead of loading a placeholder.
            if (TextUtils.isEmpty(plans[position].image)) {
                image.visibility = View.GONE
            }
            else {
                image.visibility = View.VISIBLE
                val options = RequestOptions()
                    .centerInside()
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder_error)
                Glide.with(act)
                    .load(plans[position].image)
                    .apply(options)
                    .into(image)
            }

            // Each excerpt line becomes a centred white-on-blue rounded label appended to the
            // description column.
            for (e in plans[position].excerpt) {
                val text = TextView(act)
                text.gravity = Gravity.CENTER
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.resources.getDimension(R.dimen.text_size_m))
                text.setPadding(10, 10, 10, 10)
                text.setTextColor(ContextCompat.getColor(act, R.color.EELWhite))
                text.background = CustomDrawable.RoundRectangle(Color.parseColor("#27a2df"), rad)
                text.text = e

                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.setMargins(20, 10, 20, 10)
                text.layoutParams = lp

                desc.addView(text)

                act.ScaleParams(text, act.S_TEXT_SIZE or act.S_PADDING or act.S_MARGIN)
            }

            // The remaining-time line is filled only for the active plan.
            if (plans[position].active) {
                remaining.visibility = View.VISIBLE
                val s = StringBuilder(act.resources.getString(R.string.plan_remaining_time))
                s.append(" ")
                var c = 0
                // Example: [0, 3, 0] gives "3 month", [1, 0, 5] gives "1 year, 5 day", and [0, 0,
                // 0] gives "0 day". Any entry past the third gets its number but no unit.
                for ((i, r) in plans[position].remaining.withIndex()) {
                    // Days are always shown when nothing else was
                    if ((i == 2 && c == 0) || r > 0) {
                        if (c != 0) s.append(", ")
                        ++c
                        s.append(r)
                        s.append(" ")
                        when (i) {
                            0 -> s.append(act.resources.getString(R.string.year))
                            1 -> s.append(act.resources.getString(R.string.month))
                            2 -> s.append(act.resources.getString(R.string.day))
                        }
                    }
                }

                remaining.text = StringFormatPersian.format(
                    s.toString(),
                    ZApplication.isFarsi
                )
            }

            // changeLock is true when any plan with a different sku is active, so choosing this
            // plan would replace that one.
            var changeLock = false
            val otherPlans = plans.filter {
                it.sku != plans[position].sku
            }
            for (other in otherPlans) {
                changeLock = changeLock || other.active
            }

            // An active plan shows extend in the accent color. Other plans show change or select
            // in green, depending on changeLock.
            var btnColor = Color.parseColor("#719f00")
            if (plans[position].active) {
                purch.setText(R.string.plan_extend)
                btnColor = act.GetThemeColor(R.attr.colorAccent)
            }
            else {
                purch.setText(if (changeLock) R.string.plan_change else R.string.plan_select)
            }
            CustomDrawable.SetButtonDrawable(act, purch, btnColor, btnColor)
            purch.setOnClickListener {
                // Opens the dialog for this card's plan, with the change notice shown when another
                // plan is active.
                act.Purch(plans[position], changeLock)
            }

            val main: View = layout.findViewById(R.id.main)
            act.ScaleParams(main, act.S_MARGIN)

            act.ScaleParams(title, act.S_PADDING or act.S_TEXT_SIZE)
            act.ScaleParams(image, act.S_PADDING or act.S_MARGIN)
            act.ScaleParams(remaining, act.S_PADDING or act.S_TEXT_SIZE)
            act.ScaleParams(purch, act.S_TEXT_SIZE)

            layout.invalidate()

            collection.addView(layout)
            return layout
        }

        override fun destroyItem(container: View, position: Int, `object`: Any) {
            (container as ViewPager).removeView(`object` as View)
        }

        /**
         * instantiateItem returns the card view itself, so identity is the correct match.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun getItemPosition(`object`: Any): Int {
            // Forces every card to be destroyed and recreated on notifyDataSetChanged, so new data
            // and purchase results always show.
            return POSITION_NONE
        }
    }

    /**
     * Plan holds the parsed server fields. Its remaining value stays [0, 0, 0] when the server
     * sends no remaining_time.
     */
    class Plan {
        lateinit var title: String
        lateinit var excerpt: Array<String>
        lateinit var sku: String
        lateinit var variation: Array<Variant>
        var image: String? = null
        var active = false
        var remaining: Array<Int> = arrayOf(0, 0, 0)
    }

    /**
     * A Variant is one purchasable option of a plan. The dialog uses its default flag as the
     * current selection.
     */
    class Variant {
        var id = 0
        lateinit var purch_sku: String
        var price = 0
        var finalPrice = 0
        lateinit var period: String
        var interval = 0
        var default = false
    }

    /**
     * Shared by all instances: the last measured screen width, and the page margin and padding as
     * fractions of that width.
     */
    companion object {
        private var screenWidth = 0
        private var pageMarginRatio = 0.05f
        private var pagePaddingRatio = 0.05f
    }
}
