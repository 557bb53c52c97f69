/*
 * Shows the offline sync state of business data, read from an encrypted local store and a network
 * check. A banner appears only while the device is offline or the scope has pending, syncing or
 * recently synced transactions. A button opens a dialog with queue counts and the shop's
 * transaction history. An effect calls a handler when the network returns. Each composable polls
 * on a fixed interval inside a LaunchedEffect, so nothing is pushed; each loop restarts when its
 * keys change and stops when the composable leaves composition. Displayed times use updatedAt when
 * it is positive, otherwise createdAt.
 */
package com.dallevio.app.ui.business

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dallevio.app.data.offline.EncryptedOfflineOperationalStore
import com.dallevio.app.data.offline.OfflineQueueCounts
import com.dallevio.app.data.offline.OfflineTransactionRecord
import com.dallevio.app.data.offline.isBusinessNetworkAvailable
import com.dallevio.app.ui.core.localizedDigits
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.myShopCompactDp
import com.dallevio.app.ui.core.myShopCompactFontSize
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal fun formatOfflineTimestamp(
    timestamp: Long,
    languageBangla: Boolean
): String {
    // A new formatter is built on every call, so no SimpleDateFormat instance is shared between
    // callers.
    val formatter = SimpleDateFormat(
        if (languageBangla) "dd MMMM yyyy, HH:mm:ss" else "yyyy-MM-dd HH:mm:ss",
        if (languageBangla) Locale("bn", "BD") else Locale.getDefault()
    ).apply {
        // Only the Bangla path pins the time zone, so the English text uses the JVM default zone.
        // On a device outside the Asia/Dhaka zone, the same timestamp can show different clock
        // times in the two languages.
        if (languageBangla) timeZone = TimeZone.getTimeZone("Asia/Dhaka")
    }
    return localizedDigits(languageBangla, formatter.format(Date(timestamp)))
}

/**
 * Polls every 3 s and draws nothing while online with all three counts at zero. token is read only
 * as an effect key, so changing it just restarts polling with an immediate refresh.
 */
@Composable
fun BusinessOfflineStatusBanner(
    context: Context,
    token: String,
    userScope: String?,
    shopId: String?,
    languageBangla: Boolean,
    modifier: Modifier = Modifier,
    showQueueCounts: Boolean = true
) {
    val appContext = context.applicationContext
    // Keeps one store across recompositions and builds a new one only if the application context
    // changes.
    val store = remember(appContext) {
        EncryptedOfflineOperationalStore(appContext)
    }
    // Connectivity is read synchronously so the first frame is already correct. The counts start
    // at zero, so an online banner with queued work appears only after the first poll.
    val isOnline = remember { mutableStateOf(isBusinessNetworkAvailable(appContext)) }
    val pendingCount = remember { mutableStateOf(0) }
    val syncingCount = remember { mutableStateOf(0) }
    val recentSyncedCount = remember { mutableStateOf(0) }

    LaunchedEffect(token, userScope, shopId) {
        while (isActive) {
            isOnline.value = isBusinessNetworkAvailable(appContext)
            // With a null or blank scope, all counts are forced to zero, so the banner can only
            // show the offline state.
            if (!userScope.isNullOrBlank()) {
                val counts = store.queueCounts(userScope, shopId)
                pendingCount.value = counts.pending
                syncingCount.value = counts.syncing
                // Only transactions synced within the last five minutes count as recent
                val syncedWindow = System.currentTimeMillis() - 300_000L
                // Worked example: at now = 1,000,000 the window starts at 700,000. A record with
                // updatedAt 0 and createdAt 750,000 counts. A record with updatedAt 650,000 is
                // excluded even if its createdAt is newer. A null or blank shopId matches every
                // shop, and status must equal "synced" exactly.
                recentSyncedCount.value = store.getTransactions(userScope)
                    .count { record ->
                        (shopId.isNullOrBlank() || record.shopId == shopId) &&
                            record.status == "synced" &&
                            (if (record.updatedAt > 0L) record.updatedAt else record.createdAt) >= syncedWindow
                    }
            } else {
                pendingCount.value = 0
                syncingCount.value = 0
                recentSyncedCount.value = 0
            }
            // A synced record leaves the count only on the first poll after it ages past five
            // minutes, so the banner can linger up to 3 s longer.
            delay(3_000)
        }
    }

    if (
        !isOnline.value ||
        pendingCount.value != 0 ||
        syncingCount.value != 0 ||
        recentSyncedCount.value != 0
    ) {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = if (!isOnline.value) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.primaryContainer
            }
        ) {
            Column(
                modifier = Modifier.padding(
                    horizontal = myShopCompactDp(10f),
                    vertical = myShopCompactDp(5f)
                ),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Offline beats active sync, which beats recent sync. For example, offline with 2
                // pending shows the offline text.
                Text(
                    text = if (!isOnline.value) {
                        localizedUiPair(languageBangla, "Offline - সংরক্ষিত Shop data ব্যবহার হচ্ছে", "Offline - using cached data")
                    } else if (pendingCount.value + syncingCount.value > 0) {
                        localizedUiPair(languageBangla, "ইন্টারনেট সংযুক্ত - transaction sync চলছে", "Internet connected - transaction sync in progress")
                    } else {
                        localizedUiPair(languageBangla, "সাম্প্রতিক transaction sync সম্পন্ন", "Recent transactions synced")
                    },
                    style = MaterialTheme.typography.labelLarge
                )
                if (showQueueCounts) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(9f)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // These labels stay English whatever languageBangla is.
                        Text("Pending: ${pendingCount.value}", style = MaterialTheme.typography.bodySmall)
                        Text("Syncing: ${syncingCount.value}", style = MaterialTheme.typography.bodySmall)
                        Text("Synced: ${recentSyncedCount.value}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * Always rendered. Polls the store every 2.5 s for counts scoped to the shop and for that shop's
 * records, and flags failed plus conflict counts on the button face.
 */
@Composable
fun BusinessOfflineSalesPaymentStatusButton(
    context: Context,
    userScope: String,
    shopId: String,
    languageBangla: Boolean,
    modifier: Modifier = Modifier
) {
    val appContext = context.applicationContext
    val store = remember(appContext) {
        EncryptedOfflineOperationalStore(appContext)
    }
    val showDialog = remember { mutableStateOf(false) }
    val queueCounts = remember { mutableStateOf(OfflineQueueCounts()) }
    val recentRecords = remember { mutableStateOf<List<OfflineTransactionRecord>>(emptyList()) }

    // showDialog.value is a key, so opening or closing the dialog restarts the loop and refreshes
    // at once.
    LaunchedEffect(userScope, shopId, showDialog.value) {
        while (isActive) {
            refreshCenterData(store, userScope, shopId, queueCounts, recentRecords)
            delay(2_500)
        }
    }

    // Refreshes synchronously before opening the dialog, so it never shows data up to 2.5 s old.
    Button(
        onClick = {
            refreshCenterData(store, userScope, shopId, queueCounts, recentRecords)
            showDialog.value = true
        },
        modifier = modifier.fillMaxWidth()
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // For example, failed 1 and conflict 2 show "3 need attention" at the button's right
            // edge. With zero attention items, the label is omitted.
            val attentionCount = queueCounts.value.failed + queueCounts.value.conflict
            Text(
                text = localizedUiPair(languageBangla, "Offline Sales & Payment Status", "Offline Sales & Payment Status"),
                modifier = Modifier.fillMaxWidth(),
                fontSize = myShopCompactFontSize(18f),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            if (attentionCount > 0) {
                Text(
                    text = "$attentionCount ${localizedUiPair(languageBangla, "সমস্যা", "need attention")}",
                    modifier = Modifier.align(Alignment.CenterEnd),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }

    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            confirmButton = {
                TextButton(onClick = { showDialog.value = false }) {
                    Text(
                        localizedUiPair(languageBangla, "বন্ধ করুন", "Close")
                    )
                }
            },
            title = {
                Text(
                    localizedUiPair(languageBangla, "Offline Sales & Payment Status", "Offline Sales & Payment Status")
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(myShopCompactDp(7f))) {
                    // Synced here is the store's count for the shop, not the banner's five-minute
                    // window, so the two numbers can differ.
                    Text(
                        "Pending ${queueCounts.value.pending}  |  Syncing ${queueCounts.value.syncing}  |  Synced ${queueCounts.value.synced}"
                    )
                    Text(
                        "Failed ${queueCounts.value.failed}  |  Conflict ${queueCounts.value.conflict}",
                        color = if (queueCounts.value.failed + queueCounts.value.conflict > 0) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    )
                    // The retry guidance appears only when failed > 0. The reconciliation panel
                    // below depends only on the conflict count.
                    if (queueCounts.value.failed > 0) {
                        Text(
                            localizedUiPair(languageBangla, "Failed transaction-এর error নিচে দেখুন। সাময়িক network failure Pending অবস্থায় retry হবে; server-side result যাচাই ছাড়া Failed transaction অন্ধভাবে আবার submit করা হবে না।", "Review the error shown for each failed transaction. Safely retryable network interruptions return to Pending; failed transactions will not be blindly resubmitted without verifying the server result."),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    if (queueCounts.value.conflict > 0) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = MaterialTheme.colorScheme.errorContainer
                        ) {
                            Column(
                                modifier = Modifier.padding(myShopCompactDp(9f)),
                                verticalArrangement = Arrangement.spacedBy(3.dp)
                            ) {
                                Text(
                                    localizedUiPair(languageBangla, "Conflict সমাধানের জন্য যাচাই প্রয়োজন", "Conflict needs reconciliation"),
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    style = MaterialTheme.typography.titleSmall
                                )
                                Text(
                                    localizedUiPair(languageBangla, "একই transaction server-এ সফল হয়েছে কি না ID, amount ও customer দিয়ে যাচাই করতে হবে। মিল নিশ্চিত না হওয়া পর্যন্ত retry/delete করা যাবে না। প্রয়োজন হলে authorized admin-এর correction/reversal workflow লাগবে।", "Verify whether the same transaction already succeeded on the server using ID, amount and customer. Do not retry or delete until the result is confirmed. A genuine business conflict may require an authorized admin correction/reversal workflow."),
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                    // The list is the exact-shop filter from refreshCenterData, so records with
                    // another or blank shopId never appear here.
                    if (recentRecords.value.isEmpty()) {
                        Text(
                            localizedUiPair(languageBangla, "এই Shop-এর offline transaction history নেই।", "No offline transaction history for this Shop.")
                        )
                    } else {
                        // The height cap keeps a long history scrolling inside the dialog rather
                        // than pushing out the Close button.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 370.dp),
                            verticalArrangement = Arrangement.spacedBy(myShopCompactDp(7f))
                        ) {
                            // Compose requires unique keys, so every clientTransactionId in the
                            // list must be distinct.
                            items(
                                recentRecords.value,
                                key = { it.clientTransactionId }
                            ) { record ->
                                OfflineTransactionItem(record, languageBangla)
                            }
                        }
                    }
                }
            }
        )
    }
}

/**
 * Shared by the polling loop and the button click. It overwrites both states together, so counts
 * and records come from the same moment.
 */
private fun refreshCenterData(
    store: EncryptedOfflineOperationalStore,
    userScope: String,
    shopId: String,
    counts: androidx.compose.runtime.MutableState<OfflineQueueCounts>,
    records: androidx.compose.runtime.MutableState<List<OfflineTransactionRecord>>
) {
    counts.value = store.queueCounts(userScope, shopId)
    // Sorts newest first by updatedAt, or by createdAt when updatedAt is zero or negative. For
    // example, A (updatedAt 0, createdAt 500) sorts above B (updatedAt 400).
    records.value = store.getTransactions(userScope)
        .filter { it.shopId == shopId }
        .sortedByDescending { if (it.updatedAt > 0L) it.updatedAt else it.createdAt }
}

/**
 * Fires onConnectionRestored only on an offline-to-online change seen between two samples 2 s
 * apart. Being online at start never fires, and an outage shorter than the interval can go unseen.
 */
@Composable
fun BusinessOfflineRecoveryEffect(
    context: Context,
    recoveryKey: String,
    onConnectionRestored: () -> Unit
) {
    val appContext = context.applicationContext
    // Holding the latest handler lets callers pass a new lambda without restarting the loop and
    // losing wasOnline.
    val latestHandler = rememberUpdatedState(onConnectionRestored)
    LaunchedEffect(appContext, recoveryKey) {
        var wasOnline = isBusinessNetworkAvailable(appContext)
        while (isActive) {
            // Waiting first means the initial state is compared against a sample taken 2 s later.
            delay(2_000)
            val isOnline = isBusinessNetworkAvailable(appContext)
            // wasOnline is updated after the check, so a single reconnect triggers exactly one
            // call.
            if (!wasOnline && isOnline) latestHandler.value()
            wasOnline = isOnline
        }
    }
}

/** One queued transaction in the status dialog: what, how much, for whom, its status and when. */
@Composable
private fun OfflineTransactionItem(record: OfflineTransactionRecord, languageBangla: Boolean) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(modifier = Modifier.padding(myShopCompactDp(9f)), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Locale.US fixes a dot separator and two decimals before digit localization. For
            // example, 1234.5 becomes "৳ 1234.50" and then has its digits localized.
            Text("${record.title} - ${localizedDigits(languageBangla, "৳ %.2f".format(Locale.US, record.amount))}", style = MaterialTheme.typography.titleSmall)
            if (record.customerName.isNotBlank()) Text(record.customerName, style = MaterialTheme.typography.bodySmall)
            // Locale.US uppercasing gives a fixed result regardless of device locale, so "synced"
            // becomes "SYNCED".
            Text(
                "${record.status.uppercase(Locale.US)}  |  ${formatOfflineTimestamp(if (record.updatedAt > 0L) record.updatedAt else record.createdAt, languageBangla)}",
                style = MaterialTheme.typography.labelSmall
            )
            // The stored error is shown only when non-blank, so records without errors keep a
            // compact card.
            if (record.lastError.isNotBlank()) Text(record.lastError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
