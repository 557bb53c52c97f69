// Part of the backend stand-in (BackendStub.kt): the business account's notifications (the shared
// notices), its support conversations (the shared conversations), a shop's QR as SVG (encoding the
// shop's qrToken) with its metadata, the shop's profile update, connecting a customer by the
// token of the customer's "My QR", and the owner's profile and password.
package com.dallevio.stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

internal fun BackendStub.businessToolsRoutes() {
    fun shopOf(call: BackendStub.Call) = shops[call.params[0]]?.takeIf { it.owner === call.account }
    fun shopNotFound() = fail(404, "not_found", "Shop not found.")
    fun time(at: Long) = Instant.ofEpochMilli(at).toString()
    fun noticesOf(call: BackendStub.Call) =
        notices.filter { it.account === call.account && (call.query["shop_id"] == null || it.shopId == call.query["shop_id"]) }
    fun conversationOf(call: BackendStub.Call) = conversations[call.params[0].toIntOrNull()]?.takeIf { it.account === call.account }
    fun conversationJson(c: BackendStub.Conversation) = JSONObject().put("id", c.id).put("subject", c.subject).put("shop_id", c.shopId ?: JSONObject.NULL)
        .put("messages", JSONArray(c.messages.map { m ->
            JSONObject().put("id", m.id).put("message", m.body).put("sender", if (m.fromSupport) "support" else c.account.accountType).put("created_at", time(m.at))
        }))

    route("GET", "/api/v1/business/notifications", auth = true) { call ->
        val list = noticesOf(call).sortedByDescending { it.at }.map { n ->
            val conversation = conversations[n.data.optInt("conversation_id")]
            JSONObject().put("id", n.id).put("type", n.type).put("title", n.title).put("message", n.body).put("is_read", n.read)
                .put("created_at", time(n.at)).put("shop_id", n.shopId ?: JSONObject.NULL)
                .put("conversation_id", conversation?.id ?: JSONObject.NULL).put("conversation_shop_id", conversation?.shopId ?: JSONObject.NULL)
        }
        ok(JSONObject().put("notifications", JSONArray(list)).put("unread_count", list.count { !it.getBoolean("is_read") }))
    }

    route("POST", "/api/v1/business/notifications/{id}/read", auth = true) { call ->
        val notice = notices.firstOrNull { it.id.toString() == call.params[0] && it.account === call.account }
            ?: return@route fail(404, "not_found", "Notification not found.")
        notice.read = true
        ok(message = "Notification marked as read.")
    }

    route("POST", "/api/v1/business/notifications/read-all", auth = true) { call ->
        noticesOf(call).forEach { it.read = true }
        ok(message = "All notifications marked as read.")
    }

    route("GET", "/api/v1/business/support/conversations/{id}", auth = true) { call ->
        val conversation = conversationOf(call) ?: return@route fail(404, "not_found", "Conversation not found.")
        ok(JSONObject().put("conversation", conversationJson(conversation)))
    }

    route("POST", "/api/v1/business/support/conversations/{id}/messages", auth = true) { call ->
        val conversation = conversationOf(call) ?: return@route fail(404, "not_found", "Conversation not found.")
        val body = call.body.optString("message").trim()
        if (body.isBlank()) return@route fail(422, "validation_failed", "The message is required.", "message")
        conversation.messages += BackendStub.Message(newId().toInt(), false, body, now())
        ok(JSONObject().put("conversation", conversationJson(conversation)), "Message sent.")
    }

    route("GET", "/api/v1/business/shops/{id}/qr", auth = true) { call ->
        val shop = shopOf(call) ?: return@route shopNotFound()
        val matrix = QRCodeWriter().encode(shop.qrToken, BarcodeFormat.QR_CODE, 0, 0)
        val side = matrix.width
        val modules = buildString {
            for (y in 0 until side) for (x in 0 until side) if (matrix[x, y]) append("<rect x=\"$x\" y=\"$y\" width=\"1\" height=\"1\"/>")
        }
        BackendStub.Reply(200, "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $side $side\"><rect width=\"$side\" height=\"$side\" fill=\"#fff\"/>$modules</svg>", "image/svg+xml")
    }

    route("GET", "/api/v1/business/shops/{id}/qr/metadata", auth = true) { call ->
        val shop = shopOf(call) ?: return@route shopNotFound()
        ok(JSONObject().put("shop_id", shop.shopId).put("shop_name", shop.name).put("qr_token", shop.qrToken).put("file_name", "shop-${shop.shopId}-qr.svg"))
    }

    route("PUT", "/api/v1/business/shops/{id}", auth = true) { call ->
        val shop = shopOf(call) ?: return@route shopNotFound()
        val name = call.body.optString("shop_name").trim()
        if (name.isBlank()) return@route fail(422, "validation_failed", "The shop name is required.", "shop_name")
        shop.name = name
        shop.mobile = call.body.optString("mobile").trim()
        shop.address = call.body.optString("address").trim()
        ok(JSONObject().put("shop", JSONObject().put("shop_id", shop.shopId).put("name", shop.name).put("mobile", shop.mobile).put("address", shop.address)), "Shop updated.")
    }

    route("POST", "/api/v1/business/shops/{id}/customers/connect", auth = true) { call ->
        val shop = shopOf(call) ?: return@route shopNotFound()
        val token = call.body.optString("customer_token").trim()
        val customer = accounts.values.firstOrNull { it.accountType == "customer" && it.qrToken == token }
        synchronized(shop) {
            when {
                customer == null -> fail(422, "invalid_customer_qr", "This customer QR is not valid.", "customer_token")
                shop.customers.any { it.mobile == customer.mobile } -> fail(409, "already_connected", "This customer is already connected to this shop.")
                else -> {
                    val connected = addCustomer(shop.shopId, customer.name, customer.mobile)
                    notify(customer, "shop_connected", "Connected to ${shop.name}", "${shop.name} added you as a customer.", shop.shopId)
                    ok(
                        JSONObject().put("connection_status", "connected")
                            .put("customer", JSONObject().put("customer_id", connected.customerId).put("name", connected.name).put("mobile", connected.mobile)),
                        "Customer connected.",
                    )
                }
            }
        }
    }

    route("GET", "/api/v1/business/profile", auth = true) { call ->
        val account = call.account!!
        ok(
            JSONObject().put("user", JSONObject().put("name", account.name).put("mobile", account.mobile))
                .put("business", JSONObject().put("business_owner_name", account.name).put("business_owner_address", account.address.ifBlank { null } ?: JSONObject.NULL)),
        )
    }

    route("POST", "/api/v1/business/profile", auth = true) { call ->
        val name = call.body.optString("business_owner_name").trim()
        val address = call.body.optString("business_owner_address").trim()
        if (name.isBlank() || address.isBlank()) return@route fail(422, "validation_failed", "Name and address are required.")
        call.account!!.name = name
        call.account.address = address
        ok(message = "Profile updated.")
    }

    route("POST", "/api/v1/business/password", auth = true) { call ->
        val account = call.account!!
        val password = call.body.optString("password")
        when {
            !matches(call.body.optString("current_password"), account.passwordHash) ->
                fail(422, "validation_failed", "The current password is incorrect.", "current_password")
            password.length < 6 -> fail(422, "validation_failed", "The password must be at least 6 characters.", "password")
            password != call.body.optString("password_confirmation") -> fail(422, "validation_failed", "The password confirmation does not match.", "password")
            else -> {
                account.passwordHash = hash(password)
                ok(message = "Password updated.")
            }
        }
    }
}
