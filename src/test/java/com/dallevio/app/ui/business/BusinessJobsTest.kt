/*
 * Runs business-owner jobs end to end through MainActivity, using the JobsHarness helpers to tap,
 * type, wait for text and start signed in. Setup and checks read and change the stub's shops,
 * customers, calls and tokens directly. Compose screens are checked by their visible text. WebView
 * shop pages are driven by posting forms with the session cookie through http, then handing the
 * redirect to the page's WebViewClient. The offline job switches connectivity with setOnline and
 * runs the queued WorkManager sync by marking its constraints met.
 */
package com.dallevio.app.ui.business

import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dallevio.app.JobsHarness
import com.dallevio.app.data.local.LanguagePreference
import com.dallevio.app.data.offline.BusinessOfflineSyncWorker
import com.dallevio.app.data.offline.EncryptedOfflineOperationalStore
import com.dallevio.app.http
import com.dallevio.app.setOnline
import com.dallevio.app.ui.web.AuthenticatedWebPageTest.ScriptRecordingWebView
import com.dallevio.stubs.BusinessShop
import com.dallevio.stubs.addCustomer
import com.dallevio.stubs.addShop
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The business jobs B1-B4, B6, B7, B16, B17, O1 and O2, each run from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BusinessJobsTest : JobsHarness() {
    /**
     * Read fresh on each access: the first shop in the stub, in insertion order.
     */
    private val shop: BusinessShop get() = stub.shops.values.first()

    /** From the business dashboard, through My Shops, to the shop's dashboard. */
    private fun openShop(index: Int = 0) {
        tap("My Shops")
        // Waits until the most recently added shop's name is shown, so every Dashboard button is
        // there before one is picked by index.
        shows(stub.shops.values.last().name)
        // Button positions follow the stub's shop insertion order, which the next line relies on
        // to check the opened shop.
        compose.onAllNodesWithText("Dashboard")[index].performSemanticsAction(SemanticsActions.OnClick)
        shows("Shop: ${stub.shops.values.elementAt(index).shopId}")
    }

    @Test
    fun b1_dashboardShowsTheOwnersTotals() {
        val owner = stub.addAccount("business", "01711111111", "secret1", "Rahim")
        stub.addCustomer(stub.addShop(owner, "Rahim Store").shopId, "Karim", "01811111111").due = 80.0
        startSignedIn(owner)
        shows("Rahim Store · active")
        shows("৳ 80.00")
    }

    @Test
    fun b2_shopListOpensAShop_switchShopChangesIt() {
        // The new shop is second, so index 1 opens it, and switching then returns to the first
        // shop.
        stub.addShop(startAsOwner(), "Karim Traders")
        openShop(1)
        tap("Switch Shop")
        tap(shop.name)
        shows("Shop: ${shop.shopId}")
    }

    @Test
    fun b3_createShopOnAPaidPlan_thePaymentWaitsForVerification() {
        startAsOwner()
        tap("Create Shop")
        shows("Shop name *")
        type("Shop name *", "Karim Traders")
        type("Shop mobile *", "01722222222")
        type("Shop address *", "Dhaka")
        tap("12 Months")
        // Two nodes carry the text Create Shop; requiring the button role picks the one that
        // submits the form.
        compose.onNode(hasText("Create Shop") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
            .performSemanticsAction(SemanticsActions.OnClick)
        shows("Complete Shop Payment")
        tap("bKash")
        type("Transaction ID / Payment Reference", "TRX123")
        tap("Submit Payment for Verification")
        shows("Payment submitted for verification")
        // The last POST the stub received is the payment submission.
        val payment = stub.calls.last { it.method == "POST" }.body
        assertEquals(listOf("12_months", "bkash", "TRX123"), listOf("billing_code", "payment_method", "payment_reference").map(payment::getString))
        tap("Home")
        tap("Create Shop")
        shows("Status: Pending Admin Verification")
        // A paid shop is not created before the payment is verified, so the stub still holds a
        // single shop.
        assertEquals(1, stub.shops.size)
    }

    @Test
    fun b4_shopDashboardMakesTheShopActive_andCountsUnreadNotifications() {
        val owner = startAsOwner()
        stub.notify(owner, "order_request", "New order request", "Karim asked for rice.", shop.shopId)
        openShop()
        shows("More (1 unread)")
        // Changed on the stub directly, so the shop home reached through More then Home offers
        // Make Active.
        shop.status = "inactive"
        tap("More")
        tap("Home")
        tap("Make Active")
        shows("The shop is active now.")
        assertEquals("active", shop.status)
    }

    @Test
    fun b6b7_newSaleThenReceiveDue_areRecordedAndShownOnTheShopDashboard() {
        startAsOwner()
        val karim = stub.addCustomer(shop.shopId, "Karim", "01811111111")
        openShop()
        tap("New Sale")
        // Returns the session cookie, which the form posts below send outside the WebView.
        val cookie = dashboardLoaded()
        for ((path, form) in listOf("sales" to "customer_id=${karim.id}&sale_amount=100&received_amount=30", "payments" to "customer_id=${karim.customerId}&received_amount=50")) {
            if (path == "payments") tap("Receive Due Payment")
            val page = webViews().single()
            assertEquals("${stub.baseUrl}/shops/${shop.shopId}/$path/create", shadowOf(page).lastLoadedUrl)
            val saved = http("${stub.baseUrl}/shops/${shop.shopId}/$path", mapOf("Cookie" to cookie), form)
            // The stub answers the post with a redirect; its Location is fed to the WebViewClient
            // as the page's next navigation, which returns to the shop dashboard.
            shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, request(stub.baseUrl + saved.getHeaderField("Location")))
            shows("Today's Sales")
        }
        // 100 sold and 50 received later; the customer owes 100 - 30 - 50 = 20.
        shows("৳ 100.00")
        shows("৳ 50.00")
        shows("৳ 20.00")
        assertEquals(20.0, karim.due, 0.001)
    }

    /** The system runs the offline sync work waiting for a connection, as it does once one is there. */
    private fun runSyncWork() = WorkManager.getInstance(context).getWorkInfosByTag(BusinessOfflineSyncWorker::class.java.name).get()
        .filter { it.state == WorkInfo.State.ENQUEUED }
        .forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }

    @Test
    @Config(shadows = [ScriptRecordingWebView::class])
    fun o1o2_offlineSaleIsQueuedBehindTheEntitlementCheck_theBannerShowsIt_andItSyncsWhenTheConnectionReturns() {
        setOnline(true)
        val owner = startAsOwner()
        val karim = stub.addCustomer(shop.shopId, "Karim", "01811111111")
        // A limit of one sale means the second offline sale must be refused.
        shop.monthlySaleLimit = 1
        // The sync work fetches the entitlement snapshot; the test waits until it is cached for
        // the owner before going offline.
        runSyncWork()
        compose.waitUntil(10_000) { EncryptedOfflineOperationalStore(context).getSnapshot(owner.userId, shop.shopId) != null }
        openShop()
        setOnline(false)
        shows("Offline - using cached data")
        tap("New Sale")
        dashboardLoaded()
        val page = webViews().single()
        // Clearing the recorded scripts and replaying onPageFinished leaves just one script that
        // sets bridgeNonce.
        ScriptRecordingWebView.scripts.clear()
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
        val nonce = Regex("var bridgeNonce = \"([^\"]+)\"").find(ScriptRecordingWebView.scripts.single { it.contains("bridgeNonce") })!!.groupValues[1]
        // The bridge object the page registered under JS_INTERFACE_NAME, called the way page
        // script would call it.
        val bridge = shadowOf(page).getJavascriptInterface(BusinessHybridOfflineSubmitBridge.JS_INTERFACE_NAME) as BusinessHybridOfflineSubmitBridge
        val saves = List(2) {
            val sale = JSONObject().put("kind", "sale").put("shop_id", shop.shopId).put("page_path", "/shops/${shop.shopId}/sales/create")
                .put("client_transaction_id", "android-hybrid-sale-${UUID.randomUUID()}")
                .put("values", JSONObject().put("customer_id", karim.customerId).put("sale_amount", "100").put("received_amount", "30"))
            JSONObject(bridge.queueTransaction("sale", sale.toString(), nonce))
        }
        assertTrue(saves[0].getBoolean("ok"))
        // The first sale, still pending, already counts against the limit of one.
        assertEquals("Monthly transaction limit reached. Your current plan allows 1 sales per month.", saves[1].getString("message"))
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, request("${stub.baseUrl}/shops/${shop.shopId}"))
        shows("Pending: 1")
        // Nothing reaches the server while the device is offline.
        assertTrue(shop.transactions.isEmpty())

        // Renaming the shop on the server shows that the dashboard data is fetched again after the
        // sync.
        shop.name = "Rahim Super Store"
        setOnline(true)
        runSyncWork()
        shows("Recent transactions synced")
        shows("Rahim Super Store")
        // The synced sale leaves 100 - 30 = 70 due.
        assertEquals(70.0, karim.due, 0.001)
    }

    @Test
    fun b16_howToUseOpensATutorialVideo() {
        startAsOwner()
        openShop()
        tap("More")
        tap("How to Use")
        tap("Registration & Profile Setup")
        // Choosing a tutorial starts an activity whose data is the video address; the intent is
        // read from the application's started activities.
        assertEquals("https://youtube.com/shorts/uPaHTUf3f64?feature=share", shadowOf(RuntimeEnvironment.getApplication() as Application).nextStartedActivity.dataString)
    }

    @Test
    fun b17_moreMenuSwitchesTheLanguage_andLogsOut() {
        startAsOwner()
        tap("More")
        // After the switch the following texts are in Bangla.
        tap("EN | বাংলা")
        shows("আরও")
        assertTrue(LanguagePreference.isBangla)
        tap("Log out")
        shows("আবার স্বাগতম")
        // Logging out must remove every session token the stub held.
        assertTrue(stub.tokens.isEmpty())
    }
}
