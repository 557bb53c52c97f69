// Part of the backend stand-in (BackendStub.kt): the native form contracts, shop creation from the
// server-driven form, and the payment step of a paid plan. The Free plan creates the Shop at once
// (a free-plan shop of BackendStubBusiness.kt, with its limits); a paid plan gives a creation
// request whose submitted payment stays pending Admin verification: nothing here marks a plan
// paid or creates a paid Shop.
package com.dallevio.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

internal class Billing(val code: String, val label: String, val days: Int, val price: Double)

internal class Plan(val code: String, val name: String, val price: Double, val billing: List<Billing>, val features: List<Array<String>>)

internal val PLANS = listOf(
    Plan("FREE", "Free", 0.0, emptyList(), listOf(arrayOf("shops", "Shops", "1"), arrayOf("offline_sales", "Offline sales", "Not included"))),
    Plan(
        "BASIC", "Basic", 300.0,
        listOf(Billing("30_days", "30 Days", 30, 300.0), Billing("12_months", "12 Months", 365, 3000.0)),
        listOf(arrayOf("shops", "Shops", "1"), arrayOf("offline_sales", "Offline sales", "Included")),
    ),
)

internal val PAYMENT_METHODS = listOf(
    arrayOf("bkash", "bKash", "Send Money to merchant 01700000000, then enter the TrxID."),
    arrayOf("bank", "Bank transfer", "MyShop Ltd, account 0000000000, then enter the transfer reference."),
)

private class CreationRequest(
    val id: String,
    val owner: Long,
    val shopName: String,
    val plan: Plan,
    var billingCode: String,
    var status: String = "awaiting_payment",
    var paymentMethod: String = "",
    var paymentReference: String = "",
)

/** The create-shop form in the native contract shape (fields, plan options with billing options). */
private fun shopCreateForm(): JSONObject {
    fun field(key: String, type: String, label: String, maxLength: Int) =
        JSONObject().put("key", key).put("type", type).put("label", label).put("required", true).put("max_length", maxLength)
    val plans = JSONArray()
    PLANS.forEach { plan ->
        val features = JSONArray()
        plan.features.forEach { (key, label, value) ->
            features.put(JSONObject().put("key", key).put("label", label).put("value", value).put("enabled", value != "Not included"))
        }
        val billing = JSONArray()
        plan.billing.forEach { billing.put(JSONObject().put("code", it.code).put("label", it.label).put("duration_days", it.days).put("price", it.price)) }
        plans.put(JSONObject().put("value", plan.code).put("label", plan.name).put("price", plan.price).put("features", features).put("billing_options", billing))
    }
    return JSONObject()
        .put("id", "business.shop.create")
        .put("version", "1")
        .put("title", "Create Shop")
        .put("submit_label", "Create Shop")
        .put("notice", "A paid plan's Shop is created after Admin verifies the payment.")
        .put(
            "fields",
            JSONArray()
                .put(field("shop_name", "text", "Shop name", 120))
                .put(field("mobile", "tel", "Shop mobile", 11))
                .put(field("address", "textarea", "Shop address", 255))
                .put(field("plan_code", "radio", "Plan", 20).put("options", plans)),
        )
}

private fun requestJson(request: CreationRequest): JSONObject = JSONObject()
    .put("request_id", request.id)
    .put("shop_name", request.shopName)
    .put("status", request.status)
    .put("billing_code", request.billingCode)
    .put("plan", JSONObject().put("plan_code", request.plan.code).put("plan_name", request.plan.name))

private fun BackendStub.requestReply(request: CreationRequest): BackendStub.Reply {
    val awaiting = request.status == "awaiting_payment"
    return json(
        200,
        JSONObject()
            .put("success", true)
            .put("code", if (awaiting) "shop_creation_request_awaiting_payment" else "shop_creation_request_pending")
            .put("message", if (awaiting) "Complete the payment to create your Shop." else "Your Shop creation request is waiting for Admin verification.")
            .put("data", JSONObject().put("payment_required", awaiting).put("request", requestJson(request))),
    )
}

internal fun BackendStub.shopCreateRoutes() {
    val contracts = mapOf("business.shop.create" to ::shopCreateForm)
    val requests = ConcurrentHashMap<String, CreationRequest>()

    route("GET", "/api/v1/native/contracts/{id}", auth = true) { call ->
        val contract = contracts[call.params[0]]
        if (contract == null) fail(404, "contract_not_found", "No form contract with this id.") else ok(contract())
    }

    route("GET", "/api/v1/business/shops/create", auth = true) { call ->
        val open = requests.values.firstOrNull { it.owner == call.account!!.id }
        if (open == null) ok(JSONObject().put("form", shopCreateForm())) else requestReply(open)
    }

    route("POST", "/api/v1/business/shops", auth = true) { call ->
        val account = call.account!!
        val body = call.body
        val fields = shopCreateForm().getJSONArray("fields")
        val missing = (0 until fields.length()).map(fields::getJSONObject).firstOrNull { body.optString(it.getString("key")).isBlank() }
        val plan = PLANS.firstOrNull { it.code == body.optString("plan_code") }
        val billing = plan?.billing?.firstOrNull { it.code == body.optString("billing_code") }
        when {
            account.accountType != "business" -> fail(403, "forbidden", "Only a business account can create a Shop.")
            requests.values.any { it.owner == account.id } ->
                fail(409, "shop_creation_request_pending", "You cannot create another Shop until your request is approved or rejected.")
            missing != null -> fail(422, "validation_failed", "The ${missing.getString("label")} field is required.", missing.getString("key"))
            plan == null -> fail(422, "validation_failed", "Choose a valid plan.", "plan_code")
            plan.billing.isEmpty() -> {
                val shop = addShop(account, body.optString("shop_name").trim())
                ok(JSONObject().put("shop", JSONObject().put("shop_id", shop.shopId).put("name", shop.name)), "Shop created.")
            }
            billing == null -> fail(422, "validation_failed", "Choose a billing option for this plan.", "billing_code")
            else -> {
                val request = CreationRequest("R${newId()}", account.id, body.optString("shop_name").trim(), plan, billing.code)
                requests[request.id] = request
                requestReply(request)
            }
        }
    }

    route("GET", "/api/v1/business/shop-creation-requests/{id}/payment", auth = true) { call ->
        val request = requests[call.params[0]]?.takeIf { it.owner == call.account!!.id }
        when {
            request == null -> fail(404, "not_found", "Shop creation request not found.")
            request.status != "awaiting_payment" -> requestReply(request)
            else -> {
                val billing = JSONArray()
                request.plan.billing.forEach {
                    billing.put(JSONObject().put("billing_code", it.code).put("label", it.label).put("duration_days", it.days).put("price", it.price))
                }
                val methods = JSONArray()
                PAYMENT_METHODS.forEach { (code, name, details) -> methods.put(JSONObject().put("code", code).put("name", name).put("payment_details", details)) }
                ok(JSONObject().put("request", requestJson(request)).put("billing_options", billing).put("payment_methods", methods))
            }
        }
    }

    route("POST", "/api/v1/business/shop-creation-requests/{id}/payment", auth = true) { call ->
        val request = requests[call.params[0]]?.takeIf { it.owner == call.account!!.id }
        val body = call.body
        when {
            request == null -> fail(404, "not_found", "Shop creation request not found.")
            request.status != "awaiting_payment" -> fail(409, "payment_already_submitted", "The payment for this request is already waiting for verification.")
            request.plan.billing.none { it.code == body.optString("billing_code") } ->
                fail(422, "validation_failed", "Choose a billing option for this plan.", "billing_code")
            PAYMENT_METHODS.none { it[0] == body.optString("payment_method") } ->
                fail(422, "validation_failed", "Choose a payment method.", "payment_method")
            body.optString("payment_reference").isBlank() ->
                fail(422, "validation_failed", "Enter the payment reference.", "payment_reference")
            else -> {
                request.billingCode = body.getString("billing_code")
                request.paymentMethod = body.getString("payment_method")
                request.paymentReference = body.getString("payment_reference").trim()
                request.status = "pending_verification"
                requestReply(request)
            }
        }
    }
}
