/*
 * Holds fixed Compose content lambdas for the customer screen: a loading indicator, button labels
 * and a hotline card. Each is a val in a singleton, so it is created once and callers pass the
 * same lambda instance into composable slots instead of writing new lambdas inline. Each receiver
 * type matches the slot it fills.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.myShopCompactDp

internal object CustomerScreenContents {
internal val loading: @Composable () -> Unit = { LoadingText() }

/**
 * The RowScope receiver fits the Material3 Button content slot, so these label lambdas can be
 * passed straight as button content.
 */
internal val openShopLabel: @Composable RowScope.() -> Unit = { Text("Open Shop") }

internal val editDisplayLabel: @Composable RowScope.() -> Unit = { Text("Edit Display") }

internal val reactivateLabel: @Composable RowScope.() -> Unit = { Text("Reactivate") }

internal val makeInactiveLabel: @Composable RowScope.() -> Unit = { Text("Make Inactive") }

internal val hotlineCard: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(myShopCompactDp(14f)), verticalArrangement = Arrangement.spacedBy(myShopCompactDp(6f))) {
        Text("Hotline", style = MaterialTheme.typography.titleMedium)
        Text("Call MyShop hotline directly: 01000000000")
    }
}

internal val editProfileLabel: @Composable RowScope.() -> Unit = { Text("Edit profile") }

internal val logOutLabel: @Composable RowScope.() -> Unit = { Text("Log out") }

/**
 * Same content as [loading], kept as a separate instance.
 */
internal val loadingCopy: @Composable () -> Unit = { LoadingText() }
}
