// Part of the backend stand-in (BackendStub.kt): a business account's shops, their customers with
// dues, the sales and due payments recorded against them (once per offline transaction id), the
// dashboard totals and the offline snapshot whose entitlements the app's offline queue checks. A
// shop is on the free plan, whose monthly sale limit the sales endpoint enforces; only code in a
// test may set another plan.
package com.dallevio.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList

const val FREE_PLAN_MONTHLY_SALES = 50
private val LIVE_LIFECYCLE_STATES = setOf("active", "free")

class BusinessShop(val shopId: String, val owner: BackendStub.Account, var name: String) {
    var mobile = ""
    var address = ""
    var status = "active"
    var planCode = "free"
    var lifecycleState = "free"
    var monthlySaleLimit: Int? = FREE_PLAN_MONTHLY_SALES
    val customers = CopyOnWriteArrayList<ShopCustomer>()
    val transactions = CopyOnWriteArrayList<ShopTransaction>()

    /** What the shop's QR encodes; a customer's scan of it connects the customer to the shop. */
    val qrToken: String = "MYSHOP-S-" + java.util.UUID.randomUUID().toString().replace("-", "")

    fun salesIn(month: YearMonth): Int = transactions.count { it.kind == "sale" && monthOf(it.at) == month }
}

class ShopCustomer(val id: Long, var name: String, val mobile: String) {
    val customerId: String get() = "C$id"
    var due = 0.0
}

class ShopTransaction(val clientTransactionId: String, val kind: String, val customer: ShopCustomer?, val amount: Double, val at: Long)

/** A shop owned by [owner], as if the owner had created it (shop creation comes with its own screen). */
fun BackendStub.addShop(owner: BackendStub.Account, name: String): BusinessShop =
    BusinessShop("S${newId()}", owner, name).also { shops[it.shopId] = it }

/** A customer connected to the shop, with no due. */
fun BackendStub.addCustomer(shopId: String, name: String, mobile: String): ShopCustomer =
    ShopCustomer(newId(), name, mobile).also { shops.getValue(shopId).customers += it }

private fun monthOf(millis: Long): YearMonth = YearMonth.from(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

internal fun BackendStub.businessRoutes() {
    fun owned(call: BackendStub.Call) = shops.values.filter { it.owner === call.account }
    fun shopOf(call: BackendStub.Call) = shops[call.params[0]]?.takeIf { it.owner === call.account }
    fun shopNotFound() = fail(404, "not_found", "Shop not found.")
    fun offlineId(call: BackendStub.Call) =
        call.headers["x-myshop-client-transaction-id"] ?: call.body.optString("client_transaction_id")
    fun replayed(shop: BusinessShop, id: String) = id.isNotBlank() && shop.transactions.any { it.clientTransactionId == id }
    fun duplicate() = fail(409, "duplicate_transaction", "This offline transaction was already recorded.")
    fun shopRow(shop: BusinessShop) = JSONObject().put("shop_id", shop.shopId).put("name", shop.name).put("address", shop.address)
        .put("mobile", shop.mobile).put("status", shop.status).put("plan", shop.planCode)
        .put("subscription", shop.lifecycleState).put("customer_count", shop.customers.size).put("total_due", shop.customers.sumOf { it.due })

    route("GET", "/api/v1/business/dashboard", auth = true) { call ->
        val shops = owned(call)
        ok(
            JSONObject()
                .put("shop_count", shops.size)
                .put("customer_count", shops.sumOf { it.customers.size })
                .put("total_due", shops.sumOf { shop -> shop.customers.sumOf { it.due } })
                .put("shops", JSONArray(shops.map(::shopRow))),
        )
    }

    route("GET", "/api/v1/business/shops", auth = true) { call ->
        val rows = JSONArray()
        owned(call).filter { call.query["status"] == null || it.status == call.query["status"] }.forEach {
            rows.put(shopRow(it))
        }
        ok(JSONObject().put("shops", rows))
    }

    route("GET", "/api/v1/business/shops/{id}/offline-snapshot", auth = true) { call ->
        val shop = shopOf(call) ?: return@route shopNotFound()
        val month = monthOf(now())
        val transaction = JSONObject()
            .put("enabled", shop.lifecycleState in LIVE_LIFECYCLE_STATES)
            .put("period_start", month.atDay(1).toString())
            .put("period_end", month.atEndOfMonth().toString())
            .put("limit", shop.monthlySaleLimit ?: JSONObject.NULL)
            .put("used", shop.salesIn(month))
        val customers = JSONArray()
        shop.customers.forEach {
            customers.put(
                JSONObject().put("id", it.id).put("customer_id", it.customerId).put("name", it.name).put("mobile", it.mobile)
                    .put("current_due", it.due).put("relationship_status", "active").put("status", "active"),
            )
        }
        val snapshot = JSONObject()
            .put("schema_version", 1)
            .put("business_user_id", shop.owner.id)
            .put("generated_at", Instant.ofEpochMilli(now()).toString())
            .put("shop", JSONObject().put("shop_id", shop.shopId).put("name", shop.name).put("status", shop.status))
            .put(
                "entitlements",
                JSONObject().put("plan_code", shop.planCode).put("lifecycle_state", shop.lifecycleState)
                    .put("features", JSONObject().put("transaction", transaction)),
            )
            .put("customers", customers)
        ok(JSONObject().put("snapshot", snapshot))
    }

    route("POST", "/api/v1/business/shops/{id}/sales", auth = true) { call ->
        val shop = shopOf(call) ?: return@route shopNotFound()
        val body = call.body
        val walkIn = body.optBoolean("walk_in")
        val sale = body.optDouble("sale_amount", 0.0)
        val received = body.optDouble("received_amount", 0.0)
        val customer = if (walkIn) null else shop.customers.firstOrNull { it.id == body.optLong("customer_id", -1L) }
        val id = offlineId(call)
        val limit = shop.monthlySaleLimit
        synchronized(shop) {
            when {
                replayed(shop, id) -> duplicate()
                shop.status != "active" -> fail(422, "shop_inactive", "This shop is not active.")
                !walkIn && customer == null -> fail(422, "validation_failed", "Select a registered customer.", "customer_id")
                !(sale > 0.0) -> fail(422, "validation_failed", "The sale amount must be greater than zero.", "sale_amount")
                received < 0.0 || received > sale + (customer?.due ?: 0.0) + 0.005 ->
                    fail(422, "validation_failed", "Received amount cannot be greater than the total payable.", "received_amount")
                walkIn && received < sale - 0.005 -> fail(422, "validation_failed", "A walk-in sale must be fully paid.", "received_amount")
                limit != null && shop.salesIn(monthOf(now())) >= limit ->
                    fail(403, "plan_limit_reached", "Monthly transaction limit reached. Your current plan allows $limit sales per month.")
                else -> {
                    customer?.let { it.due += sale - received }
                    shop.transactions += ShopTransaction(id, "sale", customer, sale, now())
                    ok(message = "Sale recorded.")
                }
            }
        }
    }

    route("POST", "/api/v1/business/shops/{id}/customers/{customer}/payments", auth = true) { call ->
        val shop = shopOf(call) ?: return@route shopNotFound()
        val customer = shop.customers.firstOrNull { it.customerId == call.params[1] }
            ?: return@route fail(404, "not_found", "Customer not found.")
        val amount = call.body.optDouble("received_amount", 0.0)
        val id = offlineId(call)
        synchronized(shop) {
            when {
                replayed(shop, id) -> duplicate()
                !(amount > 0.0) -> fail(422, "validation_failed", "The payment amount must be greater than zero.", "received_amount")
                amount > customer.due + 0.005 ->
                    fail(422, "validation_failed", "The payment cannot be greater than the outstanding due.", "received_amount")
                else -> {
                    customer.due -= amount
                    shop.transactions += ShopTransaction(id, "payment", customer, amount, now())
                    ok(message = "Payment recorded.")
                }
            }
        }
    }
}
