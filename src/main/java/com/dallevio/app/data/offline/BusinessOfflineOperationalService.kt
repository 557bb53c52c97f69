/*
 * Keeps a per-user offline copy of Business data and a queue of sales and payments made without
 * connectivity, then replays that queue to the server. Refresh methods fetch the dashboard, Shop
 * lists and per-Shop snapshots through the API client and write them into the encrypted store,
 * keyed by user scope; the cached readers build customer lists for the sale and payment screens
 * from those snapshots. Queueing checks for duplicates and runs the entitlement policy against the
 * cached snapshot under a process-wide lock, saves the record, and asks the sync coordinator for
 * immediate work. syncCurrentUser is serialized by a process-wide mutex. It posts each pending
 * record in stored order, records each outcome as a status, and then refreshes the snapshots of
 * Shops that accepted a transaction.
 */
package com.dallevio.app.data.offline

import android.content.Context
import com.dallevio.app.data.local.SecureSessionStore
import com.dallevio.app.data.remote.MyShopApiClient
import java.io.IOException
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared by every service instance, so in one process a duplicate check and the enqueue that
 * follows cannot interleave with another queue call.
 */
private val offlineTransactionQueueLock = Any()
/**
 * Process-wide, so two sync runs, even from different service instances, never post the same queue
 * at the same time.
 */
private val offlineTransactionSyncMutex = Mutex()

class BusinessOfflineOperationalService(
    context: Context,
    private val client: MyShopApiClient,
) {
    private val appContext = context.applicationContext
    private val store = EncryptedOfflineOperationalStore(appContext)
    private val sessionStore = SecureSessionStore(appContext)

    // Holds the entitlement message from the latest rejected queueSale or queuePayment, and is
    // otherwise null. It is volatile because it is written on the IO dispatcher and read from the
    // callers' threads.
    @Volatile
    var lastQueueError: String? = null
        private set

    // A blank user id is treated as no session, so callers get null rather than an empty scope
    // key.
    fun currentUserScope(): String? {
        return sessionStore.readSession()?.user?.userId?.takeIf { it.isNotBlank() }
    }

    fun cachedSnapshot(userScope: String, shopId: String): JSONObject? {
        return store.getSnapshot(userScope, shopId)
    }

    fun cachedBusinessDashboard(userScope: String): JSONObject? {
        return store.getPageCache(userScope, PAGE_BUSINESS_DASHBOARD)
    }

    // Each status has its own cache entry; for example, status "active" is stored under
    // "business_shops:active".
    fun cachedBusinessShops(userScope: String, status: String): JSONObject? {
        return store.getPageCache(userScope, "$PAGE_BUSINESS_SHOPS:$status")
    }

    fun cacheBusinessDashboard(userScope: String, data: JSONObject) {
        store.putPageCache(userScope, PAGE_BUSINESS_DASHBOARD, data)
    }

    fun cacheBusinessShops(userScope: String, status: String, data: JSONObject) {
        store.putPageCache(userScope, "$PAGE_BUSINESS_SHOPS:$status", data)
    }

    fun queueCounts(userScope: String, shopId: String? = null): OfflineQueueCounts {
        return store.queueCounts(userScope, shopId)
    }

    // Checks the server identity through /api/v1/me before trusting the snapshot. Any thrown
    // error, including a transport failure rethrown by getOrThrow, becomes a failed Result.
    suspend fun refreshSnapshot(token: String, userScope: String, shopId: String): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val response = client.get(token, "/api/v1/business/shops/$shopId/offline-snapshot").getOrThrow()
            // A non-2xx response fails with the server's message when it has one, and otherwise
            // with a message that carries the status code, such as "(503)".
            if (response.statusCode !in 200..299) {
                val message = response.json()?.optString("message").takeUnless { it.isNullOrBlank() }
                    ?: "Offline Shop snapshot request failed (${response.statusCode})."
                throw IllegalArgumentException(message)
            }

            val data = response.json()?.optJSONObject("data")
                ?: throw IllegalStateException("Missing offline Shop snapshot.")
            val snapshot = data.optJSONObject("snapshot")
                ?: throw IllegalStateException("Missing offline Shop snapshot.")
            // Validation runs before anything is stored, so a snapshot for another account,
            // another Shop, an inactive Shop or an unknown schema never replaces the cached one.
            validateSnapshot(snapshot, resolveServerUserScope(token, userScope), shopId)
            // The fetch time is added to a copy, so the stored snapshot carries the stamp and the
            // returned snapshot does not.
            val stamped = JSONObject(snapshot.toString())
                .put("_myshop_offline_fetched_at_ms", System.currentTimeMillis())
            store.putSnapshot(userScope, shopId, stamped)
            snapshot
        }
    }

    // Uses the same error handling as refreshSnapshot but has no identity checks; the whole data
    // object is cached as returned.
    suspend fun refreshBusinessDashboard(token: String, userScope: String): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val response = client.get(token, "/api/v1/business/dashboard").getOrThrow()
            if (response.statusCode !in 200..299) {
                val message = response.json()?.optString("message").takeUnless { it.isNullOrBlank() }
                    ?: "Business dashboard request failed (${response.statusCode})."
                throw IllegalArgumentException(message)
            }

            val data = response.json()?.optJSONObject("data")
                ?: throw IllegalStateException("Missing business dashboard data.")
            cacheBusinessDashboard(userScope, data)
            data
        }
    }

    // The status goes into the query string as given, and the result is cached per status, so
    // different filters never overwrite each other.
    suspend fun refreshBusinessShops(token: String, userScope: String, status: String): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            val response = client.get(token, "/api/v1/business/shops?status=$status").getOrThrow()
            if (response.statusCode !in 200..299) {
                val message = response.json()?.optString("message").takeUnless { it.isNullOrBlank() }
                    ?: "Business Shop list request failed (${response.statusCode})."
                throw IllegalArgumentException(message)
            }

            val data = response.json()?.optJSONObject("data")
                ?: throw IllegalStateException("Missing business Shop list data.")
            cacheBusinessShops(userScope, status, data)
            data
        }
    }

    // Reads only the cached "active" list, so it returns nothing until refreshBusinessShops has
    // cached that status. Entries that are not objects, or that have a blank shop_id, are skipped.
    fun activeShopIdsFromCache(userScope: String): List<String> {
        val shops = cachedBusinessShops(userScope, "active")?.optJSONArray("shops") ?: return emptyList()
        val ids = mutableListOf<String>()
        for (index in 0 until shops.length()) {
            val shop = shops.optJSONObject(index)
            val shopId = shop?.optString("shop_id")?.takeIf { it.isNotBlank() } ?: continue
            ids.add(shopId)
        }
        return ids
    }

    // Builds the sale-screen customer rows from the cached snapshot and keeps only customers whose
    // relationship_status is "active". With no snapshot or no customers array, the list is empty.
    fun saleCustomers(userScope: String, shopId: String): List<JSONObject> {
        val snapshot = cachedSnapshot(userScope, shopId) ?: return emptyList()
        val customers = snapshot.optJSONArray("customers") ?: JSONArray()
        val result = mutableListOf<JSONObject>()
        for (index in 0 until customers.length()) {
            val customer = customers.optJSONObject(index) ?: continue
            if (customer.optString("relationship_status") != "active") continue
            result.add(
                JSONObject()
                    .put("id", customer.optInt("id", -1))
                    .put("customer_id", customer.optString("customer_id"))
                    .put("name", customer.optString("shop_display_name").ifBlank { customer.optString("name") })
                    .put("mobile", customer.optString("mobile"))
                    .put("address", customer.optString("shop_display_address").ifBlank { customer.optString("address") })
                    .put("outstanding", customer.optDouble("current_due", 0.0))
                    .put("status", customer.optString("status")),
            )
        }
        return result
    }

    // Works like saleCustomers but also drops customers with no positive current_due, so only
    // customers who can make a payment remain.
    fun paymentRows(userScope: String, shopId: String): List<JSONObject> {
        val snapshot = cachedSnapshot(userScope, shopId) ?: return emptyList()
        val customers = snapshot.optJSONArray("customers") ?: JSONArray()
        val result = mutableListOf<JSONObject>()
        for (index in 0 until customers.length()) {
            val customer = customers.optJSONObject(index) ?: continue
            val outstanding = customer.optDouble("current_due", 0.0)
            if (customer.optString("relationship_status") != "active" || outstanding <= 0.0) continue
            result.add(
                JSONObject()
                    .put(
                        "customer",
                        JSONObject()
                            .put("customer_id", customer.optString("customer_id"))
                            .put("name", customer.optString("shop_display_name").ifBlank { customer.optString("name") })
                            .put("mobile", customer.optString("mobile"))
                            .put("address", customer.optString("shop_display_address").ifBlank { customer.optString("address") })
                            .put("status", customer.optString("status")),
                    )
                    .put("outstanding", String.format(Locale.US, "%.2f", outstanding)),
            )
        }
        return result
    }

    // Returns true only when a new record was saved. The client transaction id is read from the
    // payload, so the caller has to put it there for the duplicate check to work (see
    // newClientTransactionId).
    suspend fun queueSale(
        userScope: String,
        shopId: String,
        payload: JSONObject,
        walkIn: Boolean,
        amount: Double,
        customerName: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // Cleared first, so a message left by an earlier attempt is never reported for this one.
        lastQueueError = null
        try {
        val clientTransactionId = payload.optString("client_transaction_id")
        val enqueued = queueTransactionWithEntitlement(
            userScope = userScope,
            shopId = shopId,
            record = OfflineTransactionRecord(
                clientTransactionId = clientTransactionId,
                userScope = userScope,
                shopId = shopId,
                kind = "sale",
                endpoint = "/api/v1/business/shops/${shopId}/sales",
                payloadJson = payload.toString(),
                title = if (walkIn) "Walk-in Sale" else "New Sale",
                amount = amount,
                customerName = customerName,
                createdAt = System.currentTimeMillis(),
            ),
            entitlementProtected = true,
        )
        enqueued
        } catch (exception: OfflineTransactionEntitlementException) {
            lastQueueError = exception.message
            false
        }
    }

    // Queues a due payment to one customer's payments endpoint, with entitlementProtected false;
    // payments are never included in the pending sale count.
    suspend fun queuePayment(
        userScope: String,
        shopId: String,
        customerId: String,
        payload: JSONObject,
        amount: Double,
        customerName: String,
    ): Boolean = withContext(Dispatchers.IO) {
        lastQueueError = null
        try {
        val clientTransactionId = payload.optString("client_transaction_id")
        queueTransactionWithEntitlement(
            userScope = userScope,
            shopId = shopId,
            record = OfflineTransactionRecord(
            clientTransactionId = clientTransactionId,
            userScope = userScope,
            shopId = shopId,
            kind = "payment",
            endpoint = "/api/v1/business/shops/${shopId}/customers/${customerId}/payments",
            payloadJson = payload.toString(),
            title = "Receive Due Payment",
            amount = amount,
            customerName = customerName,
            createdAt = System.currentTimeMillis(),
            ),
            entitlementProtected = false,
        )
        } catch (exception: OfflineTransactionEntitlementException) {
            lastQueueError = exception.message
            false
        }
    }

    // Runs inside the shared queue lock, so the duplicate check, the entitlement count and the
    // enqueue all see one consistent queue. A record whose client transaction id already exists
    // returns false before the policy runs.
    private fun queueTransactionWithEntitlement(
        userScope: String,
        shopId: String,
        record: OfflineTransactionRecord,
        entitlementProtected: Boolean,
    ): Boolean = synchronized(offlineTransactionQueueLock) {
        val withoutSameId = store.getTransactions(userScope)
        if (withoutSameId.any { it.clientTransactionId == record.clientTransactionId }) {
            return@synchronized false
        }

        // Counts this Shop's unfinished sales, those pending or syncing, and leaves out synced,
        // failed and conflict records. For example, two pending sales and one syncing sale give 3.
        val pendingProtected = withoutSameId.count {
            it.shopId == shopId &&
                it.kind == "sale" &&
                (it.status == "pending" || it.status == "syncing")
        }
        // Receives the cached snapshot, which may be null, along with the current time and the
        // pending count. An OfflineTransactionEntitlementException thrown here skips the enqueue
        // and is reported by the calling queue method.
        OfflineTransactionEntitlementPolicy.validate(
            cachedSnapshot(userScope, shopId),
            shopId,
            System.currentTimeMillis(),
            pendingProtected,
            entitlementProtected,
        )

        val saved = store.enqueueTransaction(record)
        // Immediate sync work is requested only when the store reports the record as saved.
        if (saved) BusinessOfflineSyncCoordinator.enqueueImmediate(appContext, record.userScope)
        saved
    }

    // Replays the user's queue in stored order, one record at a time. It returns this run's
    // outcome counts plus the pending count left in the store.
    suspend fun syncCurrentUser(token: String, userScope: String): OfflineSyncResult = withContext(Dispatchers.IO) {
        offlineTransactionSyncMutex.withLock {
            var synced = 0
            var failed = 0
            var conflicts = 0
            val refreshShopIds = linkedSetOf<String>()
            var stoppedOnNetwork = false

            // The queue is read once, so records queued during this run wait for a later run.
            val queue = store.getTransactions(userScope)
            for (transaction in queue) {
                // Only pending and syncing records are sent; synced, failed and conflict records
                // are left alone.
                if (!shouldSync(transaction.status)) continue
                // Checked before each record, so losing connectivity mid-run stops before the next
                // post and leaves the remaining records in their current status.
                if (!isBusinessNetworkAvailable(appContext)) {
                    break
                }

                // Marked as syncing before the post. If the process dies before the outcome is
                // written, shouldSync still picks the record up on the next run.
                store.updateTransaction(
                    userScope = transaction.userScope,
                    shopId = transaction.shopId,
                    clientTransactionId = transaction.clientTransactionId,
                    status = "syncing",
                    lastError = "",
                )

                // An unparsable payload can never succeed, so it is marked failed without a
                // network call and the run moves on.
                val payload = runCatching { JSONObject(transaction.payloadJson) }.getOrNull()
                if (payload == null) {
                    store.updateTransaction(
                        userScope = transaction.userScope,
                        shopId = transaction.shopId,
                        clientTransactionId = transaction.clientTransactionId,
                        status = "failed",
                        lastError = "Offline transaction payload is invalid.",
                    )
                    failed += 1
                    continue
                }

                // The header carries the record's stored client transaction id, so every retry of
                // a record sends the same id as its first attempt.
                val response = client.post(
                    token,
                    transaction.endpoint,
                    payload,
                    mapOf(
                        "X-MyShop-Offline-Client" to "1",
                        "X-MyShop-Offline-Sync" to "1",
                        "X-MyShop-Client-Transaction-Id" to transaction.clientTransactionId,
                    ),
                )

                if (response.isSuccess) {
                    val result = response.getOrThrow()
                    if (result.statusCode in 200..299) {
                        store.updateTransaction(
                            userScope = transaction.userScope,
                            shopId = transaction.shopId,
                            clientTransactionId = transaction.clientTransactionId,
                            status = "synced",
                            lastError = "",
                        )
                        refreshShopIds.add(transaction.shopId)
                        synced += 1
                    } else if (result.statusCode == 409) {
                        val message = result.json()?.optString("message").takeUnless { it.isNullOrBlank() }
                            ?: "The server rejected this transaction as a conflict."
                        store.updateTransaction(
                            userScope = transaction.userScope,
                            shopId = transaction.shopId,
                            clientTransactionId = transaction.clientTransactionId,
                            status = "conflict",
                            lastError = message,
                        )
                        conflicts += 1
                    } else {
                        val message = result.json()?.optString("message").takeUnless { it.isNullOrBlank() }
                            ?: "Sync failed (HTTP ${result.statusCode})."
                        store.updateTransaction(
                            userScope = transaction.userScope,
                            shopId = transaction.shopId,
                            clientTransactionId = transaction.clientTransactionId,
                            status = "failed",
                            lastError = message,
                        )
                        failed += 1
                    }
                } else {
                    val exception = response.exceptionOrNull()
                    // An IOException anywhere in the cause chain puts the record back to pending
                    // and ends the run, which keeps later records queued behind it. Any other
                    // exception fails only this record.
                    if (isNetworkFailure(exception)) {
                        store.updateTransaction(
                            userScope = transaction.userScope,
                            shopId = transaction.shopId,
                            clientTransactionId = transaction.clientTransactionId,
                            status = "pending",
                            lastError = exception?.message.orEmpty(),
                        )
                        stoppedOnNetwork = true
                        break
                    } else {
                        store.updateTransaction(
                            userScope = transaction.userScope,
                            shopId = transaction.shopId,
                            clientTransactionId = transaction.clientTransactionId,
                            status = "failed",
                            lastError = exception?.message ?: "Sync failed.",
                        )
                        failed += 1
                    }
                }
            }

            // Snapshots are refreshed only for Shops with at least one accepted transaction, and
            // this step is skipped when a post ended with a network error. Refresh failures are
            // ignored.
            if (!stoppedOnNetwork) {
                for (shopId in refreshShopIds) {
                    runCatching { refreshSnapshot(token, userScope, shopId).getOrThrow() }
                }
            }

            // The pending value is read from the store after the loop, not counted during it.
            OfflineSyncResult(
                synced = synced,
                failed = failed,
                conflicts = conflicts,
                pending = store.queueCounts(userScope).pending,
            )
        }
    }

    // Confirms that the token belongs to the expected public user id and returns that user's
    // numeric offline_scope_id, which validateSnapshot compares with the snapshot's
    // business_user_id. A missing, zero or negative id, such as 0, fails as invalid metadata.
    private fun resolveServerUserScope(token: String, expectedPublicUserId: String): Long {
        val response = client.get(token, "/api/v1/me").getOrThrow()
        if (response.statusCode !in 200..299) {
            val message = response.json()?.optString("message").takeUnless { it.isNullOrBlank() }
                ?: "Unable to verify the authenticated Business session."
            throw IllegalArgumentException(message)
        }
        val user = response.json()?.optJSONObject("data")?.optJSONObject("user")
            ?: throw IllegalStateException("Authenticated user identity is missing.")
        if (user.optString("user_id") != expectedPublicUserId) {
            throw IllegalArgumentException("Authenticated Business session identity mismatch.")
        }
        return user.optLong("offline_scope_id", -1L).takeIf { it > 0L }
            ?: throw IllegalArgumentException("Offline Shop scope metadata is invalid.")
    }

    // Rejects a snapshot whose schema_version is not exactly 1 (a missing field reads as 0), whose
    // business_user_id differs from the resolved id, or whose Shop object is missing, has another
    // id, or is not active.
    private fun validateSnapshot(snapshot: JSONObject, expectedUserId: Long, shopId: String) {
        if (snapshot.optInt("schema_version", 0) != 1) {
            throw IllegalArgumentException("Offline Shop snapshot schema is unsupported.")
        }
        if (snapshot.optLong("business_user_id", -1L) != expectedUserId) {
            throw IllegalArgumentException("Offline Shop snapshot belongs to a different Business account.")
        }

        val shop = snapshot.optJSONObject("shop")
            ?: throw IllegalStateException("Offline Shop snapshot is missing Shop identity.")
        if (shop.optString("shop_id") != shopId) {
            throw IllegalArgumentException("Offline Shop snapshot belongs to a different Shop.")
        }
        if (shop.optString("status") != "active") {
            throw IllegalArgumentException("Offline Shop snapshot is not for an active Shop.")
        }
    }

    // Walks the cause chain, so a RuntimeException whose cause is a SocketTimeoutException still
    // counts as a network failure. A null throwable gives false.
    fun isNetworkFailure(throwable: Throwable?): Boolean {
        var cursor = throwable
        while (cursor != null) {
            if (cursor is IOException) {
                return true
            }
            cursor = cursor.cause
        }
        return false
    }

    companion object {
        const val PAGE_BUSINESS_DASHBOARD = "business_dashboard"
        const val PAGE_BUSINESS_SHOPS = "business_shops"

        /**
         * Decides which statuses a sync run sends; queueTransactionWithEntitlement treats the same
         * two statuses as still pending.
         */
        fun shouldSync(status: String): Boolean {
            return status == "pending" || status == "syncing"
        }

        /**
         * For example, the prefix "sale" yields "sale-" followed by a random UUID string.
         */
        fun newClientTransactionId(prefix: String): String {
            return "$prefix-${UUID.randomUUID()}"
        }
    }
}
