/*
 * Runs in the background to refresh a user's cached business data and then sync queued offline
 * transactions. doWork first needs a stored token, a non-blank base URL and a user scope. It then
 * refreshes the dashboard, the active shops and each shop's snapshot, and failures there are only
 * logged. The transaction sync and the remaining queue counts then decide between success and
 * retry. Every step logs under one tag, adding a chain of exception class names when there is an
 * error.
 */
package com.dallevio.app.data.offline

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dallevio.app.data.local.SecureSessionStore
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.myShopBaseUrl

class BusinessOfflineSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    /**
     * Walks the cause chain from this throwable, at most limit links, and joins their simple class
     * names. For example, an IOException caused by a SocketTimeoutException gives
     * "IOException->SocketTimeoutException". The limit also ends the walk if causes form a cycle,
     * and classes with a blank simple name show as Throwable.
     */
    private fun Throwable.shortExceptionChain(limit: Int = 6): String = generateSequence(this) { it.cause }
        .take(limit)
        .map { it.javaClass.simpleName.ifBlank { "Throwable" } }
        .joinToString("->")

    private fun logSyncDiagnostic(stage: String, error: Throwable? = null, detail: String = "") {
        // A null error gives an empty chain, so the exceptionChain suffix is left off.
        val exceptionChain = error?.shortExceptionChain().orEmpty()
        Log.w(
            "MYSHOP_OFFLINE_SYNC_DIAG",
            "stage=$stage ${detail}" + if (exceptionChain.isNotBlank()) " exceptionChain=$exceptionChain" else "",
        )
    }

    override suspend fun doWork(): Result {
        logSyncDiagnostic("worker_start")
        val secureSessionStore = SecureSessionStore(applicationContext)
        val token = secureSessionStore.readToken()
        // A missing token ends the run as success, so WorkManager neither retries it nor marks it
        // failed.
        if (token == null) {
            logSyncDiagnostic("startup", detail = "decision=success reason=missing_token")
            return Result.success()
        }

        val baseUrl = applicationContext.myShopBaseUrl()
        if (baseUrl.isBlank()) {
            logSyncDiagnostic("startup", detail = "decision=failure reason=blank_base_url")
            // A blank base URL is the only case reported as failure, and WorkManager does not
            // rerun failed work by itself.
            return Result.failure()
        }

        val apiClient = MyShopApiClient(baseUrl)
        val service = BusinessOfflineOperationalService(applicationContext, apiClient)
        val scope = service.currentUserScope()
        if (scope == null) {
            logSyncDiagnostic("startup", detail = "decision=success reason=missing_user_scope")
            return Result.success()
        }

        // A failed result from any of the three refreshes is only logged and never returns early,
        // so the transaction sync still runs.
        service.refreshBusinessDashboard(token, scope).onFailure { dashboardError ->
            val networkFailure = service.isNetworkFailure(dashboardError)
            logSyncDiagnostic("dashboard_refresh", dashboardError, "result=failure networkFailure=$networkFailure")
            if (networkFailure) {
                logSyncDiagnostic(
                    "cache_refresh",
                    dashboardError,
                    "result=network_failure stage=dashboard action=continue_to_transaction_sync",
                )
            }
        }.onSuccess {
            logSyncDiagnostic("dashboard_refresh", detail = "result=success")
        }
        service.refreshBusinessShops(token, scope, status = "active").onFailure { shopsError ->
            val networkFailure = service.isNetworkFailure(shopsError)
            logSyncDiagnostic("shops_refresh", shopsError, "result=failure networkFailure=$networkFailure")
            if (networkFailure) {
                logSyncDiagnostic(
                    "cache_refresh",
                    shopsError,
                    "result=network_failure stage=shops action=continue_to_transaction_sync",
                )
            }
        }.onSuccess {
            logSyncDiagnostic("shops_refresh", detail = "result=success")
        }

        // The shop ids are read from the cache after the shops refresh. Each shop is refreshed on
        // its own, so one failure does not skip the others.
        service.activeShopIdsFromCache(scope).forEach { shopId ->
            service.refreshSnapshot(token, scope, shopId).onFailure { snapshotError ->
                val networkFailure = service.isNetworkFailure(snapshotError)
                logSyncDiagnostic("snapshot_refresh", snapshotError, "shopSnapshotResult=failure networkFailure=$networkFailure")
                if (networkFailure) {
                    logSyncDiagnostic(
                        "cache_refresh",
                        snapshotError,
                        "result=network_failure stage=snapshot action=continue_to_transaction_sync",
                    )
                }
            }.onSuccess {
                logSyncDiagnostic("snapshot_refresh", detail = "result=success")
            }
        }

        // Only the transaction sync and queue check fall back to a retry on error.
        return try {
            service.syncCurrentUser(token, scope)
            val counts = EncryptedOfflineOperationalStore(applicationContext).queueCounts(scope)
            logSyncDiagnostic("transaction_sync", detail = "result=complete pending=${counts.pending} syncing=${counts.syncing}")

            // Anything still pending or syncing leads to a retry. For example, pending=0 syncing=2
            // gives retry, and only 0 and 0 give success.
            if (counts.pending > 0 || counts.syncing > 0) {
                logSyncDiagnostic("worker_exit", detail = "result=retry reason=queue_not_empty pending=${counts.pending} syncing=${counts.syncing}")
                Result.retry()
            } else {
                logSyncDiagnostic("worker_exit", detail = "result=success")
                Result.success()
            }
        } catch (throwable: Throwable) {
            // Any throwable from the sync or from reading the queue counts is logged with its
            // cause chain and retried.
            logSyncDiagnostic("transaction_sync", throwable, "result=exception decision=retry")
            Result.retry()
        }
    }
}
