/*
 * Immutable cached copy of a transaction entitlement, stamped with the time it was cached and its
 * schema version.
 */
package com.dallevio.app.data.offline

/**
 * Each has flag records whether a field was present, separately from its Any-typed value;
 * limitIsNull marks an explicit null limit.
 */
data class OfflineTransactionEntitlementSnapshot(
    val cachedAtMillis: Long,
    val schemaVersion: Int,
    val businessUserId: Long,
    val shopId: String?,
    val shopStatus: String?,
    val planCode: String?,
    val lifecycleState: String?,
    val hasEnabled: Boolean,
    val enabledValue: Any?,
    val periodStart: String?,
    val periodEnd: String?,
    val hasLimit: Boolean,
    val limitIsNull: Boolean,
    val limitValue: Any?,
    val hasUsed: Boolean,
    val usedValue: Any?
)
