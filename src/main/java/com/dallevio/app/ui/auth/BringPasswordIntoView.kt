/*
 * Suspends while the requester scrolls its attached composable into view, so call it from a
 * coroutine.
 */
package com.dallevio.app.ui.auth

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

@OptIn(ExperimentalFoundationApi::class)
suspend fun bringPasswordIntoView(requester: BringIntoViewRequester) {
    requester.bringIntoView()
}
