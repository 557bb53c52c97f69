/*
 * Runs each customer job from MainActivity through JobsHarness, with the customer account signed
 * in before every test. The account starts linked to one shop with a due of 50.0. Native screens
 * are checked by their on-screen text. Web-backed pages are checked in two steps: page confirms
 * the single web view loaded the expected URL, then the test fetches the same path from the stub
 * with the page's session cookie and inspects the HTML. follow hands a URL to the view's
 * WebViewClient and reports whether the app takes it; link asserts that it doesn't. page captures
 * the cookie on the first bootstrap load, so a test calls page before link or web.
 */
package com.dallevio.app.ui.customer

import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.dallevio.app.JobsHarness
import com.dallevio.app.MainActivity
import com.dallevio.app.http
import com.dallevio.stubs.Commission
import com.dallevio.stubs.ShopTransaction
import com.dallevio.stubs.addCustomer
import com.dallevio.stubs.addShop
import com.dallevio.stubs.customerLink
import com.dallevio.stubs.customerSide
import java.net.HttpURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The customer jobs (C1-C17), each run from MainActivity with a stored customer session against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class CustomerJobsTest : JobsHarness() {
    private val owner = stub.addAccount("business", "01711111111", "secret1", "Rahim")
    private val shop = stub.addShop(owner, "Rahim Store")
    private val me = stub.addAccount("customer", "01811111111", "secret1", "Karim")
    /**
     * The due of 50.0 shows on the dashboard, shop and due pages; c15 clears it so deactivation is
     * allowed.
     */
    private val record = stub.addCustomer(shop.shopId, "Karim", me.mobile).also { it.due = 50.0 }
    /**
     * Path prefix of the connected shop's customer pages.
     */
    private val s = "/customer/shops/${shop.shopId}"
    /**
     * Empty until page sees a bootstrap load, and sent as-is by web.
     */
    private var cookie = ""

    @Before
    fun start() = startSignedIn(me)

    /** A card of the More screen. */
    private fun more(card: String) {
        // Opens More, scrolls the scrollable container until the card is present, then taps it.
        tap("More")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(card))
        tap(card)
    }

    private fun activity(): MainActivity {
        // Filled inside the onActivity block; reading it fails if the block never ran.
        lateinit var activity: MainActivity
        app!!.onActivity { activity = it }
        return activity
    }

    /** [path] of the stand-in on the page's session; [form] posted when given. */
    private fun web(path: String, form: String? = null) = http(stub.baseUrl + path, mapOf("Cookie" to cookie), form)

    /**
     * HTTP error bodies come from errorStream, because HttpURLConnection's inputStream throws for
     * 4xx and 5xx responses.
     */
    private fun HttpURLConnection.text() = (if (responseCode < 400) inputStream else errorStream).reader().readText()

    /** The page shown: the app opened [path] with this account's session (its first page through the bootstrap); its HTML. */
    private fun page(path: String): String {
        val view = webViews().single()
        val shadow = shadowOf(view)
        // Only the first page goes through bootstrap. Its bearer token must map to this exact
        // account, and bootstrap returns the session cookie for later fetches.
        if (shadow.lastLoadedUrl.endsWith("/native/session/bootstrap")) {
            assertSame(me, stub.tokens[shadow.lastAdditionalHttpHeaders["Authorization"]?.removePrefix("Bearer ")])
            cookie = bootstrap(view)
        }
        // After any bootstrap redirect, the view must be on the expected path.
        assertEquals(stub.baseUrl + path, shadow.lastLoadedUrl)
        return web(path).text()
    }

    /** Hands a link of the page (or its redirect) to the app's web client; true when the app takes it. */
    private fun follow(path: String): Boolean {
        val view = webViews().single()
        // shouldOverrideUrlLoading returns true when the app takes the URL instead of the view
        // loading it.
        return shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request(stub.baseUrl + path))
    }

    /** A link the app leaves to the page: it loads in the view; its HTML. */
    private fun link(path: String): String {
        // The path is the failure message, so a wrongly intercepted link is named in the report.
        assertFalse(path, follow(path))
        return web(path).text()
    }

    @Test
    fun c1_dashboardShowsTheShopsAndTheDue() {
        shows("Customer Dashboard")
        val html = page("/customer/dashboard")
        // The dashboard HTML sums the seeded state: one shop and the record's due.
        assertTrue(html, html.contains("Shops 1") && html.contains("Total due 50.0"))
    }

    @Test
    fun c2_shopsListsTheConnectedShop() {
        tap("My Shops")
        val html = page("/customer/shops")
        assertTrue(html, html.contains("Rahim Store") && html.contains("active") && html.contains("Due 50.0"))
    }

    @Test
    fun c3c4_shopDetail_thenItsPurchasesAndTransactions() {
        // Adds one sale and one payment for the record, so purchases and transactions list
        // different rows.
        shop.transactions += ShopTransaction("t1", "sale", record, 120.0, stub.now())
        shop.transactions += ShopTransaction("t2", "payment", record, 70.0, stub.now())
        tap("My Shops")
        // The shops list links to the shop's detail page, which the view loads itself.
        assertTrue(page("/customer/shops").contains("href=\"$s\""))
        assertTrue(link(s).contains("Due 50.0"))
        // Purchases list sales only; the payment row must be absent.
        assertTrue(link("$s/purchases").let { it.contains("sale Karim 120.0") && !it.contains("payment") })
        assertTrue(link("$s/transactions").contains("payment Karim 70.0"))
    }

    @Test
    fun c5_notificationsReadOneAndReadAll() {
        val first = stub.notify(me, "due_reminder", "Due reminder", "Please pay 50.", shop.shopId)
        val second = stub.notify(me, "shop_message", "New stock", "Rice is in.", shop.shopId)
        more("Notifications")
        // The title carries the unread count.
        shows("Notifications (2)")
        tap("Due reminder")
        tap("OK")
        // Confirming one notification marks only it read, and the count drops to 1.
        shows("Notifications (1)")
        assertTrue(first.read && !second.read)
        tap("Read all")
        // After Read all, waits until the second notice is read and no title with a count in
        // brackets remains.
        compose.waitUntil(10_000) { second.read && compose.onAllNodesWithText("Notifications (", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun c6_orderRequestIsSent_aPausedShopIsAskedToResume_anotherShopIsChosen() {
        more("Order Request")
        shows("Send request")
        type("Order details", "2 kg rice")
        tap("Send request")
        // Waits on the stub because the send is asynchronous.
        compose.waitUntil(10_000) { stub.customerSide.orderRequests.isNotEmpty() }
        shows("Order request sent. ID: ${stub.customerSide.orderRequests.single().id}")
        stub.customerSide.pausedOrderShops += shop.shopId
        // Reopening the screen makes it reload and see the pause.
        more("Order Request")
        shows("Ask the shop to resume order requests")
        tap("Ask the shop to resume order requests")
        shows("Your request has been sent to the shop owner.")
        assertTrue(stub.notices.any { it.account === owner && it.type == "order_request_resume" })
        // A second shop linked to the same customer mobile gives the shop chooser another choice.
        val other = stub.addShop(stub.addAccount("business", "01722222222", "secret1", "Jamal"), "Jamal Store")
        stub.addCustomer(other.shopId, "Karim", me.mobile)
        more("Order Request")
        shows("Ask the shop to resume order requests")
        // Tapping the current shop's name opens the choice, and choosing the unpaused Jamal Store
        // brings back Send request.
        tap("Rahim Store")
        tap("Jamal Store")
        shows("Send request")
        type("Order details", "1 L oil")
        tap("Send request")
        compose.waitUntil(10_000) { stub.customerSide.orderRequests.size == 2 }
        // The second request goes to the chosen shop, and that shop's owner is notified.
        assertSame(other, stub.customerSide.orderRequests.last().shop)
        assertTrue(stub.notices.any { it.account === other.owner && it.type == "order_request" })
    }

    @Test
    fun c7_myQrShowsTheTokenAndLink_downloadsAndShares() {
        more("My QR")
        shows("register?ref=${me.userId}")
        // The QR page HTML passed to loadDataWithBaseURL contains the account's QR token.
        assertTrue(shadowOf(webViews().single()).lastLoadDataWithBaseURL.data.contains(me.qrToken))
        tap("Download")
        shows("QR saved to Downloads.")
        tap("Share")
        // Share starts a chooser whose wrapped intent's text ends with the referral link.
        val share = shadowOf(activity()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("ref=${me.userId}"))
    }

    @Test
    fun c8_aScannedShopQrConnectsTheShop() {
        val other = stub.addShop(stub.addAccount("business", "01722222222", "secret1", "Selim"), "Selim Store")
        tap("Scan QR")
        // The token is typed into the screen's only text field, as a scan result would arrive.
        compose.onNode(hasSetTextAction()).performTextReplacement(other.qrToken)
        tap("Connect")
        shows("Selim Store is now in your shops.")
        assertTrue(other.customers.any { it.mobile == me.mobile })
        tap("My Shops")
        // The newly connected shop also appears on the web shops list.
        assertTrue(page("/customer/shops").contains("Selim Store"))
    }

    @Test
    fun c9_dueListsTheShopsOwed() {
        more("My Due")
        // The due page lists the shop's link followed by the amount owed.
        assertTrue(page("/customer/due").contains("Rahim Store</a> 50.0"))
    }

    @Test
    fun c10_referralShowsTheAccountsLink() {
        more("Referral Program")
        assertTrue(page("/customer/referral-program").contains("/register?ref=${me.userId}"))
    }

    @Test
    fun c11_affiliateShowsReferredShopsAndCommissionHistory() {
        stub.customerSide.commissions += Commission(me, shop, 150.0, stub.now())
        more("My Commission")
        assertTrue(page("/customer/affiliate").contains("Earned 150.0"))
        assertTrue(link("/customer/affiliate/shops").contains("<p>Rahim Store</p>"))
        assertTrue(link("/customer/affiliate/commission-history").contains("Rahim Store 150.0"))
    }

    @Test
    fun c12_withdrawalBelowTheMinimumIsRefused_aValidOneIsPendingInTheHistory() {
        stub.customerSide.commissions += Commission(me, shop, 150.0, stub.now())
        more("My Commission")
        page("/customer/affiliate")
        assertTrue(link("/customer/commission/withdraw").contains("Available 150.0"))
        // An amount of 50 is below the minimum; the refusal comes back in the response body.
        assertTrue(web("/customer/commission/withdraw", "amount=50&account=01811111111").text().contains("The minimum withdrawal is"))
        // A valid amount redirects to the history page instead of rendering a page.
        assertEquals("/customer/commission/withdraw/history", web("/customer/commission/withdraw", "amount=120&account=01811111111").getHeaderField("Location"))
        // The new withdrawal is listed as pending with its amount and account.
        assertTrue(link("/customer/commission/withdraw/history").contains("120.0 01811111111 pending"))
    }

    @Test
    fun c13_profileIsShownAndEdited() {
        more("My Profile")
        assertTrue(page("/profile").contains("value=\"Karim\""))
        // The profile form post answers with a 302 and updates the stub's account.
        assertEquals(302, web("/profile", "name=Karim+Uddin&address=Dhaka").responseCode)
        assertEquals("Karim Uddin", me.name)
        assertEquals("Dhaka", me.address)
    }

    @Test
    fun c14_shopDisplayEdit() {
        tap("My Shops")
        page("/customer/shops")
        // The edit link is taken by the app and opens its native screen.
        assertTrue(follow("$s/edit"))
        shows("Save changes")
        type("Your shop name", "Rahim Bhai")
        type("Your shop address", "Mirpur")
        tap("Save changes")
        shows("Shop display information updated.")
        assertEquals("Rahim Bhai", stub.customerLink(record).displayName)
        assertEquals("Mirpur", stub.customerLink(record).displayAddress)
    }

    @Test
    fun c15_shopConnectionMadeInactiveThenActive() {
        record.due = 0.0
        tap("My Shops")
        page("/customer/shops")
        // The status link is also taken by the app, which shows the native status screen.
        assertTrue(follow("$s/status"))
        shows("Make Inactive")
        tap("Make Inactive")
        shows("Shop connection is now inactive.")
        assertEquals("deactivated", stub.customerLink(record).status)
        tap("Reactivate Shop")
        shows("Shop connection is active again.")
        assertEquals("active", stub.customerLink(record).status)
    }

    @Test
    fun c16_helpAndASupportChatStartedInThePageContinuesInTheApp() {
        more("Help")
        assertTrue(page("/help").contains("Chat with support"))
        tap("Support")
        page("/help/chat")
        // An empty shop_id starts a chat that is not tied to a shop.
        val started = web("/help/chat", "shop_id=&subject=Wrong+due&message=My+due+is+wrong.")
        // The redirect after starting the chat is handed to the app, which continues the
        // conversation natively.
        assertTrue(follow(started.getHeaderField("Location")))
        shows("My due is wrong.")
        type("Write a message", "It shows 50.")
        tap("Send")
        shows("It shows 50.")
        // Both messages are in the stub's only conversation, in sending order.
        assertEquals(listOf("My due is wrong.", "It shows 50."), stub.conversations.values.single().messages.map { it.body })
    }

    @Test
    fun c17_moreOpensHowToUse_andLogsOut() {
        more("How to Use This App")
        tap("Connect Shops & QR Scanner")
        // A how-to entry starts an outside activity for the video link instead of loading it in
        // the view.
        assertEquals("youtube.com", shadowOf(activity()).nextStartedActivity.data?.host)
        // The only token is the signed-in session's.
        val token = stub.tokens.keys.single()
        more("Logout")
        shows("Welcome Back")
        // Logout must also revoke the token on the backend, which is awaited here.
        compose.waitUntil(10_000) { stub.tokens[token] == null }
    }
}
