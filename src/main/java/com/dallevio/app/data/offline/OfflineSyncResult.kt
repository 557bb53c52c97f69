/*
 * Holds per-state item counts for the outcome of one offline sync run.
 */
package com.dallevio.app.data.offline

data class OfflineSyncResult(
    val synced: Int = 0,
    val failed: Int = 0,
    val conflicts: Int = 0,
    val pending: Int = 0,
)
