package com.dallevio.app.ui.business

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.data.offline.BusinessOfflineSyncCoordinator
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.notifications.FcmTokenRegistrar
import com.dallevio.app.notifications.MyShopNotificationRouteStore
import com.dallevio.app.ui.core.LocalMyShopResponsiveMetrics
import com.dallevio.app.ui.core.MyShopNavItem
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.theme.MyShopBackground

/**
 * Entry composable of the business app: holds its state, starts its side effects,
 * handles back navigation and builds the scaffold.
 */
@Composable
fun BusinessProductionApp(
    session: AuthSession,
    baseUrl: String,
    client: MyShopApiClient,
    token: String,
    userScope: String,
    languageBangla: Boolean,
    onLanguageChange: (Boolean) -> Unit,
    onLogout: () -> Unit
) {
    val responsive = LocalMyShopResponsiveMetrics.current
    // Held with remember only, so the target lasts across recomposition, but a recreated activity
    // starts again at Dashboard.
    var target by remember { mutableStateOf<BusinessTarget>(BusinessTarget.Dashboard) }
    var helpReturnTarget by remember { mutableStateOf<BusinessTarget?>(null) }
    var helpSourceAccount by remember { mutableStateOf<String?>(null) }
    var supportPrefillMessage by remember { mutableStateOf<String?>(null) }
    var accountMenuOpen by remember { mutableStateOf(false) }
    var customerSaveState by remember { mutableStateOf<String?>(null) }
    // The key changes whenever the base URL, user id, account type, token type, token or language
    // changes, so a language switch also counts as a new session. Trailing slashes are trimmed
    // first, so "api/" and "api" give the same key prefix.
    val businessSessionKey = remember(baseUrl, session.user.userId, session.user.accountType, session.tokenType, session.token, languageBangla) {
        "${baseUrl.trimEnd('/')}|${session.user.userId}|${session.user.accountType}|${session.tokenType}|${session.token}|$languageBangla"
    }
    var pendingTransaction by remember { mutableStateOf<Pair<String, BusinessTarget>?>(null) }
    // Long-lived callbacks read this to get the newest key without being restarted when the key
    // changes.
    val currentBusinessSessionKey by rememberUpdatedState(businessSessionKey)
    // Re-key a pending dashboard transaction to the current session key.
    LaunchedEffect(businessSessionKey) {
        // Only the key half of the pair is replaced and the saved target is kept, so a pending
        // transaction survives a token refresh or language switch instead of being dropped as
        // stale.
        pendingTransaction?.let { pending -> if (pending.first != businessSessionKey) pendingTransaction = businessSessionKey to pending.second }
    }
    LaunchedEffect(target) {
        // A pending transaction belongs to the shop dashboard only. Any other target clears it, so
        // returning later starts without it.
        if (target !is BusinessTarget.ShopDashboard) pendingTransaction = null
    }
    val listState = rememberLazyListState()
    val helpListState = rememberLazyListState()
    var helpFreshOpenPending by remember { mutableStateOf(false) }
    // Keyed on both values so the scroll runs whether the flag is set before or after the target
    // changes. The flag is reset afterwards, so later visits to Help keep their scroll position
    // unless a fresh open sets it again.
    LaunchedEffect(target, helpFreshOpenPending) {
        if (target is BusinessTarget.Help && helpFreshOpenPending) {
            helpListState.scrollToItem(0)
            helpFreshOpenPending = false
        }
    }
    var receivePaySavedCustomerVersion by remember { mutableStateOf(0) }
    var customerSaveVersion by remember { mutableStateOf(0) }
    var ownerPasswordPrompt by remember { mutableStateOf(false) }
    var showPinSetupAfterOwnerVerification by remember { mutableStateOf(false) }
    var customerQrScanOverlayClearVersion by remember { mutableStateOf(0) }
    var customerQrScanOverlayOpen by remember { mutableStateOf(false) }
    // Close the scan overlay when leaving Customers.
    LaunchedEffect(target) {
        if (target !is BusinessTarget.Customers) customerQrScanOverlayOpen = false
    }
    // System back closes the account menu while it is open.
    BackHandler(enabled = accountMenuOpen) { accountMenuOpen = false }
    val appContext = LocalContext.current.applicationContext
    // Restarted whenever the client, token or user scope changes, so sync always runs with the
    // current credentials.
    LaunchedEffect(client, token, userScope) { BusinessOfflineSyncCoordinator.start(appContext, client, token, userScope) }
    // Registration runs again on the same key changes as offline sync.
    LaunchedEffect(client, token, userScope) { FcmTokenRegistrar.registerCurrentToken(appContext, baseUrl, token) }
    // Follow notification routes handed to this account.
    LaunchedEffect(session.user.userId) {
        MyShopNotificationRouteStore.pending.collect { route ->
            resolveBusinessNotificationRoute(
                route = route,
                sessionAccountType = session.user.accountType
            )?.let { target = it }
        }
    }
    // Every target that carries a shop id counts as inside a shop. Any other target gives null,
    // which switches the top bar, bottom bar and navigation list to their no-shop forms.
    val currentShopId = when (val t = target) {
        is BusinessTarget.ShopDashboard -> t.shopId
        is BusinessTarget.ShopSales -> t.shopId
        is BusinessTarget.ReceiveDue -> t.shopId
        is BusinessTarget.Customers -> t.shopId
        is BusinessTarget.CustomerDetail -> t.shopId
        is BusinessTarget.CustomerEditDisplay -> t.shopId
        is BusinessTarget.CustomerEditMobile -> t.shopId
        is BusinessTarget.CustomerHistory -> t.shopId
        is BusinessTarget.CustomerCreate -> t.shopId
        is BusinessTarget.CustomerConnect -> t.shopId
        is BusinessTarget.Tools -> t.shopId
        is BusinessTarget.Orders -> t.shopId
        is BusinessTarget.OrderDetail -> t.shopId
        is BusinessTarget.OrderEdit -> t.shopId
        is BusinessTarget.Reports -> t.shopId
        is BusinessTarget.Subscription -> t.shopId
        is BusinessTarget.Corrections -> t.shopId
        is BusinessTarget.PaymentCorrection -> t.shopId
        is BusinessTarget.More -> t.shopId
        is BusinessTarget.ShopSupport -> t.shopId
        is BusinessTarget.ShopLiveChat -> t.shopId
        is BusinessTarget.Notifications -> t.shopId
        is BusinessTarget.Help -> t.shopId
        is BusinessTarget.Profile -> t.shopId
        is BusinessTarget.HowToUse -> t.shopId
        is BusinessTarget.SupportConversation -> t.shopId
        else -> null
    }
    val shopSelected = currentShopId != null
    // Only enabled away from Dashboard. On Dashboard, system back is left to outer handlers.
    BackHandler(enabled = target != BusinessTarget.Dashboard) {
        handleBackNavigation()
    }
    // Destination keys are static; labels are resolved in the UI.
    val items = if (shopSelected) listOf(
        MyShopNavItem("home", localizedUiPair(languageBangla, "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b9\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a7\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00b9\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ae", "Home"), "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u00a2\u00e2\u201a\u00ac\u00e2\u201e\u00a2\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u2026\u00c2\u00a1"),
        MyShopNavItem("order_request", "Order Request", "\u25a3"),
        MyShopNavItem("customers", localizedUiPair(languageBangla, "Customers", "Customers"), "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u201a\u00ac\u00c5\u00be\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u201a\u00ac\u00c5\u00be\u00c3\u201a\u00c2\u00a2"),
        MyShopNavItem("tools", localizedUiPair(languageBangla, "Tools", "Tools"), "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00a1\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u201a\u00ac\u00c5\u00be\u00c3\u201a\u00c2\u00a2"),
        MyShopNavItem("more", localizedUiPair(languageBangla, "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u2026\u00e2\u20ac\u0153", "More"), "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00b9\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00af")
    ) else listOf(
        MyShopNavItem("home", localizedUiPair(languageBangla, "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b9\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a7\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00b9\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ae", "Home"), "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u00a2\u00e2\u201a\u00ac\u00e2\u201e\u00a2\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u2026\u00c2\u00a1"),
        MyShopNavItem("shops", localizedUiPair(languageBangla, "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ae\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00be\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b0 Shops", "My Shops"), "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u00a2\u00e2\u201a\u00ac\u00c5\u201c\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6"),
        MyShopNavItem("sales", "Create Shop", "+"),
        MyShopNavItem("support", if (languageBangla) "Support" else "Chat Support", "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00e2\u20ac\u00b9\u00c3\u2026\u00e2\u20ac\u0153\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00bd"),
        MyShopNavItem("more", localizedUiPair(languageBangla, "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u2026\u00e2\u20ac\u0153", "More"), "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00b9\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00af")
    )
    // Compare destination keys only.
    val selectedNavKey = when (target) {
        BusinessTarget.Dashboard -> "home"
        // The shop navigation list has no "shops" item, so these targets highlight "more" while a
        // shop is selected.
        BusinessTarget.Shops, BusinessTarget.ShopCreate -> if (!shopSelected) "shops" else "more"
        BusinessTarget.SalesEntry -> "sales"
        is BusinessTarget.ShopSales -> ""
        // Same rule as the shops entry: "support" exists only in the list shown when no shop is
        // selected.
        BusinessTarget.Support, is BusinessTarget.SupportConversation,
        is BusinessTarget.ShopSupport,
        is BusinessTarget.ShopLiveChat -> if (!shopSelected) "support" else "more"
        is BusinessTarget.More, is BusinessTarget.Notifications,
        is BusinessTarget.Help, is BusinessTarget.HowToUse,
        is BusinessTarget.Profile -> "more"
        is BusinessTarget.ShopDashboard -> "home"
        is BusinessTarget.Tools -> "tools"
        is BusinessTarget.Customers,
        is BusinessTarget.CustomerDetail,
        is BusinessTarget.CustomerEditDisplay,
        is BusinessTarget.CustomerEditMobile,
        is BusinessTarget.CustomerHistory,
        is BusinessTarget.CustomerCreate,
        is BusinessTarget.CustomerConnect -> "customers"
        is BusinessTarget.Orders, is BusinessTarget.OrderDetail, is BusinessTarget.OrderEdit -> "order_request"
        is BusinessTarget.ReceiveDue -> ""
        is BusinessTarget.Reports, is BusinessTarget.Subscription, is BusinessTarget.Corrections,
        is BusinessTarget.PaymentCorrection -> "more"
    }
    // True only on a support conversation while the keyboard takes up space at the bottom. The
    // bottom bar receives this flag.
    val supportKeyboardOpen = target is BusinessTarget.SupportConversation && WindowInsets.ime.getBottom(LocalDensity.current) > 0
    Scaffold(
        containerColor = MyShopBackground,
        topBar = { renderTopBar(languageBangla, shopSelected, currentShopId, onLanguageChange) },
        bottomBar = { renderBottomBar(supportKeyboardOpen, items, selectedNavKey, shopSelected, currentShopId) }
    ) { inner ->
        renderScaffoldBody(
            inner, responsive, currentShopId, session, baseUrl, onLogout, languageBangla, client, token, userScope,
            onLanguageChange, shopSelected, listState, helpListState, businessSessionKey, currentBusinessSessionKey
        )
    }
    if (accountMenuOpen) BusinessAccountMenuPopup(
        languageBangla,
        { accountMenuOpen = false },
        { onAccountMenuAction(shopSelected, currentShopId) },
        {
            // The menu is closed before logout so its open state is not left set.
            accountMenuOpen = false
            onLogout()
        }
    )
}
