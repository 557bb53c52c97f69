/*
 * Tests AuthenticatedMyShopWebView against a BackendStub. mount composes it for the business
 * owner's session, and webView finds the single WebView in the activity's view tree. bootstrap
 * replays the view's session-bootstrap request over HTTP, hands the redirect back to the
 * WebViewClient and returns the session cookie. Tests then call the view's client and
 * chrome-client callbacks directly. routed records every target passed to
 * onNativeDashboardRequested, in order, and expired counts onSessionExpired calls. Setting shown
 * false and back with remount disposes and recreates the view, and changing path changes the page
 * it opens.
 */
package com.dallevio.app.ui.web

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.children
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.core.model.AuthUser
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.http
import com.dallevio.app.ui.business.BusinessHybridOfflineSubmitBridge
import com.dallevio.stubs.BackendStub
import com.dallevio.stubs.FakeAndroidKeyStore
import com.dallevio.stubs.addCustomer
import com.dallevio.stubs.addShop
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class AuthenticatedWebPageTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val stub = BackendStub().start()
    private val owner = stub.addAccount("business", "01711111111", "secret1", "Rahim")
    private val shop = stub.addShop(owner, "Rahim Store")
    /**
     * A customer record of the shop whose detail pages the mount callback declines.
     */
    private val karim = stub.addCustomer(shop.shopId, "Karim", "01811111111")
    /**
     * The token is registered as the owner's, so the bootstrap request authenticates as that
     * business account.
     */
    private val session = AuthSession(stub.newToken().also { stub.tokens[it] = owner }, user = AuthUser(owner.userId, owner.mobile, "business"))
    private val s = "/shops/${shop.shopId}"
    private val routed = mutableListOf<String>()
    private var expired = 0
    /**
     * False removes the composable, so the WebView is disposed.
     */
    private var shown by mutableStateOf(true)
    /**
     * The page the view opens after bootstrap; a test sets it before mount.
     */
    private var path by mutableStateOf("$s/customers")

    /** Records every script, where the plain shadow keeps only the last. */
    @Implements(WebView::class)
    class ScriptRecordingWebView : ShadowWebView() {
        // Scripts go into a companion list shared by every instance and test, so a test clears it
        // before reading.
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            super.evaluateJavascript(script, callback)
        }

        companion object {
            val scripts = mutableListOf<String>()
        }
    }

    @After
    fun stopBackend() = stub.stop()

    /**
     * The callback records each target and reports it taken unless it is a customer detail page or
     * contains UNKNOWN.
     */
    private fun mount(bridge: BusinessHybridOfflineSubmitBridge? = null): WebView {
        compose.setContent {
            if (shown) {
                AuthenticatedMyShopWebView(
                    session, stub.baseUrl, path, onSessionExpired = { expired++ },
                    onNativeDashboardRequested = { target -> routed += target; !target.contains("/customers/") && !target.contains("UNKNOWN") },
                    languageBangla = true, offlineTransactionBridge = bridge,
                )
            }
        }
        return webView()
    }

    private fun webView(): WebView {
        compose.waitForIdle()
        // Walks the view tree level by level, using the children of each level's ViewGroups until
        // a level is empty; exactly one WebView must exist.
        return generateSequence(listOf<View>(compose.activity.window.decorView)) { level ->
            level.flatMap { (it as? ViewGroup)?.children.orEmpty() }.takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<WebView>().single()
    }

    private fun remount(): WebView {
        // Waiting for idle with shown false lets the old view be disposed before it is shown
        // again; without it both changes could land in one recomposition and nothing would be
        // recreated.
        shown = false
        compose.waitForIdle()
        shown = true
        return webView()
    }

    /**
     * A fake request. Redirects report no gesture, and other requests report one, as a tapped link
     * would.
     */
    private fun request(url: String, method: String = "GET", redirect: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = redirect
        override fun hasGesture() = !redirect
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Sends the bootstrap request the view made to the stand-in and hands its redirect to the client; returns the cookie. */
    private fun bootstrap(view: WebView): String {
        val shadow = shadowOf(view)
        // Replays the request with the view's own headers, including Authorization and locale.
        val reply = http(shadow.lastLoadedUrl, shadow.lastAdditionalHttpHeaders)
        assertEquals(302, reply.responseCode)
        // The app must take the redirect and load the page itself.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(view, request(stub.baseUrl + reply.getHeaderField("Location"), redirect = true)))
        // Keeps only the name=value part of the cookie, dropping its attributes.
        return reply.getHeaderField("Set-Cookie").substringBefore(';')
    }

    /**
     * A bodiless response with only the status code, used to drive the error callbacks.
     */
    private fun status(code: Int) = WebResourceResponse("text/html", "utf-8", code, "Status", emptyMap(), null)

    @Test
    fun bootstrapOpensTheSessionAndShowsThePage_sameAccountReuses_expiryEndsItOnce() {
        val view = mount()
        val shadow = shadowOf(view)
        assertEquals("${stub.baseUrl}/native/session/bootstrap", shadow.lastLoadedUrl)
        assertEquals("Bearer ${session.token}", shadow.lastAdditionalHttpHeaders["Authorization"])
        // languageBangla=true makes the view send the "bn" locale header.
        assertEquals("bn", shadow.lastAdditionalHttpHeaders["X-MyShop-Locale"])

        val cookie = bootstrap(view)
        // After the redirect, the view loads the requested path and still sends the locale.
        assertEquals("${stub.baseUrl}$s/customers", shadow.lastLoadedUrl)
        assertEquals("bn", shadow.lastAdditionalHttpHeaders["X-MyShop-Locale"])
        // The bootstrap cookie is enough to fetch the page with its customer list.
        val page = http(shadow.lastLoadedUrl, shadow.lastAdditionalHttpHeaders + ("Cookie" to cookie))
        assertEquals(200, page.responseCode)
        assertTrue(page.inputStream.reader().readText().let { it.contains("myshop-server-customer-list") && it.contains("Karim") })

        // A remount for the same account destroys the old view and goes straight to the page
        // without a new bootstrap.
        val reused = remount()
        assertTrue(shadow.wasDestroyCalled())
        assertEquals("${stub.baseUrl}$s/customers", shadowOf(reused).lastLoadedUrl)

        val client = shadowOf(reused).webViewClient
        // Two 401 errors on the page end the session only once.
        repeat(2) { client.onReceivedHttpError(reused, request(shadowOf(reused).lastLoadedUrl), status(401)) }
        assertEquals(1, expired)
        val fresh = remount()
        // After expiry, the next mount bootstraps again.
        assertEquals("${stub.baseUrl}/native/session/bootstrap", shadowOf(fresh).lastLoadedUrl)
        // Landing on the login page also counts as expiry, raising the count to 2.
        shadowOf(fresh).webViewClient.onPageFinished(fresh, "${stub.baseUrl}/login")
        assertEquals(2, expired)
    }

    @Test
    fun pageCommandsAndLinksGoToTheApp_consoleErrorsAreLoggedOnce() {
        val view = mount()
        val client = shadowOf(view).webViewClient
        bootstrap(view)

        val commands = listOf(
            "__ANDROID_BACK__", "__ANDROID_HELP_TOOLS__:${shop.shopId}:420", "__ANDROID_CUSTOMER_ADD_SHOP_QR__",
            "__ANDROID_CUSTOMER_QR_SCAN__:${shop.shopId}", "__ANDROID_TRANSACTION_OPEN__:sales:${karim.customerId}",
        )
        // Each command and plain app path is taken by the app. Each is turned into a URL by
        // stripping any leading slash and adding one.
        for (target in commands + listOf(s, "/dashboard")) {
            assertTrue(target, client.shouldOverrideUrlLoading(view, request(stub.baseUrl + "/" + target.removePrefix("/"))))
        }
        // A page the app leaves to the web loads there; a command it does not take never does.
        assertFalse(client.shouldOverrideUrlLoading(view, request("${stub.baseUrl}$s/customers/${karim.customerId}")))
        // The declined customer page (checked just above) is loaded by the view, while a command
        // is still taken even when the callback declines it.
        assertTrue(client.shouldOverrideUrlLoading(view, request("${stub.baseUrl}/__ANDROID_UNKNOWN__")))
        // Every target reached the callback, in order, including the two it declined.
        assertEquals(commands + listOf(s, "/dashboard", "$s/customers/${karim.customerId}", "__ANDROID_UNKNOWN__"), routed)
        // A link to another host is taken and opened outside with an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.org/terms")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(compose.activity).nextStartedActivity.action)

        ShadowLog.clear()
        val chrome = shadowOf(view).webChromeClient
        for (line in listOf(12, 12, 40)) {
            chrome.onConsoleMessage(ConsoleMessage("Uncaught SyntaxError: Unexpected token ','", "${stub.baseUrl}$s/customers", line, ConsoleMessage.MessageLevel.ERROR))
        }
        assertEquals(2, ShadowLog.getLogsForTag("MYSHOP_JS_DIAG_V1").count { it.type == Log.ERROR })
    }

    @Test
    fun customerFormReturnsToTheListInThePage_orToTheAppsDashboard() {
        // The return parameter tells the form to return to the customer list in the page.
        path = "$s/customers/create?_android_customer_return=customers"
        val view = mount()
        val cookie = bootstrap(view)
        val client = shadowOf(view).webViewClient

        // Creates the customer over HTTP as the page's form would.
        val created = http("${stub.baseUrl}$s/customers", mapOf("Cookie" to cookie), "name=Jamal&mobile=01822222222")
        assertEquals(302, created.responseCode)
        // The POST is not intercepted, so it goes to the network unchanged.
        assertNull(client.shouldInterceptRequest(view, request("${stub.baseUrl}$s/customers", "POST")))
        assertTrue(client.shouldOverrideUrlLoading(view, request(stub.baseUrl + created.getHeaderField("Location"), redirect = true)))
        assertEquals("${stub.baseUrl}$s/customers", shadowOf(view).lastLoadedUrl)
        // After the return redirect, the app loads the list and the view is left at alpha 0.
        assertEquals(0f, view.alpha)

        val invalid = http("${stub.baseUrl}$s/customers", mapOf("Cookie" to cookie), "name=Jamal&mobile=123")
        assertEquals(422, invalid.responseCode)
        client.onReceivedHttpError(view, request("${stub.baseUrl}$s/customers", "POST"), status(422))
        // A 422 from the form's POST brings the view back to full alpha, showing the form with its
        // errors.
        assertEquals(1f, view.alpha)

        // Switches the return to the dashboard; waiting for idle lets the already-mounted view
        // pick up the new path.
        path = "$s/customers/create?_android_customer_return=dashboard"
        compose.waitForIdle()
        // The redirect to the new customer's page is routed as the back-to-origin command with the
        // dashboard return and the shop id.
        assertTrue(client.shouldOverrideUrlLoading(view, request("${stub.baseUrl}$s/customers/${karim.customerId}", redirect = true)))
        assertEquals("__ANDROID_CUSTOMER_CREATE_BACK_TO_ORIGIN__:dashboard:${shop.shopId}", routed.last())
    }

    @Test
    @Config(shadows = [ScriptRecordingWebView::class])
    fun transactionPageGetsTheOfflineBridgeItsScriptCalls() {
        // Installed before the bridge is built.
        FakeAndroidKeyStore.install()
        val bridge = BusinessHybridOfflineSubmitBridge(
            compose.activity, MyShopApiClient(stub.baseUrl), owner.userId, shop.shopId, false, false, null,
        )
        path = "$s/sales/create"
        val view = mount(bridge)
        bootstrap(view)
        // The bridge is registered under its interface name after mounting.
        assertSame(bridge, shadowOf(view).getJavascriptInterface(BusinessHybridOfflineSubmitBridge.JS_INTERFACE_NAME))

        ScriptRecordingWebView.scripts.clear()
        // A customer list page gets no script carrying a nonce.
        shadowOf(view).webViewClient.onPageFinished(view, "${stub.baseUrl}$s/customers")
        assertTrue(ScriptRecordingWebView.scripts.none { it.contains("bridgeNonce") })
        shadowOf(view).webViewClient.onPageFinished(view, "${stub.baseUrl}$s/customers/${karim.customerId}")
        // A customer detail page gets its own runtime script.
        assertTrue(ScriptRecordingWebView.scripts.any { it.contains("__myshopCustomerProfileExactRuntimeV8") })
        shadowOf(view).webViewClient.onPageFinished(view, "${stub.baseUrl}$s/sales/create")
        // Only the sales page gets exactly one nonce script; the nonce is read out of its var
        // declaration.
        val script = ScriptRecordingWebView.scripts.single { it.contains("bridgeNonce") }
        val nonce = Regex("var bridgeNonce = \"([^\"]+)\"").find(script)!!.groupValues[1]

        // The call the page script makes on submit: refused without the injected nonce, checked with it.
        val request = JSONObject().put("kind", "sale").put("shop_id", shop.shopId).put("page_path", "$s/sales/create")
            .put("client_transaction_id", "android-hybrid-sale-${UUID.randomUUID()}")
            .put("values", JSONObject().put("customer_id", karim.customerId).put("received_amount", "10"))
        // The interface object as the page's script sees it.
        val page = shadowOf(view).getJavascriptInterface(BusinessHybridOfflineSubmitBridge.JS_INTERFACE_NAME) as BusinessHybridOfflineSubmitBridge
        // A wrong nonce is refused before the request is looked at.
        assertTrue(JSONObject(page.queueTransaction("sale", request.toString(), "forged")).optString("message").contains("authorization failed"))
        // The right nonce passes the check and reaches validation. The values have no sale amount,
        // so the request is refused and nothing is saved.
        assertEquals("Enter a valid Sale Amount. No transaction was saved.", JSONObject(page.queueTransaction("sale", request.toString(), nonce)).optString("message"))

        remount()
        // After a remount, the old view no longer exposes the bridge.
        assertNull(shadowOf(view).getJavascriptInterface(BusinessHybridOfflineSubmitBridge.JS_INTERFACE_NAME))
    }
}
