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

/**
 * Each val is built once when the object loads, so callers reuse the same lambda instance instead
 * of getting a new one on every recomposition.
 */
internal object CustomerParityScreensSingletons {
internal val `lambda-1`: @Composable () -> Unit = { LoadingText() }

internal val `lambda-2`: @Composable RowScope.() -> Unit = { Text("Open Shop") }

internal val `lambda-3`: @Composable RowScope.() -> Unit = { Text("Edit Display") }

internal val `lambda-4`: @Composable RowScope.() -> Unit = { Text("Reactivate") }

internal val `lambda-5`: @Composable RowScope.() -> Unit = { Text("Make Inactive") }

/**
 * Padding and gap go through myShopCompactDp rather than plain dp, so they follow that helper's
 * sizing.
 */
internal val `lambda-6`: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(myShopCompactDp(14f)), verticalArrangement = Arrangement.spacedBy(myShopCompactDp(6f))) {
        Text("Hotline", style = MaterialTheme.typography.titleMedium)
        Text("Call MyShop hotline directly: 01000000000")
    }
}

internal val `lambda-7`: @Composable RowScope.() -> Unit = { Text("Edit profile") }

internal val `lambda-8`: @Composable RowScope.() -> Unit = { Text("Log out") }

/**
 * Same content as lambda-1, kept as a separate instance.
 */
internal val `lambda-9`: @Composable () -> Unit = { LoadingText() }
}
