// Stand-in server endpoints purchase.php (PurchaseManager, PurchaseActivity) and processOrder.php
// (the order page the app opens in Custom Tabs). The plans come from data/plans/plans.json; a user
// has no plan unless test code grants one with PurchaseApi.Grant. This stand-in takes no payment.
package apiserver

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap

object PurchaseApi : Endpoint {
    @Suppress("UNCHECKED_CAST")
    private fun Granted(a: UserApi.Account) = a.store.getOrPut("plans") { ConcurrentHashMap<String, Long>() } as ConcurrentHashMap<String, Long>

    // for test code only: the user holds the plan sku for some days from now
    fun Grant(email: String, sku: String, days: Int = 30) {
        Granted(UserApi.accounts.getValue(email))[sku] = System.currentTimeMillis() + days * 86400000L
    }

    fun Plans() = ApiServer.ReadJson("plans/plans.json") as JSONArray

    // the user's plans still running: sku -> remaining time "years-months-days"
    private fun Active(a: UserApi.Account) = Granted(a).filterValues { it > System.currentTimeMillis() }.mapValues {
        val p = Period.between(LocalDate.now(), Instant.ofEpochMilli(it.value).atZone(ZoneId.systemDefault()).toLocalDate())
        "${p.years}-${p.months}-${p.days}"
    }

    override fun Handle(req: Request): Response {
        val active = Active(req.RequireAccount())
        return when (req.Param("request")) {
            "plans" -> Json(Plans().also { plans ->
                for (i in 0 until plans.length())
                    plans.getJSONObject(i).let { p -> active[p.getString("sku")]?.let { p.put("active", true).put("remaining_time", it) } }
            })
            "inventory" -> Json(JSONArray(active.keys.map { JSONObject().put("plan", it) }))
            else -> throw ApiError(400, "unknown request")
        }
    }
}

// processOrder.php?planSku&planId&email...: the order of one variation of a plan, as a page
object ProcessOrderApi : Endpoint {
    override fun Handle(req: Request): Response {
        val plans = PurchaseApi.Plans()
        val plan = (0 until plans.length()).map { plans.getJSONObject(it) }.firstOrNull { it.getString("sku") == req.Param("planSku") }
                ?: throw ApiError(404, "no such plan")
        val v = plan.getJSONArray("variation").let { vs -> (0 until vs.length()).map { vs.getJSONObject(it) } }
                .firstOrNull { it.getInt("id").toString() == req.Param("planId") } ?: throw ApiError(404, "no such variation")
        val price = v.optInt("final_price", 0).takeIf { it > 0 } ?: v.getInt("price")
        val html = "<html><body><h2>Order: ${plan.getString("title")}</h2><p>${v.getInt("interval")} ${v.getString("period")}, " +
                "$price thousand toman, for ${req.Param("email")}</p><p>This stand-in server takes no payment.</p></body></html>"
        return Response(200, html.toByteArray(), "text/html; charset=utf-8")
    }
}
