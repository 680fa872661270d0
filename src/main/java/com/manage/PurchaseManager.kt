/*
 * Tracks which paid plans the user owns and starts purchases through one of two in-app markets or
 * a browser checkout. CheckInventory loads the saved plan list from preferences and asks the
 * server for the current one, which ParseInventory writes into products and back to preferences.
 * On market builds it then sets up the market and asks it for purchases. The market reports owned
 * items to onMarketInventory, which PUTs them to the server and passes the returned inventory to
 * ParseInventory. The flags initialized, initializing, inAppBillInitialized and
 * apiValidationInProgress keep these steps from starting twice at once.
 */
package com.manage

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.util.Pair

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.exception.ELog
import com.exception.EelException
import com.talvelio.common.PurchaseActivity
import com.talvelio.common.R
import com.talvelio.common.util.CustomDrawable
import com.talvelio.common.util.NetworkIO
import com.talvelio.common.util.ZActivity
import com.talvelio.common.util.ZApplication

import kotlin.random.Random

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import purchase.cafe.PurchaseManagerCafe
import purchase.myket.PurchaseManagerMyket

object PurchaseManager {
    /**
     * Set to true only after a server inventory has parsed. Until then, every product check calls
     * CheckInventory again.
     */
    @Volatile
    private var initialized = false

    /**
     * True from the start of CheckInventory's local load until its inventory request finishes,
     * whether it succeeds or fails. This blocks a second request while one is running.
     */
    @Volatile
    private var initializing = false

    /**
     * Plan skus the user owns. CheckInventory replaces the whole list from preferences, and
     * ParseInventory clears and refills it.
     */
    @Volatile
    private var products = arrayListOf<String>()

    val PRODUCT_FEATURES = "features"
    val PRODUCT_ZBOOK = "zbook"
    val PRODUCT_ZOOM = "zoom"
    /**
     * Owning this sku makes HasProduct return true for every sku.
     */
    val PRODUCT_TRUST_LEVEL_3 = "tl3"
    val PRODUCT_BASIC = "basic"

    /**
     * Answers from whatever list is loaded right now, which is usually the saved one until the
     * server reply arrives. The toast shows only if initializing is already false again when
     * CheckInventory returns.
     */
    fun HasAbsoluteProduct(sku: String, showToast: Boolean): Boolean {
        if (!initialized) {
            CheckInventory()
            if (!initializing && showToast)
                Toast.makeText(
                    ZApplication.appContext,
                    R.string.inventoryNotInitialized,
                    Toast.LENGTH_LONG
                ).show()
        }
        return products.contains(sku)
    }

    fun HasProduct(sku: String, showToast: Boolean): Boolean {
        if (HasAbsoluteProduct(sku, showToast))
            return true
        return HasAbsoluteProduct(PRODUCT_TRUST_LEVEL_3, false)
    }

    fun CheckInventory() {
        if (!initializing) {
            initializing = true

            // The saved value is joined with semicolons, so "zoom;basic" becomes [zoom, basic]. An
            // empty value splits to [""], and dropLastWhile turns that into an empty list.
            val prefProducts = SettingsManager.appPreferences.getString("products", "")!!
            products =
                ArrayList(prefProducts.split(";".toRegex()).dropLastWhile { it.isEmpty() })
            ELog.Log("Load local products: $prefProducts")

            // The request is asynchronous. Its callback clears initializing even on failure, so a
            // later check can retry, while initialized stays false.
            NetworkIO(
                "checking inventory",
                "purchase.php",
                "GET",
                getParameters = hashMapOf("request" to "inventory"),
                returnType = NetworkIO.RETURN_BYTE_ARRAY,
                onFinish = { success, results ->
                    if (success)
                        ParseInventory(String(results, Charsets.UTF_8))
                    initializing = false
                }
            ).Start()

            // A random sku is only found through the trust-level-3 fallback of HasProduct
            val allowedChars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
            // Since the server reply has usually not arrived yet, this reflects the list loaded
            // from preferences. The nested HasProduct call re-enters CheckInventory with
            // initializing already true, so only the market part below runs there.
            hasAnyProduct =
                if (HasProduct((1..10).map { Random.nextInt(0, allowedChars.size) }
                        .map(allowedChars::get).joinToString(""), false
                ))
                    1
                else
                    0
        }

        // The literal "main" is compared with the market constants. If neither market constant
        // matches, no market code runs.
        if ("main" != ZApplication.MARKET_CAFE && "main" != ZApplication.MARKET_MYKET)
            return

        // The flag is set before the try, so market setup is attempted at most once per process,
        // even if it throws.
        if (!inAppBillInitialized) {
            inAppBillInitialized = true

            try {
                // Reads the Base64 key resource of the active market.
                val pk = Base64.decode(
                    if ("main" == ZApplication.MARKET_CAFE)
                        ZApplication.appLocaleContext.resources.getString(R.string.cafe_key)
                    else if ("main" == ZApplication.MARKET_MYKET)
                        ZApplication.appLocaleContext.resources.getString(R.string.myket_key)
                    else
                        "NA", Base64.DEFAULT
                )
                // The market key is stored XOR-masked in the resources
                val mask = "effeng".toByteArray(charset("UTF-8"))
                (0 until pk.count()).forEach {
                    // Each byte is XORed with the mask byte at its index modulo the mask length.
                    // With the 6-byte mask, byte 7 uses mask[1].
                    pk[it] = ((pk[it].toInt() xor mask[it % mask.count()].toInt()).toByte())
                }
                val pkstr = String(pk, Charsets.UTF_8)

                if ("main" == ZApplication.MARKET_CAFE)
                    // Passes both callbacks, so the market's owned items reach onMarketInventory
                    // and its errors reach onMarketError.
                    PurchaseManagerCafe.Initialize(pkstr, onMarketInventory, onMarketError)
                else if ("main" == ZApplication.MARKET_MYKET)
                    PurchaseManagerMyket.Initialize(pkstr, onMarketInventory, onMarketError)
                else
                    throw RuntimeException("unknown market")
            } catch (ex: java.io.UnsupportedEncodingException) {
                // The encoding error is logged first, then rethrown as a generic RuntimeException.
                ELog.Log(EelException.GetErrorInfo(ex))
                throw(RuntimeException("unknown error"))
            }
        }

        // This runs on every CheckInventory call in a market build, not only the first one.
        if ("main" == ZApplication.MARKET_CAFE)
            PurchaseManagerCafe.CheckPurchases()
        else if ("main" == ZApplication.MARKET_MYKET)
            PurchaseManagerMyket.CheckPurchases()
        else
            throw RuntimeException("unknown market")
    }

    /**
     * Expects a JSON array of objects and skips entries without "plan", so
     * [{"plan":"zoom"},{"x":1}] gives [zoom]. If the text is not an array, products stays
     * unchanged. If an element is not an object, the exception comes after clear and leaves
     * products empty.
     */
    internal fun ParseInventory(inventory_json: String) {
        try {
            val inventory = JSONArray(inventory_json)

            products.clear()
            inventory.run {
                (0 until length()).map { getJSONObject(it) }
            }.filter { it.has("plan") }.forEach { products.add(it.getString("plan")) }

            // Joins with ";" to match the split in CheckInventory, so [zoom, basic] is saved as
            // "zoom;basic". commit writes synchronously.
            val prefProducts_ = StringBuilder("")
            (0 until products.count()).forEach {
                if (it != 0)
                    prefProducts_.append(";")
                prefProducts_.append(products[it])
            }
            ELog.Log("inventory $prefProducts_")
            SettingsManager.appPreferences.edit()
                .putString("products", prefProducts_.toString())
                .commit()

            // Reached only after the list has been both rebuilt and saved.
            initialized = true
        } catch (je: JSONException) {
            ELog.Log("*** inventory json error ***")
            ELog.Log(inventory_json)
            ELog.Log(EelException.GetErrorInfo(je))
        }
    }

    /**
     * Sends a raw request and hands the success flag and bytes to the caller. It does not touch
     * products.
     */
    fun GetPurchases(onfinish: (Boolean, ByteArray) -> Unit) {
        ELog.Log("checking purchases")
        NetworkIO(
            "get purchase",
            "purchase.php",
            "GET",
            getParameters = hashMapOf("request" to "plans"),
            returnType = NetworkIO.RETURN_BYTE_ARRAY,
            onFinish = onfinish
        ).Start()
    }

    /**
     * Holds only one pending callback, so each Purch call replaces the previous one.
     * onMarketInventory runs it once after a successful server reply, then clears it.
     */
    private var onPurchFinish: (() -> Unit)? = null

    /**
     * Market builds require a non-null payload. The main build instead opens a custom tab at
     * processOrder.php with the order fields as query parameters.
     */
    @JvmOverloads
    fun Purch(act: ZActivity, planId: Int, plan_sku: String, payload: String? = null, onPurchFinish: (() -> Unit)? = null) {
        this.onPurchFinish = onPurchFinish
        if ("main" == ZApplication.MARKET_CAFE)
            PurchaseManagerCafe.Purch(act, payload!!, plan_sku, planId) {}
        else if ("main" == ZApplication.MARKET_MYKET)
            PurchaseManagerMyket.Purch(act, payload!!, plan_sku, planId) {}
        else if ("main" == ZApplication.MARKET_MAIN) {
            val map = hashMapOf<String, String>().apply {
                put("appName", ZApplication.appName)
                put("appCode", "en" )
                put("appVarient", "main")
                put("appReferrer", "main")
                put("appVersion", ZApplication.apkVersion)
                put("email", UserAccountManager.GetUserInfo().email)
                // The plan id is sent as text, so planId 3 becomes "3".
                put("planId", planId.toString())
                put("planSku", plan_sku)
            }
            val builder = Uri.parse(ApiManager.GetApiUrl("processOrder.php")).buildUpon()
            map.forEach { builder.appendQueryParameter(it.key, it.value) }
            val url = builder.build().toString()
            CustomTabsIntent.Builder().build().apply {
                // FLAG_ACTIVITY_NO_HISTORY keeps the checkout tab out of the back stack once the
                // user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            }.launchUrl(act, Uri.parse(url))
        }
    }

    fun CreateOrder(planId: Int) {}

    /**
     * Delegates to the active market. The main build reports every result as handled, and any
     * other build reports none.
     */
    fun HandleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if ("main" == ZApplication.MARKET_CAFE)
            return PurchaseManagerCafe.HandleActivityResult(requestCode, resultCode, data)
        else if ("main" == ZApplication.MARKET_MYKET)
            return PurchaseManagerMyket.HandleActivityResult(requestCode, resultCode, data)
        else if ("main" == ZApplication.MARKET_MAIN)
            return true
        else
            return false
    }

    /**
     * Without the features plan, access depends on weighted use counts staying below a decrypted
     * maximum. For usages [5,1,2], available is 0.5+1+2 = 3.5, which is under a max of 4, so the
     * result is true.
     */
    fun GetCountLimitedFeaturesAvailablity(): Boolean {
        if (PurchaseManager.HasProduct(PurchaseManager.PRODUCT_FEATURES, false))
            return true

        var max = 0
        var available = 0.0
        try {
            max = ResourceManager.GetDecryptedString(
                ZApplication.appLocaleContext.resources.getString(
                    R.string.max_highlight
                )
            ).toInt()
    
            // If decryption throws, max stays 0 and the result is false. If only the usage read
            // throws, available stays 0.0 and the result is true whenever max is above 0.
            val usages = DatabaseManager.GetFeatureUseCount()
            available = usages[0] * 0.1 + usages[1] + usages[2]
        } catch (ex: Exception) {
            // Fall back to whatever was read before the failure
        }
        return available < max
    }

    /**
     * swapAxes swaps the screen dimensions used for sizing. With displayX 1080 and displayY 1920
     * and no swap, the dialog is 918 by 1440.
     */
    fun ShowPurchaseRequiredDialog(act: ZActivity, requiredPlan: String, titleRes: Int, swapAxes: Boolean = false) {
        // ZApplication.psm scales these design values before they are used as pixel sizes and
        // radii.
        val dp30 = (30 * ZApplication.psm).toInt()
        val dp15 = (15 * ZApplication.psm).toInt()
        val dialog = MaterialDialog(act)
            .customView(R.layout.paid_app_dialog)

        val params = WindowManager.LayoutParams()
        // The existing window attributes are copied first, so only width and height change.
        params.copyFrom(dialog.window!!.attributes)

        if (swapAxes) {
            params.width = (ZApplication.displayY * 0.85).toInt()
            params.height = (ZApplication.displayX * 0.75).toInt()
        } else {
            params.width = (ZApplication.displayX * 0.85).toInt()
            params.height = (ZApplication.displayY * 0.75).toInt()
        }
        dialog.window!!.attributes = params as WindowManager.LayoutParams

        dialog.window!!.setBackgroundDrawable(
            CustomDrawable.RoundRectangle(act.GetThemeColor(R.attr.colorPrimary), dp30.toFloat())
        )

        (dialog.findViewById<TextView>(R.id.title)).setText(titleRes)
        dialog.findViewById<View>(R.id.titleBar).background = CustomDrawable.RoundRectangle(
            act.GetThemeColor(R.attr.colorPrimary), 0f,
            intArrayOf(dp30, dp30, 0, 0)
        )
        dialog.findViewById<View>(R.id.purch).background = CustomDrawable.RoundRectangle(
            act.GetThemeColor(R.attr.ColorTertiary), dp15.toFloat()
        )

        act.ScaleParams(dialog.findViewById(R.id.paid_features), act.S_PADDING)
        act.ScaleParams(dialog.findViewById(R.id.title), act.S_PADDING or act.S_TEXT_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.image), act.S_PADDING or act.S_HEIGHT)
        act.ScaleParams(dialog.findViewById(R.id.paidItem1), act.S_PADDING or act.S_TEXT_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItemImage1), act.S_PADDING or act.S_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItem2), act.S_PADDING or act.S_TEXT_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItemImage2), act.S_PADDING or act.S_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItem3), act.S_PADDING or act.S_TEXT_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItemImage3), act.S_PADDING or act.S_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItem4), act.S_PADDING or act.S_TEXT_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.paidItemImage4), act.S_PADDING or act.S_SIZE)
        act.ScaleParams(dialog.findViewById(R.id.purch), act.S_MARGIN or act.S_TEXT_SIZE)

        if (swapAxes) {
            // With axes swapped, the image is hidden to leave room for the rest of the content.
            dialog.findViewById<View>(R.id.image).visibility = View.GONE
        }

        // Opens PurchaseActivity for the required plan and closes the dialog.
        dialog.findViewById<View>(R.id.purch).setOnClickListener {
            act.startActivity(
                Intent(act, PurchaseActivity::class.java)
                    .putExtra("plan", requiredPlan)
            )
            dialog.dismiss()
        }

        act.ConfigMaterialDialogComponents(dialog)
        dialog.show()
    }

    fun IsInitializing() = initializing

    /**
     * Turns the market pairs into one object, so [(zoom, t1)] is sent as
     * {"products":{"zoom":"t1"}}. Reports that arrive while apiValidationInProgress is true are
     * dropped.
     */
    private val onMarketInventory: (ArrayList<Pair<String, String>>) -> Unit = OnMarketInventory@{ products ->
        if (apiValidationInProgress)
            return@OnMarketInventory

        apiValidationInProgress = true
        try {
            NetworkIO(
                "send market inventory to server",
                "purchase.php",
                "PUT",
                json = JSONObject().apply {
                    put("products", JSONObject().apply {
                        (0 until products.size).forEach { i ->
                            put(products[i].first, products[i].second)
                        }
                    })
                },
                returnType = NetworkIO.RETURN_BYTE_ARRAY,
                onFinish = Callback@{ success, results ->
                    if (success) {
                        try {
                            val inventoryJSON = StringBuilder().apply {
                                val json = JSONObject(String(results, Charsets.UTF_8))
                                if (json.has("products")) {
                                    json.getJSONArray("products").let { products ->
                                        (0 until products.length()).map {
                                            products.getJSONObject(it).run {
                                                val sku = getString("sku")
                                                // When "stat" is true, the sku is consumed on the
                                                // active market and an OK line is added. When it is
                                                // false, a failure line with the sku and the
                                                // server's "reason" is added.
                                                if (getBoolean("stat")) {
                                                    if ("main" == ZApplication.MARKET_CAFE)
                                                        PurchaseManagerCafe.Consume(sku)
                                                    else if ("main" == ZApplication.MARKET_MYKET)
                                                        PurchaseManagerMyket.Consume(sku)
                                                    append(ZApplication.appLocaleContext.resources.getString(R.string.purch_ok) + "\n")
                                                } else
                                                    append(
                                                        ZApplication.appLocaleContext.resources.getString(
                                                            R.string.purch_fail
                                                        ) + ": " + sku + " " + getString("reason") + "\n"
                                                    )
                                            }
                                        }
                                    }
                                }
                                // json.get throws if "inventory" is missing. The catch below then
                                // logs the error and skips both onPurchFinish and the alert.
                                if (json.get("inventory") is JSONArray)
                                    ParseInventory(json.getJSONArray("inventory").toString())
                            }
                            onPurchFinish?.let { it() }
                            onPurchFinish = null
                            // The alert appears only if at least one product line was added.
                            if (!TextUtils.isEmpty(inventoryJSON))
                                ZActivity.BroadCastAlert(null, inventoryJSON.toString())
                        } catch (ex: Exception) {
                            ELog.Log("*** send market inventory parse json error ***")
                            ELog.Log(String(results, Charsets.UTF_8))
                            ELog.Log(EelException.GetErrorInfo(ex))
                        }
                    }
                    // Cleared on both success and failure, so the next market report is processed.
                    apiValidationInProgress = false
                }
            ).Start()
        } catch (ex: Exception) {
            ELog.Log("*** send market inventory build json error ***")
            ELog.Log(EelException.GetErrorInfo(ex))
        }
    }

    /**
     * Shows a market error message under the localized error title.
     */
    private val onMarketError: (String?) -> Unit = { errorMsg ->
        ZActivity.BroadCastAlert(
            ZApplication.appLocaleContext.resources.getString(R.string.error),
            errorMsg
        )
    }

    /**
     * True while a market inventory PUT is in flight.
     */
    var apiValidationInProgress = false

    private var inAppBillInitialized = false

    /**
     * Starts at -1 and becomes 1 or 0 on the first CheckInventory call, depending on whether
     * HasProduct matched a random sku.
     */
    var hasAnyProduct = -1
}
