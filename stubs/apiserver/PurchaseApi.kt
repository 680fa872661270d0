// Stand-in server endpoint purchase.php (PurchaseManager.CheckInventory): request=inventory answers
// the plans the signed-in user owns as [{plan}]. A user owns no plan until Grant, which only code in
// the same process (a test) can call, gives one.
package apiserver

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

object PurchaseApi : Endpoint {
    @Suppress("UNCHECKED_CAST")
    private fun Plans(account: UserApi.Account) = account.store.getOrPut("plans") { CopyOnWriteArraySet<String>() } as MutableSet<String>

    fun Grant(email: String, plan: String) {
        Plans(UserApi.accounts[email.lowercase()] ?: throw IllegalArgumentException("no account $email")).add(plan)
    }

    override fun Handle(req: Request): Response = when (req.Param("request")) {
        "inventory" -> Json(JSONArray(Plans(req.RequireAccount()).map { JSONObject().put("plan", it) }))
        else -> throw ApiError(400, "unknown request")
    }
}
