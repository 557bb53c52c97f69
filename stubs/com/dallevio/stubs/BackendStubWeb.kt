// Part of the backend stand-in (BackendStub.kt): the web pages the app shows in its WebView.
// /native/session/bootstrap turns the bearer token the app sends into a session cookie and lands on
// /dashboard, as the app's web client expects. Every page is plain HTML built from the stand-in's
// state (a business account's shops, customers and transactions; a customer's corrections, the order
// requests and the subscription renewal are in BackendStubBusinessPages.kt, a customer account's
// pages in BackendStubCustomerPages.kt) with the links, /__ANDROID_*__ commands and forms the app's
// page scripts look for.
// The customer create and edit forms post here and redirect to the customer's page; the sale and
// payment forms are recorded through the API endpoints the offline queue uses, so the free plan's
// limits hold. A page asked for without a valid session cookie is sent to /login. The language is
// the one the app's X-MyShop-Locale header last asked for in the session.
package com.dallevio.stubs

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

private const val SESSION_COOKIE = "myshop_session"

// Session cookie -> the bearer token it was opened with, and -> the language last asked for.
private val webSessions = ConcurrentHashMap<String, String>()
private val webLocales = ConcurrentHashMap<String, String>()

/** A request body as fields: JSON, or a submitted HTML form (urlencoded, or multipart from fetch). */
internal fun requestBody(text: String, contentType: String): JSONObject = when {
    text.isBlank() -> JSONObject()
    contentType.startsWith("application/x-www-form-urlencoded") -> JSONObject().apply {
        text.split('&').filter { '=' in it }.forEach {
            put(URLDecoder.decode(it.substringBefore('='), "UTF-8"), URLDecoder.decode(it.substringAfter('='), "UTF-8"))
        }
    }
    contentType.startsWith("multipart/form-data") -> JSONObject().apply {
        text.split("--" + contentType.substringAfter("boundary=").trim('"')).forEach { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) ?: return@forEach
            put(name, part.substringAfter("\r\n\r\n").removeSuffix("\r\n"))
        }
    }
    else -> JSONObject(text)
}

internal fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

internal fun redirect(location: String, vararg headers: Pair<String, String>) =
    BackendStub.Reply(302, "", "text/html", mapOf("Location" to location, *headers))

internal class WebPage(val account: BackendStub.Account, val token: String, val lang: String) {
    fun html(title: String, body: String = "", status: Int = 200) = BackendStub.Reply(
        status,
        "<!doctype html><html lang=\"$lang\"><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head><body>" +
            "<div class=\"ui-page\"><nav class=\"sticky top-0 z-50\"><a href=\"/dashboard\">MyShop</a></nav>" +
            "<main class=\"ui-page-content\"><h1>${esc(title)}</h1>$body</main></div></body></html>",
        "text/html",
    )
}

private fun customerForm(shop: BusinessShop, customer: ShopCustomer?, error: String? = null): String {
    val action = if (customer == null) "/shops/${shop.shopId}/customers" else "/shops/${shop.shopId}/customers/${customer.customerId}/edit-display"
    return "<form method=\"post\" action=\"$action\">" +
        (error?.let { "<p role=\"alert\" class=\"text-red-600\">${esc(it)}</p>" } ?: "") +
        "<input name=\"name\" required value=\"${esc(customer?.name.orEmpty())}\">" +
        (if (customer == null) "<input name=\"mobile\" required pattern=\"01[0-9]{9}\">" else "") +
        "<button type=\"submit\">Save</button><a href=\"/shops/${shop.shopId}/customers\">Cancel</a></form>"
}

private fun transactionForm(shop: BusinessShop, action: String, fields: String, error: String?) =
    (error?.let { "<p role=\"alert\" class=\"text-red-600\">${esc(it)}</p>" } ?: "") +
        "<form method=\"post\" action=\"$action\">$fields<button type=\"submit\">Save</button></form>" +
        "<a href=\"/shops/${shop.shopId}\">Shop</a>"

internal fun transactionList(rows: List<ShopTransaction>) = "<ul data-report-list>" +
    rows.joinToString("") { "<li>${it.kind} ${it.customer?.name?.let(::esc) ?: "Walk-in"} ${it.amount}</li>" } +
    "</ul><p data-report-subtotal>Total ${rows.sumOf { it.amount }}</p>"

/** A page for the account of the request's session cookie; without one, a redirect to /login. */
internal fun BackendStub.page(method: String, pattern: String, handler: (BackendStub.Call, WebPage) -> BackendStub.Reply) =
    route(method, pattern) { call ->
        val session = call.headers["cookie"].orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')
        val token = session?.let { webSessions[it] }
        val account = token?.let { tokens[it] } ?: return@route redirect("/login")
        call.headers["x-myshop-locale"]?.let { webLocales[session] = it }
        handler(call, WebPage(account, token, webLocales[session] ?: "en"))
    }

internal fun BackendStub.webRoutes() {
    // Records a sale or payment through the API endpoint, as the signed-in account; null when done.
    fun record(page: WebPage, path: String, body: JSONObject): String? {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${page.token}")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        if (connection.responseCode < 400) return null
        return JSONObject(connection.errorStream.use { it.readBytes().toString(Charsets.UTF_8) }).optString("message")
    }

    route("GET", "/native/session/bootstrap") { call ->
        val token = call.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        if (token == null || tokens[token] == null) return@route redirect("/login")
        val session = newToken()
        webSessions[session] = token
        call.headers["x-myshop-locale"]?.let { webLocales[session] = it }
        redirect("/dashboard", "Set-Cookie" to "$SESSION_COOKIE=$session; Path=/; HttpOnly")
    }

    route("GET", "/login") { BackendStub.Reply(200, "<!doctype html><title>Log in</title><h1>Log in</h1>", "text/html") }

    page("GET", "/(dashboard|shops)") { _, p ->
        p.html("Dashboard", shops.values.filter { it.owner === p.account }.joinToString("") { "<a href=\"/shops/${it.shopId}\">${esc(it.name)}</a>" })
    }

    page("GET", "/(notifications|profile|help/chat(/create|/[0-9]+)?)") { call, p ->
        p.html(call.path.removePrefix("/").replace('/', ' ').replaceFirstChar { it.uppercase() }, esc(p.account.name))
    }

    page("GET", "/help") { call, p ->
        val shopId = call.query["shop_id"]
        p.html(
            "Help",
            "<a href=\"/help/chat${shopId?.let { "?shop_id=$it" }.orEmpty()}\">Chat with support</a>" + shopId?.let { "<article id=\"business-shop-tools\"><h2>Shop tools</h2><a href=\"/shops/$it/tools\">Open shop tools</a></article>" }.orEmpty(),
        )
    }

    page("GET", "/shops/{shop}(/.*)?") { call, p ->
        val shop = shops[call.params[0]]?.takeIf { it.owner === p.account } ?: return@page p.html("Not found", status = 404)
        val rest = call.params[1]
        val customerId = Regex("^/customers/([^/]+)").find(rest)?.groupValues?.get(1)?.takeIf { it != "create" }
        val customer = customerId?.let { id -> shop.customers.firstOrNull { it.customerId == id } }
        if (customerId != null && customer == null) return@page p.html("Not found", status = 404)
        val s = "/shops/${shop.shopId}"
        when {
            rest == "" -> p.html(shop.name, "<a href=\"$s/customers\">Customers</a>")
            rest == "/customers" -> p.html(
                "Customers",
                "<a href=\"$s/customers/create\">Add customer</a><div class=\"ui-card\" x-data=\"customerSearch()\">" +
                    "<input id=\"customer-search\" type=\"search\"></div><div id=\"myshop-server-customer-list\">" +
                    shop.customers.joinToString("") { c ->
                        "<div class=\"myshop-pro-customer-card\"><a class=\"myshop-pro-customer-name\" href=\"$s/customers/${c.customerId}\">" +
                            "${esc(c.name)}</a><span>${esc(c.mobile)}</span><div class=\"myshop-pro-customer-actions\">" +
                            "<a class=\"myshop-pro-customer-action\" href=\"/__ANDROID_TRANSACTION_OPEN__:sales:${c.customerId}\">Sale</a>" +
                            "<a class=\"myshop-pro-customer-action\" href=\"/__ANDROID_TRANSACTION_OPEN__:payments:${c.customerId}\">Receive</a>" +
                            "<a class=\"myshop-pro-customer-action\" href=\"$s/customers/${c.customerId}/edit-display\">Edit</a></div></div>"
                    } + "</div>",
            )
            rest == "/customers/create" -> p.html("Add customer", customerForm(shop, null))
            rest == "/customers/$customerId" && customer != null -> {
                val view = call.query["view"]
                val history = shop.transactions.filter { it.customer === customer && (view == null || it.kind == if (view == "purchases") "sale" else "payment") }
                p.html(
                    customer.name,
                    "<p>${esc(customer.mobile)}</p><p>Due ${customer.due}</p><div>" +
                        "<a href=\"/__ANDROID_TRANSACTION_OPEN__:sales:${customer.customerId}\">Sale</a>" +
                        "<a href=\"/__ANDROID_TRANSACTION_OPEN__:payments:${customer.customerId}\">Receive</a>" +
                        "<a href=\"$s/customers/${customer.customerId}/edit-display\">Edit</a>" +
                        "<a href=\"$s/customers/${customer.customerId}/correction\">Correction</a></div>" +
                        "<a href=\"?view=purchases\">Purchases</a><a href=\"?view=transactions\">Transactions</a>" +
                        if (view != null) transactionList(history) else "",
                )
            }
            rest == "/customers/$customerId/edit-display" && customer != null -> p.html("Edit customer", customerForm(shop, customer))
            rest == "/customers/$customerId/manual-mobile/edit" && customer != null ->
                p.html("Mobile number", "${esc(customer.name)} ${esc(customer.mobile)}")
            rest == "/sales/create" -> {
                val walkIn = call.query["walk_in"] == "1"
                val fixed = shop.customers.firstOrNull { it.customerId == call.query["customer_id"] }
                p.html(
                    "New sale",
                    transactionForm(
                        shop, "$s/sales",
                        (if (walkIn) "<input type=\"hidden\" name=\"walk_in\" value=\"1\">" else
                            fixed?.let { "<input type=\"hidden\" name=\"customer_id\" value=\"${it.id}\">" }
                                ?: ("<select name=\"customer_id\" required>" +
                                    shop.customers.joinToString("") { "<option value=\"${it.id}\">${esc(it.name)}</option>" } + "</select>")) +
                            "<input name=\"sale_amount\" required><input name=\"received_amount\" required>",
                        null,
                    ),
                )
            }
            rest == "/payments/create" || rest == "/customers/$customerId/payments/create" -> p.html(
                "Receive payment",
                transactionForm(
                    shop, "$s${rest.removeSuffix("/create")}",
                    (customer?.let { "" } ?: ("<select id=\"payment_customer_id\" name=\"customer_id\" required>" +
                        shop.customers.joinToString("") { "<option value=\"${it.customerId}\">${esc(it.name)}</option>" } + "</select>")) +
                        "<input name=\"received_amount\" required>",
                    null,
                ),
            )
            rest.startsWith("/reports/") -> p.html(
                "Report",
                transactionList(
                    shop.transactions.filter {
                        when {
                            rest.startsWith("/reports/sales") -> it.kind == "sale"
                            rest.startsWith("/reports/received") -> it.kind == "payment"
                            else -> false
                        }
                    },
                ) + if (rest == "/reports/due") shop.customers.filter { it.due > 0 }.joinToString("") { "<p>${esc(it.name)} ${it.due}</p>" } else "",
            )
            rest.matches(Regex("/payment-corrections/[^/]+/create")) -> p.html("Payment correction")
            else -> p.html("Not found", status = 404)
        }
    }

    page("POST", "/shops/{shop}/customers(/[^/]+/edit-display)?") { call, p ->
        val shop = shops[call.params[0]]?.takeIf { it.owner === p.account } ?: return@page p.html("Not found", status = 404)
        val editing = call.params[1].takeIf { it.isNotEmpty() }?.split('/')?.get(1)
            ?.let { id -> shop.customers.firstOrNull { it.customerId == id } ?: return@page p.html("Not found", status = 404) }
        val name = call.body.optString("name").trim()
        val mobile = call.body.optString("mobile").trim()
        val error = when {
            name.isEmpty() -> "Enter the customer's name."
            editing != null -> null
            !mobile.matches(Regex("01\\d{9}")) -> "Enter a valid 11 digit mobile number."
            shop.customers.any { it.mobile == mobile } -> "This mobile number is already a customer of this shop."
            else -> null
        }
        if (error != null) return@page p.html(if (editing == null) "Add customer" else "Edit customer", customerForm(shop, editing, error), 422)
        val customer = editing?.also { it.name = name } ?: ShopCustomer(newId(), name, mobile).also { shop.customers += it }
        redirect("/shops/${shop.shopId}/customers/${customer.customerId}")
    }

    page("POST", "/shops/{shop}/(sales|payments|customers/[^/]+/payments)") { call, p ->
        val shop = shops[call.params[0]]?.takeIf { it.owner === p.account } ?: return@page p.html("Not found", status = 404)
        val form = call.body
        val customer = shop.customers.firstOrNull {
            it.customerId == call.params[1].split('/').getOrNull(1) || it.customerId == form.optString("customer_id") ||
                it.id.toString() == form.optString("customer_id")
        }
        val walkIn = form.optString("walk_in") == "1"
        val error = if (call.params[1] == "sales") {
            record(
                p, "/api/v1/business/shops/${shop.shopId}/sales",
                JSONObject().put("walk_in", walkIn).put("customer_id", customer?.id ?: -1)
                    .put("sale_amount", form.optDouble("sale_amount", 0.0)).put("received_amount", form.optDouble("received_amount", 0.0)),
            )
        } else if (customer == null) {
            "Select a customer."
        } else {
            record(
                p, "/api/v1/business/shops/${shop.shopId}/customers/${customer.customerId}/payments",
                JSONObject().put("received_amount", form.optDouble("received_amount", 0.0)),
            )
        }
        when {
            error != null -> p.html("Not saved", "<p role=\"alert\" class=\"text-red-600\">${esc(error)}</p>", 422)
            walkIn || customer == null -> redirect("/shops/${shop.shopId}")
            else -> redirect("/shops/${shop.shopId}/customers/${customer.customerId}")
        }
    }
}
