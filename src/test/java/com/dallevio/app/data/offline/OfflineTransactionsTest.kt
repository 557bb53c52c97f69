/*
 * Tests the offline transaction path for business users: the entitlement policy that decides
 * whether a sale or payment may be queued, the encrypted store that keeps snapshots and the queue,
 * and the sync that replays queued items once a connection returns. Two of the tests sign an owner
 * in on BackendStub, which sets the token and scope used by every later call, then fetch the
 * entitlement snapshot through BusinessOfflineOperationalService. Transactions reach the queue
 * through BusinessHybridOfflineSubmitBridge, the same way the page script sends them.
 * BusinessOfflineSyncCoordinator and WorkManager schedule the sync.
 */
package com.dallevio.app.data.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dallevio.app.data.local.SecureSessionStore
import com.dallevio.app.data.remote.AuthApiClient
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.data.repository.AuthRepository
import com.dallevio.app.setOnline
import com.dallevio.app.ui.business.BusinessHybridOfflineSubmitBridge
import com.dallevio.stubs.BackendStub
import com.dallevio.stubs.BusinessShop
import com.dallevio.stubs.FakeAndroidKeyStore
import com.dallevio.stubs.addCustomer
import com.dallevio.stubs.addShop
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineTransactionsTest {
    private val backend = BackendStub().start()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val client = MyShopApiClient(backend.baseUrl)
    /**
     * Both are lateinit and set only by signedInOwnerShop, so reading them in a test that has not
     * called it throws UninitializedPropertyAccessException.
     */
    private lateinit var token: String
    private lateinit var scope: String

    init {
        FakeAndroidKeyStore.install()
    }

    @After
    fun tearDown() {
        backend.stop()
        // Clears the WorkManager instance that initializeTestWorkManager installed, so the next
        // test does not inherit its jobs.
        WorkManagerImpl.setDelegate(null)
    }

    private fun service() = BusinessOfflineOperationalService(context, client)

    /**
     * Logs in through the real repository so a stored session exists; the user id becomes the
     * scope that keys all offline data in these tests.
     */
    private suspend fun signedInOwnerShop(): BusinessShop {
        val owner = backend.addAccount("business", "01711111111", "secret1", "Rahim")
        val session = AuthRepository(AuthApiClient(backend.baseUrl), SecureSessionStore(context))
            .login("01711111111", "business", "secret1").getOrThrow()
        token = session.token
        scope = session.user.userId
        return backend.addShop(owner, "Rahim Store")
    }

    /**
     * Path to the transaction feature inside a snapshot, where its enabled flag, used count and
     * period are kept.
     */
    private fun transaction(snapshot: JSONObject) =
        snapshot.getJSONObject("entitlements").getJSONObject("features").getJSONObject("transaction")

    /** Submits the form the way the page script does: with the nonce the bridge injected into the page. */
    private fun submit(shopId: String, path: String, values: JSONObject, fixedCustomer: String? = null): JSONObject {
        // A fixed customer means the payment page; without one the form is a sale.
        val kind = if (fixedCustomer != null) "payment" else "sale"
        val bridge = BusinessHybridOfflineSubmitBridge(context, client, scope, shopId, false, fixedCustomer != null, fixedCustomer)
        val page = WebView(context)
        bridge.injectForTransactionPage(page, backend.baseUrl + path, Uri.parse(backend.baseUrl))
        // Injecting evaluates a script that declares bridgeNonce; the quoted value is pulled from
        // the last evaluated JavaScript, and queueTransaction needs it to accept the request.
        val nonce = Regex("var bridgeNonce = \"([^\"]+)\"").find(shadowOf(page).lastEvaluatedJavascript)!!.groupValues[1]
        val request = JSONObject().put("kind", kind).put("shop_id", shopId).put("page_path", path)
            .put("client_transaction_id", "android-hybrid-$kind-${UUID.randomUUID()}").put("values", values)
        // The bridge answers with JSON text, which holds at least ok, or a message when the
        // transaction is refused.
        return JSONObject(bridge.queueTransaction(kind, request.toString(), nonce))
    }

    @Test
    fun entitlementRefusesEachReason_paymentsSkipOnlyTheSaleLimit() = runBlocking {
        val shop = signedInOwnerShop()
        // Refreshing stores the fetched snapshot in the cache, and cachedSnapshot reads that
        // stored copy back.
        service().refreshSnapshot(token, scope, shop.shopId).getOrThrow()
        val fetched = service().cachedSnapshot(scope, shop.shopId)!!
        val now = System.currentTimeMillis()
        // Each call copies the fetched snapshot through toString, so one case's change never leaks
        // into the next; it returns the refusal message, or null when validate passes.
        fun refusal(isSale: Boolean, pending: Int = 0, change: (JSONObject) -> Unit): String? {
            val snapshot = JSONObject(fetched.toString()).also(change)
            return runCatching { OfflineTransactionEntitlementPolicy.validate(snapshot, shop.shopId, now, pending, isSale) }
                .exceptionOrNull()?.message
        }
        val stamp = OfflineTransactionEntitlementPolicy.CACHE_TIMESTAMP_FIELD
        // Each pair breaks one field. The stamp is tried both 1 ms past MAX_AGE_MS and one minute
        // in the future, and both get the same age message.
        val refusals = listOf<Pair<String, (JSONObject) -> Unit>>(
            "older than 72 hours" to { it.put(stamp, now - OfflineTransactionEntitlementPolicy.MAX_AGE_MS - 1) },
            "older than 72 hours" to { it.put(stamp, now + 60_000) },
            "snapshot is invalid" to { it.put("business_user_id", 0) },
            "does not belong to this active Shop" to { it.getJSONObject("shop").put("shop_id", "S0") },
            "plan data is missing" to { it.getJSONObject("entitlements").put("plan_code", "") },
            "current subscription state" to { it.getJSONObject("entitlements").put("lifecycle_state", "expired") },
            "not available for the current plan" to { transaction(it).put("enabled", false) },
            "period is outdated" to { transaction(it).put("period_start", "2020-01-01").put("period_end", "2020-01-31") },
        )
        for ((reason, change) in refusals) {
            // Every reason is checked for a sale and for a payment, so none of these refusals
            // depends on the kind.
            for (isSale in listOf(true, false)) assertTrue(reason, refusal(isSale, change = change).orEmpty().contains(reason))
        }
        // A missing snapshot is refused with its own message.
        val unavailable = runCatching { OfflineTransactionEntitlementPolicy.validate(null as JSONObject?, shop.shopId, now, 0, false) }
        assertTrue(unavailable.exceptionOrNull()!!.message!!.contains("unavailable"))

        // The unchanged snapshot is accepted for a sale.
        assertNull(refusal(isSale = true) {})
        val limitReached = "Monthly transaction limit reached. Your current plan allows 50 sales per month."
        // The fetched snapshot allows 50 sales, as the message shows. 50 used is refused, and 49
        // used plus 1 pending is refused too, because pending items count: 49 + 1 = 50.
        assertEquals(limitReached, refusal(isSale = true) { transaction(it).put("used", 50) })
        assertEquals(limitReached, refusal(isSale = true, pending = 1) { transaction(it).put("used", 49) })
        // Payments are not held to the sale limit, even when it is reached.
        assertNull(refusal(isSale = false) { transaction(it).put("used", 50) })
    }

    @Test
    fun storeKeepsTheQueueEncryptedAcrossInstances() {
        val store = EncryptedOfflineOperationalStore(context)
        // A queued sale for user U1 in shop S1, with a plain JSON form body and a fixed createdAt
        // of 5.
        val record = OfflineTransactionRecord("sale-1", "U1", "S1", "sale", "/sales", "{}", "New Sale", 12.5, "Karim", createdAt = 5L)
        store.putSnapshot("U1", "S1", JSONObject().put("schema_version", 1))
        assertTrue(store.enqueueTransaction(record))
        // A second record with the same client transaction id is refused, even under another user
        // scope, and nothing is stored for that scope.
        assertFalse(store.enqueueTransaction(record.copy(userScope = "U2")))
        store.updateTransaction("U1", "S1", "sale-1", "failed", "Declined.")

        val reopened = EncryptedOfflineOperationalStore(context)
        // A new instance reads only what was persisted. updatedAt is zeroed before comparing, so
        // only the fields the test set are checked.
        assertEquals(record.copy(status = "failed", lastError = "Declined."), reopened.getTransactions("U1").single().copy(updatedAt = 0L))
        assertEquals(1, reopened.getSnapshot("U1", "S1")!!.getInt("schema_version"))
        assertEquals(OfflineQueueCounts(failed = 1), reopened.queueCounts("U1"))
        assertTrue(reopened.getTransactions("U2").isEmpty())
        // The persisted blob must not contain the customer name in plain text.
        val stored = context.getSharedPreferences("myshop_offline_operational", Context.MODE_PRIVATE).getString("encrypted_state", null)!!
        assertFalse(stored.contains("Karim"))
    }

    @Test
    fun queuedSaleAndPaymentSyncLater_replayIsConflict_refusalFails_noNetworkKeepsThemPending() = runBlocking {
        // The synchronous executor runs enqueued work on the calling thread, so its results are
        // visible right after each call.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val shop = signedInOwnerShop()
        val buyer = backend.addCustomer(shop.shopId, "Karim", "01811111111")
        // This customer starts with 80 due, which the payments below draw from.
        val debtor = backend.addCustomer(shop.shopId, "Jamal", "01822222222").apply { due = 80.0 }
        service().refreshSnapshot(token, scope, shop.shopId).getOrThrow()
        // The device is offline before the coordinator starts, so every submission is queued
        // instead of sent.
        setOnline(false)
        BusinessOfflineSyncCoordinator.start(context, client, token, scope)

        val sale = submit(
            shop.shopId,
            "/shops/${shop.shopId}/sales/create",
            JSONObject().put("customer_id", buyer.customerId).put("sale_amount", "100").put("received_amount", "30"),
        )
        val paymentPath = "/shops/${shop.shopId}/customers/${debtor.customerId}/payments/create"
        // Two payments of 50 each against the 80 due.
        val payments = List(2) { submit(shop.shopId, paymentPath, JSONObject().put("received_amount", "50"), debtor.customerId) }
        assertEquals(listOf(true, true, true), (listOf(sale) + payments).map { it.optBoolean("ok") })
        val service = service()
        service.syncCurrentUser(token, scope)
        // A sync attempted while offline leaves all three items pending.
        assertEquals(OfflineQueueCounts(pending = 3), service.queueCounts(scope))

        setOnline(true)
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        // Delivers onAvailable to every registered network callback, in the way a reconnect would.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        val work = WorkManager.getInstance(context)
        // The unique work names are a prefix followed by the user scope.
        fun states(name: String) = work.getWorkInfosForUniqueWork(name + scope).get().map { it.state }
        val syncJobs = work.getWorkInfosByTag(BusinessOfflineSyncWorker::class.java.name).get()
        // The periodic, the immediate (kept once for the three saves) and the reconnect job.
        assertEquals(List(3) { WorkInfo.State.ENQUEUED }, syncJobs.map { it.state })
        service.syncCurrentUser(token, scope)
        // The second payment is more than the 30 still due once the first is recorded.
        val store = EncryptedOfflineOperationalStore(context)
        assertEquals(listOf("synced", "synced", "failed"), store.getTransactions(scope).map { it.status })
        // The sale leaves 100 - 30 = 70 due; the first payment leaves 80 - 50 = 30.
        assertEquals(70.0, buyer.due, 0.001)
        assertEquals(30.0, debtor.due, 0.001)
        // The cached snapshot now reports one used, matching the one synced sale; the synced
        // payment is not counted.
        assertEquals(1, transaction(service.cachedSnapshot(scope, shop.shopId)!!).getInt("used"))

        // The answer to the sale was lost, so it is sent again: the server has it already.
        val saleId = sale.getString("client_transaction_id")
        // Marking the sale pending again makes the next sync resend the same client transaction
        // id.
        store.updateTransaction(scope, shop.shopId, saleId, "pending")
        service.syncCurrentUser(token, scope)
        assertEquals("conflict", store.getTransactions(scope).single { it.clientTransactionId == saleId }.status)
        // The server still holds one sale, so the resend did not record it twice.
        assertEquals(1, shop.transactions.count { it.kind == "sale" })

        // Stopping the coordinator cancels both the periodic and the immediate unique work for
        // this scope.
        BusinessOfflineSyncCoordinator.stop()
        val cancelled = listOf(WorkInfo.State.CANCELLED)
        assertEquals(cancelled, states("myshop-business-offline-sync::"))
        assertEquals(cancelled, states("myshop-business-offline-sync-now-v2::"))
    }
}
