/*
 * Shows a list of collections that CollectionExplorerHelper loads into a RecyclerView, and swaps
 * the loading spinner for the content or for error views once the helper reports a status to the
 * onCollectionsLoaded callback. If the account's "merged_app" mode is 1, it also builds a
 * three-tab selector whose TabSelectedListener changes the helper's app number and reloads through
 * Retry. Two of those tabs first check a purchase, and if the purchase is missing they reselect
 * the previous tab. The helper must be created and given queryParam before InitCollectionPreview
 * starts the first load.
 */
package com.talvelio.common

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.manage.PurchaseManager
import com.manage.UserAccountManager
import com.talvelio.common.util.CollectionExplorerHelper
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

class CollectionExplorerActivity : ZActivity() {

    /**
     * Created in onCreate and then used by Retry and by the tab listener, so calling either before
     * onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var collectionExplorerHelper : CollectionExplorerHelper
    /**
     * Assigned in onCreate even when the merged mode is off, because ScaleParams is applied to it
     * at the end of onCreate in every case.
     */
    private lateinit var appSelector: com.google.android.material.tabs.TabLayout

    /**
     * Read from the intent extra "queryParam"; when the extra is absent it becomes the empty
     * string rather than staying uninitialized.
     */
    lateinit var queryParam: String

    /**
     * True only when the "merged_app" app mode is present and equals 1; a missing key or any other
     * value leaves the selector hidden.
     */
    private var mergeAvailable: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.collection_explorer_activity)

        InitializeToolbar()
        val toolbarTitle: TextView = findViewById(R.id.toolbar_title)
        toolbarTitle.setText(R.string.courses)

        val leftButton: ImageButton = findViewById(R.id.toolbar_left_button)
        leftButton.setImageResource(R.drawable.ic_back)
        leftButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@CollectionExplorerActivity.onBackPressed()
            }
        })
        val hiddenButton: View = findViewById(R.id.toolbar_right_button)
        hiddenButton.setVisibility(View.INVISIBLE)

        val appNum = ZApplication.appNum
        val courseRecyclerView: RecyclerView = findViewById(R.id.collectionsRecyclerView)

        // Every branch hides the spinner. OK shows the base layout, a connection error shows the
        // retry button and a bad response shows the contact button. Retry hides these error views
        // again.
        val onCollectionsLoaded: (CollectionExplorerHelper.CollectionExplorerStat) -> Unit = {
            stat ->
            when (stat) {
                CollectionExplorerHelper.CollectionExplorerStat.OK -> {
                    val loadingCircle: ProgressBar = findViewById(R.id.loading)
                    loadingCircle.setVisibility(View.GONE)
                    val baseLayout: RelativeLayout = findViewById(R.id.baseLayout)
                    baseLayout.setVisibility(View.VISIBLE)
                }
                CollectionExplorerHelper.CollectionExplorerStat.ERROR_CONNECTION -> {
                    val loadingCircle: ProgressBar = findViewById(R.id.loading)
                    loadingCircle.setVisibility(View.GONE)
                    val errorMsg: TextView = findViewById(R.id.error)
                    errorMsg.setVisibility(View.VISIBLE)
                    errorMsg.setText(resources.getString(R.string.noServerConnection))
                    val retryButton: ImageButton = findViewById(R.id.retry)
                    retryButton.setVisibility(View.VISIBLE)
                }
                CollectionExplorerHelper.CollectionExplorerStat.ERROR_BAD_RESPONSE -> {
                    val loadingCircle: ProgressBar = findViewById(R.id.loading)
                    loadingCircle.setVisibility(View.GONE)
                    val errorMsg: TextView = findViewById(R.id.error)
                    errorMsg.setVisibility(View.VISIBLE)
                    errorMsg.setText(resources.getString(R.string.serverBadResponse))
                    val contactUsButton: Button = findViewById(R.id.contactUs)
                    contactUsButton.setVisibility(View.VISIBLE)
                }
            }
        }

        collectionExplorerHelper = CollectionExplorerHelper(this, appNum, courseRecyclerView, false,
            onCollectionsLoaded)
        // the group of the custom item that opened this explorer (OpenGroup); empty for all collections
        queryParam = intent.getStringExtra("queryParam") ?: ""
        // Set before InitCollectionPreview so that the first load already uses the group from the
        // intent.
        collectionExplorerHelper.queryParam = queryParam
        collectionExplorerHelper.InitCollectionPreview()

        val mergedAppServerAppMode : Int? = UserAccountManager.GetUserInfo().getAppModes().get("merged_app")
        mergeAvailable = (mergedAppServerAppMode != null) && (mergedAppServerAppMode == 1)
        appSelector = findViewById(R.id.appSelector)
        if (mergeAvailable) {
            appSelector.setBackgroundColor(GetThemeColor(R.attr.ColorBars))
            // The indicator has zero height, so the selected tab is marked only by the accent tint
            // applied in onTabSelected.
            appSelector.setSelectedTabIndicatorHeight(0)
            // The listener is registered before any tab exists, so adding the first tab selects it
            // and runs onTabSelected for position 0. That tints the first tab and, if the helper's
            // app number is not 1, switches it to 1 and reloads.
            appSelector.addOnTabSelectedListener(TabSelectedListener(this))

            // Builds the tabs in position order 0, 1, 2. onTabSelected maps these positions to app
            // numbers 1, 3 and 2.
            for (i in 0..2) {
                val title: String
                val iconId: Int
                when (i) {
                    0 -> {
                        title = resources.getString(R.string.zapp)
                        iconId = R.drawable.zapp
                    }
                    1 -> {
                        title = resources.getString(R.string.zbook)
                        iconId = R.drawable.zbook
                    }
                    else -> {
                        title = resources.getString(R.string.zoom)
                        iconId = R.drawable.zoom
                    }
                }

                val tabInfo = LinearLayout(this)
                tabInfo.orientation = LinearLayout.HORIZONTAL
                tabInfo.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val icon = ImageView(this)
                icon.layoutParams = LinearLayout.LayoutParams(100, 100)
                icon.setPadding(15, 15, 15, 15)
                icon.scaleType = ImageView.ScaleType.FIT_CENTER
                // create may return null, and then the !! throws. wrap plus mutate gives the icon
                // its own drawable state, so the tint does not change other users of the same
                // vector resource.
                val unwrappedDrawable = VectorDrawableCompat.create(resources, iconId, theme)
                val wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable!!)
                wrappedDrawable.mutate()
                DrawableCompat.setTint(wrappedDrawable, GetThemeColor(R.attr.ColorTextPale))
                icon.setImageDrawable(wrappedDrawable)
                tabInfo.addView(icon)
                val label = TextView(this)
                val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = Gravity.CENTER_VERTICAL
                label.layoutParams = layoutParams
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_s))
                label.setTextColor(GetThemeColor(R.attr.ColorTextPale))
                label.setPadding(12, 0, 12, 0)
                label.text = title
                tabInfo.addView(label)

                ScaleParams(label, S_TEXT_SIZE or S_PADDING)
                ScaleParams(icon, S_SIZE or S_PADDING)
                appSelector.addTab(appSelector.newTab().setCustomView(tabInfo))


                // The first child of the TabLayout is its tab strip, and its last child is the tab
                // view just added, so only that view's default padding is cleared.
                val tabStrip = appSelector.getChildAt(0) as LinearLayout
                tabStrip.getChildAt(appSelector.getTabCount()-1).setPadding(0,0,0,0)
            }
            appSelector.visibility = View.VISIBLE
            val toolbar : View = findViewById(R.id.toolbar)
            // The toolbar, with its back button, is hidden whenever the app selector is shown.
            toolbar.setVisibility(View.GONE)
        }


        // These views are scaled whether or not the selector is shown, because the error branches
        // of the callback can show them in either mode.
        val errorMsg: TextView = findViewById(R.id.error)
        ScaleParams(errorMsg, S_TEXT_SIZE or S_PADDING)
        val contactUsButton: Button = findViewById(R.id.contactUs)
        ScaleParams(contactUsButton, S_TEXT_SIZE or S_PADDING or S_MARGIN)
        val retryButton: ImageButton = findViewById(R.id.retry)
        ScaleParams(retryButton, S_SIZE)
        ScaleParams(appSelector, S_HEIGHT_M)
    }

    /**
     * Puts the screen back in the loading state and runs the load again, and the callback then
     * shows the new outcome. The tab listener also calls this after changing the app number,
     * passing the selector as the unused view.
     */
    fun Retry(v: View) {
        val loadingCircle: ProgressBar = findViewById(R.id.loading)
        loadingCircle.setVisibility(View.VISIBLE)
        val errorMsg: TextView = findViewById(R.id.error)
        errorMsg.setVisibility(View.GONE)
        val retryButton: ImageButton = findViewById(R.id.retry)
        retryButton.setVisibility(View.GONE)
        val contactUsButton: Button = findViewById(R.id.contactUs)
        contactUsButton.setVisibility(View.GONE)

        collectionExplorerHelper.InitCollectionPreview()
    }

    /**
     * Opens ContactUsActivity; the view argument is not used.
     */
    fun ContactUs(v: View) {
        val intent = Intent(this, ContactUsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Keeps a reference to the activity so that it can reach the activity's private helper and
     * selector.
     */
    private class TabSelectedListener : com.google.android.material.tabs.TabLayout.OnTabSelectedListener {
        private val activity: CollectionExplorerActivity

        constructor(activity: CollectionExplorerActivity) {
            this.activity = activity
        }

        /**
         * Example: the helper's app number is 1 and the user taps position 1, which maps to 3.
         * Since 3 differs from 1, the PRODUCT_ZBOOK check runs. Without the purchase, a dialog is
         * shown, tab index 1 - 1 = 0 is reselected later, and the method returns without tinting.
         */
        override fun onTabSelected(tab: com.google.android.material.tabs.TabLayout.Tab) {
            // Maps a tab position to its app number
            val indexInverse = { i: Int ->
                if (i == 0) {
                    1
                } else if (i == 1) {
                    3
                } else {
                    2
                }
            }
            // Read before any change, so the revert below can find the tab that was active.
            val appNum = activity.collectionExplorerHelper.GetAppNum()
            if (appNum != indexInverse(tab.position)) {
                if (indexInverse(tab.position) == 3) {
                    if (!PurchaseManager.HasProduct(PurchaseManager.PRODUCT_ZBOOK, true)) {
                        PurchaseManager.ShowPurchaseRequiredDialog(activity,
                            PurchaseManager.PRODUCT_ZBOOK, R.string.purchase_required_zbook)
                        // Go back to the tab of the current app
                        Handler().post {
                            val oldTab = activity.appSelector.getTabAt(appNum - 1)
                            oldTab!!.select()
                        }
                        // Returning here leaves the app number and the list unchanged and skips
                        // the accent tint.
                        return
                    }
                }
                if (indexInverse(tab.position) == 2) {
                    if (!PurchaseManager.HasProduct(PurchaseManager.PRODUCT_ZOOM, true)) {
                        PurchaseManager.ShowPurchaseRequiredDialog(activity,
                            PurchaseManager.PRODUCT_ZOOM, R.string.purchase_required_zoom
                        )
                        Handler().post {
                            val oldTab = activity.appSelector.getTabAt(appNum - 1)
                            oldTab!!.select()
                        }
                        return
                    }
                }
                // The new app number must be set before Retry, because Retry reloads through the
                // same helper.
                activity.collectionExplorerHelper.SetAppNum(indexInverse(tab.position))
                activity.Retry(activity.appSelector)
            }
            // Reached on every accepted selection, including when the app number is unchanged.
            // Child 0 is the icon and child 1 is the label, matching the order they were added in
            // onCreate.
            val tabView = tab.customView as LinearLayout
            val icon = tabView.getChildAt(0) as ImageView
            DrawableCompat.setTint(
                icon.drawable,
                activity.GetThemeColor(R.attr.colorAccent)
            )
            (tabView.getChildAt(1) as TextView).setTextColor(activity.GetThemeColor(R.attr.colorAccent))
        }

        override fun onTabUnselected(tab: com.google.android.material.tabs.TabLayout.Tab) {
            val tabView = tab.customView as LinearLayout
            val icon = tabView.getChildAt(0) as ImageView
            // Restores the pale color that the tab was created with.
            DrawableCompat.setTint(icon.drawable, activity.GetThemeColor(R.attr.ColorTextPale))
            (tabView.getChildAt(1) as TextView).setTextColor(activity.GetThemeColor(R.attr.ColorTextPale))
        }

        /**
         * Reselecting the active tab does nothing, so it does not reload.
         */
        override fun onTabReselected(tab: com.google.android.material.tabs.TabLayout.Tab) {
        }
    }


}
