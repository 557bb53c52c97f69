/*
 * Tests three helpers of the Tools, Notifications and Support screens against a BackendStub, with
 * a token registered for the shop owner. The scanned customer QR connect is checked for unknown,
 * first and repeated tokens. The two notification reloads are checked for the unread count they
 * leave. Sending a support message is checked for reloading the conversation and clearing the
 * field. Each helper takes the screen's MutableState holders, and the tests read their results
 * there and in the stub.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.stubs.BackendStub
import com.dallevio.stubs.addShop
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BusinessToolsNotificationsSupportTest {
    private val stub = BackendStub().start()
    private val client = MyShopApiClient(stub.baseUrl)
    private val owner = stub.addAccount("business", "01711111111", "secret1", "Rahim")
    private val shop = stub.addShop(owner, "Rahim Store")
    /**
     * The token is registered straight in the stub's map, so the tests need no login.
     */
    private val token = stub.newToken().also { stub.tokens[it] = owner }

    @After
    fun stop() {
        stub.stop()
        // State written off the UI schedules Compose's apply-notifications on the main looper: run it
        // before Robolectric resets the looper, or the dispatcher never posts again in this JVM.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun scannedCustomerQr_connectsOnce_unknownAndRepeatedTokensShowTheServersError() = runBlocking {
        val customer = stub.addAccount("customer", "01822222222", "secret1", "Karim")
        val scanResult = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        val pending = mutableStateOf(false)
        // Builds the connect action and runs it at once.
        suspend fun scan(text: String, qrOnly: Boolean) =
            BusinessToolsCustomerQrConnect(text, client, token, shop.shopId, false, qrOnly, scanResult, error, pending)()

        // The server's refusal lands in error, and scanResult stays null.
        scan("MYSHOP-C-unknown", qrOnly = false)
        assertNull(scanResult.value)
        assertEquals("This customer QR is not valid.", error.value)

        scan(customer.qrToken, qrOnly = true)
        assertEquals("Customer connected: Karim", scanResult.value)
        assertNull(error.value)
        assertTrue(pending.value)
        assertEquals(listOf("Karim"), shop.customers.map { it.name })

        // A repeated scan shows the server's message in scanResult rather than in error, and the
        // stub adds no second customer.
        scan(customer.qrToken, qrOnly = true)
        assertEquals("This customer is already connected to this shop.", scanResult.value)
        assertEquals(1, shop.customers.size)
    }

    @Test
    fun readOneThenReadAll_reloadTheListAndItsUnreadCount() = runBlocking {
        stub.notify(owner, "order_request", "New order request", "Karim asked for rice.", shop.shopId)
        // The order notice and the support reply leave two unread items.
        stub.conversations[7] = BackendStub.Conversation(7, owner, shop.shopId, "Printer")
        stub.supportReply(7, "We are looking into it.")
        val loading = mutableStateOf(false)
        val unread = mutableStateOf(0)
        val items = mutableStateOf(listOf<JSONObject>())
        val error = mutableStateOf("")

        load(this, loading, client, token, "", unread, items, false, error)
        assertEquals(2, unread.value)
        val order = items.value.single { it.optString("type") == "order_request" }

        // Marking one notice read reloads the list, so both the count and the item's is_read flag
        // come from the stub.
        markNotificationReadAndReload(this, loading, client, token, order, "", unread, items, false, error)
        assertEquals(1, unread.value)
        assertTrue(items.value.single { it.optInt("id") == order.optInt("id") }.optBoolean("is_read"))

        reloadNotificationsAfterReadAll(this, loading, client, token, "", unread, items, false, error)
        assertEquals(0, unread.value)
        assertEquals("", error.value)
    }

    @Test
    fun sentSupportMessage_reloadsTheConversationAndClearsTheField() {
        stub.conversations[8] = BackendStub.Conversation(8, owner, shop.shopId, "Printer")
        stub.supportReply(8, "How can we help?")
        val message = mutableStateOf("The printer is offline.")
        val conversation = mutableStateOf<JSONObject?>(null)
        val error = mutableStateOf("")
        val scrollRequest = mutableStateOf(0)

        // send launches in runBlocking's scope, which waits for it.
        runBlocking {
            // The conversation is reloaded after sending, so the owner's message follows the
            // support reply. The field is then cleared and the scroll request is raised once.
            send(this, message, mutableStateOf(false), client, token, 8, "shop", shop.shopId, mutableStateOf(false), mutableStateOf(false), error, conversation, LazyListState(), scrollRequest)
        }
        val messages = conversation.value!!.getJSONArray("messages")
        assertEquals(listOf("support", "business"), (0 until messages.length()).map { messages.getJSONObject(it).getString("sender") })
        assertEquals("The printer is offline.", messages.getJSONObject(1).getString("message"))
        assertEquals("", message.value)
        assertEquals(1, scrollRequest.value)
    }
}
