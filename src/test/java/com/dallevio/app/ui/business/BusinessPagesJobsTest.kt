/*
 * Robolectric tests that run the business app's jobs end to end: MainActivity is launched over a
 * stored business session, Compose semantics drive its native screens, and a BackendStub serves
 * both the JSON API and the web pages. For web-backed screens the test plays the browser's part.
 * page() checks the URL the WebView loaded and, on its first call, replays the bootstrap to get
 * the session cookie. html() and post() then fetch pages and send forms with that cookie. follow()
 * hands links and redirects to the app's web client, to see whether the app takes them. The cookie
 * is shared state, so each test must call page() before html() or post(). Every test ends by
 * checking the stub's records, not just the screen.
 */
package com.dallevio.app.ui.business

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dallevio.app.MainActivity
import com.dallevio.app.data.local.LanguagePreference
import com.dallevio.app.data.local.SecureSessionStore
import com.dallevio.app.data.remote.AuthApiClient
import com.dallevio.app.data.repository.AuthRepository
import com.dallevio.stubs.BackendStub
import com.dallevio.stubs.FakeAndroidKeyStore
import com.dallevio.stubs.OrderRequest
import com.dallevio.stubs.ShopTransaction
import com.dallevio.stubs.addCustomer
import com.dallevio.stubs.addShop
import com.dallevio.stubs.businessPages
import com.dallevio.stubs.customerSide
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The business jobs B5 and B8-B15, each run from MainActivity with a business session against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BusinessPagesJobsTest {
    // The rule's default effect dispatcher is unconfined: the app's code after a withContext(Dispatchers.IO) would go on,
    // and recompose, on the IO thread, racing the main thread's layout. Queued here, effects run on the main thread.
    private val effects = StandardTestDispatcher()

    /**
     * The rule creates no activity; ActivityScenario launches MainActivity in start(), and the
     * rule only finds its composition and runs its effects on the queued dispatcher.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effects)

    /**
     * JUnit builds a new instance for each test, so every test gets its own running stub with an
     * empty set of accounts and shops.
     */
    private val stub = BackendStub().start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The business owner whose mobile number and password "secret1" start() logs in with; the
     * tests read their results back from this object.
     */
    private val owner = stub.addAccount("business", "01711111111", "secret1", "Rahim")
    private val shop = stub.addShop(owner, "Rahim Store")
    /**
     * Path prefix of every web page of the shop, such as "$s/customers".
     */
    private val s = "/shops/${shop.shopId}"
    private var app: ActivityScenario<MainActivity>? = null
    /**
     * Null until the first page() call stores the web session cookie. http()'s default headers
     * read it with !!, so html() or post() before page() throw.
     */
    private var cookie: String? = null

    init {
        // Tests share one JVM, so init writes the whole environment each app part reads, and
        // stop() undoes the parts that would leak.
        FakeAndroidKeyStore.install()
        System.setProperty("myshop.baseUrl", stub.baseUrl)
        LanguagePreference.load(context)
        LanguagePreference.save(context, false)
        // With a SynchronousExecutor, work the app enqueues runs at once on the enqueuing thread,
        // so no test waits for background jobs.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun stop() {
        // Order matters: the activity closes first, then the queued effects drain, so no coroutine
        // still calls the stub after it has stopped.
        app?.close()
        effects.scheduler.advanceUntilIdle()
        stub.stop()
        System.clearProperty("myshop.baseUrl")
        // Clears the WorkManager instance installed in init, so the next test's init can install a
        // fresh one.
        WorkManagerImpl.setDelegate(null)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Matches substrings, so a message counts as shown inside longer text; the wait fails the test
     * after ten seconds.
     */
    private fun shows(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) {
        // The wait needs an exact match. onNodeWithText then demands exactly one node, so a label
        // shown twice fails the tap.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // Runs the click semantics action directly rather than a touch, so the node need not be on
        // screen or have a size.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The bottom bar's item [label]. */
    private fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
        .performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The label alone could also match a button or heading; adding the set-text action narrows it
     * to the field. The new value replaces the field's whole content.
     */
    private fun type(label: String, value: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

    /** A returning owner: the session stored at an earlier login opens the business app. */
    private fun start() {
        // Runs the real login against the stub, which stores the session before launch; getOrThrow
        // fails the test if the login fails.
        runBlocking { AuthRepository(AuthApiClient(stub.baseUrl), SecureSessionStore(context)).login(owner.mobile, "business", "secret1").getOrThrow() }
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    /** The shop's dashboard, picked from the switcher. */
    private fun openShop() {
        // Logging in lands on the owner's overview, not a shop, so the shop is picked through the
        // switcher before "Today's Sales" can appear.
        start()
        tap("Switch Shop")
        tap("Rahim Store")
        shows("Today's Sales")
    }

    /** The one WebView the app shows now. */
    private fun webView(): WebView {
        // Waits for composition first, so an AndroidView that was just added is in the view tree.
        compose.waitForIdle()
        var views = emptyList<WebView>()
        // Walks the window's views one level at a time; takeIf ends the sequence at the first
        // level without children. single() fails on zero or several WebViews.
        app!!.onActivity { activity ->
            views = generateSequence(listOf<View>(activity.window.decorView)) { level ->
                level.flatMap { (it as? ViewGroup)?.children.orEmpty() }.takeIf { it.isNotEmpty() }
            }.flatten().filterIsInstance<WebView>().toList()
        }
        return views.single()
    }

    /**
     * A main-frame GET request for the web client. A tapped link has a gesture and no redirect
     * flag; a server redirect is the reverse.
     */
    private fun request(url: String, redirect: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(stub.baseUrl + url)
        override fun isForMainFrame() = true
        override fun isRedirect() = redirect
        override fun hasGesture() = !redirect
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A link or redirect of the page handed to the app's web client: true when the app takes it, false when it stays in the page. */
    private fun follow(link: String, redirect: Boolean = false) = webView().let { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, request(link, redirect)) }

    /**
     * Sends requests through the app's own http helper, not the WebView, with the session cookie
     * as the default header.
     */
    private fun http(path: String, form: String? = null, headers: Map<String, String> = mapOf("Cookie" to cookie!!)) =
        com.dallevio.app.http(stub.baseUrl + path, headers, form)

    /** The page at [path] as the web session sees it. */
    private fun html(path: String) = http(path).inputStream.reader().readText()

    /** The page's form posted as the browser would; returns where the stand-in sends the page next. */
    private fun post(path: String, form: String): String = http(path, form).run {
        // Every form the stub accepts answers with a redirect, so any other status fails here
        // rather than as a later missing page.
        assertEquals(302, responseCode)
        getHeaderField("Location")
    }

    /**
     * Asserts the app shows the web page [path] with the owner's session: the first page opens the web session with the
     * token (the bootstrap, whose redirect goes back to the app's client), later ones reuse it.
     */
    private fun page(path: String) {
        // Example: the first call finds the bootstrap URL loaded with "Authorization: Bearer
        // <token>". The token must belong to the owner, and the cookie keeps only "name=value"
        // before the first ';'. The app must take the bootstrap's redirect, and then the WebView
        // must show [path].
        val shadow = shadowOf(webView())
        if (cookie == null) {
            assertEquals("${stub.baseUrl}/native/session/bootstrap", shadow.lastLoadedUrl)
            val bootstrap = http("/native/session/bootstrap", headers = shadow.lastAdditionalHttpHeaders)
            assertSame(owner, stub.tokens[shadow.lastAdditionalHttpHeaders["Authorization"]!!.removePrefix("Bearer ")])
            cookie = bootstrap.getHeaderField("Set-Cookie").substringBefore(';')
            assertTrue(follow(bootstrap.getHeaderField("Location"), redirect = true))
        }
        // Later calls only compare the URL, since the cookie stays valid for the whole test.
        assertEquals(stub.baseUrl + path, shadow.lastLoadedUrl)
    }

    @Test
    fun b15_toolsShowTheShopsQr_itsMetadata_andDownloadIt() {
        openShop()
        tab("Tools")
        shows(shop.qrToken)
        tap("Download QR")
        shows("QR saved to Downloads as shop-${shop.shopId}-qr.svg")
        // Exactly one row was inserted through the ContentResolver, and it went to the Downloads
        // collection under the file name the message shows.
        val saved = shadowOf(context.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("shop-${shop.shopId}-qr.svg", saved.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
    }

    @Test
    fun b5_customers_createFromTheDashboard_listDetailEditHistory_connectByScannedQrAndByTypedToken() {
        // Karim's sale of 120 is seeded before launch, so his purchase history has a row to show
        // after the rename below.
        val karim = stub.addCustomer(shop.shopId, "Karim", "01811111111")
        shop.transactions += ShopTransaction("", "sale", karim, 120.0, stub.now())
        openShop()
        tap("Add Customer")
        // The return=dashboard parameter tells the app where to go after the form. Following the
        // stub's redirect to the new customer's page brings back the dashboard, and the Location
        // names Jamal's new id.
        page("$s/customers/create?_android_customer_return=dashboard")
        val created = post("$s/customers", "name=Jamal&mobile=01822222222")
        assertTrue(follow(created, redirect = true))
        shows("Today's Sales")
        assertEquals("$s/customers/${shop.customers.single { it.name == "Jamal" }.customerId}", created)

        tab("Customers")
        page("$s/customers")
        assertTrue(html("$s/customers").contains("Jamal"))
        // From the list, the create command opens the form with return=customers. The redirect
        // after posting goes back to the list. The wait makes sure the form's screen has closed
        // before the next round starts.
        for ((name, mobile) in listOf("Mina" to "01855555555", "Sumon" to "01866666666")) {
            assertTrue(follow("/__ANDROID_CUSTOMER_CREATE__:${shop.shopId}"))
            page("$s/customers/create?_android_customer_return=customers")
            shows("Add Customer")
            assertTrue(follow(post("$s/customers", "name=$name&mobile=$mobile"), redirect = true))
            page("$s/customers")
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Add Customer").fetchSemanticsNodes().isEmpty() }
        }
        // A plain customer link stays in the WebView, and editing posts straight to the stub. The
        // rename shows in the history Karim already had, as "sale Karim Uddin 120.0".
        assertFalse(follow("$s/customers/${karim.customerId}"))
        post("$s/customers/${karim.customerId}/edit-display", "name=Karim+Uddin")
        assertTrue(html("$s/customers/${karim.customerId}?view=purchases").contains("sale Karim Uddin 120.0"))

        val nasima = stub.addAccount("customer", "01833333333", "secret1", "Nasima")
        assertTrue(follow("/__ANDROID_CUSTOMER_QR_SCAN__:${shop.shopId}"))
        shows("Scan Customer QR")
        // The scanner must open over the customers page, not in place of it, so its top-left
        // corner is checked to lie inside the page's bounds.
        val scanner = compose.onNodeWithText("Scan Customer QR").assertIsDisplayed().fetchSemanticsNode().boundsInWindow
        // The page's place: the view that holds the WebView (Robolectric's WebView itself stays 0x0).
        val page = (webView().parent as View).let { view -> IntArray(2).also(view::getLocationInWindow).let { Rect(it[0], it[1], it[0] + view.width, it[1] + view.height) } }
        assertTrue("$scanner over $page", page.contains(scanner.left.toInt(), scanner.top.toInt()))
        // The scanner's handler must be set while it shows; the test calls it with Nasima's token
        // as a camera read would.
        customerQrScanHandler!!(nasima.qrToken)
        shows("Customer connected: Nasima")
        tap("Done")

        val rina = stub.addAccount("customer", "01844444444", "secret1", "Rina")
        tab("Tools")
        tap("Connect manually")
        type("Customer QR code", rina.qrToken)
        tap("Connect")
        // Nothing on screen confirms the manual connect, so the test waits on the stub's record
        // instead.
        compose.waitUntil(10_000) { shop.customers.any { it.name == "Rina" } }
        page("$s/customers")
        // Customers keep the order in which they joined: one seeded, three created in pages, one
        // scanned and one typed.
        assertEquals(listOf("Karim Uddin", "Jamal", "Mina", "Sumon", "Nasima", "Rina"), shop.customers.map { it.name })
    }

    @Test
    fun b8_aSaleAndAPaymentCorrectedOnTheCustomersCorrectionPage() {
        // The due starts at 70, the sale of 100 less the payment of 30.
        val karim = stub.addCustomer(shop.shopId, "Karim", "01811111111").apply { due = 70.0 }
        shop.transactions += listOf(ShopTransaction("", "sale", karim, 100.0, stub.now()), ShopTransaction("", "payment", karim, 30.0, stub.now()))
        openShop()
        tab("Customers")
        page("$s/customers")
        assertFalse(follow("$s/customers/${karim.customerId}/correction"))
        // The sale is corrected to 80 and the payment to 50, so the due becomes 80 − 50 = 30. The
        // correction page lists the sale's old and new amounts with the reason.
        post("$s/customers/${karim.customerId}/correction", "transaction_id=0&corrected_amount=80&reason=Typed+wrong")
        post("$s/customers/${karim.customerId}/correction", "transaction_id=1&corrected_amount=50&reason=Paid+more")
        assertEquals(listOf(80.0, 50.0), shop.transactions.map { it.amount })
        assertEquals(30.0, karim.due, 0.001)
        assertTrue(html("$s/customers/${karim.customerId}/correction").contains("sale 100.0 to 80.0: Typed wrong"))
    }

    @Test
    fun b9_anOrderRequestListedEditedAcceptedAndCompleted() {
        val karim = stub.addCustomer(shop.shopId, "Karim", "01811111111")
        // The order is put on the customer side of the stub, so the business app sees it only
        // through the pending list.
        val order = OrderRequest(stub.newId(), shop, karim, "2 kg rice", "", stub.now()).also { stub.customerSide.orderRequests += it }
        openShop()
        tab("Order Request")
        page("$s/order-requests")
        assertTrue(html("$s/order-requests/pending").contains("Karim: 2 kg rice"))
        assertFalse(follow("$s/order-requests/${order.id}/edit"))
        post("$s/order-requests/${order.id}", "order_details=3+kg+rice")
        // Accepting sends the page to the fulfillment list. Completing then keeps the edited
        // details, so the result reads "3 kg rice completed".
        assertEquals("$s/order-requests/fulfillment", post("$s/order-requests/${order.id}/accept", ""))
        post("$s/order-requests/${order.id}/complete", "")
        assertEquals("3 kg rice completed", "${order.details} ${order.status}")
    }

    @Test
    fun b10_theReportMenuOpensTheSalesReport() {
        // A sale with no customer is listed as "Walk-in" in the sales report.
        shop.transactions += ShopTransaction("", "sale", null, 150.0, stub.now())
        openShop()
        tap("All Reports")
        tap("Sales Report")
        page("$s/reports/sales")
        assertTrue(html("$s/reports/sales").contains("sale Walk-in 150.0"))
    }

    @Test
    fun b11_notificationsCountedListedReadOneThenAll() {
        stub.notify(owner, "order_request", "Rice order", "Karim sent an order request.", shop.shopId)
        stub.notify(owner, "order_request", "Oil order", "Jamal sent an order request.", shop.shopId)
        openShop()
        // The More entry carries the unread count of the two notices. Opening one marks it read,
        // and "Mark all read" clears the rest in the stub too.
        tap("More (2 unread)")
        tap("Notifications")
        shows("Unread: 2")
        tap("Rice order")
        shows("Unread: 1")
        tap("Mark all read")
        shows("Unread: 0")
        assertTrue(stub.notices.all { it.read })
    }

    @Test
    fun b12_helpPage_thenASupportConversationStartedThereAndAnsweredInTheApp() {
        openShop()
        tab("More")
        tap("Help")
        // Help opens as a fresh page for the shop; the chat link stays in the page, and the form
        // starts a conversation on the stub.
        page("/help?shop_id=${shop.shopId}&_android_help_fresh=1")
        assertFalse(follow("/help/chat?shop_id=${shop.shopId}"))
        val started = post("/help/chat", "shop_id=${shop.shopId}&subject=Printer&message=The+printer+is+offline.")
        val conversation = stub.conversations.values.single()
        // The reply is added before the redirect is followed, so the native conversation screen
        // loads both messages at once.
        stub.supportReply(conversation.id, "Restart it, please.")
        assertTrue(follow(started, redirect = true))
        shows("The printer is offline.")
        // The message list is lazy; scrolling to the second item composes the reply so it can be
        // found.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        shows("Restart it, please.")
        type("Message", "It works now.")
        tap("Send")
        // The sent message reaches the stub after the tap returns, so the test waits for the third
        // message.
        compose.waitUntil(10_000) { conversation.messages.size == 3 }
        assertEquals(listOf("The printer is offline.", "Restart it, please.", "It works now."), conversation.messages.map { it.body })
    }

    @Test
    fun b13_ownerProfileAndPassword_thenTheShopsProfile() {
        // Stays on the owner's overview, so the Profile tab edits the owner's account; the shop's
        // profile is reached later through the switcher.
        start()
        tab("More")
        tap("Profile")
        shows("Save Profile")
        // Empty profile fields must not be shown as the word "null".
        assertTrue(compose.onAllNodesWithText("null").fetchSemanticsNodes().isEmpty())
        type("Name", "Rahim Uddin")
        type("Address", "Dhaka")
        tap("Save Profile")
        shows("Profile updated successfully.")
        type("Current Password", "secret1")
        type("New Password", "secret2")
        type("Confirm Password", "secret2")
        tap("Change Password")
        shows("Password updated successfully.")
        tab("Home")
        tap("Switch Shop")
        tap("Rahim Store")
        tap("Profile")
        shows("Shop name")
        type("Shop name", "Rahim Super Store")
        tap("Save")
        shows("Profile updated successfully.")
        assertEquals("Rahim Uddin Dhaka Rahim Super Store", "${owner.name} ${owner.address} ${shop.name}")
        // The stored hash now matches the new password, so the change reached the stub and not
        // only the screen.
        assertTrue(stub.matches("secret2", owner.passwordHash))
    }

    @Test
    fun b14_aRenewalIsRecordedPending_theShopStaysOnItsPlan() {
        openShop()
        tap("Subscription")
        page("$s/subscription/renew")
        // Submitting the renewal leads back to the renew page, which lists it as waiting for
        // verification. The shop's plan code stays "free" until an admin confirms it.
        assertEquals("$s/subscription/renew", post("$s/subscription/renew", "billing_code=30_days&payment_method=bkash&payment_reference=TRX123"))
        assertTrue(html("$s/subscription/renew").contains("BASIC 30_days bkash TRX123: waiting for Admin verification"))
        assertEquals("TRX123", stub.businessPages.renewals.single().reference)
        assertEquals("free", shop.planCode)
    }
}
