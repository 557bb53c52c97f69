/*
 * Holds offline queue item counts by state; attention sums every state except synced.
 */
package com.dallevio.app.data.offline

data class OfflineQueueCounts(
    val pending: Int = 0,
    val failed: Int = 0,
    val conflict: Int = 0,
    val syncing: Int = 0,
    val synced: Int = 0,
) {
    val attention: Int get() = pending + syncing + failed + conflict
}
