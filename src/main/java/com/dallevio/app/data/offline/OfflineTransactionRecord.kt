/*
 * Immutable record of one offline transaction with its JSON payload and endpoint; a new record
 * defaults to pending status, an empty lastError and an updatedAt of zero.
 */
package com.dallevio.app.data.offline

data class OfflineTransactionRecord(
    val clientTransactionId: String,
    val userScope: String,
    val shopId: String,
    val kind: String,
    val endpoint: String,
    val payloadJson: String,
    val title: String,
    val amount: Double,
    val customerName: String,
    val createdAt: Long,
    val status: String = STATUS_PENDING,
    val lastError: String = "",
    val updatedAt: Long = 0L
) {
    /**
     * status is a plain String, so nothing limits it to these five values.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_SYNCING = "syncing"
        const val STATUS_FAILED = "failed"
        const val STATUS_CONFLICT = "conflict"
        const val STATUS_SYNCED = "synced"
    }
}
