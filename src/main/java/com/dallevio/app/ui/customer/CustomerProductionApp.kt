/*
 * Drives the customer app from one CustomerTarget state, which the bottom bar, the account menu,
 * system back, push routes and web-page commands all write, and which the content area switches
 * on. customerPage maps each target to a web path, a top-bar title and a bottom-bar key; a null
 * path means the target has a native screen. customerBackTarget gives each screen's parent,
 * handleCustomerWebCommand turns commands from a web page into targets, and
 * resolveCustomerNotificationRoute turns a pending push route into one. Every target without a
 * native screen shows the backend page at its mapped path, in a view keyed by that path.
 */
package com.dallevio.app.ui.customer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.dallevio.app.R
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.notifications.FcmTokenRegistrar
import com.dallevio.app.notifications.MyShopNotificationRoute
import com.dallevio.app.notifications.MyShopNotificationRouteStore
import com.dallevio.app.ui.core.MyShopBottomNavigation
import com.dallevio.app.ui.core.MyShopNavItem
import com.dallevio.app.ui.core.MyShopTopBar
import com.dallevio.app.ui.core.MyShopTutorialCatalogScreen
import com.dallevio.app.ui.core.MyShopTutorialKind
import com.dallevio.app.ui.core.localizedUiText
import com.dallevio.app.ui.core.myShopCompactDp
import com.dallevio.app.ui.theme.MyShopBackground
import com.dallevio.app.ui.web.MyShopWebPage

/**
 * Profile has no native screen, so it is a Web target; its "more" key keeps the More tab
 * highlighted. Both the account menu and the More screen open this same value.
 */
private val customerProfile = CustomerTarget.Web("/profile", "My Profile", "more")

/**
 * These keys must match the when in bottomBar and the navKey values in customerPage; a key not
 * named in that when, such as "home", leads to the Dashboard. The third value is the symbol drawn
 * for the tab.
 */
private val customerNavItems = listOf(
    MyShopNavItem("home", "Home", "\u2302"),
    MyShopNavItem("shops", "My Shops", "\u25a6"),
    MyShopNavItem("qr_scanner", "Scan QR", "\u25a3"),
    MyShopNavItem("support", "Support", "\u2709"),
    MyShopNavItem("more", "More", "\u22ef"),
)

/**
 * Entry composable of the customer app: the bars, back navigation, push routes, and one screen
 * per [CustomerTarget], native where the app has the screen and the backend's page elsewhere.
 */
@Composable
fun CustomerProductionApp(
    session: AuthSession,
    baseUrl: String,
    apiClient: MyShopApiClient,
    languageBangla: Boolean,
    onLanguageChange: (Boolean) -> Unit,
    onLogout: () -> Unit,
) {
    // The MutableState object is kept as well as the delegated var, because
    // handleCustomerWebCommand needs the state object itself to read and write the target.
    val targetState = remember { mutableStateOf<CustomerTarget>(CustomerTarget.Dashboard) }
    var target by targetState
    var accountMenuOpen by remember { mutableStateOf(false) }
    val appContext = LocalContext.current.applicationContext
    // The current push token is registered again whenever the client or the session token changes;
    // the application context keeps the effect from holding the screen's own context.
    LaunchedEffect(apiClient, session.token) { FcmTokenRegistrar.registerCurrentToken(appContext, baseUrl, session.token) }
    // Follow notification routes handed to this account.
    LaunchedEffect(session.user.userId) {
        // This collection runs as long as the user id stays the same and restarts when it changes.
        // A null result, such as a route for another user, leaves the target as it is.
        MyShopNotificationRouteStore.pending.collect { route ->
            resolveCustomerNotificationRoute(route, session.user.userId)?.let { target = it }
        }
    }
    // Back is handled here only away from the dashboard. On the dashboard it goes on to the next
    // handler.
    BackHandler(enabled = target != CustomerTarget.Dashboard) { target = customerBackTarget(target) }
    // The page is derived again on each recomposition, so the title, nav key and web path always
    // follow the current target.
    val page = customerPage(target)
    // Native screens get this lambda, so their own back buttons follow the same parent map as
    // system back.
    val back = { target = customerBackTarget(target) }
    Scaffold(
        containerColor = MyShopBackground,
        topBar = {
            Box {
                // The bell opens the native Notifications screen, and the menu button opens the
                // dropdown below it.
                MyShopTopBar(
                    title = page.title,
                    accountSubtitle = stringResource(R.string.customer_account),
                    languageBangla = languageBangla,
                    onLanguageChange = onLanguageChange,
                    onNotifications = { target = CustomerTarget.Notifications },
                    onMenu = { accountMenuOpen = true },
                )
                // The menu sits in the same Box as the top bar, so it is anchored to it. Each item
                // closes the menu before it navigates or logs out.
                DropdownMenu(expanded = accountMenuOpen, onDismissRequest = { accountMenuOpen = false }) {
                    // This opens the same Web target that the More screen uses for profile.
                    DropdownMenuItem(text = { Text(localizedUiText(languageBangla, "My Profile")) }, onClick = { accountMenuOpen = false; target = customerProfile })
                    DropdownMenuItem(text = { Text(localizedUiText(languageBangla, "Logout")) }, onClick = { accountMenuOpen = false; onLogout() })
                }
            }
        },
        bottomBar = {
            MyShopBottomNavigation(customerNavItems, page.navKey) { key ->
                target = when (key) {
                    "shops" -> CustomerTarget.Shops
                    "qr_scanner" -> CustomerTarget.QrScanner
                    "support" -> CustomerTarget.Support()
                    "more" -> CustomerTarget.More
                    else -> CustomerTarget.Dashboard
                }
            }
        },
    ) { inner ->
        Box(Modifier.padding(inner).fillMaxSize()) {
            // The target is captured in t so that its fields, such as shopId, can be read after
            // the smart cast.
            when (val t = target) {
                CustomerTarget.OrderRequest -> CustomerOrderRequestScreen(apiClient, session.token, back, languageBangla)
                // A notification that names a conversation opens that support thread directly,
                // with its shop id.
                CustomerTarget.Notifications -> CustomerNotificationsScreen(apiClient, session.token, back, languageBangla) { id, shopId ->
                    target = CustomerTarget.SupportConversation(id, shopId)
                }
                CustomerTarget.Tools -> CustomerQrScreen(apiClient, session.token, back, languageBangla)
                is CustomerTarget.ShopEdit -> CustomerShopEditDisplayScreen(apiClient, session.token, t.shopId, back, languageBangla)
                is CustomerTarget.ShopStatus -> CustomerShopStatusScreen(apiClient, session.token, t.shopId, back, languageBangla)
                // A successful scan goes to the shop list.
                CustomerTarget.QrScanner -> CustomerQrScannerScreen(session, baseUrl, languageBangla, back) { target = CustomerTarget.Shops }
                is CustomerTarget.SupportConversation ->
                    CustomerSupportConversationScreen(apiClient, session.token, t.conversationId, t.shopId, languageBangla, back)
                CustomerTarget.HowToUse -> MyShopTutorialCatalogScreen(MyShopTutorialKind.CUSTOMER, languageBangla)
                // More can open any target through this lambda, and it logs out through onLogout.
                CustomerTarget.More -> CustomerMoreScreen(languageBangla, { target = it }, onLogout)
                // Each page gets its own view, so the page it was opened for is never taken for a link.
                else -> key(page.path) {
                    // Only targets with a non-null path reach this branch, because the branches
                    // above cover each null-path target, so orEmpty only satisfies the type. The
                    // handler's Boolean tells the page whether a native screen took the command.
                    MyShopWebPage(
                        session = session,
                        baseUrl = baseUrl,
                        path = page.path.orEmpty(),
                        onSessionExpired = onLogout,
                        onNativeDashboardRequested = { command -> handleCustomerWebCommand(targetState, command) },
                        languageBangla = languageBangla,
                    )
                }
            }
        }
    }
}

/** A target's web path (null where the app has a native screen), top-bar title and bottom-bar key. */
internal class CustomerPage(val path: String?, val title: String, val navKey: String)

/** The customer web paths and titles, on [CustomerTarget]. */
internal fun customerPage(target: CustomerTarget): CustomerPage = when (target) {
    /**
     * The dashboard is itself a web page; only its target, not a native screen, makes it the home
     * of back navigation.
     */
    CustomerTarget.Dashboard -> CustomerPage("/customer/dashboard", "Customer Dashboard", "home")
    CustomerTarget.Shops -> CustomerPage("/customer/shops", "My Shops", "shops")
    is CustomerTarget.ShopDetail -> CustomerPage("/customer/shops/${target.shopId}", "Shop", "shops")
    is CustomerTarget.Purchases -> CustomerPage("/customer/shops/${target.shopId}/purchases", "Purchases", "shops")
    is CustomerTarget.Transactions -> CustomerPage("/customer/shops/${target.shopId}/transactions", "Transactions", "shops")
    /**
     * Screens reached from the More screen use the "more" key, so that tab stays highlighted while
     * they are open.
     */
    CustomerTarget.Due -> CustomerPage("/customer/due", "My Due", "more")
    CustomerTarget.Referral -> CustomerPage("/customer/referral-program", "Referral Program", "more")
    CustomerTarget.Affiliate -> CustomerPage("/customer/affiliate", "My Commission", "more")
    CustomerTarget.AffiliateShops -> CustomerPage("/customer/affiliate/shops", "Referred Shops", "more")
    CustomerTarget.AffiliateHistory -> CustomerPage("/customer/affiliate/commission-history", "Commission History", "more")
    CustomerTarget.Withdrawal -> CustomerPage("/customer/commission/withdraw", "Commission Withdrawal", "more")
    CustomerTarget.WithdrawalHistory -> CustomerPage("/customer/commission/withdraw/history", "Withdrawal History", "more")
    /**
     * The Support entry below adds the shop as a query: shopId "12" gives "/help/chat?shop_id=12",
     * and a null shopId gives "/help/chat".
     */
    CustomerTarget.Help -> CustomerPage("/help", "Help", "more")
    is CustomerTarget.Support -> CustomerPage("/help/chat" + target.shopId?.let { "?shop_id=$it" }.orEmpty(), "Support", "support")
    is CustomerTarget.Web -> CustomerPage(target.path, target.title, target.navKey)
    /**
     * A null path marks a native screen. CustomerProductionApp must handle each of these before
     * its web fallback.
     */
    CustomerTarget.Notifications -> CustomerPage(null, "Notifications", "more")
    CustomerTarget.OrderRequest -> CustomerPage(null, "Order Request", "more")
    CustomerTarget.Tools -> CustomerPage(null, "My QR", "more")
    is CustomerTarget.ShopEdit -> CustomerPage(null, "Shop Display", "shops")
    is CustomerTarget.ShopStatus -> CustomerPage(null, "Shop Connection", "shops")
    /**
     * The scanner has its own tab key, so the Scan QR tab is highlighted while it is open.
     */
    CustomerTarget.QrScanner -> CustomerPage(null, "Scan Shop QR", "qr_scanner")
    is CustomerTarget.SupportConversation -> CustomerPage(null, "Support", "support")
    CustomerTarget.HowToUse -> CustomerPage(null, "How to Use This App", "more")
    CustomerTarget.More -> CustomerPage(null, "More", "more")
}

/** Where back leaves each screen; the dashboard stays. */
internal fun customerBackTarget(target: CustomerTarget): CustomerTarget = when (target) {
    is CustomerTarget.ShopDetail, is CustomerTarget.ShopStatus -> CustomerTarget.Shops
    is CustomerTarget.Purchases -> CustomerTarget.ShopDetail(target.shopId)
    is CustomerTarget.Transactions -> CustomerTarget.ShopDetail(target.shopId)
    is CustomerTarget.ShopEdit -> CustomerTarget.ShopDetail(target.shopId)
    // The commission pages go back to the commission overview, and from there to the Dashboard.
    CustomerTarget.AffiliateShops, CustomerTarget.AffiliateHistory, CustomerTarget.Withdrawal -> CustomerTarget.Affiliate
    // Back from WithdrawalHistory goes to Withdrawal, then to Affiliate, then to Dashboard.
    CustomerTarget.WithdrawalHistory -> CustomerTarget.Withdrawal
    is CustomerTarget.SupportConversation -> CustomerTarget.Support(target.shopId)
    // Targets not named here, including the Dashboard itself, go back to the Dashboard.
    CustomerTarget.HowToUse -> CustomerTarget.More
    else -> CustomerTarget.Dashboard
}

/**
 * "/customer/shops/abc/edit" gives groups "abc" and "edit". Both the anchors and "[^/]+" reject
 * "/customer/shops/abc/edit/x" and an empty shop id.
 */
private val customerShopScreenPath = Regex("^/customer/shops/([^/]+)/(edit|status)$")

/**
 * A page's `__ANDROID_*` command or link: opens the native screen it names and returns true;
 * returns false for the rest (and for the screen already shown), which the page then loads.
 */
internal fun handleCustomerWebCommand(target: MutableState<CustomerTarget>, command: String): Boolean {
    // Each branch gives a target or null. A null, whether from an unknown command or a bad
    // conversation id, reaches the elvis and returns false.
    val next = when {
        command == "__ANDROID_CUSTOMER_ADD_SHOP_QR__" -> CustomerTarget.QrScanner
        // On the Dashboard this gives the Dashboard again, so the equality check below returns
        // false.
        command == "__ANDROID_BACK__" -> customerBackTarget(target.value)
        // "__ANDROID_SUPPORT_CONVERSATION__:42" opens conversation 42, and a non-numeric id
        // returns false. The shop id is carried over only when the current target is Support.
        command.startsWith("__ANDROID_SUPPORT_CONVERSATION__:") -> command.substringAfter(':').toIntOrNull()
            ?.let { CustomerTarget.SupportConversation(it, (target.value as? CustomerTarget.Support)?.shopId) }
        // These web paths are taken over by targets: "/customer/dashboard" only switches the
        // target, while the others open native screens.
        command == "/customer/dashboard" -> CustomerTarget.Dashboard
        command == "/customer/order-request" -> CustomerTarget.OrderRequest
        command == "/customer/qr" -> CustomerTarget.Tools
        command == "/notifications" -> CustomerTarget.Notifications
        else -> customerShopScreenPath.matchEntire(command)?.let {
            if (it.groupValues[2] == "edit") CustomerTarget.ShopEdit(it.groupValues[1]) else CustomerTarget.ShopStatus(it.groupValues[1])
        }
    } ?: return false
    // When the command names the screen already shown, false lets the page go on with its own
    // navigation instead of nothing happening.
    if (next == target.value) return false
    target.value = next
    return true
}

/**
 * The target a tapped notification opens: a support reply's conversation, else the notifications.
 * A route for another user is dropped; the store is cleared either way.
 */
internal fun resolveCustomerNotificationRoute(route: MyShopNotificationRoute?, userId: String): CustomerTarget? {
    // A null route returns without clearing the store.
    route ?: return null
    // The store is cleared before the recipient check, so a route meant for another account is
    // used up and does not come back later.
    MyShopNotificationRouteStore.clear()
    // A missing or blank recipient is accepted for any signed-in user.
    val recipient = route.recipientUserId?.trim().orEmpty()
    if (recipient.isNotBlank() && recipient != userId) return null
    // A missing or non-numeric id becomes 0, which fails the check below; a value of " 15 " trims
    // to 15.
    val conversationId = route.resourceId?.trim()?.toIntOrNull() ?: 0
    return if (route.type.equals("support_message", ignoreCase = true) &&
        route.resourceType.equals("support_conversation", ignoreCase = true) && conversationId > 0
    ) {
        // A blank shop id becomes null, so the conversation opens without a shop.
        CustomerTarget.SupportConversation(conversationId, route.shopId?.takeIf { it.isNotBlank() })
    } else {
        // Any other route type, or a support route without a usable id, falls back to the
        // notifications list.
        CustomerTarget.Notifications
    }
}

/** The screens the bottom bar does not hold, with profile and logout. */
@Composable
private fun CustomerMoreScreen(languageBangla: Boolean, open: (CustomerTarget) -> Unit, onLogout: () -> Unit) {
    // Every card except Logout opens its target through open; Logout calls onLogout directly.
    val cards = listOf(
        CustomerHubCard("Notifications", "Messages from your shops and from support", "\u2709") { open(CustomerTarget.Notifications) },
        CustomerHubCard("Order Request", "Ask a shop to prepare an order", "\u25a4") { open(CustomerTarget.OrderRequest) },
        CustomerHubCard("My QR", "Show, download or share your QR", "\u25a3") { open(CustomerTarget.Tools) },
        CustomerHubCard("My Due", "What you owe each shop", "\u09f3") { open(CustomerTarget.Due) },
        CustomerHubCard("Referral Program", "Earn by bringing shops to MyShop", "\u2605") { open(CustomerTarget.Referral) },
        CustomerHubCard("My Commission", "Referred shops, commission and withdrawal", "%") { open(CustomerTarget.Affiliate) },
        CustomerHubCard("Help", "Hotline and answers", "?") { open(CustomerTarget.Help) },
        CustomerHubCard("How to Use This App", "Short videos", "\u25b6") { open(CustomerTarget.HowToUse) },
        CustomerHubCard("My Profile", "Your name and address", "\u263a") { open(customerProfile) },
        CustomerHubCard("Logout", "Sign out on this phone", "\u21a9", onLogout),
    )
    LazyColumn(
        Modifier.fillMaxSize().padding(myShopCompactDp(16f)),
        verticalArrangement = Arrangement.spacedBy(myShopCompactDp(10f)),
    ) {
        // Cards are placed by their position in the list, so changing the order changes what each
        // row opens.
        items(cards) { card ->
            Card(Modifier.fillMaxWidth().clickable(onClick = card.onClick)) {
                Row(Modifier.padding(myShopCompactDp(14f)), horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(12f))) {
                    Text(card.symbol, style = MaterialTheme.typography.titleLarge)
                    Column {
                        // Titles and descriptions are kept in English and translated by
                        // localizedUiText when drawn.
                        Text(localizedUiText(languageBangla, card.title), fontWeight = FontWeight.Bold)
                        Text(localizedUiText(languageBangla, card.description), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
