/*
 * Drives navigation for the business side of the app through one MutableState<BusinessTarget>, so
 * every screen change is a write of a new target value. BusinessProductionApp owns that state and
 * the side state around it: pending origin, shell and return targets, menu and overlay flags,
 * scroll positions and a pending transaction tagged with a session key. From the current target it
 * derives the shop id, which bottom-nav set to show and which key to highlight, then hands the
 * same state objects to the top bar, bottom bar and content. The helpers turn a target into a web
 * path, or null when none is defined, and act on "__ANDROID_...__" commands and plain routes
 * coming from web content. Most open, back and finish helpers cast the target they receive to one
 * subtype, so they may only be called while that subtype is showing.
 */
package com.dallevio.app.ui.business

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.data.offline.BusinessOfflineSyncCoordinator
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.notifications.FcmTokenRegistrar
import com.dallevio.app.notifications.MyShopNotificationRouteStore
import com.dallevio.app.ui.core.LocalMyShopResponsiveMetrics
import com.dallevio.app.ui.core.MyShopNavItem
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.theme.MyShopBackground
import java.util.Locale

// Helpers that build web paths for business screens, from a shop id, report type or screen target.

private fun businessOrderWebPath(shopId: String, reportType: String): String {
    // Lowercases the report type and picks the order-request list page. "cancelled" and "canceled"
    // both map to the same page, and any other value, including an empty or unknown type, falls to
    // the pending list. For example, shop "s1" with "Fulfillment" gives
    // "/shops/s1/order-requests/fulfillment", and with "archive" it gives
    // "/shops/s1/order-requests/pending".
    return when (reportType.lowercase()) {
        "hub" -> "/shops/$shopId/order-requests"
        "fulfillment" -> "/shops/$shopId/order-requests/fulfillment"
        "cancelled", "canceled" -> "/shops/$shopId/order-requests/cancelled"
        else -> "/shops/$shopId/order-requests/pending"
    }
}

/**
 * Builds the page for one order. Fulfillment maps to that order's fulfillment page. Both cancelled
 * spellings drop the order id and go to the shared cancelled list. Any other type opens the
 * order's edit page, so OrderDetail("s1", 42, "pending") becomes
 * "/shops/s1/order-requests/42/edit". businessWebPath handles the cancelled types itself before it
 * calls this.
 */
private fun businessOrderDetailWebPath(shopId: String, orderId: Int, reportType: String): String {
    return when (reportType.lowercase()) {
        "fulfillment" -> "/shops/$shopId/order-requests/$orderId/fulfillment"
        "cancelled", "canceled" -> "/shops/$shopId/order-requests/cancelled"
        else -> "/shops/$shopId/order-requests/$orderId/edit"
    }
}

/**
 * Maps an API report path to its web report page by exact string match on the whole path,
 * including the embedded shop id. A null path, a path for a different shop, a trailing slash or an
 * added query string all fall to else and yield null.
 */
private fun businessReportWebPath(shopId: String, path: String?): String? = when (path) {
    "/api/v1/business/shops/$shopId/reports/today-sales" -> "/shops/$shopId/reports/sales/today"
    "/api/v1/business/shops/$shopId/reports/today-received" -> "/shops/$shopId/reports/received/today"
    "/api/v1/business/shops/$shopId/reports/sales" -> "/shops/$shopId/reports/sales"
    "/api/v1/business/shops/$shopId/reports/received" -> "/shops/$shopId/reports/received"
    "/api/v1/business/shops/$shopId/reports/due" -> "/shops/$shopId/reports/due"
    else -> null
}

/**
 * Returns null for targets that have no web path here. The when has no else branch, so it compiles
 * only while it covers every BusinessTarget case; a new case needs its own branch here. Ids are
 * inserted into paths and query strings exactly as stored on the target.
 */
internal fun businessWebPath(target: BusinessTarget): String? = when (target) {
    // Dashboard, Shops and SalesEntry are compared as single values, not with "is", so they behave
    // as object cases.
    BusinessTarget.Dashboard,
    BusinessTarget.Shops,
    BusinessTarget.SalesEntry -> null
    // General support goes to the chat page without a shop. The two shop variants add the shop id
    // as a query parameter, and live chat points at the create page.
    BusinessTarget.Support -> "/help/chat"
    is BusinessTarget.ShopSupport -> "/help/chat?shop_id=${target.shopId}"
    is BusinessTarget.ShopLiveChat -> "/help/chat/create?shop_id=${target.shopId}"
    is BusinessTarget.More,
    is BusinessTarget.ShopDashboard,
    is BusinessTarget.ShopSales -> null
    is BusinessTarget.ReceiveDue -> null
    is BusinessTarget.Customers -> "/shops/${target.shopId}/customers"
    is BusinessTarget.CustomerDetail -> "/shops/${target.shopId}/customers/${target.customerId}"
    is BusinessTarget.CustomerEditDisplay -> "/shops/${target.shopId}/customers/${target.customerId}/edit-display"
    is BusinessTarget.CustomerEditMobile -> "/shops/${target.shopId}/customers/${target.customerId}/manual-mobile/edit"
    is BusinessTarget.CustomerHistory -> "/shops/${target.shopId}/customers/${target.customerId}?view=${target.historyType}"
    is BusinessTarget.CustomerCreate -> "/shops/${target.shopId}/customers/create?_android_customer_return=${target.returnMode}"
    is BusinessTarget.CustomerConnect -> null
    is BusinessTarget.Tools -> null
    is BusinessTarget.Orders -> businessOrderWebPath(target.shopId, target.reportType)
    is BusinessTarget.OrderDetail -> if (
        target.reportType.equals("cancelled", ignoreCase = true) ||
        target.reportType.equals("canceled", ignoreCase = true)
    ) null else businessOrderDetailWebPath(target.shopId, target.orderId, target.reportType)
    is BusinessTarget.OrderEdit -> "/shops/${target.shopId}/order-requests/${target.orderId}/edit"
    is BusinessTarget.Reports -> businessReportWebPath(target.shopId, target.path)
    is BusinessTarget.Subscription -> "/shops/${target.shopId}/subscription/renew"
    is BusinessTarget.Corrections -> "/shops/${target.shopId}/customers/${target.customerId}/correction"
    is BusinessTarget.PaymentCorrection -> "/shops/${target.shopId}/payment-corrections/${target.paymentId}/create"
    is BusinessTarget.Notifications -> null
    is BusinessTarget.Help -> target.shopId?.let { shopId ->
        val safeScroll = target.restoreScrollY?.coerceAtLeast(0)
        // The query gets at most one extra flag, and a restore position wins over the fresh-open
        // flag. For example, Help(shopId = "s1", restoreScrollY = -5, freshOpen = true) is clamped
        // to 0 and gives "/help?shop_id=s1&_android_help_restore_y=0".
        val helpUrl = "/help?shop_id=$shopId" + when {
            // This restore value is the one that handleBusinessDeepLink stores on the Help return
            // target when it opens Tools from Help.
            safeScroll != null -> "&_android_help_restore_y=$safeScroll"
            // The fresh flag is only added when there is no restore position.
            target.freshOpen -> "&_android_help_fresh=1"
            else -> ""
        }
        // Without a shop id the elvis below returns plain "/help", and any scroll or fresh-open
        // values are ignored.
        helpUrl
    } ?: "/help"
    is BusinessTarget.HowToUse,
    is BusinessTarget.Profile,
    is BusinessTarget.SupportConversation,
    BusinessTarget.ShopCreate -> null
}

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
    // Responsive metrics come from the composition local and are passed straight through to the
    // content builder.
    val responsive = LocalMyShopResponsiveMetrics.current
    // This is the single source of truth for the screen shown. It starts at Dashboard, and the
    // bars, content, route collector and every helper receive this same object, so a write
    // anywhere recomposes the app. The plain remember keeps it across recompositions but not
    // across activity recreation.
    val targetState = remember { mutableStateOf<BusinessTarget>(BusinessTarget.Dashboard) }
    // Read through a delegate, so every composable that reads target recomposes when a new value
    // is written.
    val target by targetState
    // pendingReturn, pendingMore and pendingShopCreate are handed to goBack in this order, which
    // is also the order of originState, shellState and returnState in the deep-link handler.
    val pendingReturn = remember { mutableStateOf<BusinessTarget?>(null) }
    val pendingMore = remember { mutableStateOf<BusinessTarget?>(null) }
    val pendingShopCreate = remember { mutableStateOf<BusinessTarget?>(null) }
    // When true, the shop chooser sheet is shown below the scaffold; picking a shop or dismissing
    // the sheet clears it again.
    val showShopChooser = remember { mutableStateOf(false) }
    var helpReturnTarget by remember { mutableStateOf<BusinessTarget?>(null) }
    var helpSourceAccount by remember { mutableStateOf<String?>(null) }
    var supportPrefillMessage by remember { mutableStateOf<String?>(null) }
    // The MutableState itself is shared with the top bar and openProfile, while the delegate below
    // is used for local reads and writes.
    val accountMenuState = remember { mutableStateOf(false) }
    var accountMenuOpen by accountMenuState
    var customerSaveState by remember { mutableStateOf<String?>(null) }
    val businessSessionKey = remember(baseUrl, session.user.userId, session.user.accountType, session.tokenType, session.token, languageBangla) {
        "${baseUrl.trimEnd('/')}|${session.user.userId}|${session.user.accountType}|${session.tokenType}|${session.token}|$languageBangla"
    }
    // Holds a session key together with the dashboard target it was recorded for; null means
    // nothing is pending.
    val pendingTransactionState = remember { mutableStateOf<Pair<String, BusinessTarget>?>(null) }
    var pendingTransaction by pendingTransactionState
    // Shared with the content builder, which writes and reads it there.
    val warmDashboardKey = remember { mutableStateOf("") }
    // Gives long-lived lambdas the latest session key without restarting them when the key
    // changes.
    val currentBusinessSessionKey = rememberUpdatedState(businessSessionKey)
    // Re-key a pending dashboard transaction to the current session key.
    LaunchedEffect(businessSessionKey) {
        // Runs once per distinct key. A pending entry recorded under an older key is re-tagged
        // with the current key while keeping its target, so after any key change the first element
        // always equals the current key.
        pendingTransaction?.let { pending -> if (pending.first != businessSessionKey) pendingTransaction = businessSessionKey to pending.second }
    }
    // Runs after each target change. Any target other than a shop dashboard drops the pending
    // transaction, so it can only survive while a ShopDashboard is showing.
    LaunchedEffect(target) {
        // The check is on the subtype, so moving between two different shop dashboards keeps the
        // pending entry.
        if (target !is BusinessTarget.ShopDashboard) pendingTransaction = null
    }
    // Separate list states let the main lists and the Help list keep independent scroll positions
    // while the app moves between screens.
    val listState = rememberLazyListState()
    val helpListState = rememberLazyListState()
    // Set to request a one-time jump to the top of the Help list.
    var helpFreshOpenPending by remember { mutableStateOf(false) }
    // Keyed on both values, so the jump also happens when the flag is raised while Help is already
    // showing.
    LaunchedEffect(target, helpFreshOpenPending) {
        if (target is BusinessTarget.Help && helpFreshOpenPending) {
            // The scroll happens first and the flag is cleared only after it, so the jump runs
            // once per request.
            helpListState.scrollToItem(0)
            helpFreshOpenPending = false
        }
    }
    // Counters that callers bump to signal a change; only the change in value matters, not the
    // number itself.
    var receivePaySavedCustomerVersion by remember { mutableStateOf(0) }
    var customerSaveVersion by remember { mutableStateOf(0) }
    var ownerPasswordPrompt by remember { mutableStateOf(false) }
    var showPinSetupAfterOwnerVerification by remember { mutableStateOf(false) }
    var customerQrScanOverlayClearVersion by remember { mutableStateOf(0) }
    // The overlay flag is kept as a MutableState so the content builder can share it and the
    // effect below can close it.
    val customerQrScanOverlayState = remember { mutableStateOf(false) }
    var customerQrScanOverlayOpen by customerQrScanOverlayState
    // These hold the customer list's reset counter, whether a scroll restore is pending, whether
    // the list is scrolled past the top, and the saved first visible index and offset. All are
    // handed to the content builder.
    val customerListReset = remember { mutableStateOf(0) }
    val customerScrollRestore = remember { mutableStateOf(false) }
    val customerTopScrolled = remember { mutableStateOf(false) }
    val customerScrollIndex = remember { mutableStateOf(0) }
    val customerScrollOffset = remember { mutableStateOf(0) }
    // Close the scan overlay when leaving Customers.
    LaunchedEffect(target) {
        // Leaving Customers for any other target closes the scan overlay, so it never stays open
        // over another screen.
        if (target !is BusinessTarget.Customers) customerQrScanOverlayOpen = false
    }
    // System back closes the account menu while it is open.
    BackHandler(enabled = accountMenuOpen) { accountMenuOpen = false }
    // The application context outlives any single Activity, so it is the one passed to the
    // long-running sync and token calls.
    val appContext = LocalContext.current.applicationContext
    // Starts the offline sync coordinator, and starts it again whenever the client, token or user
    // scope changes.
    LaunchedEffect(client, token, userScope) { BusinessOfflineSyncCoordinator.start(appContext, client, token, userScope) }
    // Keyed on the same three values as the sync start; a change in baseUrl alone does not run
    // this again.
    LaunchedEffect(client, token, userScope) { FcmTokenRegistrar.registerCurrentToken(appContext, baseUrl, token) }
    // Follow notification routes handed to this account.
    LaunchedEffect(session.user.userId) {
        // Collects pending notification routes for as long as the user id stays the same; a
        // different user cancels this collection and starts a new one. The collector gets
        // targetState so it can navigate.
        MyShopNotificationRouteStore.pending.collect(BusinessRouteCollector(session, targetState))
    }
    // Shop-scoped targets yield their shop id, while Dashboard, Shops, SalesEntry, Support and
    // ShopCreate fall to else and yield null. Some targets carry an optional shop id, for example
    // Help, Profile, Notifications and SupportConversation, so Profile(null) still leaves no shop
    // selected.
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
    // Chooses which bottom-nav set is shown and how several nav keys below resolve.
    val shopSelected = currentShopId != null
    // Back is intercepted on every screen except the top-level dashboard. On Dashboard the handler
    // is disabled and system back falls through to the activity's default.
    BackHandler(enabled = target != BusinessTarget.Dashboard) {
        // Uses the same goBack call and state order as the web "__ANDROID_BACK__" command and the
        // back helpers below.
        goBack(targetState, pendingReturn, pendingMore, pendingShopCreate)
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
        // An empty key matches no entry in either nav list, so ShopSales and ReceiveDue show
        // nothing highlighted. ShopDashboard also maps to "home".
        BusinessTarget.Dashboard -> "home"
        // currentShopId is null for Shops and ShopCreate, so shopSelected is false on these
        // screens and this branch yields "shops".
        BusinessTarget.Shops, BusinessTarget.ShopCreate -> if (!shopSelected) "shops" else "more"
        // "sales" is the key used for SalesEntry, the third entry of the no-shop list.
        BusinessTarget.SalesEntry -> "sales"
        is BusinessTarget.ShopSales -> ""
        // Yields "support" when the target leaves no shop selected, which includes Support, and
        // "more" when the target's shop id makes shopSelected true. A SupportConversation opened
        // without a shop therefore highlights "support".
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
    // True only on a support conversation while the IME bottom inset, read in pixels through the
    // current density, is above zero. The bottom bar receives it as its first argument.
    val supportKeyboardOpen = target is BusinessTarget.SupportConversation && WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // All three slots get the same targetState, so navigation from the top bar, the bottom bar or
    // the content all lands in one place. The scaffold's inner padding is passed as the last
    // argument of the content builder.
    Scaffold(
        containerColor = MyShopBackground,
        topBar = { BusinessTopBarContent(languageBangla, shopSelected, currentShopId, onLanguageChange, targetState, accountMenuState) },
        bottomBar = { BusinessBottomBarContent(supportKeyboardOpen, items, selectedNavKey, shopSelected, currentShopId, pendingMore, targetState, pendingShopCreate) }
    ) { inner ->
        businessProductionContent(
            responsive, currentShopId, session, baseUrl, onLogout, languageBangla, client, token, userScope,
            onLanguageChange, shopSelected, listState, helpListState, targetState, pendingReturn, pendingMore, pendingShopCreate,
            customerQrScanOverlayState, customerListReset, customerListReset, showShopChooser, businessSessionKey, currentBusinessSessionKey,
            warmDashboardKey, pendingTransactionState, customerScrollRestore, customerTopScrolled, customerScrollIndex, customerScrollOffset, inner
        )
    }
    // Picking a shop closes the sheet first and then switches to that shop's dashboard. A plain
    // dismiss only closes the sheet.
    if (showShopChooser.value) BusinessShopChooserSheet(
        client, token, languageBangla, { shopId -> dismissSheet(showShopChooser); openShopDashboard(targetState, shopId) }, { dismissSheet(showShopChooser) }
    )
    // Shown on top of the scaffold while the flag is set. The profile action goes through the
    // private openProfile, which also closes the menu.
    if (accountMenuOpen) BusinessAccountMenuPopup(
        languageBangla,
        { accountMenuOpen = false },
        { openProfile(shopSelected, currentShopId, accountMenuState, targetState, pendingReturn) },
        {
            // The menu flag is cleared before the logout callback runs, so the popup is no longer
            // requested if this composition keeps running.
            accountMenuOpen = false
            onLogout()
        }
    )
}

// Handles a navigation request from the embedded web content: either an "__ANDROID_...__" command
// or a plain app route. Returns true when the request was consumed.
internal fun handleBusinessDeepLink(
    activeShopId: String?,
    state: MutableState<BusinessTarget>,
    originState: MutableState<BusinessTarget?>,
    shellState: MutableState<BusinessTarget?>,
    returnState: MutableState<BusinessTarget?>,
    showQrScanner: MutableState<Boolean>,
    rawPath: String,
): Boolean {
    // Commands may come with a leading "/", as the web page sends them.
    val path = rawPath.removePrefix("/").takeIf { it.startsWith("__ANDROID_") } ?: rawPath
    // Commands may arrive with a leading slash: "/__ANDROID_BACK__" becomes "__ANDROID_BACK__".
    // Routes keep theirs, because "dashboard" does not start with "__ANDROID_", so "/dashboard"
    // stays as it is. Checks run in order and the first match decides.
    return if (path == "__ANDROID_BACK__") {
        // Back is always reported as consumed, whatever goBack changes.
        goBack(state, originState, shellState, returnState)
        true
    } else if (path.startsWith("__ANDROID_HELP_TOOLS__:")) {
        // The payload is "<shopId>:<scrollY>", split at most once. "s1:40" gives ["s1", "40"], but
        // "s1:40:9" leaves "40:9" as the second part, which fails to parse, so that command is not
        // consumed.
        val parts = path.removePrefix("__ANDROID_HELP_TOOLS__:").trim().split(":", limit = 2)
        val shopId = parts.getOrNull(0)?.trim().orEmpty()
        // A missing or non-numeric Y gives null, and the command is rejected.
        val restoreScrollY = parts.getOrNull(1)?.trim()?.toIntOrNull()?.coerceAtLeast(0)
        // Null when the current screen is not Help, which also makes the check below fail.
        val originalHelp = state.value as? BusinessTarget.Help
        // Accepted only while the Help screen for the same shop is showing and the scroll Y
        // parses. A negative Y is clamped to 0, so "__ANDROID_HELP_TOOLS__:s1:-3" opens Tools
        // for "s1" with a return to Help at the top.
        if (shopId.isNotBlank() && restoreScrollY != null && originalHelp?.shopId?.trim() == shopId) {
            // Tools opens with a Help return target that carries the scroll position.
            // backFromTools or closeTools then restore Help, and businessWebPath turns that into
            // the restore query parameter.
            state.value = BusinessTarget.Tools(
                shopId,
                customerQrOnly = false,
                returnTarget = BusinessTarget.Help(shopId = shopId, restoreScrollY = restoreScrollY)
            )
            true
        } else {
            false
        }
    } else if (path.startsWith("__ANDROID_CUSTOMER_CREATE_BACK_TO_ORIGIN__:")) {
        // The payload is "<tab>:<shopId>". When the current screen is CustomerCreate, its own
        // return mode and shop id take precedence. For example, on CustomerCreate("s1", returnMode
        // = "Dashboard") the command "customers:s2" opens ShopDashboard("s1").
        val parts = path.removePrefix("__ANDROID_CUSTOMER_CREATE_BACK_TO_ORIGIN__:").trim().split(":", limit = 2)
        val rawOriginTab = parts.getOrNull(0)?.trim()?.lowercase(Locale.ROOT)
        val rawShopId = parts.getOrNull(1)?.trim()
        val currentTarget = state.value as? BusinessTarget.CustomerCreate
        // The return mode is trimmed and lowercased with Locale.ROOT. Any value other than
        // "customers" or "dashboard" becomes null, so the tab from the command is used instead.
        val returnPreference = currentTarget?.returnMode?.trim()?.lowercase(Locale.ROOT).takeIf { it == "customers" || it == "dashboard" }
        val originTab = returnPreference ?: rawOriginTab
        // A blank shop id on the current screen also falls back to the one from the command.
        val shopId = currentTarget?.shopId?.trim()?.takeIf { it.isNotBlank() } ?: rawShopId
        // && binds tighter than ||. The command is rejected when there is no shop id, or when the
        // tab is neither "customers" nor "dashboard".
        if (shopId.isNullOrBlank() || originTab != "customers" && originTab != "dashboard") {
            false
        } else {
            val originTarget = if (originTab == "dashboard") {
                BusinessTarget.ShopDashboard(shopId)
            } else {
                BusinessTarget.Customers(shopId)
            }
            state.value = originTarget
            true
        }
    } else if (path.startsWith("__ANDROID_CUSTOMER_CREATE_BACK_TO_LIST__:")) {
        // On CustomerCreate, the command's shop id is ignored entirely. For example,
        // CustomerCreate("s1", returnMode = "dashboard") with payload "s9" opens
        // ShopDashboard("s1"). The payload is only used when the create screen is not showing.
        val shopId = path.removePrefix("__ANDROID_CUSTOMER_CREATE_BACK_TO_LIST__:").trim()
        val currentTarget = state.value as? BusinessTarget.CustomerCreate
        if (currentTarget != null) {
            // Only a return mode of "dashboard" goes to the shop dashboard; every other mode
            // returns to the customer list. backFromCustomerCreate applies the same rule.
            val listTarget = if (currentTarget.returnMode.trim().lowercase(Locale.ROOT) == "dashboard") {
                BusinessTarget.ShopDashboard(currentTarget.shopId)
            } else {
                BusinessTarget.Customers(currentTarget.shopId)
            }
            state.value = listTarget
            true
        } else if (shopId.isBlank()) {
            false
        } else {
            state.value = BusinessTarget.Customers(shopId)
            true
        }
    } else if (path.startsWith("__ANDROID_CUSTOMER_QR_SCAN__:")) {
        // If that shop's customer list is already showing, only the scanner flag is raised.
        // Otherwise Tools opens in customer-QR-only mode and returns to that shop's customer list.
        val shopId = path.removePrefix("__ANDROID_CUSTOMER_QR_SCAN__:").trim()
        val currentTarget = state.value
        if (shopId.isBlank()) {
            false
        } else if (currentTarget is BusinessTarget.Customers && currentTarget.shopId == shopId) {
            showQrScanner.value = true
            true
        } else {
            state.value = BusinessTarget.Tools(shopId, customerQrOnly = true, returnTarget = BusinessTarget.Customers(shopId))
            true
        }
    } else if (path.startsWith("__ANDROID_CUSTOMER_CREATE__:")) {
        // Opens the create screen from the shop id alone, so its return mode is whatever the
        // target's constructor gives by default.
        val shopId = path.removePrefix("__ANDROID_CUSTOMER_CREATE__:").trim()
        if (shopId.isBlank()) {
            false
        } else {
            state.value = BusinessTarget.CustomerCreate(shopId)
            true
        }
    } else if (path.startsWith("__ANDROID_SUPPORT_CONVERSATION__:")) {
        // The id is not trimmed, so " 12" fails to parse. Zero and negative ids are also rejected.
        val conversationId = path.removePrefix("__ANDROID_SUPPORT_CONVERSATION__:").toIntOrNull()
        if (conversationId != null && conversationId > 0) {
            // Attaching the active shop makes backFromSupportConversation return to that shop's
            // support screen instead of general support.
            state.value = BusinessTarget.SupportConversation(conversationId, activeShopId)
            true
        } else {
            false
        }
    } else if (path.startsWith("__ANDROID_TRANSACTION_OPEN__:")) {
        // The payload is "<kind>:<id>:<direction>", split on every colon. The kind is not trimmed,
        // so " sales" is rejected.
        val parts = path.removePrefix("__ANDROID_TRANSACTION_OPEN__:").split(":")
        val kind = parts.getOrNull(0).orEmpty()
        val transactionId = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        val currentTarget = state.value
        val direction = parts.getOrNull(2)?.trim().orEmpty()
        // "sales" opens ShopSales and "payments" opens ReceiveDue; any other kind is not consumed.
        if (kind !in listOf("sales", "payments")) {
            false
        } else {
            // An explicit id in the command wins. Otherwise the customer of the detail screen
            // being shown is used, and on any other screen the value is null.
            val customerId = transactionId
                ?: if (currentTarget is BusinessTarget.CustomerDetail) {
                    currentTarget.customerId
                } else {
                    null
                }
            // Non-null only on a customer list, where it holds that list's shop id.
            val customerListToken = when (currentTarget) {
                is BusinessTarget.Customers -> currentTarget.shopId
                else -> null
            }
            val shouldReceivePayment = kind == "payments"
            // This is non-null only when the current screen is a customer list or a customer
            // detail. That is why the error() branches below are never reached once it passes the
            // null check.
            val returnTarget = when {
                // On Customers("s1"), "payments:c7:customer_detail" gives a return to
                // CustomerDetail("s1", "c7") and opens ReceiveDue for "c7". Without that
                // direction, the return goes to Customers("s1").
                customerListToken != null && direction == "customer_detail" && !transactionId.isNullOrBlank() -> BusinessTarget.CustomerDetail(
                    shopId = customerListToken,
                    customerId = transactionId
                )
                customerListToken != null -> BusinessTarget.Customers(customerListToken)
                // From a detail screen the return target copies the current customer, and any
                // direction in the command is ignored.
                currentTarget is BusinessTarget.CustomerDetail -> BusinessTarget.CustomerDetail(
                    shopId = currentTarget.shopId,
                    customerId = currentTarget.customerId
                )
                else -> null
            }
            // Every other screen gives no return target, so the command is rejected there.
            if (returnTarget == null) {
                false
            } else {
                // The shop id always comes from the current screen, never from the command.
                val openTarget = if (shouldReceivePayment) {
                    BusinessTarget.ReceiveDue(
                        shopId = when (currentTarget) {
                            is BusinessTarget.Customers -> currentTarget.shopId
                            is BusinessTarget.CustomerDetail -> currentTarget.shopId
                            else -> error("Unexpected transaction origin")
                        },
                        customerId = customerId,
                        returnTarget = returnTarget
                    )
                } else {
                    BusinessTarget.ShopSales(
                        shopId = when (currentTarget) {
                            is BusinessTarget.Customers -> currentTarget.shopId
                            is BusinessTarget.CustomerDetail -> currentTarget.shopId
                            else -> error("Unexpected transaction origin")
                        },
                        walkIn = false,
                        customerId = customerId,
                        returnTarget = returnTarget
                    )
                }
                state.value = openTarget
                true
            }
        }
    } else if (path == "/dashboard") {
        // Exact match only; "/dashboard/" falls through to the unmatched branch.
        state.value = BusinessTarget.Dashboard
        true
    } else if (path.startsWith("/shops/")) {
        // "/shops/s1/" trims to "s1" and opens that shop's dashboard. "/shops/create" is rejected,
        // and "/shops/s1/orders" leaves "s1/orders", which contains "/" and is rejected.
        val shopId = path.removePrefix("/shops/").trim('/')
        if (shopId.isNotBlank() && shopId != "create" && "/" !in shopId) {
            state.value = BusinessTarget.ShopDashboard(shopId)
            true
        } else {
            false
        }
    } else {
        // Any other path returns false, so the caller knows the request was not consumed.
        false
    }
}

/**
 * Hides the QR scanner by clearing its flag; this has the same effect as closeQrScanner below.
 */
internal fun dismissQrScanner(showQrScanner: MutableState<Boolean>) {
    showQrScanner.value = false
}

internal fun closeQrScanner(showQrScanner: MutableState<Boolean>) {
    showQrScanner.value = false
}

/**
 * Goes through the same goBack call as system back and the web back command.
 */
internal fun onBusinessBack(
    state: MutableState<BusinessTarget>,
    originState: MutableState<BusinessTarget?>,
    shellState: MutableState<BusinessTarget?>,
    returnState: MutableState<BusinessTarget?>,
) {
    goBack(state, originState, shellState, returnState)
}

// Leaves a sales or receive-due screen: its own return target first, then the customer, then the shop.
internal fun returnFromHybridTarget(state: MutableState<BusinessTarget>, customerId: String?) {
    // Has no effect unless the current screen is ShopSales or ReceiveDue.
    val target = state.value
    if (target is BusinessTarget.ShopSales || target is BusinessTarget.ReceiveDue) {
        // The when gives the screen's own return target, or null; the elvis then falls back. For
        // example, ShopSales on shop "s1" with no return target and customer "c7" goes to
        // CustomerDetail("s1", "c7"), and with a blank customer it goes to ShopDashboard("s1").
        val returnTarget: BusinessTarget = when (target) {
            is BusinessTarget.ShopSales -> target.returnTarget
            is BusinessTarget.ReceiveDue -> target.returnTarget
            else -> null
        } ?: if (!customerId.isNullOrBlank()) {
            BusinessTarget.CustomerDetail(
                shopId = when (target) {
                    is BusinessTarget.ShopSales -> target.shopId
                    is BusinessTarget.ReceiveDue -> target.shopId
                    else -> error("Unexpected hybrid target")
                },
                customerId = customerId
            )
        } else when (target) {
            is BusinessTarget.ShopSales -> BusinessTarget.ShopDashboard(target.shopId)
            is BusinessTarget.ReceiveDue -> BusinessTarget.ShopDashboard(target.shopId)
            else -> BusinessTarget.Dashboard
        }
        // Only one write happens, after the whole fallback chain has resolved.
        state.value = returnTarget
    }
}

// Intentionally does nothing.
internal fun onNoAction() = Unit

/**
 * Switches straight to the shop list, with no origin recorded.
 */
internal fun openShops(state: MutableState<BusinessTarget>) {
    state.value = BusinessTarget.Shops
}

/**
 * The origin is always set to Dashboard, whatever screen was showing, before the Notifications
 * target is written.
 */
internal fun openNotifications(
    shopId: String?,
    originState: MutableState<BusinessTarget?>,
    state: MutableState<BusinessTarget>,
) {
    originState.value = BusinessTarget.Dashboard
    state.value = BusinessTarget.Notifications(shopId)
}

/**
 * Records Dashboard as the origin and raises the help-opened flag, then shows Help for the given
 * shop, which may be null.
 */
internal fun openHelp(
    shopId: String?,
    originState: MutableState<BusinessTarget?>,
    helpOpenedState: MutableState<Boolean>,
    state: MutableState<BusinessTarget>,
) {
    originState.value = BusinessTarget.Dashboard
    helpOpenedState.value = true
    state.value = BusinessTarget.Help(shopId, null, true)
}

/**
 * Unlike the private overload further down, this one always records Dashboard as the origin.
 */
internal fun openProfile(
    shopId: String?,
    originState: MutableState<BusinessTarget?>,
    state: MutableState<BusinessTarget>,
) {
    originState.value = BusinessTarget.Dashboard
    state.value = BusinessTarget.Profile(shopId)
}

/**
 * Delegates with Dashboard as the screen to go back to.
 */
internal fun openShopCreateFromDashboard(
    state: MutableState<BusinessTarget>,
    originState: MutableState<BusinessTarget?>,
) {
    openShopCreate(originState, state, BusinessTarget.Dashboard)
}

/**
 * Only raises the flag; the app renders the sheet when it is set.
 */
internal fun openShopChooser(showShopChooser: MutableState<Boolean>) {
    showShopChooser.value = true
}

internal fun openDashboard(state: MutableState<BusinessTarget>) {
    state.value = BusinessTarget.Dashboard
}

/**
 * Same write as the shop-chooser callback in the app composable.
 */
internal fun openShopDashboard(state: MutableState<BusinessTarget>, shopId: String) {
    state.value = BusinessTarget.ShopDashboard(shopId)
}

internal fun openCustomers(state: MutableState<BusinessTarget>, shopId: String) {
    state.value = BusinessTarget.Customers(shopId)
}

/**
 * Same as the dashboard variant, but with the shop list as the screen to go back to.
 */
internal fun openShopCreateFromShops(
    state: MutableState<BusinessTarget>,
    originState: MutableState<BusinessTarget?>,
) {
    openShopCreate(originState, state, BusinessTarget.Shops)
}

/**
 * Opens sales entry with only the shop id, so no customer or return target is given here.
 */
internal fun openShopSales(state: MutableState<BusinessTarget>, shopId: String) {
    state.value = BusinessTarget.ShopSales(shopId)
}

/**
 * Same effect as openDashboard.
 */
internal fun backToDashboard(state: MutableState<BusinessTarget>) {
    state.value = BusinessTarget.Dashboard
}

/**
 * This overload leaves out the shop, so backFromSupportConversation returns to general support.
 * The three-argument overload below keeps the shop.
 */
internal fun openSupportConversation(state: MutableState<BusinessTarget>, conversationId: Int) {
    state.value = BusinessTarget.SupportConversation(conversationId)
}

/**
 * Goes through the same goBack path as the other back handlers.
 */
internal fun onSupportBack(
    state: MutableState<BusinessTarget>,
    originState: MutableState<BusinessTarget?>,
    shellState: MutableState<BusinessTarget?>,
    returnState: MutableState<BusinessTarget?>,
) {
    goBack(state, originState, shellState, returnState)
}

/**
 * Requires a ShopSupport target; its shop is copied onto the conversation so back leads to that
 * shop's support screen.
 */
internal fun openShopSupportConversation(
    target: BusinessTarget,
    state: MutableState<BusinessTarget>,
    conversationId: Int,
) {
    state.value = BusinessTarget.SupportConversation(conversationId, (target as BusinessTarget.ShopSupport).shopId)
}

/**
 * Also requires ShopSupport, and opens that shop's More screen.
 */
internal fun openShopMore(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    state.value = BusinessTarget.More((target as BusinessTarget.ShopSupport).shopId)
}

/**
 * The customer detail helpers below require a CustomerDetail target and carry its shop and
 * customer ids forward.
 */
private fun openCustomerEditMobile(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.CustomerDetail
    setTarget(state, BusinessTarget.CustomerEditMobile(detail.shopId, detail.customerId))
}

private fun openCustomerPurchases(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.CustomerDetail
    // The history type feeds businessWebPath's view parameter: CustomerDetail("s1", "c7") gives
    // "/shops/s1/customers/c7?view=purchases".
    setTarget(state, BusinessTarget.CustomerHistory(detail.shopId, detail.customerId, "purchases"))
}

private fun openCustomerTransactions(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.CustomerDetail
    setTarget(state, BusinessTarget.CustomerHistory(detail.shopId, detail.customerId, "transactions"))
}

/**
 * Always returns to that shop's customer list, however the detail screen was reached.
 */
private fun backFromCustomerDetail(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    setTarget(state, BusinessTarget.Customers((target as BusinessTarget.CustomerDetail).shopId))
}

/**
 * The edit screens and the history screen all return to the same customer's detail.
 */
private fun backFromCustomerEditDisplay(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val display = target as BusinessTarget.CustomerEditDisplay
    setTarget(state, BusinessTarget.CustomerDetail(display.shopId, display.customerId))
}

private fun backFromCustomerEditMobile(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val mobile = target as BusinessTarget.CustomerEditMobile
    setTarget(state, BusinessTarget.CustomerDetail(mobile.shopId, mobile.customerId))
}

private fun backFromCustomerHistory(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val history = target as BusinessTarget.CustomerHistory
    setTarget(state, BusinessTarget.CustomerDetail(history.shopId, history.customerId))
}

// Returns to the shop dashboard when the create screen was opened from there, otherwise to the customer list.
private fun backFromCustomerCreate(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val create = target as BusinessTarget.CustomerCreate
    // Trim and lowercase let " Dashboard " count as "dashboard".
    val returnMode = create.returnMode.trim().lowercase(Locale.ROOT)
    setTarget(
        state,
        if (returnMode == "dashboard") BusinessTarget.ShopDashboard(create.shopId)
        else BusinessTarget.Customers(create.shopId)
    )
}

/**
 * Finishing uses the same rule as going back from the create screen, so both end on the same
 * screen.
 */
private fun finishCustomerCreate(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val create = target as BusinessTarget.CustomerCreate
    val returnMode = create.returnMode.trim().lowercase(Locale.ROOT)
    setTarget(
        state,
        if (returnMode == "dashboard") BusinessTarget.ShopDashboard(create.shopId)
        else BusinessTarget.Customers(create.shopId)
    )
}

/**
 * Connect returns to the shop's customer list, both on back and on finish.
 */
internal fun backFromCustomerConnect(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    setTarget(state, BusinessTarget.Customers((target as BusinessTarget.CustomerConnect).shopId))
}

internal fun finishCustomerConnect(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    setTarget(state, BusinessTarget.Customers((target as BusinessTarget.CustomerConnect).shopId))
}

/**
 * Falls back to the shop dashboard when no return target was set. Tools opened by the QR or Help
 * commands return to Customers or Help instead.
 */
internal fun backFromTools(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val tools = target as BusinessTarget.Tools
    setTarget(state, tools.returnTarget ?: BusinessTarget.ShopDashboard(tools.shopId))
}

/**
 * Same result as backFromTools.
 */
private fun closeTools(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val tools = target as BusinessTarget.Tools
    setTarget(state, tools.returnTarget ?: BusinessTarget.ShopDashboard(tools.shopId))
}

/**
 * The report type comes from the caller, not from the Orders target. For example,
 * OrderDetail("s1", 42, "fulfillment") maps to "/shops/s1/order-requests/42/fulfillment", and a
 * cancelled type maps to no web path.
 */
private fun openOrderDetail(
    target: BusinessTarget,
    state: MutableState<BusinessTarget>,
    orderId: Int,
    reportType: String
) {
    setTarget(state, BusinessTarget.OrderDetail((target as BusinessTarget.Orders).shopId, orderId, reportType))
}

/**
 * Any Orders screen goes back to the "hub" report of the same shop.
 */
private fun backFromOrders(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    setTarget(state, BusinessTarget.Orders((target as BusinessTarget.Orders).shopId, "hub"))
}

/**
 * The detail's report type is carried onto the edit target.
 */
private fun openOrderEdit(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.OrderDetail
    setTarget(state, BusinessTarget.OrderEdit(detail.shopId, detail.orderId, detail.reportType))
}

/**
 * Back, close, finish and leave from a detail all return to the Orders list with the detail's
 * report type.
 */
private fun backFromOrderDetail(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.OrderDetail
    setTarget(state, BusinessTarget.Orders(detail.shopId, detail.reportType))
}

private fun closeOrderDetail(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.OrderDetail
    setTarget(state, BusinessTarget.Orders(detail.shopId, detail.reportType))
}

private fun finishOrderDetail(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.OrderDetail
    setTarget(state, BusinessTarget.Orders(detail.shopId, detail.reportType))
}

private fun leaveOrderDetail(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val detail = target as BusinessTarget.OrderDetail
    setTarget(state, BusinessTarget.Orders(detail.shopId, detail.reportType))
}

/**
 * Edit back and finish use the report type the caller passes, not one stored on the edit target.
 */
private fun backFromOrderEdit(target: BusinessTarget, state: MutableState<BusinessTarget>, reportType: String) {
    setTarget(state, BusinessTarget.Orders((target as BusinessTarget.OrderEdit).shopId, reportType))
}

private fun finishOrderEdit(target: BusinessTarget, state: MutableState<BusinessTarget>, reportType: String) {
    setTarget(state, BusinessTarget.Orders((target as BusinessTarget.OrderEdit).shopId, reportType))
}

// A "close" action leaves the reports for the shop dashboard; any other action opens the given report.
internal fun openReport(
    target: BusinessTarget,
    state: MutableState<BusinessTarget>,
    title: String,
    path: String,
    action: String
) {
    // Both branches cast the target, so it must be Reports whatever the action. For example, path
    // "/api/v1/business/shops/s1/reports/due" with title "Due" gives a report that businessWebPath
    // maps to "/shops/s1/reports/due".
    setTarget(
        state,
        if (action == "close") BusinessTarget.ShopDashboard((target as BusinessTarget.Reports).shopId)
        else BusinessTarget.Reports((target as BusinessTarget.Reports).shopId, path, title)
    )
}

/**
 * Leaves the reports for that shop's dashboard.
 */
internal fun closeReports(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    setTarget(state, BusinessTarget.ShopDashboard((target as BusinessTarget.Reports).shopId))
}

/**
 * A null path has no web path in businessReportWebPath, and the title is set to "Reports".
 */
internal fun resetReports(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    setTarget(state, BusinessTarget.Reports((target as BusinessTarget.Reports).shopId, null, "Reports"))
}

/**
 * Leaves the subscription screen for that shop's dashboard.
 */
private fun backFromSubscription(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    setTarget(state, BusinessTarget.ShopDashboard((target as BusinessTarget.Subscription).shopId))
}

/**
 * Takes the shop and customer from the corrections screen; businessWebPath builds
 * "/shops/<shop>/payment-corrections/<paymentId>/create".
 */
private fun openPaymentCorrection(target: BusinessTarget, state: MutableState<BusinessTarget>, paymentId: Int) {
    val corrections = target as BusinessTarget.Corrections
    setTarget(state, BusinessTarget.PaymentCorrection(corrections.shopId, paymentId, corrections.customerId))
}

/**
 * Corrections return to the customer's detail, and a payment correction returns to that customer's
 * corrections list.
 */
private fun backFromCorrections(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val corrections = target as BusinessTarget.Corrections
    setTarget(state, BusinessTarget.CustomerDetail(corrections.shopId, corrections.customerId))
}

private fun backFromPaymentCorrection(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val correction = target as BusinessTarget.PaymentCorrection
    setTarget(state, BusinessTarget.Corrections(correction.shopId, correction.customerId))
}

/**
 * Opens the customer's transaction history, the same target as openCustomerTransactions.
 */
private fun openPaymentTransactions(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val correction = target as BusinessTarget.PaymentCorrection
    setTarget(state, BusinessTarget.CustomerHistory(correction.shopId, correction.customerId, "transactions"))
}

/**
 * These back wrappers all pass the same three side states to goBack, in the same order as the
 * system back handler.
 */
private fun backFromSupport(
    target: MutableState<BusinessTarget>,
    pendingReturn: MutableState<BusinessTarget?>,
    pendingMore: MutableState<BusinessTarget?>,
    pendingShopCreate: MutableState<BusinessTarget?>
) {
    goBack(target, pendingReturn, pendingMore, pendingShopCreate)
}

/**
 * Writes through setTarget and keeps the shop, so back returns to that shop's support screen.
 */
internal fun openSupportConversation(state: MutableState<BusinessTarget>, conversationId: Int, shopId: String?) {
    setTarget(state, BusinessTarget.SupportConversation(conversationId, shopId))
}

private fun backFromShopSupport(
    target: MutableState<BusinessTarget>,
    pendingReturn: MutableState<BusinessTarget?>,
    pendingMore: MutableState<BusinessTarget?>,
    pendingShopCreate: MutableState<BusinessTarget?>
) {
    goBack(target, pendingReturn, pendingMore, pendingShopCreate)
}

private fun backFromProfile(
    target: MutableState<BusinessTarget>,
    pendingReturn: MutableState<BusinessTarget?>,
    pendingMore: MutableState<BusinessTarget?>,
    pendingShopCreate: MutableState<BusinessTarget?>
) {
    goBack(target, pendingReturn, pendingMore, pendingShopCreate)
}

private fun backFromInventory(
    target: MutableState<BusinessTarget>,
    pendingReturn: MutableState<BusinessTarget?>,
    pendingMore: MutableState<BusinessTarget?>,
    pendingShopCreate: MutableState<BusinessTarget?>
) {
    goBack(target, pendingReturn, pendingMore, pendingShopCreate)
}

private fun backFromOtherTarget(
    target: MutableState<BusinessTarget>,
    pendingReturn: MutableState<BusinessTarget?>,
    pendingMore: MutableState<BusinessTarget?>,
    pendingShopCreate: MutableState<BusinessTarget?>
) {
    goBack(target, pendingReturn, pendingMore, pendingShopCreate)
}

// Conversations opened from a shop return to that shop's support screen, others to general support.
internal fun backFromSupportConversation(target: BusinessTarget, state: MutableState<BusinessTarget>) {
    val conversation = target as BusinessTarget.SupportConversation
    // A non-null shop id leads back to that shop's support screen, otherwise to general support.
    setTarget(
        state,
        if (conversation.shopId != null) BusinessTarget.ShopSupport(conversation.shopId)
        else BusinessTarget.Support
    )
}

/**
 * Only hides the menu; it does not navigate.
 */
private fun dismissAccountMenu(menuState: MutableState<Boolean>) {
    setMenuVisible(menuState, false)
}

/**
 * Opened from a shop, the screen being shown becomes the previous target and Profile keeps the
 * shop. For example, Customers("s1") gives Profile("s1") with Customers("s1") saved. Otherwise
 * Dashboard is saved and Profile has no shop.
 */
private fun openProfile(
    fromShop: Boolean,
    shopId: String?,
    menuState: MutableState<Boolean>,
    targetState: MutableState<BusinessTarget>,
    previousTargetState: MutableState<BusinessTarget?>
) {
    // The menu is hidden before navigating, whichever branch runs.
    setMenuVisible(menuState, false)
    if (fromShop && shopId != null) {
        setPreviousTarget(previousTargetState, currentTarget(targetState))
        setTarget(targetState, BusinessTarget.Profile(shopId))
    } else {
        setPreviousTarget(previousTargetState, BusinessTarget.Dashboard)
        setTarget(targetState, BusinessTarget.Profile(null))
    }
}

/**
 * Hides the menu first, so the action runs with the menu already requested closed.
 */
private fun closeMenuAndRun(action: () -> Unit, menuState: MutableState<Boolean>) {
    setMenuVisible(menuState, false)
    action()
}

@Composable
private fun PlaceholderText(message: String) {
    // Shows the message as plain text with default styling.
    Text(message)
}

@Composable
private fun BusinessAccountMenuPopup(
    languageBangla: Boolean,
    onDismiss: () -> Unit,
    onProfile: () -> Unit,
    onLogout: () -> Unit
) {
    // Anchored top-end, 12dp left and 72dp down, converted to pixels with the current density.
    // Being focusable, the popup receives outside touches and back presses and reports them
    // through onDismissRequest.
    Popup(
        alignment = Alignment.TopEnd,
        onDismissRequest = onDismiss,
        offset = with(LocalDensity.current) {
            IntOffset(x = (-12).dp.roundToPx(), y = 72.dp.roundToPx())
        },
        properties = PopupProperties(focusable = true)
    ) {
        // The language flag is passed last, as useNativeText.
        BusinessAccountMenuSurface(onProfile, onLogout, languageBangla)
    }
}

// Content of the account menu popup: profile entry and log-out entry.
@Composable
private fun BusinessAccountMenuSurface(
    onProfileClick: () -> Unit,
    onLogOutClick: () -> Unit,
    useNativeText: Boolean
) {
    // A fixed 240dp width keeps the menu the same size whatever the label lengths.
    Surface(
        modifier = Modifier.width(240.dp),
        shape = RoundedCornerShape(18.dp),
        tonalElevation = 5.dp,
        shadowElevation = 10.dp
    ) {
        Column(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each item's label comes from localizedUiPair with the language flag and the two
            // label strings.
            androidx.compose.material3.DropdownMenuItem(
                text = {
                    Text(localizedUiPair(useNativeText, "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00aa\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a7\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u008d\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a7\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00b9\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ab\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00be\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a1\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b2 \u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u2026\u00e2\u20ac\u0153 \u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b8\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00bf\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00bf\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00b0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00bf\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b8\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00bf", "Profile & Security"))
                },
                onClick = onProfileClick
            )
            // Clicking runs the log-out callback passed down from the popup.
            androidx.compose.material3.DropdownMenuItem(
                text = {
                    Text(localizedUiPair(useNativeText, "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b2\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u00a2\u00e2\u201a\u00ac\u00c2\u009d \u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00b0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b8", "Log Out"))
                },
                onClick = onLogOutClick
            )
        }
    }
}

/**
 * Writes the value directly, and the state's readers recompose. The setters below do the same for
 * their own state types.
 */
internal fun setBusinessTarget(target: MutableState<BusinessTarget>, value: BusinessTarget) {
    target.value = value
}

private fun setSecondBusinessTarget(target: MutableState<BusinessTarget>, value: BusinessTarget) {
    target.value = value
}

private fun setThirdBusinessTarget(target: MutableState<BusinessTarget>, value: BusinessTarget) {
    target.value = value
}

private fun setFourthBusinessTarget(target: MutableState<BusinessTarget>, value: BusinessTarget) {
    target.value = value
}

/**
 * Same direct write, for a text state.
 */
private fun setBusinessText(target: MutableState<String>, value: String) {
    target.value = value
}

/**
 * Replaces the whole pair, key and target together.
 */
private fun setLabeledBusinessTarget(
    target: MutableState<Pair<String, BusinessTarget>>,
    value: Pair<String, BusinessTarget>
) {
    target.value = value
}

/**
 * Same direct write, for content text; setSecondContentText below behaves the same way.
 */
internal fun setContentText(target: MutableState<String>, value: String) {
    target.value = value
}

internal fun setSecondContentText(target: MutableState<String>, value: String) {
    target.value = value
}
