// Part of the backend stand-in (BackendStub.kt): business web pages beside BackendStubWeb.kt's, plain
// HTML from the shared state: a customer's corrections (a sale's or a payment's amount set right
// with a reason; the customer's due follows), the shop's order requests (the customers' requests of
// BackendStubCustomer.kt by state, their edit and the accept, complete and cancel actions, of which the
// customer is notified) and the subscription renewal (a paid plan's billing option with a payment
// reference, kept as a request waiting for Admin verification: nothing here changes the shop's plan).
package com.dallevio.stubs

import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Correction(val before: ShopTransaction, val amount: Double, val reason: String)

class Renewal(val shop: BusinessShop, val plan: String, val billingCode: String, val paymentMethod: String, val reference: String)

/** What the business pages record in one stand-in. */
class BusinessPages {
    val corrections = CopyOnWriteArrayList<Correction>()
    val renewals = CopyOnWriteArrayList<Renewal>()
}

private val businessPagesOf = Collections.synchronizedMap(WeakHashMap<BackendStub, BusinessPages>())

val BackendStub.businessPages: BusinessPages get() = businessPagesOf.getOrPut(this) { BusinessPages() }

private fun status(error: String?) = if (error == null) 200 else 422

private fun form(action: String, fields: String, button: String) =
    "<form method=\"post\" action=\"$action\">$fields<button type=\"submit\">$button</button></form>"

internal fun BackendStub.businessPageRoutes() {
    fun shopOf(call: BackendStub.Call, p: WebPage) = shops[call.params[0]]?.takeIf { it.owner === p.account }
    fun notFound(p: WebPage) = p.html("Not found", status = 404)

    fun correctionPage(p: WebPage, shop: BusinessShop, customer: ShopCustomer, error: String? = null): BackendStub.Reply {
        val action = "/shops/${shop.shopId}/customers/${customer.customerId}/correction"
        return p.html(
            "Correction",
            alert(error) + "<p>${esc(customer.name)} Due ${customer.due}</p>" +
                shop.transactions.withIndex().filter { it.value.customer === customer }.joinToString("") { (i, t) ->
                    form(action, "<span>${t.kind} ${t.amount}</span><input type=\"hidden\" name=\"transaction_id\" value=\"$i\">" +
                        "<input name=\"corrected_amount\" required><input name=\"reason\" required>", "Correct")
                } + businessPages.corrections.filter { it.before.customer === customer }
                    .joinToString("") { "<p>${it.before.kind} ${it.before.amount} to ${it.amount}: ${esc(it.reason)}</p>" },
            status(error),
        )
    }

    page("GET", "/shops/{shop}/customers/{customer}/correction") { call, p ->
        val shop = shopOf(call, p) ?: return@page notFound(p)
        correctionPage(p, shop, shop.customers.firstOrNull { it.customerId == call.params[1] } ?: return@page notFound(p))
    }

    page("POST", "/shops/{shop}/customers/{customer}/correction") { call, p ->
        val shop = shopOf(call, p) ?: return@page notFound(p)
        val customer = shop.customers.firstOrNull { it.customerId == call.params[1] } ?: return@page notFound(p)
        val index = call.body.optString("transaction_id").toIntOrNull() ?: -1
        val amount = call.body.optString("corrected_amount").toDoubleOrNull() ?: 0.0
        val reason = call.body.optString("reason").trim()
        synchronized(shop) {
            val before = shop.transactions.getOrNull(index)?.takeIf { it.customer === customer }
            // A sale's due grows with its amount; a payment's falls with it.
            val dueChange = if (before?.kind == "sale") amount - before.amount else (before?.amount ?: 0.0) - amount
            val error = when {
                before == null -> "Choose a sale or payment of this customer."
                !(amount > 0.0) -> "The corrected amount must be greater than zero."
                reason.isEmpty() -> "Give the reason for the correction."
                customer.due + dueChange < -0.005 -> "The correction would make the due negative."
                else -> null
            }
            if (error != null) return@page correctionPage(p, shop, customer, error)
            shop.transactions[index] = ShopTransaction(before!!.clientTransactionId, before.kind, customer, amount, before.at)
            customer.due += dueChange
            businessPages.corrections += Correction(before, amount, reason)
        }
        redirect("/shops/${shop.shopId}/customers/${customer.customerId}")
    }

    fun orderCard(o: OrderRequest): String {
        val s = "/shops/${o.shop.shopId}/order-requests/${o.id}"
        val actions = when (o.status) {
            "pending" -> listOf("accept", "cancel")
            "accepted" -> listOf("complete", "cancel")
            else -> emptyList()
        }
        return "<div class=\"ui-card\"><p>${esc(o.customer.name)}: ${esc(o.details)}</p><p>${o.status}</p><a href=\"$s/edit\">Edit</a>" +
            actions.joinToString("") { form("$s/$it", "", it) } + "</div>"
    }

    fun orderOf(shop: BusinessShop, id: String) = customerSide.orderRequests.firstOrNull { it.shop === shop && it.id.toString() == id }

    page("GET", "/shops/{shop}/order-requests(/pending|/fulfillment|/cancelled)?") { call, p ->
        val shop = shopOf(call, p) ?: return@page notFound(p)
        val state = mapOf("/pending" to "pending", "/fulfillment" to "accepted", "/cancelled" to "cancelled")[call.params[1]]
        val s = "/shops/${shop.shopId}/order-requests"
        p.html(
            "Order requests",
            "<a href=\"$s/pending\">Pending</a><a href=\"$s/fulfillment\">Fulfillment</a><a href=\"$s/cancelled\">Cancelled</a>" +
                customerSide.orderRequests.filter { it.shop === shop && (state == null || it.status == state) }.joinToString("") { orderCard(it) },
        )
    }

    fun orderEditPage(p: WebPage, o: OrderRequest, error: String? = null) = p.html(
        "Edit order request",
        alert(error) + form("/shops/${o.shop.shopId}/order-requests/${o.id}", "<textarea name=\"order_details\" required>${esc(o.details)}</textarea>", "Save"),
        status(error),
    )

    page("GET", "/shops/{shop}/order-requests/{order}/(edit|fulfillment)") { call, p ->
        val order = shopOf(call, p)?.let { orderOf(it, call.params[1]) } ?: return@page notFound(p)
        if (call.params[2] == "edit") orderEditPage(p, order) else p.html("Order request", orderCard(order))
    }

    page("POST", "/shops/{shop}/order-requests/{order}") { call, p ->
        val order = shopOf(call, p)?.let { orderOf(it, call.params[1]) } ?: return@page notFound(p)
        val details = call.body.optString("order_details").trim()
        val error = when {
            order.status !in setOf("pending", "accepted") -> "This order request is ${order.status}."
            details.isEmpty() -> "Write the order's details."
            else -> null
        }
        if (error != null) return@page orderEditPage(p, order, error)
        order.details = details
        redirect("/shops/${order.shop.shopId}/order-requests")
    }

    page("POST", "/shops/{shop}/order-requests/{order}/(accept|complete|cancel)") { call, p ->
        val order = shopOf(call, p)?.let { orderOf(it, call.params[1]) } ?: return@page notFound(p)
        val next = when (call.params[2] to order.status) {
            "accept" to "pending" -> "accepted"
            "complete" to "accepted" -> "completed"
            "cancel" to "pending", "cancel" to "accepted" -> "cancelled"
            else -> return@page p.html("Order request", alert("This order request is ${order.status}.") + orderCard(order), 422)
        }
        order.status = next
        accounts["customer:${order.customer.mobile}"]?.let {
            notify(it, "order_request_status", "Order request $next", "${order.shop.name}: ${order.details}", order.shop.shopId, JSONObject().put("order_id", order.id))
        }
        redirect("/shops/${order.shop.shopId}/order-requests" + if (next == "accepted") "/fulfillment" else "")
    }

    fun renewPage(p: WebPage, shop: BusinessShop, error: String? = null) = p.html(
        "Renew subscription",
        alert(error) + "<p>Current plan: ${esc(shop.planCode)}</p>" +
            businessPages.renewals.filter { it.shop === shop }
                .joinToString("") { "<p>${it.plan} ${it.billingCode} ${it.paymentMethod} ${esc(it.reference)}: waiting for Admin verification</p>" } +
            form(
                "/shops/${shop.shopId}/subscription/renew",
                "<select name=\"billing_code\">" + PLANS.flatMap { plan -> plan.billing.map { "<option value=\"${it.code}\">${plan.name} ${it.label} ${it.price}</option>" } }
                    .joinToString("") + "</select><select name=\"payment_method\">" +
                    PAYMENT_METHODS.joinToString("") { "<option value=\"${it[0]}\">${it[1]}</option>" } + "</select><input name=\"payment_reference\" required>",
                "Renew",
            ),
        status(error),
    )

    page("GET", "/shops/{shop}/subscription/renew") { call, p -> renewPage(p, shopOf(call, p) ?: return@page notFound(p)) }

    page("POST", "/shops/{shop}/subscription/renew") { call, p ->
        val shop = shopOf(call, p) ?: return@page notFound(p)
        val code = call.body.optString("billing_code")
        val plan = PLANS.firstOrNull { plan -> plan.billing.any { it.code == code } }
        val method = call.body.optString("payment_method")
        val reference = call.body.optString("payment_reference").trim()
        synchronized(shop) {
            val error = when {
                plan == null -> "Choose a billing option."
                PAYMENT_METHODS.none { it[0] == method } -> "Choose a payment method."
                reference.isEmpty() -> "Enter the payment reference."
                businessPages.renewals.any { it.shop === shop } -> "A renewal of this shop is already waiting for verification."
                else -> null
            }
            if (error != null) return@page renewPage(p, shop, error)
            businessPages.renewals += Renewal(shop, plan!!.code, code, method, reference)
        }
        redirect("/shops/${shop.shopId}/subscription/renew")
    }
}
