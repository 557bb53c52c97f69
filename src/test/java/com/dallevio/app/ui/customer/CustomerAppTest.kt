/*
 * Drives single customer Compose screens, the QR scan handler and the web-command router against a
 * BackendStub that serves HTTP under Robolectric. Each test instance starts its own stub, seeded
 * with a business owner, the owner's shop, and a customer account linked to that shop through a
 * customer record and a registered token; stopBackend stops it afterwards. A screen is made to
 * reload either by bumping round inside key(...) or by swapping a state-held client/token pair.
 * This lets a test change stub state, or point the screen at an address where nothing listens, and
 * watch the screen react. Results are checked both on screen and in the stub's recorded requests,
 * notices and links.
 */
package com.dallevio.app.ui.customer

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.core.model.AuthUser
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.stubs.BackendStub
import com.dallevio.stubs.addCustomer
import com.dallevio.stubs.addShop
import com.dallevio.stubs.customerLink
import com.dallevio.stubs.customerSide
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerAppTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Started as the instance is built, so each test gets a fresh backend.
     */
    private val stub = BackendStub().start()
    private val owner = stub.addAccount("business", "01711111111", "secret1", "Rahim")
    private val shop = stub.addShop(owner, "Rahim Store")
    private val me = stub.addAccount("customer", "01811111111", "secret1", "Karim")
    /**
     * Links the customer's mobile to the shop; tests change this record's due.
     */
    private val record = stub.addCustomer(shop.shopId, "Karim", me.mobile)
    /**
     * A token mapped to the customer account in stub.tokens, so requests made with it act as that
     * customer.
     */
    private val token = stub.newToken().also { stub.tokens[it] = me }
    private val client = MyShopApiClient(stub.baseUrl)
    /** A backend address where nothing listens, as during a network drop. */
    private val unreachable = MyShopApiClient(ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" })
    /**
     * Bumping this changes the key around a screen, which disposes and recreates it and reruns its
     * loads.
     */
    private var round by mutableStateOf(0)

    @After
    fun stopBackend() = stub.stop()

    /**
     * Waits up to 5 s for any node with exactly this text, failing on timeout.
     */
    private fun waitFor(text: String) = compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun orderRequestGoesOutWhileTheShopTakesThemElseTheShopIsAskedToResume() {
        compose.setContent { key(round) { CustomerOrderRequestScreen(client, token, {}) } }
        waitFor("Send request")
        compose.onNodeWithText("Order details").performTextInput("2 kg rice")
        compose.onNodeWithText("Send request").performScrollTo().performClick()
        // Waits on the stub rather than the UI because the send completes asynchronously.
        compose.waitUntil(5000) { stub.customerSide.orderRequests.isNotEmpty() }
        val order = stub.customerSide.orderRequests.single()
        waitFor("Order request sent. ID: ${order.id}")
        assertEquals("2 kg rice", order.details)
        // The owner gets exactly one order_request notice, whose order_id equals the new request's
        // id.
        assertEquals(order.id.toInt(), stub.notices.single { it.account === owner && it.type == "order_request" }.data.getInt("order_id"))

        // Pausing the shop in the stub has no effect until the remount below makes the screen
        // reload.
        stub.customerSide.pausedOrderShops += shop.shopId
        round++
        waitFor("Ask the shop to resume order requests")
        compose.onNodeWithText("Send request").assertDoesNotExist()
        compose.onNodeWithText("Ask the shop to resume order requests").performScrollTo().performClick()
        waitFor("Your request has been sent to the shop owner.")
        // After asking, the screen shows "Request already sent".
        compose.onNodeWithText("Request already sent").assertExists()
        assertTrue(stub.notices.any { it.account === owner && it.type == "order_request_resume" })
    }

    @Test
    fun orderRequestWithNoShopsOrAFailedShopLoadSaysSoInsteadOfLoading() {
        val newcomer = stub.addAccount("customer", "01911111111", "secret1", "Jamal")
        // The newcomer has no connected shops. Replacing this pair re-keys the screen, so it loads
        // again with the new client and token.
        var screen by mutableStateOf(client to stub.newToken().also { stub.tokens[it] = newcomer })
        compose.setContent { key(screen) { CustomerOrderRequestScreen(screen.first, screen.second, {}) } }
        // With no approved shops, the screen says so instead of staying in a loading state.
        waitFor("Select an approved shop before sending an order request.")
        // The shop load now fails, and the screen shows the connection error's text.
        screen = unreachable to token
        waitFor("Connection refused")
    }

    @Test
    fun notificationsShowARefusalOrAFailedFetch_andComeBackWhenAReloadSucceeds() {
        stub.notify(me, "shop_message", "New stock", "Rice is in.", shop.shopId)
        // "expired" is not in stub.tokens, so the backend refuses it. This screen is not keyed, so
        // it must react to changed arguments by itself.
        var screen by mutableStateOf(client to "expired")
        compose.setContent { CustomerNotificationsScreen(screen.first, screen.second, {}) }
        waitFor("Unauthenticated.")
        screen = unreachable to token
        waitFor("Connection refused")
        screen = client to token
        // Advancing the main clock by 15 s lets a time-driven reload run against the working
        // client and token.
        compose.mainClock.advanceTimeBy(15_000)
        waitFor("New stock")
    }

    @Test
    fun shopDisplayEditsSurviveTheScreensRecreation() {
        // Emulates saving instance state and recreating the content from it.
        val restoration = StateRestorationTester(compose)
        restoration.setContent { CustomerShopEditDisplayScreen(client, token, shop.shopId, {}) }
        waitFor("Save changes")
        compose.onNodeWithText("Your shop name").performTextReplacement("Rahim Bhai")
        // The edited name must survive recreation rather than be reloaded from the backend's
        // value.
        restoration.emulateSavedInstanceStateRestore()
        waitFor("Save changes")
        compose.onNodeWithText("Rahim Bhai").assertExists()
    }

    @Test
    fun aConnectionWithADueStaysActiveAndOneWithoutIsMadeInactiveAndActiveAgain() {
        // A due of 50.0 makes the backend refuse deactivation.
        record.due = 50.0
        compose.setContent { key(round) { CustomerShopStatusScreen(client, token, shop.shopId, {}) } }
        waitFor("This Shop is an active connection.")
        compose.onNodeWithText("Make Inactive").performClick()
        waitFor("A shop with a due of 50.0 cannot be made inactive.")
        // The refusal leaves the stub's link active.
        assertEquals("active", stub.customerLink(record).status)

        // With the due cleared, the remount reloads the status so that deactivation is allowed.
        record.due = 0.0
        round++
        waitFor("Make Inactive")
        compose.onNodeWithText("Make Inactive").performClick()
        waitFor("Shop connection is now inactive.")
        assertEquals("deactivated", stub.customerLink(record).status)
        compose.onNodeWithText("Reactivate Shop").performClick()
        waitFor("Shop connection is active again.")
        assertEquals("active", stub.customerLink(record).status)
    }

    @Test
    fun aScanConnectsTheShopAFailureReopensTheGateAndAResultAfterDisposeIsDropped() {
        val newcomer = stub.addAccount("customer", "01911111111", "secret1", "Jamal")
        // A session for a customer who is not yet linked to the shop, used by the handler's
        // connection.
        val session = AuthSession(stub.newToken().also { stub.tokens[it] = newcomer }, user = AuthUser(newcomer.userId, newcomer.mobile, "customer"))
        val disposed = AtomicBoolean(false)
        val gate = AtomicBoolean(false)
        val inFlight = mutableStateOf(true)
        val error = mutableStateOf<String?>(null)
        val success = mutableStateOf<String?>(null)
        // Runs one scan to completion on the test thread; the state holders below receive its
        // outcome.
        fun scan(value: String) = runBlocking {
            CustomerQrScanHandler(disposed, gate, CustomerShopQrConnection(session, stub.baseUrl), value, false, inFlight, error, success).run()
        }

        // An unknown token sets the error, sets the gate back to true and clears inFlight.
        scan("MYSHOP-S-unknown")
        assertEquals("Invalid MyShop Shop QR code.", error.value)
        assertTrue(gate.get())
        assertFalse(inFlight.value)

        // The gate is reset first so the check after the valid scan shows that success leaves it
        // false.
        gate.set(false)
        scan(shop.qrToken)
        assertEquals("Rahim Store is now in your shops.", success.value)
        assertNull(error.value)
        assertFalse(gate.get())
        // The newcomer is now among the shop's customers in the stub.
        assertTrue(shop.customers.any { it.mobile == newcomer.mobile })

        // With disposed set, the scan's result is dropped: inFlight stays true, and error and gate
        // are untouched.
        disposed.set(true)
        inFlight.value = true
        scan("MYSHOP-S-unknown")
        assertTrue(inFlight.value)
        assertNull(error.value)
        assertFalse(gate.get())
    }

    @Test
    fun webCommandsOpenTheirNativeScreensAndLeaveOtherPagesToTheView() {
        // Starts on the support screen of "S1", which the conversation command carries forward.
        val target = mutableStateOf<CustomerTarget>(CustomerTarget.Support("S1"))
        // The command's number becomes the conversation id, and the current Support target's id
        // "S1" is kept.
        assertTrue(handleCustomerWebCommand(target, "__ANDROID_SUPPORT_CONVERSATION__:7"))
        assertEquals(CustomerTarget.SupportConversation(7, "S1"), target.value)
        // Back from a conversation returns to the same Support target.
        assertTrue(handleCustomerWebCommand(target, "__ANDROID_BACK__"))
        assertEquals(CustomerTarget.Support("S1"), target.value)
        // Each command or path opens its screen; the edit path yields the shop id taken from the
        // path.
        listOf(
            "__ANDROID_CUSTOMER_ADD_SHOP_QR__" to CustomerTarget.QrScanner,
            "/customer/order-request" to CustomerTarget.OrderRequest,
            "/customer/qr" to CustomerTarget.Tools,
            "/notifications" to CustomerTarget.Notifications,
            "/customer/shops/S1/edit" to CustomerTarget.ShopEdit("S1"),
            "/customer/dashboard" to CustomerTarget.Dashboard,
        ).forEach { (command, opened) ->
            assertTrue(command, handleCustomerWebCommand(target, command))
            assertEquals(opened, target.value)
        }
        // The loop ended on Dashboard, and the same path is now not taken, so the view keeps it.
        assertFalse(handleCustomerWebCommand(target, "/customer/dashboard"))
        // A shop detail path is left to the view.
        assertFalse(handleCustomerWebCommand(target, "/customer/shops/S1"))
        assertFalse(handleCustomerWebCommand(target, "__ANDROID_UNKNOWN__"))
        // Commands that are not taken leave the target unchanged.
        assertEquals(CustomerTarget.Dashboard, target.value)
    }
}
