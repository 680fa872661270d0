/*
 * Wraps an in-app billing helper in one shared object. The caller first stores a key and two
 * callbacks; the first call to CheckPurchases or Purch then sets up the helper, and a successful
 * setup queries owned purchases. Purchases found by a query or bought through Purch reach the
 * inventory callback as sku/token pairs, and are kept so Consume can find them later. Activity
 * results must be forwarded through HandleActivityResult, and Dispose drops the helper so the next
 * call sets it up again.
 */
package purchase.cafe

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

object PurchaseManagerCafe {

	/**
	 * Holds the last fully read query result plus purchases added by Purch; Consume looks only
	 * here.
	 */
	private var inventory: Inventory = Inventory()

	var mHelper: IabHelper? = null
    private var key: String? = null

	/**
	 * Together with iabInitialized, this stops setup from starting twice while the asynchronous
	 * setup is still pending.
	 */
	private var iabInitializing: Boolean = false
    private var iabInitialized: Boolean = false
    /**
     * Each of these flags lets its log message appear only once while the object lives.
     */
    private var e1Showd: Boolean = false
    private var e2Showd: Boolean = false
    private var onInventory:((list: ArrayList<Pair<String, String>>) -> Unit)? = null

    private var onError: ((error: String?) -> Unit)? = null

    /**
     * Only stores values and starts nothing, so it must run before CheckPurchases or Purch, or
     * setup gets a null key and no callbacks fire.
     */
    fun Initialize(key: String, onInventory: (list: ArrayList<Pair<String, String>>) -> Unit, onError: (error: String?) -> Unit) {
        this.key = key
        this.onInventory = onInventory
        this.onError = onError
    }

    private fun Initialize() {
        if (iabInitialized || iabInitializing)
            return

        iabInitializing = true
        try {
            ELog.Log("cafe bazar initializing")
            mHelper = IabHelper(ZApplication.appContext, key)
            mHelper!!.startSetup(IabHelper.OnIabSetupFinishedListener 
            { result ->
                ELog.Log("cafe bazar initiated")
                if (!result.isSuccess) {
                    ELog.Log("#################\nbazar result failed:\n" + result.message)
                    ELog.Log("cafe bazar failed")
                    onError?.invoke(result.message)
                    // Clearing the flag on failure lets a later call try setup again.
                    iabInitializing = false
                    return@OnIabSetupFinishedListener
                }

                iabInitialized = true
                iabInitializing = false

                // Once setup succeeds, the first inventory query runs from here.
                CheckPurchases()
            })
        } catch (e: Exception) {
            ELog.Log("*** cafe initialization failed ***")
            ELog.Log(EelException.GetErrorInfo(e))
            onError?.invoke(null)
            iabInitializing = false
        }

    }

    fun CheckPurchases() {
        // When not set up, this call only starts setup and returns; the query then runs from the
        // setup callback.
        if (!iabInitialized) {
            Initialize()
            return
        }

        // The helper runs one asynchronous operation at a time; a busy helper makes this call skip
        // the query rather than queue it.
        if (!mHelper!!.mAsyncInProgress) {
            ELog.Log("starting inventory initialization")
            mHelper!!.queryInventoryAsync(false, object :IabHelper.QueryInventoryFinishedListener{
            	override fun onQueryInventoryFinished(result: IabResult?, inventory: Inventory?) {
		        if (result!!.isFailure) {
		            if (!e2Showd) {
		                e2Showd = true
						ELog.Log("#################\nbazar query failed:\n" + result.message)
		                ELog.Log("bazaar fail")
		            }
		            return
		        }
		        ELog.Log("cafe inventory reset")
		        val list = ArrayList<Pair<String, String>>()
		        try {
					for (purchase in inventory!!.allPurchases) {
		                val sku = purchase.sku
		                val token = purchase.token
		                list.add(Pair(sku, token))
		                ELog.Log("cafe purch " + purchase.sku + "  " + purchase.token)
		            }
		            // The stored inventory is replaced only if every purchase was read; on an
		            // error the pairs read so far are still delivered below.
		            PurchaseManagerCafe.inventory = inventory
		        } catch (e: Exception) {
		            ELog.Log("cafe get purch fail" + EelException.GetErrorInfo(e))
		        }
		        
		        onInventory?.invoke(list)
            }})
        } else if (!e1Showd) {
            e1Showd = true
            ELog.Log("cafe bazaar asynch error")
        }
    }

    fun Purch(act: Activity, sku: String, plan_sku: String, planId: Int, onSuccess: () -> Unit) {

    	val listener = IabHelper.OnIabPurchaseFinishedListener { result, purchase ->
            if (!result.isFailure) {
                inventory.addPurchase(purchase)
                onSuccess()
                // The callback gets a list holding only the new purchase, not the whole inventory.
                val list = ArrayList<Pair<String, String>>()
                list.add(Pair(purchase!!.sku, purchase.token));
                ELog.Log("cafe purch " + purchase.sku + "  " + purchase.token)
                onInventory?.invoke(list)
            }
        }

        if (!iabInitialized) {
            // Setup only starts here, so the user has to try again once it has finished.
            Initialize()
            Toast.makeText(act, "Not connected to cafe bazaar\nTry again", Toast.LENGTH_SHORT).show()
            return
        }
		try {
            if(!mHelper!!.mAsyncInProgress){
                // Email, plan id and plan sku travel as a JSON string alongside the purchase
                // request.
                val payload = JSONObject()
				payload.put("user_email", UserAccountManager.GetUserInfo().email)
				payload.put("plan_id", planId)
				payload.put("plan_sku", plan_sku)
				mHelper!!.launchPurchaseFlow(act, sku, 0, listener, payload.toString())
            }else{
                Toast.makeText(act, R.string.marketAsyncError, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
        }
    }

    fun Consume(sku: String) {
        if (mHelper != null)
	        // Nothing happens until a query or purchase has put this sku into the stored
	        // inventory, and the consume result is ignored.
	        if (inventory.hasPurchase(sku)) {
	            mHelper!!.consumeAsync(inventory.getPurchase(sku),object :IabHelper.OnConsumeFinishedListener{
	            	override fun onConsumeFinished(purchase: Purchase?, result: IabResult?) {
	            	}
	            })
	        }
    }

    fun HandleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false when no helper exists.
        return if (mHelper != null) {
            mHelper!!.handleActivityResult(requestCode, resultCode, data)
        } else false
    }

    fun Dispose() {
        if (mHelper != null)
            mHelper!!.dispose()
        mHelper = null
        // The stored inventory is kept, but the next call will run setup again.
        iabInitialized = false
    }
}
