// Stand-in for Cafe Bazaar's in-app billing helper (not served): setup succeeds, the inventory is
// empty, every purchase flow ends unpaid (failure result) and consume finds nothing to consume.
package purchase.cafe

import android.app.Activity
import android.content.Context
import android.content.Intent

class IabResult(val response: Int, val message: String) {
    val isSuccess get() = response == 0
    val isFailure get() = !isSuccess
}

class Purchase(val sku: String, val token: String)

class Inventory {
    private val purchases = HashMap<String, Purchase>()
    val allPurchases: List<Purchase> get() = ArrayList(purchases.values)
    fun addPurchase(p: Purchase?) { if (p != null) purchases[p.sku] = p }
    fun hasPurchase(sku: String) = purchases.containsKey(sku)
    fun getPurchase(sku: String) = purchases[sku]
}

class IabHelper(context: Context, key: String?) {
    var mAsyncInProgress = false

    fun interface OnIabSetupFinishedListener { fun onIabSetupFinished(result: IabResult) }
    fun interface QueryInventoryFinishedListener { fun onQueryInventoryFinished(result: IabResult?, inventory: Inventory?) }
    fun interface OnIabPurchaseFinishedListener { fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) }
    fun interface OnConsumeFinishedListener { fun onConsumeFinished(purchase: Purchase?, result: IabResult?) }

    fun startSetup(listener: OnIabSetupFinishedListener) = listener.onIabSetupFinished(IabResult(0, "Setup successful."))
    fun queryInventoryAsync(querySkuDetails: Boolean, listener: QueryInventoryFinishedListener) =
        listener.onQueryInventoryFinished(IabResult(0, "Inventory refresh successful."), Inventory())
    /**
     * Answers at once without starting a purchase activity, unlike the library's IabHelper, whose
     * purchase result arrives through handleActivityResult; in this stub that method always
     * returns false.
     */
    fun launchPurchaseFlow(act: Activity, sku: String, requestCode: Int, listener: OnIabPurchaseFinishedListener, payload: String) =
        listener.onIabPurchaseFinished(IabResult(3, "Billing unavailable: not paid"), null)
    fun consumeAsync(purchase: Purchase?, listener: OnConsumeFinishedListener) =
        listener.onConsumeFinished(purchase, IabResult(8, "Item not owned"))
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
    fun dispose() {}
}
