package com.dallevio.app.data.offline

import kotlinx.coroutines.sync.Mutex

/**
 * Both are private to this file, so only code here can take them.
 */
private val offlineTransactionQueueLock = Any()
private val offlineTransactionSyncMutex = Mutex()
