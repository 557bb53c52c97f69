/*
 * Stores offline app data as one JSON document: per-user, per-shop snapshots, cached page payloads
 * and a queue of transaction records. The document is encrypted with an AES-GCM key kept in the
 * Android Keystore and saved under a single SharedPreferences entry. Every public method holds a
 * shared lock, decrypts and parses the whole document through readState, changes it in memory,
 * then encrypts and commits it back through writeState. Each call is therefore a full
 * read-modify-write. When nothing is stored yet, reads see an empty document, but stored data that
 * cannot be decrypted or parsed makes readState throw.
 */
package com.dallevio.app.data.offline

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class EncryptedOfflineOperationalStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
    /**
     * The lock is the companion's single object, so separate instances in one process also take
     * turns. Without it, two instances could read the same old state and the later commit would
     * silently drop the earlier change.
     */
    private val lock = STORE_LOCK

    fun putSnapshot(userScope: String, shopId: String, snapshot: JSONObject) = synchronized(lock) {
        val root = readState()
        // A missing section is created and attached to root before the put, so the new entry is
        // part of what writeState saves.
        val snapshots = root.optJSONObject(KEY_SNAPSHOTS) ?: JSONObject().also { root.put(KEY_SNAPSHOTS, it) }
        // The snapshot is kept as a JSON string, not a nested object, and a repeated key
        // overwrites the old one. For example, user scope "u1" with shop "s9" maps to "u1::s9".
        snapshots.put(scopeKey(userScope, shopId), snapshot.toString())
        writeState(root)
    }

    fun getSnapshot(userScope: String, shopId: String): JSONObject? = synchronized(lock) {
        val root = readState()
        val snapshots = root.optJSONObject(KEY_SNAPSHOTS) ?: return null
        val raw = snapshots.optString(scopeKey(userScope, shopId), "")
        // A missing or blank entry returns null, and so does a string that fails to parse, rather
        // than throwing.
        if (raw.isBlank()) null else runCatching { JSONObject(raw) }.getOrNull()
    }

    fun putPageCache(userScope: String, pageKey: String, payload: JSONObject) = synchronized(lock) {
        val root = readState()
        val pages = root.optJSONObject(KEY_PAGE_CACHE) ?: JSONObject().also { root.put(KEY_PAGE_CACHE, it) }
        // Keys take the form "<scope>::__page__::<pageKey>", for example "u1::__page__::home".
        pages.put(pageScopeKey(userScope, pageKey), payload.toString())
        writeState(root)
    }

    fun getPageCache(userScope: String, pageKey: String): JSONObject? = synchronized(lock) {
        val root = readState()
        val pages = root.optJSONObject(KEY_PAGE_CACHE) ?: return null
        val raw = pages.optString(pageScopeKey(userScope, pageKey), "")
        if (raw.isBlank()) null else runCatching { JSONObject(raw) }.getOrNull()
    }

    fun enqueueTransaction(record: OfflineTransactionRecord) = synchronized(lock) {
        // A blank id fails with IllegalArgumentException before any state is read.
        require(record.clientTransactionId.isNotBlank()) { "Offline transaction id is required." }
        val root = readState()
        val queue = root.optJSONArray(KEY_TRANSACTIONS) ?: JSONArray().also { root.put(KEY_TRANSACTIONS, it) }
        // Duplicates are matched by id alone, across all user scopes and shops. A repeat returns
        // false without writing, so enqueuing the same id twice leaves one record.
        for (index in 0 until queue.length()) {
            val item = queue.optJSONObject(index)
            if (item?.optString("client_transaction_id") == record.clientTransactionId) {
                return@synchronized false
            }
        }
        queue.put(record.toJson())
        writeState(root)
        true
    }

    fun getTransactions(userScope: String): List<OfflineTransactionRecord> = synchronized(lock) {
        val queue = readState().optJSONArray(KEY_TRANSACTIONS) ?: return emptyList()
        // Records come back sorted by createdAt, oldest first. sortedBy is stable, so equal
        // timestamps keep their queue order.
        buildList {
            for (index in 0 until queue.length()) {
                val item = queue.optJSONObject(index) ?: continue
                if (item.optString("user_scope") == userScope) add(offlineTransactionFromJson(item))
            }
        }.sortedBy { it.createdAt }
    }

    fun updateTransaction(
        userScope: String,
        shopId: String,
        clientTransactionId: String,
        status: String,
        lastError: String = ""
    ) = synchronized(lock) {
        val root = readState()
        val queue = root.optJSONArray(KEY_TRANSACTIONS) ?: return@synchronized
        for (index in 0 until queue.length()) {
            val item = queue.optJSONObject(index) ?: continue
            // All three fields must match. Only the first match is changed and saved, and no match
            // means no write.
            if (
                item.optString("user_scope") == userScope &&
                item.optString("shop_id") == shopId &&
                item.optString("client_transaction_id") == clientTransactionId
            ) {
                item.put("status", status)
                item.put("last_error", lastError)
                item.put("updated_at", System.currentTimeMillis())
                writeState(root)
                return@synchronized
            }
        }
    }

    /**
     * Removal matches by id alone, regardless of scope or shop. Entries that are not JSON objects
     * are dropped too. The state is rewritten even when nothing matched.
     */
    fun removeTransaction(clientTransactionId: String) = synchronized(lock) {
        val root = readState()
        val queue = root.optJSONArray(KEY_TRANSACTIONS) ?: return@synchronized
        val remaining = JSONArray()
        for (index in 0 until queue.length()) {
            val item = queue.optJSONObject(index) ?: continue
            if (item.optString("client_transaction_id") != clientTransactionId) remaining.put(item)
        }
        root.put(KEY_TRANSACTIONS, remaining)
        writeState(root)
    }

    /**
     * A null shopId counts across every shop for the user. Statuses other than the five listed are
     * skipped.
     */
    fun queueCounts(userScope: String, shopId: String? = null): OfflineQueueCounts = synchronized(lock) {
        val queue = readState().optJSONArray(KEY_TRANSACTIONS) ?: return OfflineQueueCounts()
        var pending = 0
        var failed = 0
        var conflict = 0
        var syncing = 0
        var synced = 0
        for (index in 0 until queue.length()) {
            val item = queue.optJSONObject(index) ?: continue
            if (item.optString("user_scope") != userScope) continue
            if (shopId != null && item.optString("shop_id") != shopId) continue
            when (item.optString("status")) {
                "pending" -> pending += 1
                "failed" -> failed += 1
                "conflict" -> conflict += 1
                "syncing" -> syncing += 1
                "synced" -> synced += 1
            }
        }
        OfflineQueueCounts(pending, failed, conflict, syncing, synced)
    }

    private fun readState(): JSONObject {
        val encrypted = preferences.getString(KEY_STATE, null) ?: return emptyState()
        // decrypt swallows every failure as null, for example a missing Keystore key or a damaged
        // tag. That null becomes an exception here instead of an empty state, so unreadable data
        // is never silently replaced.
        val decrypted = decrypt(encrypted) ?: throw IllegalStateException("Unable to decrypt MyShop offline data.")
        return runCatching { JSONObject(decrypted) }.getOrElse {
            throw IllegalStateException("MyShop offline data is corrupted.", it)
        }
    }

    private fun writeState(root: JSONObject) {
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException.
        check(preferences.edit().putString(KEY_STATE, encrypt(root.toString())).commit()) {
            "Unable to persist MyShop offline data."
        }
    }

    private fun emptyState(): JSONObject {
        // This empty document is only persisted once a writing method saves it.
        return JSONObject()
            .put(KEY_VERSION, 1)
            .put(KEY_SNAPSHOTS, JSONObject())
            .put(KEY_TRANSACTIONS, JSONArray())
            .put(KEY_PAGE_CACHE, JSONObject())
    }

    private fun scopeKey(userScope: String, shopId: String): String = "$userScope::$shopId"

    private fun pageScopeKey(userScope: String, pageKey: String): String = "$userScope::__page__::$pageKey"

    private fun getOrCreateKey(): SecretKey {
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    // Output is Base64(IV) + SEPARATOR + Base64(ciphertext).
    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) +
            SEPARATOR +
            Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    private fun decrypt(value: String): String? = runCatching {
        val parts = value.split(SEPARATOR)
        // The Base64 alphabet has no ".", so well-formed input splits into exactly two parts.
        // Anything else yields null.
        if (parts.size != 2) return@runCatching null
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, Base64.decode(parts[0], Base64.NO_WRAP))
        )
        String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8)
    }.getOrNull()

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_LENGTH_BITS = 128
        const val PREFERENCES_NAME = "myshop_offline_operational"
        const val KEY_ALIAS = "myshop_offline_operational_key"
        const val KEY_STATE = "encrypted_state"
        const val KEY_SNAPSHOTS = "snapshots"
        const val KEY_TRANSACTIONS = "transactions"
        const val KEY_PAGE_CACHE = "page_cache"
        const val KEY_VERSION = "version"
        const val SEPARATOR = "."
        val STORE_LOCK = Any()
    }

}

private fun OfflineTransactionRecord.toJson(): JSONObject = JSONObject()
    .put("client_transaction_id", clientTransactionId)
    .put("user_scope", userScope)
    .put("shop_id", shopId)
    .put("kind", kind)
    .put("endpoint", endpoint)
    .put("payload_json", payloadJson)
    .put("title", title)
    .put("amount", amount)
    .put("customer_name", customerName)
    .put("created_at", createdAt)
    .put("status", status)
    .put("last_error", lastError)
    .put("updated_at", updatedAt.takeIf { it > 0L } ?: createdAt)

private fun offlineTransactionFromJson(json: JSONObject): OfflineTransactionRecord = OfflineTransactionRecord(
    clientTransactionId = json.optString("client_transaction_id"),
    userScope = json.optString("user_scope"),
    shopId = json.optString("shop_id"),
    kind = json.optString("kind"),
    endpoint = json.optString("endpoint"),
    payloadJson = json.optString("payload_json"),
    title = json.optString("title"),
    amount = json.optDouble("amount", 0.0),
    customerName = json.optString("customer_name"),
    createdAt = json.optLong("created_at", 0L),
    status = json.optString("status", "pending"),
    lastError = json.optString("last_error"),
    updatedAt = json.optLong("updated_at", 0L)
)
