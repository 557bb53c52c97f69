/*
 * Decides whether an offline transaction may proceed, based on a cached entitlement snapshot, and
 * throws OfflineTransactionEntitlementException with a user-facing message at the first failed
 * check. The JSONObject overload copies shop, entitlement and features.transaction fields into an
 * OfflineTransactionEntitlementSnapshot. The typed overload then checks, in order, age, schema,
 * shop, plan, lifecycle, the enabled flag and billing period, and for sales only, the monthly
 * limit. currentPeriod supplies the month bounds that the period check compares against.
 */
package com.dallevio.app.data.offline

import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

object OfflineTransactionEntitlementPolicy {
    const val CACHE_TIMESTAMP_FIELD = "_myshop_offline_fetched_at_ms"
    /**
     * 72 hours in milliseconds: 72 * 60 * 60 * 1000 = 259,200,000.
     */
    const val MAX_AGE_MS = 72L * 60L * 60L * 1000L

    /**
     * Missing nested objects leave their fields null or at defaults such as -1, so the typed
     * overload rejects them instead of this code throwing.
     */
    fun validate(
        snapshot: JSONObject?,
        expectedShopId: String,
        nowMillis: Long,
        pendingSales: Int,
        isSale: Boolean,
    ) {
        val shop = snapshot?.optJSONObject("shop")
        val entitlements = snapshot?.optJSONObject("entitlements")
        val features = entitlements?.optJSONObject("features")
        val transaction = features?.optJSONObject("transaction")
        // A null snapshot maps to null, which the typed overload rejects first; has/isNull flags
        // keep an absent key distinct from a JSON null value.
        val immutable = snapshot?.let {
            OfflineTransactionEntitlementSnapshot(
                cachedAtMillis = it.optLong(CACHE_TIMESTAMP_FIELD, -1L),
                schemaVersion = it.optInt("schema_version", 0),
                businessUserId = it.optLong("business_user_id", -1L),
                shopId = shop?.optString("shop_id", null),
                shopStatus = shop?.optString("status", null),
                planCode = entitlements?.optString("plan_code", null),
                lifecycleState = entitlements?.optString("lifecycle_state", null),
                hasEnabled = transaction != null && transaction.has("enabled"),
                enabledValue = transaction?.opt("enabled"),
                periodStart = transaction?.optString("period_start", null),
                periodEnd = transaction?.optString("period_end", null),
                hasLimit = transaction?.has("limit") == true,
                limitIsNull = transaction != null && transaction.isNull("limit"),
                limitValue = transaction?.opt("limit"),
                hasUsed = transaction?.has("used") == true,
                usedValue = transaction?.opt("used"),
            )
        }
        validate(immutable, expectedShopId, nowMillis, pendingSales, isSale)
    }

    fun validate(
        snapshot: OfflineTransactionEntitlementSnapshot?,
        expectedShopId: String,
        nowMillis: Long,
        pendingSales: Int,
        isSale: Boolean,
    ) {
        if (snapshot == null) reject("Offline entitlement snapshot is unavailable. Connect to the internet and refresh Offline Data.")
        // The -1 default fails the <= 0 test, and a timestamp in the future is refused; age
        // exactly equal to MAX_AGE_MS still passes because the test is strictly greater.
        if (snapshot.cachedAtMillis <= 0L || snapshot.cachedAtMillis > nowMillis || nowMillis - snapshot.cachedAtMillis > MAX_AGE_MS) {
            reject("Offline entitlement data is missing, invalid, or older than 72 hours. Connect to the internet and refresh Offline Data.")
        }
        if (snapshot.schemaVersion != 1 || snapshot.businessUserId <= 0L) {
            reject("Offline entitlement snapshot is invalid. Connect to the internet and refresh Offline Data.")
        }
        if (snapshot.shopId != expectedShopId || snapshot.shopStatus != "active") {
            reject("Offline entitlement snapshot does not belong to this active Shop.")
        }
        // Blank text or the literal text "null" counts as a missing plan.
        if (snapshot.planCode.isNullOrBlank() || snapshot.planCode == "null") {
            reject("Offline entitlement plan data is missing. Connect to the internet and refresh Offline Data.")
        }
        if (snapshot.lifecycleState != "active" && snapshot.lifecycleState != "free") {
            reject("Offline transactions are not available for the current subscription state.")
        }
        // Only a Boolean true passes; a string "true" or the number 1 is rejected.
        if (!snapshot.hasEnabled || snapshot.enabledValue != true) {
            reject("Transactions are not available for the current plan.")
        }
        val currentPeriod = currentPeriod(nowMillis)
        // Both bounds must match exactly, so a snapshot from the previous month fails after the
        // month changes, even within 72 hours.
        if (snapshot.periodStart != currentPeriod.first || snapshot.periodEnd != currentPeriod.second) {
            reject("Offline entitlement period is outdated. Connect to the internet and refresh Offline Data.")
        }
        if (isSale) {
            if (!snapshot.hasLimit) reject("The offline Sale limit is missing. Connect to the internet and refresh Offline Data.")
            // A present but JSON-null limit skips all usage checks, so sales are then unlimited;
            // an absent limit was already rejected above.
            if (!snapshot.limitIsNull) {
                val limit = nonNegativeInteger(snapshot.limitValue, "Sale limit")
                if (!snapshot.hasUsed) reject("Offline Sale usage data is invalid. Connect to the internet and refresh Offline Data.")
                val used = nonNegativeInteger(snapshot.usedValue, "Sale usage")
                if (pendingSales < 0) reject("Offline Sale queue data is invalid. Connect to the internet and refresh Offline Data.")
                // Long addition avoids Int overflow; with limit 100 and used 95, pending 5 rejects
                // (100 >= 100) while pending 4 allows the sale.
                if (used.toLong() + pendingSales.toLong() >= limit.toLong()) {
                    reject("Monthly transaction limit reached. Your current plan allows $limit sales per month.")
                }
            }
        }
    }

    /**
     * Uses the default time zone and calendar; for the fourth month of a year it returns
     * ("YYYY-04-01", "YYYY-04-30").
     */
    fun currentPeriod(nowMillis: Long): Pair<String, String> {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = nowMillis
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, hence the +1.
        val month = calendar.get(Calendar.MONTH) + 1
        val lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        return String.format(Locale.US, "%04d-%02d-01", year, month) to
            String.format(Locale.US, "%04d-%02d-%02d", year, month, lastDay)
    }

    /**
     * Returning Nothing lets the compiler treat values as checked after a reject call, such as
     * snapshot being non-null after the first check.
     */
    private fun reject(message: String): Nothing = throw OfflineTransactionEntitlementException(message)

    /**
     * Accepts any whole, finite Number from 0 to Int.MAX_VALUE: 5.0 gives 5, while 5.5, -1 or a
     * numeric string are rejected.
     */
    private fun nonNegativeInteger(value: Any?, label: String): Int {
        if (value !is Number) reject("Offline $label data is invalid. Connect to the internet and refresh Offline Data.")
        val number = value.toDouble()
        if (!number.isFinite() || number < 0.0 || number > Int.MAX_VALUE.toDouble() || number % 1.0 != 0.0) {
            reject("Offline $label data is invalid. Connect to the internet and refresh Offline Data.")
        }
        return number.toInt()
    }
}
