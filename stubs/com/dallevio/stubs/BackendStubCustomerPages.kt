// Part of the backend stand-in (BackendStub.kt): the web pages of a customer account, plain HTML from
// the stand-in's state (BackendStubCustomer.kt): the dashboard, the connected shops with their
// purchases and transactions (the sales and payments the business recorded), the due, the referral
// program, commission and its withdrawal (a request is recorded as pending; no money moves), the
// profile and its edit, and the support conversations (a new one opens in the app). The shop's QR
// connect is answered here too, in JSON, on the web session cookie: the scanned value must be a
// shop's QR token.
package com.dallevio.stubs

import org.json.JSONObject

const val WITHDRAWAL_MINIMUM = 100.0

internal fun alert(error: String?) = error?.let { "<p role=\"alert\" class=\"text-red-600\">${esc(it)}</p>" }.orEmpty()

private fun BackendStub.commissionAvailable(account: BackendStub.Account) =
    customerSide.commissions.filter { it.account === account }.sumOf { it.amount } -
        customerSide.withdrawals.filter { it.account === account && it.status != "rejected" }.sumOf { it.amount }

private fun BackendStub.withdrawPage(p: WebPage, error: String? = null) = p.html(
    "Commission withdrawal",
    alert(error) + "<p>Available ${commissionAvailable(p.account)}</p><p>Minimum $WITHDRAWAL_MINIMUM</p>" +
        "<form method=\"post\" action=\"/customer/commission/withdraw\"><input name=\"amount\" required>" +
        "<input name=\"account\" required placeholder=\"bKash / Nagad number\"><button type=\"submit\">Withdraw</button></form>" +
        "<a href=\"/customer/commission/withdraw/history\">Withdrawal history</a>",
    if (error == null) 200 else 422,
)

internal fun BackendStub.customerPageRoutes() {
    page("GET", "/customer/(.+)") { call, p ->
        val mine = connections(p.account)
        val shopPage = Regex("^/customer/shops/([^/]+)(/purchases|/transactions)?$").matchEntire(call.path)
        val commissions = customerSide.commissions.filter { it.account === p.account }
        when {
            call.path == "/customer/dashboard" -> p.html(
                "Dashboard",
                "<p>Shops ${mine.size}</p><p>Total due ${mine.sumOf { it.second.due }}</p><a href=\"/customer/qr\">+ Add Shop</a>" +
                    "<a href=\"/customer/shops\">My shops</a><a href=\"/customer/order-request\">Order request</a>" +
                    "<a href=\"/customer/due\">My due</a><a href=\"/notifications\">Notifications</a>",
            )
            call.path == "/customer/shops" -> p.html(
                "My shops",
                "<a href=\"/customer/qr\">+ Add Shop</a>" + mine.joinToString("") { (shop, customer) ->
                    val s = "/customer/shops/${shop.shopId}"
                    "<div class=\"ui-card\"><a href=\"$s\">${esc(customerLink(customer).displayName.ifBlank { shop.name })}</a>" +
                        "<span>${customerLink(customer).status}</span><span>Due ${customer.due}</span>" +
                        "<a href=\"$s/edit\">Edit Display</a><a href=\"$s/status\">Connection</a></div>"
                },
            )
            shopPage != null -> {
                val (shop, customer) = mine.firstOrNull { it.first.shopId == shopPage.groupValues[1] }
                    ?: return@page p.html("Not found", status = 404)
                val view = shopPage.groupValues[2]
                val s = "/customer/shops/${shop.shopId}"
                p.html(
                    shop.name,
                    "<p>Due ${customer.due}</p><a href=\"$s/purchases\">Purchases</a><a href=\"$s/transactions\">Transactions</a>" +
                        "<a href=\"$s/edit\">Edit Display</a><a href=\"/customer/order-request\">Order request</a>" +
                        if (view.isEmpty()) "" else transactionList(shop.transactions.filter { it.customer === customer && (view == "/transactions" || it.kind == "sale") }),
                )
            }
            call.path == "/customer/due" -> p.html(
                "My due",
                mine.filter { it.second.due > 0 }.joinToString("") { (shop, c) -> "<p><a href=\"/customer/shops/${shop.shopId}\">${esc(shop.name)}</a> ${c.due}</p>" } +
                    "<p>Total ${mine.sumOf { it.second.due }}</p>",
            )
            call.path == "/customer/referral-program" -> p.html(
                "Referral program",
                "<p>${esc(referralLink(p.account))}</p><a href=\"/customer/affiliate\">My commission</a><a href=\"/customer/qr\">My QR</a>",
            )
            call.path == "/customer/affiliate" -> p.html(
                "My commission",
                "<p>Earned ${commissions.sumOf { it.amount }}</p><p>Available ${commissionAvailable(p.account)}</p>" +
                    "<a href=\"/customer/affiliate/shops\">Referred shops</a><a href=\"/customer/affiliate/commission-history\">Commission history</a>" +
                    "<a href=\"/customer/commission/withdraw\">Withdraw</a>",
            )
            call.path == "/customer/affiliate/shops" -> p.html("Referred shops", commissions.map { it.shop }.distinct().joinToString("") { "<p>${esc(it.name)}</p>" })
            call.path == "/customer/affiliate/commission-history" ->
                p.html("Commission history", commissions.joinToString("") { "<p>${esc(it.shop.name)} ${it.amount}</p>" })
            call.path == "/customer/commission/withdraw" -> withdrawPage(p)
            call.path == "/customer/commission/withdraw/history" -> p.html(
                "Withdrawal history",
                customerSide.withdrawals.filter { it.account === p.account }.joinToString("") { "<p>${it.amount} ${esc(it.payTo)} ${it.status}</p>" },
            )
            else -> p.html("Not found", status = 404)
        }
    }

    page("POST", "/customer/commission/withdraw") { call, p ->
        val amount = call.body.optString("amount").toDoubleOrNull() ?: 0.0
        val payTo = call.body.optString("account").trim()
        val error = when {
            amount < WITHDRAWAL_MINIMUM -> "The minimum withdrawal is $WITHDRAWAL_MINIMUM."
            amount > commissionAvailable(p.account) + 0.005 -> "The amount is more than your available commission."
            payTo.isEmpty() -> "Enter the account to pay to."
            else -> null
        }
        if (error != null) return@page withdrawPage(p, error)
        customerSide.withdrawals += Withdrawal(newId(), p.account, amount, payTo, now())
        redirect("/customer/commission/withdraw/history")
    }

    page("POST", "/customer/shops/connect") { call, p ->
        val shop = shops.values.firstOrNull { it.qrToken == call.body.optString("qr_value").trim() }
            ?: return@page fail(422, "invalid_qr", "Invalid MyShop Shop QR code.")
        val customer = shop.customers.firstOrNull { it.mobile == p.account.mobile }
            ?: ShopCustomer(newId(), p.account.name.ifBlank { p.account.mobile }, p.account.mobile).also { shop.customers += it }
        customerLink(customer).status = "active"
        json(200, JSONObject().put("success", true).put("message", "${shop.name} is now in your shops."))
    }

    page("GET", "/profile") { _, p ->
        p.html(
            "My profile",
            "<p>${esc(p.account.mobile)}</p><form method=\"post\" action=\"/profile\"><input name=\"name\" required value=\"${esc(p.account.name)}\">" +
                "<input name=\"address\" value=\"${esc(p.account.address)}\"><button type=\"submit\">Save</button></form>",
        )
    }

    page("POST", "/profile") { call, p ->
        val name = call.body.optString("name").trim()
        if (name.isEmpty()) return@page p.html("My profile", alert("Enter your name."), 422)
        p.account.name = name
        p.account.address = call.body.optString("address").trim()
        redirect("/profile")
    }

    // The account's support conversations; each opens in the app.
    page("GET", "/help/chat") { call, p ->
        val shopId = call.query["shop_id"]
        p.html(
            "Support",
            conversations.values.filter { it.account === p.account && (shopId == null || it.shopId == shopId) }.sortedBy { it.id }
                .joinToString("") { "<a href=\"/__ANDROID_SUPPORT_CONVERSATION__:${it.id}\">${esc(it.subject)}</a>" } +
                "<form method=\"post\" action=\"/help/chat\"><input type=\"hidden\" name=\"shop_id\" value=\"${esc(shopId.orEmpty())}\">" +
                "<input name=\"subject\" required><textarea name=\"message\" required></textarea><button type=\"submit\">Start</button></form>",
        )
    }

    page("POST", "/help/chat") { call, p ->
        val subject = call.body.optString("subject").trim()
        val message = call.body.optString("message").trim()
        if (subject.isEmpty() || message.isEmpty()) return@page p.html("Support", alert("Enter a subject and a message."), 422)
        val conversation = BackendStub.Conversation(newId().toInt(), p.account, call.body.optString("shop_id").ifBlank { null }, subject)
        conversation.messages += BackendStub.Message(newId().toInt(), false, message, now())
        conversations[conversation.id] = conversation
        redirect("/__ANDROID_SUPPORT_CONVERSATION__:${conversation.id}")
    }
}
