// Part of the backend stand-in (BackendStub.kt): one business shop as its dashboard sees it (the
// shop, today's totals, its lifecycle), making an inactive shop active, the shop's reports built
// from its transactions and customers, and the business account's unread notification count.
package com.dallevio.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

private fun dayOf(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

internal fun BackendStub.businessShopRoutes() {
    fun shopOf(call: BackendStub.Call) = shops[call.params[0]]?.takeIf { it.owner === call.account }
    fun shopNotFound() = fail(404, "not_found", "Shop not found.")
    fun today(shop: BusinessShop, kind: String) = shop.transactions.filter { it.kind == kind && dayOf(it.at) == dayOf(now()) }

    route("GET", "/api/v1/business/shops/{id}", auth = true) { call ->
        val shop = shopOf(call) ?: return@route shopNotFound()
        val summary = JSONObject()
            .put("today_sales", today(shop, "sale").sumOf { it.amount })
            .put("today_received", today(shop, "payment").sumOf { it.amount })
            .put("total_due", shop.customers.sumOf { it.due })
            .put("customer_count", shop.customers.size)
        ok(
            JSONObject()
                .put(
                    "shop",
                    JSONObject().put("shop_id", shop.shopId).put("name", shop.name).put("address", shop.address).put("mobile", shop.mobile)
                        .put("status", shop.status).put("plan", shop.planCode),
                )
                .put("summary", summary)
                .put("lifecycle", JSONObject().put("state", shop.lifecycleState).put("access_expired", shop.lifecycleState == "expired")),
        )
    }

    route("POST", "/api/v1/business/shops/{id}/active", auth = true) { call ->
        val shop = shopOf(call) ?: return@route shopNotFound()
        shop.status = "active"
        ok(JSONObject().put("shop_id", shop.shopId).put("status", shop.status), "The shop is active now.")
    }

    route("GET", "/api/v1/business/shops/{id}/reports/{kind}", auth = true) { call ->
        val shop = shopOf(call) ?: return@route shopNotFound()
        val kind = call.params[1]
        val columns = JSONArray()
        fun column(key: String, label: String, type: String = "text") = columns.put(JSONObject().put("key", key).put("label", label).put("type", type))
        val rows = JSONArray()
        val title = when (kind) {
            "due" -> {
                column("customer", "Customer"); column("mobile", "Mobile"); column("due", "Due", "number")
                shop.customers.filter { it.due > 0.0 }.forEach { rows.put(JSONObject().put("customer", it.name).put("mobile", it.mobile).put("due", it.due)) }
                "Due"
            }
            "today-sales", "sales", "today-received", "received" -> {
                column("date", "Date"); column("customer", "Customer"); column("amount", "Amount", "number")
                val txKind = if (kind.endsWith("sales")) "sale" else "payment"
                shop.transactions.filter { it.kind == txKind && (!kind.startsWith("today") || dayOf(it.at) == dayOf(now())) }.forEach {
                    rows.put(JSONObject().put("date", dayOf(it.at).toString()).put("customer", it.customer?.name ?: "Walk-in").put("amount", it.amount))
                }
                if (txKind == "sale") "Sales" else "Received"
            }
            else -> return@route fail(404, "not_found", "No such report.")
        }
        val meta = JSONObject().put("historical", !kind.startsWith("today")).put("history_days", JSONObject.NULL)
        ok(JSONObject().put("title", title).put("meta", meta).put("columns", columns).put("rows", rows))
    }

    route("GET", "/api/v1/business/notifications/unread-count", auth = true) { call ->
        val shopId = call.query["shop_id"]
        val count = notices.count { it.account === call.account && !it.read && (shopId == null || it.shopId == shopId) }
        ok(JSONObject().put("unread_count", count))
    }
}
