/*
 * Schedules WorkManager jobs that run BusinessOfflineSyncWorker for one user scope, and watches
 * the default network to add a sync when connectivity returns. start first clears any previous
 * session through stop, then enqueues a periodic job and an immediate job under names built from
 * the scope, and registers a default-network callback. stop unregisters the callback, cancels
 * those two jobs and clears the stored state. The queueing service calls enqueueImmediate without
 * start after each saved record.
 */
package com.dallevio.app.data.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dallevio.app.data.remote.MyShopApiClient
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object BusinessOfflineSyncCoordinator {
    private const val PERIODIC_WORK_NAME_PREFIX = "myshop-business-offline-sync::"
    private const val IMMEDIATE_WORK_NAME_PREFIX = "myshop-business-offline-sync-now-v2::"
    private const val RECONNECT_WORK_NAME_PREFIX = "myshop-business-offline-sync-reconnect::"
    private const val PERIODIC_INTERVAL_MINUTES = 15L

    /**
     * This session state is written by start and stop without synchronization, and only one scope
     * and one callback are tracked at a time.
     */
    private var applicationContext: Context? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var activeWorkScope: String? = null
    /**
     * Appended to reconnect work names, so two reconnects in the same millisecond still get
     * distinct names.
     */
    private val reconnectSequence = AtomicLong(0L)

    /**
     * Blank scopes are ignored. With KEEP, a new request is dropped while an immediate job for
     * this scope is already enqueued or running. Enqueue failures are logged, not thrown.
     */
    fun enqueueImmediate(appContext: Context, userScope: String) {
        if (userScope.isBlank()) return
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<BusinessOfflineSyncWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .build()

        runCatching {
            WorkManager.getInstance(appContext.applicationContext).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME_PREFIX + userScope,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }.onFailure { error ->
            Log.e("MYSHOP_OFFLINE_SYNC", "Could not enqueue immediate offline sync.", error)
        }
    }

    /**
     * Requires a non-blank token and scope, then removes any earlier session before scheduling, so
     * switching users leaves only one callback and one scope active.
     */
    fun start(appContext: Context, client: MyShopApiClient, token: String, userScope: String) {
        require(token.isNotBlank()) { "Business offline sync token is required." }
        require(userScope.isNotBlank()) { "Business offline user scope is required." }
        stop()

        val context = appContext.applicationContext
        applicationContext = context
        val workManager = WorkManager.getInstance(context)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val periodicWorkName = PERIODIC_WORK_NAME_PREFIX + userScope
        val immediateWorkName = IMMEDIATE_WORK_NAME_PREFIX + userScope
        val periodicRequest = PeriodicWorkRequestBuilder<BusinessOfflineSyncWorker>(
            PERIODIC_INTERVAL_MINUTES,
            TimeUnit.MINUTES,
        )
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .setNextScheduleTimeOverride(System.currentTimeMillis())
            .build()
        workManager.enqueueUniquePeriodicWork(
            periodicWorkName,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicRequest,
        )

        val immediateRequest = OneTimeWorkRequestBuilder<BusinessOfflineSyncWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .build()
        workManager.enqueueUniqueWork(
            immediateWorkName,
            ExistingWorkPolicy.KEEP,
            immediateRequest,
        )

        // Set before the callback is registered, because onAvailable reads it to decide which
        // scope to sync.
        activeWorkScope = userScope

        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        connectivityManager = manager
        // Starts as unavailable when there is no active network, so the first onAvailable after
        // start triggers a reconnect sync.
        var trackedDefaultNetwork: Network? = manager.activeNetwork
        var networkWasUnavailable = trackedDefaultNetwork == null
        val networkStateLock = Any()
        // Reconnect work is only scheduled when the default network comes back after being lost.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Swaps the state under the lock and keeps the previous flag; the work is enqueued
                // outside the lock.
                val wasUnavailable = synchronized(networkStateLock) {
                    val previous = networkWasUnavailable
                    trackedDefaultNetwork = network
                    networkWasUnavailable = false
                    previous
                }
                if (wasUnavailable) {
                    // If stop has already cleared the scope, no work is scheduled.
                    val scope = activeWorkScope ?: return
                    Log.i("MYSHOP_OFFLINE_SYNC", "Default network restored; scheduling reconnect work.")
                    enqueueReconnect(context, scope)
                }
            }

            override fun onLost(network: Network) {
                synchronized(networkStateLock) {
                    // Only the loss of the tracked network counts, so a loss reported for an older
                    // network after a switch does not mark the device offline.
                    if (trackedDefaultNetwork == network) {
                        trackedDefaultNetwork = null
                        networkWasUnavailable = true
                        Log.i("MYSHOP_OFFLINE_SYNC", "Default network lost; waiting for reconnect.")
                    }
                }
            }
        }
        networkCallback = callback
        // A failed registration is only logged; the periodic and immediate work stay scheduled,
        // with no reconnect triggers.
        runCatching {
            manager.registerDefaultNetworkCallback(callback)
        }.onSuccess {
            Log.i("MYSHOP_OFFLINE_SYNC", "Default network callback registered.")
        }.onFailure { error ->
            Log.e("MYSHOP_OFFLINE_SYNC", "Default network callback registration failed.", error)
        }
    }

    /**
     * Unregisters and cancels only when start has stored the needed state, and swallows failures
     * from either step. Reconnect jobs, whose names carry a per-event stamp, are not cancelled
     * here.
     */
    fun stop() {
        val context = applicationContext
        val callback = networkCallback
        if (context != null && callback != null) {
            runCatching {
                context.getSystemService(ConnectivityManager::class.java)
                    ?.unregisterNetworkCallback(callback)
            }
        }
        val scope = activeWorkScope
        if (context != null && scope != null) {
            runCatching {
                val workManager = WorkManager.getInstance(context)
                workManager.cancelUniqueWork(IMMEDIATE_WORK_NAME_PREFIX + scope)
                workManager.cancelUniqueWork(PERIODIC_WORK_NAME_PREFIX + scope)
            }
        }
        // Cleared even if unregistering or cancelling failed, so a later start begins from empty
        // state.
        applicationContext = null
        connectivityManager = null
        networkCallback = null
        activeWorkScope = null
    }

    /**
     * Gives each reconnect a unique name from the scope, the time and the sequence. For example,
     * scope u1 at 1000 ms with sequence 3 gives a name ending in "u1::1000-3", so KEEP never drops
     * one reconnect in favor of another.
     */
    private fun enqueueReconnect(appContext: Context, userScope: String) {
        if (userScope.isBlank()) return
        val reconnectTimeMillis = System.currentTimeMillis()
        val sequence = reconnectSequence.incrementAndGet()
        val reconnectStamp = "$reconnectTimeMillis-$sequence"
        val workName = RECONNECT_WORK_NAME_PREFIX + userScope + "::" + reconnectStamp
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<BusinessOfflineSyncWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .build()
        runCatching {
            WorkManager.getInstance(appContext.applicationContext)
                .enqueueUniqueWork(workName, ExistingWorkPolicy.KEEP, request)
        }.onSuccess {
            Log.i("MYSHOP_OFFLINE_SYNC", "Reconnect-triggered work enqueued.")
        }.onFailure { error ->
            Log.e("MYSHOP_OFFLINE_SYNC", "Could not enqueue reconnect-triggered work.", error)
        }
    }
}
