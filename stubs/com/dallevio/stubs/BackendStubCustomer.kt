// Part of the backend stand-in (BackendStub.kt): a customer account's API. A customer is connected
// to a shop while the shop has a customer record with the account's mobile number (the business
// adds it, or the customer scans the shop's QR); the connection's own state (active or deactivated,
// the name and address the customer gives the shop) is kept here. It answers the customer app's
// shop list, order requests (the shop's owner is notified; the requests are kept for the shop's
// order pages), the request to take orders again, notifications, "My QR", the shop display edit,
// activating and deactivating a connection, and support conversations.
package com.dallevio.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CustomerLink {
    var status = "active"
    var displayName = ""
    var displayAddress = ""
}

class OrderRequest(
    val id: Long,
    val shop: BusinessShop,
    val customer: ShopCustomer,
    var details: String,
    val receiveTime: String,
    val at: Long,
) {
    var status = "pending"
}

/** Commission a customer earned for a shop they referred. */
class Commission(val account: BackendStub.Account, val shop: BusinessShop, val amount: Double, val at: Long)

class Withdrawal(val id: Long, val account: BackendStub.Account, val amount: Double, val payTo: String, val at: Long) {
    var status = "pending"
}

/** The customer side's state of one stand-in. */
class CustomerSide {
    val links = ConcurrentHashMap<ShopCustomer, CustomerLink>()
    val orderRequests = CopyOnWriteArrayList<OrderRequest>()

    /** Shops that take no new order requests now. */
    val pausedOrderShops: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** "<shop>|<account id>" -> when the customer last asked that shop to take orders again. */
    val resumeRequests = ConcurrentHashMap<String, Long>()
    val commissions = CopyOnWriteArrayList<Commission>()
    val withdrawals = CopyOnWriteArrayList<Withdrawal>()
}

private val customerSides = Collections.synchronizedMap(WeakHashMap<BackendStub, CustomerSide>())

val BackendStub.customerSide: CustomerSide get() = customerSides.getOrPut(this) { CustomerSide() }

fun BackendStub.customerLink(customer: ShopCustomer): CustomerLink = customerSide.links.getOrPut(customer) { CustomerLink() }

/** The shops [account] is connected to, with its customer record in each. */
internal fun BackendStub.connections(account: BackendStub.Account): List<Pair<BusinessShop, ShopCustomer>> =
    shops.values.sortedBy { it.shopId }.mapNotNull { shop -> shop.customers.firstOrNull { it.mobile == account.mobile }?.let { shop to it } }

internal fun BackendStub.referralLink(account: BackendStub.Account) = "$baseUrl/register?ref=${account.userId}"

private fun BackendStub.acceptsOrders(shop: BusinessShop, customer: ShopCustomer) =
    shop.status == "active" && customerLink(customer).status == "active" && shop.shopId !in customerSide.pausedOrderShops

internal fun BackendStub.customerRoutes() {
    fun connection(call: BackendStub.Call) =
        shops[call.params[0]]?.let { shop -> shop.customers.firstOrNull { it.mobile == call.account!!.mobile }?.let { shop to it } }
    fun notConnected() = fail(404, "not_found", "You are not connected to this shop.")
    fun shopJson(shop: BusinessShop, customer: ShopCustomer) = JSONObject()
        .put("shop_id", shop.shopId)
        .put("shop_name", customerLink(customer).displayName.ifBlank { shop.name })
        .put("mobile", shop.owner.mobile)
        .put("address", customerLink(customer).displayAddress.ifBlank { shop.owner.address })
        .put("relationship_status", customerLink(customer).status)
        .put("shop_status", shop.status)
        .put("current_outstanding", customer.due)

    route("GET", "/api/v1/customer/shops", auth = true) { call ->
        val (active, inactive) = connections(call.account!!).partition { customerLink(it.second).status == "active" }
        ok(
            JSONObject()
                .put("active_shops", JSONArray(active.map { shopJson(it.first, it.second) }))
                .put("inactive_shops", JSONArray(inactive.map { shopJson(it.first, it.second) })),
        )
    }

    route("GET", "/api/v1/customer/shops/{id}/order-request-status", auth = true) { call ->
        val (shop, customer) = connection(call) ?: return@route notConnected()
        ok(JSONObject().put("accepts_new_order_requests", acceptsOrders(shop, customer)))
    }

    route("POST", "/api/v1/customer/shops/{id}/order-request", auth = true) { call ->
        val (shop, customer) = connection(call) ?: return@route notConnected()
        val details = call.body.optString("order_details").trim()
        when {
            !acceptsOrders(shop, customer) -> fail(422, "order_requests_closed", "This shop is not accepting new orders right now.")
            details.isEmpty() -> fail(422, "validation_failed", "Write what you want to order.", "order_details")
            else -> {
                val order = OrderRequest(newId(), shop, customer, details, call.body.optString("receive_time").trim(), now())
                customerSide.orderRequests += order
                notify(
                    shop.owner, "order_request", "New order request", "${customer.name} sent an order request.", shop.shopId,
                    JSONObject().put("shop_id", shop.shopId).put("order_id", order.id),
                )
                ok(JSONObject().put("order_id", order.id), "Order request sent.")
            }
        }
    }

    route("POST", "/api/v1/customer/shops/{id}/order-request-resume", auth = true) { call ->
        val (shop, customer) = connection(call) ?: return@route notConnected()
        val key = "${shop.shopId}|${call.account!!.id}"
        val code = when {
            shop.shopId !in customerSide.pausedOrderShops -> "order_requests_already_open"
            customerSide.resumeRequests[key]?.let { now() - it < 24 * 3600_000L } == true -> "resume_request_already_sent"
            else -> {
                customerSide.resumeRequests[key] = now()
                notify(
                    shop.owner, "order_request_resume", "Take order requests again",
                    "${customer.name} asks you to take order requests again.", shop.shopId, JSONObject().put("shop_id", shop.shopId),
                )
                "resume_request_sent"
            }
        }
        json(200, JSONObject().put("success", true).put("code", code).put("message", code.replace('_', ' ')))
    }

    route("GET", "/api/v1/customer/notifications", auth = true) { call ->
        val mine = notices.filter { it.account === call.account }.sortedByDescending { it.id }
        val rows = mine.take(call.query["limit"]?.toIntOrNull() ?: 100).map { n ->
            val support = n.type == "support_message"
            JSONObject().put("id", n.id).put("type", n.type).put("title", n.title).put("message", n.body)
                .put("read_status", n.read).put("is_read", n.read)
                .put("open_target", if (support) "support" else "")
                .put("action_label", if (support) "Open Conversation" else "")
                .put("conversation_id", n.data.optInt("conversation_id"))
                .put("conversation_shop_id", n.shopId ?: JSONObject.NULL)
                .put("created_at", Instant.ofEpochMilli(n.at).toString())
        }
        json(200, JSONObject().put("success", true).put("unread_count", mine.count { !it.read }).put("notifications", JSONArray(rows)))
    }

    route("POST", "/api/v1/customer/notifications/read-all", auth = true) { call ->
        notices.filter { it.account === call.account }.forEach { it.read = true }
        ok(message = "All notifications marked as read.")
    }

    route("POST", "/api/v1/customer/notifications/{id}/read", auth = true) { call ->
        val notice = notices.firstOrNull { it.account === call.account && it.id.toString() == call.params[0] }
            ?: return@route fail(404, "not_found", "Notification not found.")
        notice.read = true
        ok(message = "Notification marked as read.")
    }

    // The QR markup carries the account's token as text: the stand-in draws no QR symbol.
    route("GET", "/api/v1/customer/qr", auth = true) { call ->
        val token = call.account!!.qrToken
        val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"240\" height=\"240\" data-qr=\"$token\">" +
            "<rect width=\"240\" height=\"240\" fill=\"#fff\"/><text x=\"120\" y=\"124\" font-size=\"8\" text-anchor=\"middle\">$token</text></svg>"
        ok(JSONObject().put("qr_svg", svg).put("referral_link", referralLink(call.account)))
    }

    route("GET", "/api/v1/customer/shops/{id}/edit-display", auth = true) { call ->
        val (shop, customer) = connection(call) ?: return@route notConnected()
        ok(
            JSONObject()
                .put("relationship", JSONObject().put("shop_display_name", customerLink(customer).displayName).put("shop_display_address", customerLink(customer).displayAddress))
                .put("shop", JSONObject().put("shop_name", shop.name).put("address", shop.owner.address)),
        )
    }

    route("PUT", "/api/v1/customer/shops/{id}/edit-display", auth = true) { call ->
        val (_, customer) = connection(call) ?: return@route notConnected()
        customerLink(customer).displayName = call.body.optString("shop_display_name").trim()
        customerLink(customer).displayAddress = call.body.optString("shop_display_address").trim()
        ok(message = "Shop display information updated.")
    }

    route("POST", "/api/v1/customer/shops/{id}/active", auth = true) { call ->
        val (_, customer) = connection(call) ?: return@route notConnected()
        customerLink(customer).status = "active"
        ok(message = "Shop connection is active again.")
    }

    route("POST", "/api/v1/customer/shops/{id}/inactive", auth = true) { call ->
        val (_, customer) = connection(call) ?: return@route notConnected()
        if (customer.due > 0.005) return@route fail(422, "due_outstanding", "A shop with a due of ${customer.due} cannot be made inactive.")
        customerLink(customer).status = "deactivated"
        ok(message = "Shop connection is now inactive.")
    }

    route("GET", "/api/v1/customer/support/conversations/{id}", auth = true) { call ->
        val conversation = conversations[call.params[0].toIntOrNull()]?.takeIf { it.account === call.account }
            ?: return@route fail(404, "not_found", "Conversation not found.")
        val messages = conversation.messages.map {
            JSONObject().put("id", it.id).put("sender", if (it.fromSupport) "support" else "customer").put("message", it.body)
                .put("created_at", Instant.ofEpochMilli(it.at).toString())
        }
        ok(
            JSONObject().put(
                "conversation",
                JSONObject().put("id", conversation.id).put("subject", conversation.subject)
                    .put("shop_id", conversation.shopId ?: JSONObject.NULL).put("messages", JSONArray(messages)),
            ),
        )
    }

    route("POST", "/api/v1/customer/support/conversations/{id}/messages", auth = true) { call ->
        val conversation = conversations[call.params[0].toIntOrNull()]?.takeIf { it.account === call.account }
            ?: return@route fail(404, "not_found", "Conversation not found.")
        val text = call.body.optString("message").trim()
        if (text.isEmpty()) return@route fail(422, "validation_failed", "Write a message.", "message")
        val message = BackendStub.Message(newId().toInt(), false, text, now())
        conversation.messages += message
        ok(JSONObject().put("message_id", message.id), "Message sent.")
    }
}
