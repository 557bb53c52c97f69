/*
 * Builds the business More or Account menu as a list of label and callback pairs, then draws one
 * full-width button for each pair, followed by a fixed logout button. Subscription and order
 * history are included only when a shop is selected. Each optional entry appears only when its
 * callback is non-null. The subtitle names the selected shop and marks it read-only when
 * readOnlyShop is set.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.myShopCompactDp

/**
 * The More menu. An entry whose callback is null is not shown; subscription and order history
 * belong to a shop, so they are shown only with one.
 */
@Composable
fun BusinessMoreHubScreen(
    languageBangla: Boolean,
    shopId: String?,
    readOnlyShop: Boolean,
    accountMenu: Boolean,
    onSubscription: () -> Unit,
    onOrdersHistory: () -> Unit,
    onNotifications: () -> Unit,
    onProfile: () -> Unit,
    onLogout: () -> Unit,
    onHelp: (() -> Unit)?,
    onHowToUse: (() -> Unit)?,
    onShopSupport: (() -> Unit)?,
    onCreateShop: (() -> Unit)?,
    onLiveChat: (() -> Unit)?,
    onHome: () -> Unit
) {
    // listOfNotNull drops the nulls that takeIf and ?.let produce, so the remaining entries keep
    // this order. With no shop and no optional callbacks, the menu is Notifications, Profile and
    // Home.
    val entries = listOfNotNull(
        (localizedUiPair(languageBangla, "Subscription", "Subscription") to onSubscription).takeIf { shopId != null },
        (localizedUiPair(languageBangla, "Order-এর ইতিহাস", "Order History") to onOrdersHistory).takeIf { shopId != null },
        localizedUiPair(languageBangla, "Notification", "Notifications") to onNotifications,
        localizedUiPair(languageBangla, "প্রোফাইল", "Profile") to onProfile,
        onHelp?.let { localizedUiPair(languageBangla, "সহায়তা", "Help") to it },
        onHowToUse?.let { localizedUiPair(languageBangla, "কীভাবে ব্যবহার করবেন", "How to Use") to it },
        onShopSupport?.let { localizedUiPair(languageBangla, "Support", "Support") to it },
        onCreateShop?.let { localizedUiPair(languageBangla, "নতুন Shop তৈরি করুন", "Create Shop") to it },
        onLiveChat?.let { localizedUiPair(languageBangla, "Live Chat", "Live Chat") to it },
        localizedUiPair(languageBangla, "হোম", "Home") to onHome
    )
    ScreenColumn(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(myShopCompactDp(16f))) {
        ScreenTitle(
            if (accountMenu) localizedUiPair(languageBangla, "Account", "Account") else localizedUiPair(languageBangla, "আরও", "More"),
            when {
                shopId == null -> localizedUiPair(languageBangla, "Business ব্যবস্থাপনা", "Business Management")
                // The read-only mark shows only when a shop is selected; with no shop,
                // readOnlyShop has no effect on the subtitle.
                readOnlyShop -> "Shop: $shopId (${localizedUiPair(languageBangla, "শুধু দেখা যাবে", "read-only")})"
                else -> "Shop: $shopId"
            }
        )
        // Destructures each Pair into its label and callback for one button.
        entries.forEach { (label, onClick) ->
            OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label) }
        }
        // Logout sits outside the entries list, so it is shown in every configuration and is
        // always last.
        OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth(), content = BusinessScreenLabels.logOutButtonLabel)
    }
}
