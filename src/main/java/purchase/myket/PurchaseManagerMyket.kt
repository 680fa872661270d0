/*
 * Wraps an in-app billing helper in a process-wide singleton. A caller first stores the public key
 * and callbacks; then CheckPurchases or Purch starts setup on first use. When setup succeeds it
 * queries the inventory and reports each owned sku/token pair through onInventory. Setup failures
 * reach onError, while query failures are only logged once. A cached Inventory lets Consume look
 * up purchases, and the host activity must forward results to HandleActivityResult so purchase
 * flows finish.
 */
package purchase.myket

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.core.util.Pair
import com.exception.ELog
import com.exception.EelException
import com.manage.UserAccountManager
import com.talvelio.common.R
import com.talvelio.common.util.ZApplication
import org.json.JSONObject

object PurchaseManagerMyket {
    private var key: String = ""
    private var onInventory: ((ArrayList<Pair<String, String>>) -> Unit)? = null
    private var onError: ((String?) -> Unit)? = null
    var mHelper: IabHelper? = null
    private var iabInitialized: Boolean = false
    private var iabInitializing: Boolean = false

    private var inventory = Inventory()


    /**
     * Only stores values and starts nothing. It must run before CheckPurchases or Purch, because
     * the private Initialize passes key to IabHelper.
     */
    fun Initialize(key: String, onInventory: ((ArrayList<Pair<String, String>>) -> Unit), onError: ((String?) -> Unit)) {
        this.key = key
        this.onInventory = onInventory
        this.onError = onError
    }

    private fun Initialize() {
        // The two flags keep a second helper from being built while setup is pending.
        // iabInitializing is cleared on success, on a failed result and on a thrown exception, so
        // a later call can retry.
        if (iabInitialized || iabInitializing)
            return
        iabInitializing = true
        try {
            ELog.Log("myket initializing")
            mHelper = IabHelper(ZApplication.appContext, key)
            (mHelper ?: throw NullPointerException()).apply {
                enableDebugLogging(true, "eel")
                startSetup { result ->
                    ELog.Log("myket initiated")
                    if (result.isSuccess) {
                        iabInitialized = true
                        iabInitializing = false
                        // Setup chains straight into the inventory query, which is how a
                        // CheckPurchases call made before setup still ends in an onInventory
                        // callback.
                        CheckPurchases()
                    } else {
                        ELog.Log("#################\nbazar result failed:\n" + result.message);
                        ELog.Log("myket failed")
                        iabInitializing = false
                        onError?.invoke(result.message)
                    }
                }
            }
        } catch (ex: Exception) {
            ELog.Log("*** myket initialization failed ***")
            ELog.Log(EelException.GetErrorInfo(ex))
            // Passing null separates an exception thrown while building or starting the helper
            // from a setup result failure, which passes its message.
            onError?.invoke(null)
            iabInitializing = false
        }
    }


    fun CheckPurchases() {
        if (!iabInitialized) {
            // The first call only starts setup and returns; the query then runs from the setup
            // callback.
            Initialize()
            return
        }
        // The query is skipped while the helper reports another async operation in progress;
        // e1Showd limits that log to once.
        if ((mHelper ?: throw NullPointerException()).mAsyncInProgress == false) {
            ELog.Log("starting inventory initialization")

            (mHelper ?: throw NullPointerException()).queryInventoryAsync { result, inventory ->
                if (result.isFailure) {
                    // handle error
                    if (!e2Showd) {
                        e2Showd = true
                        ELog.Log("#################\nbazar query failed:\n" + result.message);
                        ELog.Log("bazaar fail")
                    }
                    return@queryInventoryAsync
                }
                ELog.Log("myket inventory reset")
                val ret = ArrayList<Pair<String, String>>()
                try {
                    if (inventory != null) {
                        val y = inventory.allPurchases
                        for (purchase1 in y) {
                            ret.add(Pair(purchase1.sku, purchase1.token))
                            ELog.Log("myket purch ${purchase1.sku}  ${purchase1.token}")
                        }
                        // Replacing the cached inventory lets Consume see purchases found by this
                        // query.
                        this.inventory = inventory
                    } else {
                        // A null inventory is sent to the catch, so onInventory still fires, with
                        // an empty list.
                        throw NullPointerException()
                    }
                } catch (ex: Exception) {
                    ELog.Log(" myket get purch fail" + EelException.GetErrorInfo(ex))
                }
                // If an exception stops the loop partway, the callback receives only the pairs
                // added so far.
                onInventory?.invoke(ret)
            }
        } else {
            if (!e1Showd) {
                e1Showd = true
                ELog.Log("myket bazaar asynch error");
            }
        }
    }

    /**
     * These flags are never reset, so each failure is logged at most once per process.
     */
    private var e1Showd = false
    private var e2Showd = false

    fun Purch(act: Activity, sku: String, plan_sku: String, planId: Int, onSuccess: () -> Unit) {
        if (!iabInitialized) {
            Initialize()
            // The purchase is not retried after setup, so the user has to start it again.
            Toast.makeText(act, "Not connected to myket bazaar\nTry again", Toast.LENGTH_SHORT).show()
            return
        }
        try {

            if (!((mHelper ?: throw NullPointerException()).mAsyncInProgress)) {


                // This JSON goes as the last launchPurchaseFlow argument and carries the user's
                // email, plan id and plan sku.
                val j = JSONObject()
                j.put("user_email", UserAccountManager.GetUserInfo().email)
                j.put("plan_id", planId)
                j.put("plan_sku", plan_sku)

                mHelper?.launchPurchaseFlow(act, sku, 0, { result, purchase1 ->
                    if (!result.isFailure) {
                        // The purchase is added to the cached inventory so Consume can find it
                        // without a new query; onInventory receives only this one pair.
                        inventory.addPurchase(purchase1)
                        onSuccess()
                        val ret = ArrayList<Pair<String, String>>()
                        ret.add(Pair(purchase1?.sku ?: throw NullPointerException(), purchase1.token))
                        ELog.Log("myket purch ${purchase1.sku}  ${purchase1.token}")
                        onInventory?.invoke(ret)
                    }
                }, j.toString()) ?: throw NullPointerException()
            } else {
                Toast.makeText(act, R.string.marketAsyncError, Toast.LENGTH_SHORT).show()
            }

        } catch (ex: Exception) {
        }
    }

    fun Consume(sku: String) {
        if (mHelper == null)
            return
        // Only purchases in the cached inventory can be consumed, and the consume result is
        // ignored.
        if (inventory.hasPurchase(sku)) {
            (mHelper ?: throw NullPointerException()).consumeAsync(inventory.getPurchase(sku), { purchase, result -> })
        }
    }


    fun HandleActivityResult(requestCode: Int, responseCode: Int, data: Intent?): Boolean {
        // Returns false when no helper exists, such as before setup or after Dispose.
        return mHelper?.handleActivityResult(requestCode, responseCode, data) ?: false
    }

    fun Dispose() {
        mHelper?.dispose()
        mHelper = null
        iabInitialized = false
    }
}
