/*
 * Drives navigation for the business screens: each screen is a BusinessTarget kept in a shared
 * MutableState, and small setter helpers and callbacks write the next target into it. The holders
 * pendingReturn, pendingMore and pendingShopCreate remember where back should lead. goBack maps
 * each target to its parent, and selectNav turns bottom-navigation keys into targets for the
 * current shop. businessProductionContent reads the current target on each recomposition and shows
 * a web page, a kept-alive customer or order web view, the hybrid sale screen, or a native screen
 * whose remembered callbacks write the same holders. Some shop-dashboard actions are queued as a
 * key/target pair until a hidden web view reports that the dashboard for the current reload token
 * has loaded.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.business.BusinessTarget.*
import com.dallevio.app.ui.core.MyShopBottomNavigation
import com.dallevio.app.ui.core.MyShopResponsiveMetrics
import com.dallevio.app.ui.core.MyShopTopBar
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.localizedUiText
import com.dallevio.app.ui.web.AuthenticatedMyShopWebView
import com.dallevio.app.ui.web.MyShopWebPage

/**
 * Reads the holder's value. A read made during composition subscribes that scope, so any later
 * setTarget recomposes it.
 */
internal fun currentTarget(
    target: MutableState<BusinessTarget>
): BusinessTarget = target.value

/**
 * The one-line getters below each read a single holder and do nothing else; the setters that
 * follow each write a single holder.
 */
private fun pendingShopCreate(pendingShopCreate: MutableState<BusinessTarget?>): BusinessTarget? = pendingShopCreate.value

private fun pendingReturn(pendingReturn: MutableState<BusinessTarget?>): BusinessTarget? = pendingReturn.value

private fun pendingMore(pendingMore: MutableState<BusinessTarget?>): BusinessTarget? = pendingMore.value

/**
 * Reads whether the sheet is shown. dismissSheet is the path that writes false through
 * setSheetVisible.
 */
private fun sheetVisible(sheetVisible: MutableState<Boolean>): Boolean = sheetVisible.value

private fun setSheetVisible(sheetVisible: MutableState<Boolean>, visible: Boolean) {
    sheetVisible.value = visible
}

/**
 * Holds the key of the dashboard load last recorded by onDashboardPendingTarget.
 * openDashboardTransactionWhenWarm compares a requested key against this value.
 */
private fun warmDashboardKey(key: MutableState<String>): String = key.value

/**
 * The pair is (dashboard key, target to open); null means nothing is queued.
 */
private fun pendingDashboardTransaction(pendingDashboardTransaction: MutableState<kotlin.Pair<String, BusinessTarget>?>): kotlin.Pair<String, BusinessTarget>? = pendingDashboardTransaction.value

/**
 * Every target change in this file goes through setBusinessTarget by way of this wrapper, never by
 * assigning the holder directly.
 */
internal fun setTarget(target: MutableState<BusinessTarget>, value: BusinessTarget) = setBusinessTarget(target, value)
private fun setPendingShopCreate(state: MutableState<BusinessTarget?>, value: BusinessTarget?) { state.value = value }
private fun setPendingMore(state: MutableState<BusinessTarget?>, value: BusinessTarget?) { state.value = value }
/**
 * Same body as setPendingMore. The More callbacks use it to store a More target in pendingReturn
 * before leaving the hub.
 */
private fun replaceTarget(state: MutableState<BusinessTarget?>, value: BusinessTarget?) { state.value = value }
/**
 * Used by onDashboardMore to store the shop dashboard in pendingMore, so leaving More can return
 * there.
 */
private fun rememberTarget(state: MutableState<BusinessTarget?>, value: BusinessTarget?) { state.value = value }
internal fun setPreviousTarget(state: MutableState<BusinessTarget?>, value: BusinessTarget?) { state.value = value }
internal fun setMenuVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }
/**
 * Writes the queued dashboard pair; null cancels any queued target.
 */
private fun setPendingDashboardTransaction(state: MutableState<Pair<String, BusinessTarget>?>, value: Pair<String, BusinessTarget>?) { state.value = value }
/**
 * getPendingTarget and setPendingTarget reach the same pair holder as pendingDashboardTransaction,
 * under the names onDashboardPendingTarget uses.
 */
private fun getPendingTarget(state: MutableState<Pair<String, BusinessTarget>?>) = state.value
private fun setPendingTarget(state: MutableState<Pair<String, BusinessTarget>?>, value: Pair<String, BusinessTarget>?) { state.value = value }
/**
 * Records the dashboard key that has just loaded, which makes that key warm for later requests.
 */
private fun setQuery(state: MutableState<String>, value: String) { state.value = value }

// Opens the transaction right away when the dashboard for this key is already warm,
// otherwise remembers it (only if nothing is pending yet) until the dashboard is ready.
private fun openDashboardTransactionWhenWarm(
    key: String,
    warmDashboardKey: MutableState<String>,
    pendingDashboardTransaction: MutableState<kotlin.Pair<String, BusinessTarget>?>,
    target: MutableState<BusinessTarget>,
    transactionTarget: BusinessTarget
) {
    // A match means the dashboard for this key has already loaded. Example: key "r2" with warm
    // "r2" opens ShopSales at once and clears any queued pair, so a stale pair cannot fire later.
    if (warmDashboardKey(warmDashboardKey) == key) {
        setPendingDashboardTransaction(pendingDashboardTransaction, null)
        setTarget(target, transactionTarget)
    } else if (pendingDashboardTransaction(pendingDashboardTransaction) == null) {
        setPendingDashboardTransaction(pendingDashboardTransaction, key to transactionTarget)
    }
}

/**
 * Plain read and write helpers for Boolean and Int holders. Each touches only the holder it is
 * given and fires no navigation.
 */
private fun firstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun firstCount(state: MutableState<Int>): Int = state.value

private fun setFirstCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun secondCount(state: MutableState<Int>): Int = state.value

private fun setSecondCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun secondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun thirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun thirdCount(state: MutableState<Int>): Int = state.value

private fun setThirdCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun fourthFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFourthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Writes false to the sheet holder only; it leaves the target and the pending holders as they are.
 */
internal fun dismissSheet(sheetVisible: MutableState<Boolean>) {
    setSheetVisible(sheetVisible, false)
}

// Moves from the current target to its parent screen, preferring any remembered return target.
internal fun goBack(
    target: MutableState<BusinessTarget>,
    pendingReturn: MutableState<BusinessTarget?>,
    pendingMore: MutableState<BusinessTarget?>,
    pendingShopCreate: MutableState<BusinessTarget?>
) {
    // The start time is taken before the target changes, so elapsedMs covers the whole mapping and
    // write.
    val backStart = android.os.SystemClock.elapsedRealtime()
    // Captured as a string before the write, because currentTarget returns the new value once
    // setTarget has run.
    val fromTarget = currentTarget(target).toString()
    // Each case names the parent. Shop sub-screens go to the shop dashboard or to their own
    // returnTarget. Customer sub-pages go to CustomerDetail. An Orders screen other than the hub
    // (compared ignoring case) goes to Orders(shopId, "hub"), and the hub goes to the dashboard. A
    // Reports path goes back to the report list, and ShopDashboard goes to Shops. The when is the
    // value of an argument and has no else, so it must cover every BusinessTarget, and a new
    // target needs a case here.
    setTarget(target, when (val s = currentTarget(target)) {
        // Back on the business dashboard writes the same target again, so the screen stays where
        // it is.
        Dashboard -> Dashboard
        Shops -> Dashboard
        SalesEntry -> Dashboard
        // pendingReturn is only read in this function and never cleared, so it keeps its value
        // until a caller such as the More callbacks writes a new one.
        Support -> pendingReturn(pendingReturn) ?: Dashboard
        is ShopSupport -> pendingReturn(pendingReturn) ?: More(s.shopId)
        is ShopLiveChat -> pendingReturn(pendingReturn) ?: More(s.shopId)
        is More -> pendingMore(pendingMore)?.also {
            // pendingMore is cleared when used. Example: More("s1") with pendingMore
            // Customers("s1") goes to Customers("s1"); a later back on More("s1") with nothing
            // pending goes to ShopDashboard("s1").
            setPendingMore(pendingMore, null)
        } ?: if (s.shopId != null) ShopDashboard(s.shopId) else Dashboard
        is Notifications -> pendingReturn(pendingReturn) ?: if (s.shopId != null) ShopDashboard(s.shopId) else Dashboard
        is Help -> pendingReturn(pendingReturn) ?: if (s.shopId != null) ShopDashboard(s.shopId) else Dashboard
        is Profile -> pendingReturn(pendingReturn) ?: if (s.shopId != null) ShopDashboard(s.shopId) else Dashboard
        is HowToUse -> pendingReturn(pendingReturn) ?: More(s.shopId)
        // pendingShopCreate is filled by openShopCreate and cleared here when used; with nothing
        // stored, back from ShopCreate goes to Shops.
        ShopCreate -> pendingShopCreate(pendingShopCreate)?.also {
            setPendingShopCreate(pendingShopCreate, null)
        } ?: Shops
        is ShopDashboard -> Shops
        is ShopSales -> s.returnTarget ?: ShopDashboard(s.shopId)
        is ReceiveDue -> s.returnTarget ?: ShopDashboard(s.shopId)
        is Customers -> ShopDashboard(s.shopId)
        is CustomerDetail -> Customers(s.shopId)
        is CustomerEditDisplay -> CustomerDetail(s.shopId, s.customerId)
        is CustomerEditMobile -> CustomerDetail(s.shopId, s.customerId)
        is CustomerHistory -> CustomerDetail(s.shopId, s.customerId)
        is CustomerCreate -> if (s.returnMode == "dashboard") ShopDashboard(s.shopId) else Customers(s.shopId)
        is CustomerConnect -> Customers(s.shopId)
        is Tools -> s.returnTarget ?: ShopDashboard(s.shopId)
        is Orders ->
            if (s.reportType.equals("hub", true)) ShopDashboard(s.shopId)
            else Orders(s.shopId, "hub")
        is OrderDetail -> Orders(s.shopId, s.reportType)
        is OrderEdit -> Orders(s.shopId, s.reportType)
        is Reports -> if (s.path == null) ShopDashboard(s.shopId) else Reports(s.shopId, null, "Reports")
        is Subscription -> pendingReturn(pendingReturn) ?: ShopDashboard(s.shopId)
        is Corrections -> CustomerDetail(s.shopId, s.customerId)
        is PaymentCorrection -> Corrections(s.shopId, s.customerId)
        is SupportConversation -> if (s.shopId != null) ShopSupport(s.shopId) else Support
    })
    // Logs to logcat under a fixed tag. The two elapsedRealtime reads are separate calls, so t and
    // elapsedMs can differ by the time between them.
    android.util.Log.d("MYSHOP_EXIT_PERF",
        "BACK_GO_BACK_COMPLETE t=${android.os.SystemClock.elapsedRealtime()} " +
            "elapsedMs=${android.os.SystemClock.elapsedRealtime() - backStart} " +
            "from=$fromTarget to=${currentTarget(target)}")
}

/**
 * Wrapper that the remembered back lambdas in businessProductionContent call; it passes its four
 * holders to goBack unchanged.
 */
internal fun onGoBack(
    target: MutableState<BusinessTarget>,
    pendingReturn: MutableState<BusinessTarget?>,
    pendingMore: MutableState<BusinessTarget?>,
    pendingShopCreate: MutableState<BusinessTarget?>
) {
    goBack(target, pendingReturn, pendingMore, pendingShopCreate)
}

/**
 * Opens the shop-creation screen and records where back from it should lead.
 */
internal fun openShopCreate(
    pendingShopCreate: MutableState<BusinessTarget?>,
    target: MutableState<BusinessTarget>,
    returnTarget: BusinessTarget
) {
    // The return target is stored before the switch, so by the time ShopCreate is shown goBack
    // already finds it.
    setPendingShopCreate(pendingShopCreate, returnTarget)
    setTarget(target, ShopCreate)
}

// selectNav picks the next BusinessTarget from a nav key and the shop context.
private fun readTarget(state: MutableState<BusinessTarget>): BusinessTarget = state.value
/**
 * readPending and writePending act on a nullable holder. In selectNav that holder stores the
 * screen that was open before More.
 */
private fun readPending(state: MutableState<BusinessTarget?>): BusinessTarget? = state.value
private fun writeTarget(state: MutableState<BusinessTarget>, target: BusinessTarget) { state.value = target }
private fun writePending(state: MutableState<BusinessTarget?>, target: BusinessTarget?) { state.value = target }
/**
 * Keys are handled in a fixed order: "more", then "home", then the shop-scoped keys, then the
 * account-wide keys. Each branch returns after a single write to target. shopPickerTarget is
 * passed only to openShopCreate, which uses it as its pending holder.
 */
internal fun selectNav(
    shopScoped: Boolean,
    shopId: String?,
    target: MutableState<BusinessTarget>,
    pending: MutableState<BusinessTarget?>,
    shopPickerTarget: MutableState<BusinessTarget?>,
    key: String,
) {
    // "more" works as a toggle: tapping it on a More screen leaves the hub, and tapping it
    // anywhere else opens the hub.
    if (key == "more") {
        // The is-check comes first, so the cast on the next line cannot fail.
        if (readTarget(target) is BusinessTarget.More) {
            val more = readTarget(target) as BusinessTarget.More
            // Leaving "more" returns to the screen that was open before it, if one was remembered.
            val pendingTarget = readPending(pending)
            // The pending screen is cleared only when one is set, so the next visit to More starts
            // with nothing remembered.
            if (pendingTarget != null) {
                writePending(pending, null)
            }
            // Example: More("s1") with no pending screen goes to ShopDashboard("s1"), and More()
            // with a null shopId goes to Dashboard.
            writeTarget(
                target,
                pendingTarget ?: more.shopId?.let { id -> BusinessTarget.ShopDashboard(id) } ?: BusinessTarget.Dashboard,
            )
        } else {
            // The current screen is remembered before the switch. From Orders("s1", "hub") it
            // stores that target and opens More("s1").
            writePending(pending, readTarget(target))
            // Every target that carries a non-null shop id maps to More for that shop, and the
            // optional-shop targets keep a null id by way of More(). Dashboard, Shops, SalesEntry,
            // Support, ShopCreate and SupportConversation fall to else and get More() without a
            // shop.
            writeTarget(
                target,
                when (val current = readTarget(target)) {
                    is BusinessTarget.ShopDashboard -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.ShopSales -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.ReceiveDue -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Customers -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.CustomerDetail -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.CustomerEditDisplay -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.CustomerEditMobile -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.CustomerHistory -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.CustomerCreate -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.CustomerConnect -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Tools -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Orders -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.OrderDetail -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.OrderEdit -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Reports -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Subscription -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Corrections -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.PaymentCorrection -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.ShopSupport -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.ShopLiveChat -> BusinessTarget.More(current.shopId)
                    is BusinessTarget.Notifications -> current.shopId?.let { BusinessTarget.More(it) } ?: BusinessTarget.More()
                    is BusinessTarget.Help -> current.shopId?.let { BusinessTarget.More(it) } ?: BusinessTarget.More()
                    is BusinessTarget.Profile -> current.shopId?.let { BusinessTarget.More(it) } ?: BusinessTarget.More()
                    is BusinessTarget.HowToUse -> current.shopId?.let { BusinessTarget.More(it) } ?: BusinessTarget.More()
                    is BusinessTarget.More -> current
                    else -> BusinessTarget.More()
                },
            )
        }
        // Stops here so that "more" never reaches the shop-scoped or account-wide branches below.
        return
    }
    // "home" only rewrites the target: the pending holder is not touched, so a screen remembered
    // before More stays set.
    if (key == "home") {
        // Shop screens go to their own shop dashboard, and More, Notifications, Help, Profile and
        // HowToUse go there too when they carry a shop id. Anything else goes to Dashboard.
        // Example: CustomerHistory for "s1" goes to ShopDashboard("s1"), and Help(null) goes to
        // Dashboard.
        writeTarget(
            target,
            when (val current = readTarget(target)) {
                is BusinessTarget.ShopDashboard -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.ShopSales -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.ReceiveDue -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.Customers -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.CustomerDetail -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.CustomerEditDisplay -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.CustomerEditMobile -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.CustomerHistory -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.CustomerCreate -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.CustomerConnect -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.Tools -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.Orders -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.OrderDetail -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.OrderEdit -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.Reports -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.Subscription -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.Corrections -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.PaymentCorrection -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.ShopSupport -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.ShopLiveChat -> BusinessTarget.ShopDashboard(current.shopId)
                is BusinessTarget.More -> current.shopId?.let { BusinessTarget.ShopDashboard(it) } ?: BusinessTarget.Dashboard
                is BusinessTarget.Notifications -> current.shopId?.let { BusinessTarget.ShopDashboard(it) } ?: BusinessTarget.Dashboard
                is BusinessTarget.Help -> current.shopId?.let { BusinessTarget.ShopDashboard(it) } ?: BusinessTarget.Dashboard
                is BusinessTarget.Profile -> current.shopId?.let { BusinessTarget.ShopDashboard(it) } ?: BusinessTarget.Dashboard
                is BusinessTarget.HowToUse -> current.shopId?.let { BusinessTarget.ShopDashboard(it) } ?: BusinessTarget.Dashboard
                else -> BusinessTarget.Dashboard
            },
        )
        return
    }
    // In a shop context only "customers", "order_request" and "tools" change the screen. Any other
    // key writes the current target back unchanged.
    if (shopScoped) {
        // With no shop id the call returns without writing anything, so the screen stays as it
        // was.
        val scopedShopId = shopId ?: return
        writeTarget(
            target,
            when (key) {
                "customers" -> BusinessTarget.Customers(scopedShopId)
                "order_request" -> BusinessTarget.Orders(scopedShopId, "hub")
                "tools" -> BusinessTarget.Tools(scopedShopId)
                else -> readTarget(target)
            },
        )
        return
    }
    // These keys apply outside a shop context. Unknown keys write the current target back
    // unchanged.
    writeTarget(
        target,
        when (key) {
            "shops" -> BusinessTarget.Shops
            "sales" -> {
                // "sales" goes through openShopCreate with Dashboard as the return. That call
                // already writes ShopCreate, and readTarget hands the same value to the outer
                // write.
                openShopCreate(shopPickerTarget, target, BusinessTarget.Dashboard)
                readTarget(target)
            }
            "support" -> BusinessTarget.Support
            "more" -> BusinessTarget.More()
            "home" -> BusinessTarget.Dashboard
            else -> readTarget(target)
        },
    )
}

/**
 * Draws the shared top bar for every business screen except the two dashboards. The title and
 * subtitle come from the current target, and a menu tap opens the account menu through
 * accountMenuOpen.
 */
@Composable
internal fun BusinessTopBarContent(
    isBangla: Boolean,
    isShopContext: Boolean,
    activeShopId: String?,
    onLanguageChange: (Boolean) -> Unit,
    currentTarget: MutableState<BusinessTarget>,
    accountMenuOpen: MutableState<Boolean>,
) {
    // The dashboards draw their own header, so the top bar is left out there.
    if (currentTarget.value != BusinessTarget.Dashboard && currentTarget.value !is BusinessTarget.ShopDashboard) {
        // A local copy lets the when smart-cast the target, so branches can read fields such as
        // historyType and title; the holder's value itself cannot be smart-cast.
        val target = currentTarget.value
        // The Dashboard and ShopDashboard branches stay because a when used as a value must cover
        // every target, even though the if above already excludes those two.
        val title = when (target) {
            BusinessTarget.Dashboard -> localizedUiPair(isBangla, "Business Dashboard", "Business Dashboard")
            BusinessTarget.Shops -> localizedUiPair(
                isBangla,
                "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ae\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00be\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b0 Shops",
                "My Shops",
            )
            // Plain literals such as this one are not passed through localization, so they show
            // the same in both languages.
            BusinessTarget.SalesEntry -> "Sales"
            BusinessTarget.Support -> localizedUiPair(isBangla, "Chat Support", "Chat Support")
            is BusinessTarget.More -> localizedUiPair(
                isBangla,
                "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u2026\u00e2\u20ac\u0153",
                "More",
            )
            is BusinessTarget.ShopDashboard -> "Shop"
            is BusinessTarget.ShopSales -> "New Sale"
            is BusinessTarget.ReceiveDue -> "Receive Due"
            is BusinessTarget.Customers -> "Customers"
            is BusinessTarget.CustomerDetail -> "Customer"
            is BusinessTarget.CustomerEditDisplay -> "Customer Display"
            is BusinessTarget.CustomerEditMobile -> "Customer Mobile"
            is BusinessTarget.CustomerHistory -> if (target.historyType == "purchases") "Purchases" else "Transactions"
            is BusinessTarget.CustomerCreate -> "Add Customer"
            is BusinessTarget.CustomerConnect -> "Connect Customer"
            is BusinessTarget.Tools -> "Tools"
            is BusinessTarget.Orders -> "Orders"
            is BusinessTarget.OrderDetail -> "Order"
            is BusinessTarget.OrderEdit -> "Edit Order Details"
            is BusinessTarget.Reports -> target.title
            is BusinessTarget.Subscription -> localizedUiText(isBangla, "Subscription")
            is BusinessTarget.Corrections -> "Financial Corrections"
            is BusinessTarget.PaymentCorrection -> "Correct Payment Amount"
            is BusinessTarget.Notifications -> localizedUiText(isBangla, "Notifications")
            is BusinessTarget.Help -> "Help"
            is BusinessTarget.Profile -> "Profile & Security"
            is BusinessTarget.HowToUse -> "How to Use MyShop"
            is BusinessTarget.SupportConversation -> "Support Conversation"
            is BusinessTarget.ShopSupport -> "Support"
            is BusinessTarget.ShopLiveChat -> "Live Chat"
            BusinessTarget.ShopCreate -> "New Shop"
        }
        // Only Tools gets an empty subtitle. Every other target shows either the shop line or
        // "Business Management".
        val hasSubtitle = currentTarget.value !is BusinessTarget.Tools
        // In a shop context with a null activeShopId this reads "Shop: " with nothing after it.
        val subtitle = if (!hasSubtitle) "" else if (isShopContext) "Shop: ${activeShopId.orEmpty()}" else "Business Management"
        // Remembered with isShopContext and activeShopId as keys, so the lambda is rebuilt when
        // either changes. Whatever the shop context, a tap ends with accountMenuOpen set to true.
        val onProfile = remember(isShopContext, activeShopId) {
            {
                if (isShopContext && activeShopId != null) {
                    accountMenuOpen.value = true
                } else {
                    accountMenuOpen.value = true
                }
            }
        }
        // The menu callback is passed as onMenu; the language flag and its change callback go to
        // the top bar unchanged.
        MyShopTopBar(
            title = title,
            accountSubtitle = subtitle,
            languageBangla = isBangla,
            onLanguageChange = onLanguageChange,
            onMenu = onProfile,
        )
    }
}

/**
 * Bottom navigation for business screens. The active route and the taps are handled by
 * BusinessSelectNavCallback.
 */
@Composable
internal fun BusinessBottomBarContent(
    hideSystemRibbon: Boolean,
    bottomItems: List<com.dallevio.app.ui.core.MyShopNavItem>,
    currentNav: String?,
    isShopContext: Boolean,
    activeShopId: String?,
    pendingMore: MutableState<BusinessTarget?>,
    currentTarget: MutableState<BusinessTarget>,
    pendingShopCreate: MutableState<BusinessTarget?>,
) {
    // When the system ribbon is hidden, nothing is composed, so no navigation bar and no callback
    // exist.
    if (hideSystemRibbon) return

    // Rebuilt only when isShopContext or activeShopId changes. The MutableState holders are not
    // keys, so the handler keeps the ones it captured when it was built.
    val onNavigate = remember(isShopContext, activeShopId) {
        // The callback is built from the values and holders in scope when this remember runs.
        BusinessSelectNavCallback(
            isShopContext,
            activeShopId,
            pendingMore,
            pendingShopCreate,
            currentTarget,
        )
    }
    // A null currentNav is passed as an empty key to the navigation bar's selectedKey.
    MyShopBottomNavigation(
        items = bottomItems,
        selectedKey = currentNav.orEmpty(),
        onSelected = onNavigate,
    )
}

// Body of the business content column, which picks the screen
// for the current target and wires its callbacks.
@Composable
internal fun businessProductionContent(
    metrics: MyShopResponsiveMetrics,
    shopContext: String?,
    session: AuthSession,
    webRoot: String,
    onLogout: () -> Unit,
    languageBangla: Boolean,
    client: MyShopApiClient,
    token: String,
    userScope: String,
    onLanguageChange: (Boolean) -> Unit,
    shopSelected: Boolean,
    customersListState: LazyListState,
    helpListState: LazyListState,
    targetState: MutableState<BusinessTarget>,
    pendingReturn: MutableState<BusinessTarget?>,
    pendingMore: MutableState<BusinessTarget?>,
    pendingShopCreate: MutableState<BusinessTarget?>,
    toolsOpenState: MutableState<Boolean>,
    customerWebPageState: MutableState<Int>,
    refreshState: MutableState<Int>,
    showShopChooser: MutableState<Boolean>,
    dashboardWebReloadToken: String,
    latestDashboardKey: State<String>,
    dashboardFirstLoadToken: MutableState<String>,
    dashboardPendingIntent: MutableState<Pair<String, BusinessTarget>?>,
    customerScrollRestore: MutableState<Boolean>,
    customerTopScrolled: MutableState<Boolean>,
    customerScrollIndex: MutableState<Int>,
    customerScrollOffset: MutableState<Int>,
    padding: PaddingValues
) {
    // Applies the scaffold padding first and then the horizontal page padding from metrics, and
    // spaces sections by metrics.sectionSpacing.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = metrics.pageHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(metrics.sectionSpacing)
    ) {
        // A non-null path means the target is shown as a web page. A null path leads to the hybrid
        // screen or to a native screen below.
        val processingWebPath = businessWebPath(targetState.value)
        // These customer and correction targets share one customer web view, so moving between
        // them keeps that page in composition and only changes its path.
        val isCustomerWebKeepAlive = targetState.value is BusinessTarget.Customers ||
            targetState.value is BusinessTarget.CustomerDetail ||
            targetState.value is BusinessTarget.CustomerEditDisplay ||
            targetState.value is BusinessTarget.CustomerEditMobile ||
            targetState.value is BusinessTarget.CustomerHistory ||
            targetState.value is BusinessTarget.CustomerCreate ||
            targetState.value is BusinessTarget.CustomerConnect ||
            targetState.value is BusinessTarget.Corrections ||
            targetState.value is BusinessTarget.PaymentCorrection
        // The order hub, detail and edit targets share the order web view in the same way.
        val isOrderWebKeepAlive = targetState.value is BusinessTarget.Orders ||
            targetState.value is BusinessTarget.OrderDetail ||
            targetState.value is BusinessTarget.OrderEdit
        // Keyed only on shopContext. The holders are captured when the lambda is built, and a
        // change of shop rebuilds it with the new context.
        val onWebBridge = remember(shopContext) {
            { path: String ->
                handleBusinessDeepLink(shopContext, targetState, pendingReturn, pendingMore, pendingShopCreate, toolsOpenState, path)
            }
        }

        // Chooses how to show a web target: a page of its own, or one of the two kept-alive web
        // views.
        if (processingWebPath != null) {
            // Targets outside both families get their own MyShopWebPage, which is built for that
            // path.
            if (!isCustomerWebKeepAlive && !isOrderWebKeepAlive) {
                MyShopWebPage(
                    session,
                    webRoot,
                    processingWebPath,
                    onLogout,
                    onWebBridge,
                    languageBangla = languageBangla
                )
            } else {
                // The kept-alive views build their default paths from shopContext, so a null shop
                // context is a precondition failure and throws here.
                if (shopContext == null) {
                    throw IllegalStateException("Persistent Customer/Order WebView requires a shop context")
                }
                // The first value is the current path for a customer target, or else the customer
                // list for the shop. Example: shopContext "s1" while on Orders gives
                // "/shops/s1/customers". Both paths stay remembered while the target moves between
                // the two families.
                val customerRequestPath = remember(shopContext) {
                    mutableStateOf(
                        if (isCustomerWebKeepAlive) {
                            processingWebPath
                        } else {
                            "/shops/$shopContext/customers"
                        }
                    )
                }
                // Works like customerRequestPath, with "/shops/$shopContext/order-requests" as the
                // default when the current target is not an order target.
                val orderRequestPath = remember(shopContext) {
                    mutableStateOf(
                        if (isOrderWebKeepAlive) {
                            processingWebPath
                        } else {
                            "/shops/$shopContext/order-requests"
                        }
                    )
                }
                // The path follows the target only while a customer target is current. Leaving for
                // Orders keeps the last customer path. The effect runs after composition, so the
                // frame in which the target changes still uses the old path.
                LaunchedEffect(isCustomerWebKeepAlive, processingWebPath) {
                    if (isCustomerWebKeepAlive) customerRequestPath.value = processingWebPath
                }
                // Does the same for the order path, which keeps its last value while a customer
                // target is shown.
                LaunchedEffect(isOrderWebKeepAlive, processingWebPath) {
                    if (isOrderWebKeepAlive) orderRequestPath.value = processingWebPath
                }
                // Only one of the two kept-alive pages is composed at a time. Switching families
                // removes the other page from composition, while moving within a family keeps it.
                if (isCustomerWebKeepAlive) {
                    Box(Modifier.fillMaxSize()) {
                        // customerWebPageState.value is passed along;
                        // shopDashboardOpenCustomerList increments it before opening the list. The
                        // startAtTop flag is true only for a Customers target created with
                        // startAtTop.
                        MyShopWebPage(
                            session,
                            webRoot,
                            customerRequestPath.value,
                            onLogout,
                            onWebBridge,
                            customerWebPageState.value,
                            (targetState.value as? BusinessTarget.Customers)?.startAtTop == true,
                            languageBangla,
                            Modifier.fillMaxSize()
                        )
                        // The tools screen is composed over the web page while toolsOpenState is
                        // true. The web page stays in composition while the tools are open.
                        if (toolsOpenState.value) {
                            // A full-size Surface over the page hides the web view while the tools
                            // are open.
                            Surface(Modifier.fillMaxSize()) {
                                // These lambdas have no keys, so they keep the toolsOpenState
                                // holder they captured first.
                                val toolsBack = remember { { dismissQrScanner(toolsOpenState) } }
                                val toolsDone = remember { { closeQrScanner(toolsOpenState) } }
                                // Receives shopContext as the shop id, which is non-null because
                                // of the check above.
                                BusinessToolsScreen(
                                    client,
                                    token,
                                    userScope,
                                    shopContext,
                                    languageBangla,
                                    toolsBack,
                                    true,
                                    toolsDone
                                )
                            }
                        }
                    }
                } else if (isOrderWebKeepAlive) {
                    // The order page gets languageBangla and a fill-size modifier, but not the
                    // customer page state or the start-at-top flag.
                    MyShopWebPage(
                        session,
                        webRoot,
                        orderRequestPath.value,
                        onLogout,
                        onWebBridge,
                        languageBangla = languageBangla,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        } else if (targetState.value is BusinessTarget.ShopSales || targetState.value is BusinessTarget.ReceiveDue) {
            // The else-if condition already limits the target to ShopSales or ReceiveDue, so the
            // error branch only fills the when's else.
            val shopId = when (val target = targetState.value) {
                is BusinessTarget.ShopSales -> target.shopId
                is BusinessTarget.ReceiveDue -> target.shopId
                else -> error("Unexpected hybrid target")
            }
            // Only ShopSales carries walkIn. For ReceiveDue the flag is false, and isReceiveDue
            // tells the screen which flow to run.
            val walkIn = (targetState.value as? BusinessTarget.ShopSales)?.walkIn == true
            val isReceiveDue = targetState.value is BusinessTarget.ReceiveDue
            val customerId = when (val target = targetState.value) {
                is BusinessTarget.ShopSales -> target.customerId
                is BusinessTarget.ReceiveDue -> target.customerId
                else -> null
            }
            // Remembered without keys, so later recompositions reuse the lambda with the holders
            // captured the first time.
            val hybridHome = remember { { onGoBack(targetState, pendingReturn, pendingMore, pendingShopCreate) } }
            // The done callback receives a nullable string from the screen and hands it with the
            // target holder to returnFromHybridTarget.
            val hybridDone = remember { { value: String? -> returnFromHybridTarget(targetState, value) } }
            BusinessHybridTransactionScreen(
                session,
                webRoot,
                client,
                token,
                userScope,
                shopId,
                walkIn,
                isReceiveDue,
                customerId,
                languageBangla,
                hybridHome,
                hybridDone,
                onLogout
            )
        } else {
            // Targets shown as native screens. Web and hybrid targets were handled above, and the
            // else branch ends the when.
            when (val target = targetState.value) {
                // The callbacks that read shopContext are keyed on it. The others are built once
                // for this branch.
                BusinessTarget.Dashboard -> {
                    val dashboardNoop = remember { {} }
                    val openShops = remember { { openShops(targetState) } }
                    // With a shop it opens ShopSales for that shop; without one it opens
                    // SalesEntry. See dashboardOpenSales.
                    val openSales = remember(shopContext) {
                        { dashboardOpenSales(shopContext, pendingReturn, targetState) }
                    }
                    // With a shop it increments refreshState and opens Customers; without one it
                    // opens Shops.
                    val openCustomers = remember(shopContext) {
                        { dashboardOpenCustomers(shopContext, pendingReturn, refreshState, targetState) }
                    }
                    // With a shop it opens Tools; without one it opens Shops.
                    val openTools = remember(shopContext) {
                        { dashboardOpenTools(shopContext, pendingReturn, targetState) }
                    }
                    // Goes through openShopCreateFromDashboard with pendingShopCreate, so back
                    // from the creation screen can find its return.
                    val createShop = remember { { openShopCreateFromDashboard(targetState, pendingShopCreate) } }
                    val switchShop = remember { { openShopChooser(showShopChooser) } }
                    BusinessDashboardScreen(
                        client,
                        token,
                        dashboardNoop,
                        openShops,
                        openSales,
                        openCustomers,
                        openTools,
                        createShop,
                        false,
                        languageBangla,
                        onLanguageChange,
                        switchShop
                    )
                }
                // Every Shops callback is remembered without keys. The two shop callbacks receive
                // the shop id from the list.
                BusinessTarget.Shops -> {
                    val shopsBack = remember { { backToDashboard(targetState) } }
                    val openDashboard = remember { { shopId: String -> openShopDashboard(targetState, shopId) } }
                    val openShopSale = remember { { shopId: String -> openShopSales(targetState, shopId) } }
                    val openAddShop = remember { { openShopCreateFromShops(targetState, pendingShopCreate) } }
                    BusinessShopListScreen(
                        client,
                        token,
                        languageBangla,
                        shopsBack,
                        openDashboard,
                        openShopSale,
                        openAddShop
                    )
                }
                // Picking a shop here opens ShopSales for that shop, and back goes to the
                // dashboard.
                BusinessTarget.SalesEntry -> {
                    val openShop = remember { { shopId: String -> openShopSales(targetState, shopId) } }
                    val salesEntryBack = remember { { backToDashboard(targetState) } }
                    BusinessSalesEntryScreen(
                        client,
                        token,
                        languageBangla,
                        openShop,
                        salesEntryBack
                    )
                }
                is BusinessTarget.More -> {
                    // The More callbacks are keyed on the More target, so a new shop id,
                    // readOnlyShop or accountMenu rebuilds them.
                    val moreSubscription = remember(target) { { onMoreSubscription(target, pendingReturn, targetState) } }
                    val moreOrdersHistory = remember(target) {
                        { moreOpenOrders(target, pendingReturn, refreshState, targetState) }
                    }
                    val moreNotifications = remember(target) { { onMoreNotifications(target, pendingReturn, targetState) } }
                    val moreProfile = remember(target) { { onMoreProfile(target, pendingReturn, targetState) } }
                    // Help and how-to-use are offered only with shopSelected, and null hides the
                    // entry. The remember sits inside the branch, so turning shopSelected off
                    // drops it and turning it on again builds a fresh lambda.
                    val moreHelp: (() -> Unit)? = if (shopSelected) {
                        remember(target) { { onMoreHelp(target, pendingReturn, targetState) } }
                    } else {
                        null
                    }
                    val moreHowToUse: (() -> Unit)? = if (shopSelected) {
                        remember(target) { { onMoreHowToUse(target, pendingReturn, targetState) } }
                    } else {
                        null
                    }
                    // Offered only with a selected shop that is not read-only. The return target
                    // is More(shopContext) with default flags, so back from ShopCreate lands on
                    // the hub for this context.
                    val moreCreateShop: (() -> Unit)? = if (shopSelected && !target.readOnlyShop) {
                        remember(shopContext) { { openShopCreate(pendingShopCreate, targetState, BusinessTarget.More(shopContext)) } }
                    } else {
                        null
                    }
                    // onMoreShopLiveChat needs a non-null shopId; this entry is offered only when
                    // shopSelected is true and the shop is not read-only.
                    val moreLiveChat: (() -> Unit)? = if (shopSelected && !target.readOnlyShop) {
                        remember(target) { { onMoreShopLiveChat(target, pendingReturn, targetState) } }
                    } else {
                        null
                    }
                    // Back from the hub goes through goBack, which uses pendingMore first and
                    // otherwise falls back to the shop dashboard or Dashboard.
                    val moreHome = remember { { onGoBack(targetState, pendingReturn, pendingMore, pendingShopCreate) } }
                    // The twelfth argument is passed as null. The optional entries above arrive as
                    // null when they should be hidden.
                    BusinessMoreHubScreen(
                        languageBangla,
                        target.shopId,
                        target.readOnlyShop,
                        target.accountMenu,
                        moreSubscription,
                        moreOrdersHistory,
                        moreNotifications,
                        moreProfile,
                        onLogout,
                        moreHelp,
                        moreHowToUse,
                        null,
                        moreCreateShop,
                        moreLiveChat,
                        moreHome
                    )
                }
                // After a shop is created, its dashboard opens. Back from the creation screen goes
                // through goBack, which uses pendingShopCreate.
                BusinessTarget.ShopCreate -> {
                    val shopCreated = remember { { shopId: String -> openShopDashboard(targetState, shopId) } }
                    val shopCreateHome = remember { { onGoBack(targetState, pendingReturn, pendingMore, pendingShopCreate) } }
                    BusinessShopCreateServerDrivenScreen(
                        client,
                        token,
                        languageBangla,
                        shopCreated,
                        shopCreateHome
                    )
                }
                is BusinessTarget.ShopDashboard -> {
                    // The Box lets the hidden web view below sit in the same layout as the
                    // dashboard screen.
                    Box(Modifier.fillMaxSize()) {
                        // Keyed on the reload token and the target, so a new token rebuilds the
                        // callback and it checks against the current token.
                        val openSale = remember(dashboardWebReloadToken, target) {
                            {
                                onDashboardSales(
                                    target,
                                    dashboardWebReloadToken,
                                    dashboardFirstLoadToken,
                                    dashboardPendingIntent,
                                    targetState
                                )
                            }
                        }
                        // Passed as createOrder, but it opens a walk-in ShopSales through the same
                        // warm check.
                        val createOrder = remember(dashboardWebReloadToken, target) {
                            {
                                onDashboardSalesAll(
                                    target,
                                    dashboardWebReloadToken,
                                    dashboardFirstLoadToken,
                                    dashboardPendingIntent,
                                    targetState
                                )
                            }
                        }
                        // Opens ReceiveDue through the warm check. The due screen goes back to
                        // this dashboard through its returnTarget.
                        val openDue = remember(dashboardWebReloadToken, target) {
                            { onDashboardReceiveDue(target, dashboardWebReloadToken, dashboardFirstLoadToken, dashboardPendingIntent, targetState) }
                        }
                        // Opens the customer form at once, with no warm check. Its return mode
                        // "dashboard" sends back to this dashboard instead of to the customer
                        // list.
                        val openAddCustomer = remember(target) { { onDashboardCustomerCreate(target, targetState) } }
                        // Opens Customers for this shop through the warm check, so it waits until
                        // the dashboard has loaded for the current token.
                        val openCustomers = remember(dashboardWebReloadToken, target) {
                            {
                                shopDashboardOpenCustomers(
                                    target,
                                    dashboardWebReloadToken,
                                    dashboardFirstLoadToken,
                                    dashboardPendingIntent,
                                    targetState
                                )
                            }
                        }
                        // Opens the customer list at once, with no warm check. It increments
                        // customerWebPageState, which the customer web page receives, and then
                        // opens Customers with startAtTop.
                        val openCustomerList = remember(target) {
                            {
                                shopDashboardOpenCustomerList(
                                    target,
                                    customerScrollRestore,
                                    customerTopScrolled,
                                    customerWebPageState,
                                    targetState
                                )
                            }
                        }
                        // Tools opened from the dashboard carry this dashboard as returnTarget, so
                        // back from the tools screen returns here.
                        val openTools = remember(target) { { onDashboardTools(target, targetState) } }
                        // Remembers this dashboard in pendingMore and opens More with readOnlyShop
                        // set to false.
                        val openMore = remember(target) { { onDashboardMore(target, pendingMore, targetState, false) } }
                        // A blank path opens the report list and any other path opens that report;
                        // see onDashboardReports.
                        val openReport = remember(target) {
                            { path: String, title: String -> onDashboardReports(target, targetState, path, title) }
                        }
                        // The dashboard screen reports whether shop access has expired; the
                        // callback opens the subscription either way.
                        val openBillingSubscription = remember(target) {
                            { shopAccessExpired: Boolean ->
                                onDashboardSubscription(target, targetState)
                            }
                        }
                        // Opens the account-wide Support screen without a shop. goBack then uses
                        // pendingReturn or Dashboard.
                        val openSupport = remember { { shopDashboardOpenSupport(targetState) } }
                        // Opens the profile for this shop. openProfile receives pendingReturn.
                        val openProfile = remember(target) { { openProfile(target.shopId, pendingReturn, targetState) } }
                        val switchShop = remember { { openShopChooser(showShopChooser) } }
                        // The dashboard receives the shop id from the target and the callbacks
                        // above, in positional order.
                        BusinessShopDashboardScreen(
                            client,
                            token,
                            userScope,
                            target.shopId,
                            languageBangla,
                            openSale,
                            createOrder,
                            openDue,
                            openAddCustomer,
                            openCustomers,
                            openCustomerList,
                            openTools,
                            openMore,
                            openReport,
                            openBillingSubscription,
                            openSupport,
                            onLanguageChange,
                            openProfile,
                            switchShop
                        )
                        // Hidden 1dp web view that loads /dashboard while the loaded token differs from the current one.
                        if (dashboardFirstLoadToken.value != dashboardWebReloadToken) {
                            // The keys are the token string and the latestDashboardKey holder.
                            // The holder's identity, not its value, is the key, so a change in
                            // readiness does not rebuild the lambda; the holder is handed over as
                            // is.
                            val dashboardReloadWeb = remember(dashboardWebReloadToken, latestDashboardKey) {
                                {
                                    // onDashboardPendingTarget records this token as the loaded
                                    // one. The condition above then turns false, and the hidden
                                    // view leaves composition. Example: token "r2" with loaded
                                    // "r1" shows the view, and its load stores "r2".
                                    onDashboardPendingTarget(
                                        dashboardWebReloadToken,
                                        latestDashboardKey,
                                        dashboardFirstLoadToken,
                                        dashboardPendingIntent,
                                        targetState
                                    )
                                }
                            }
                            // The null argument is in the place where other pages get onWebBridge,
                            // so this view has no deep-link callback. Its only job is the
                            // onPageLoaded call.
                            AuthenticatedMyShopWebView(
                                session,
                                webRoot,
                                "/dashboard",
                                onLogout,
                                null,
                                languageBangla = languageBangla,
                                modifier = Modifier.size(1.dp).alpha(0f),
                                onPageLoaded = dashboardReloadWeb
                            )
                        }
                    }
                }
                is BusinessTarget.CustomerConnect -> {
                    // Both callbacks are keyed on the target; one goes back and the other finishes
                    // the connect flow for this shop.
                    val connectBack = remember(target) { { backFromCustomerConnect(target, targetState) } }
                    val connectManual = remember(target) { { finishCustomerConnect(target, targetState) } }
                    BusinessCustomerConnectScreen(
                        client,
                        token,
                        target.shopId,
                        languageBangla,
                        connectBack,
                        connectManual
                    )
                }
                is BusinessTarget.Tools -> {
                    // customerQrOnly and the returnTarget come from the target. Connect opens
                    // CustomerConnect for the same shop.
                    val toolsBack = remember(target) { { backFromTools(target, targetState) } }
                    val toolsConnect = remember(target) { { toolsOpenConnect(target, targetState) } }
                    BusinessToolsScreen(
                        client,
                        token,
                        userScope,
                        target.shopId,
                        languageBangla,
                        toolsBack,
                        target.customerQrOnly,
                        toolsConnect
                    )
                }
                is BusinessTarget.Reports -> {
                    // A null path shows the list of reports; a path shows that one server-driven
                    // report.
                    if (target.path == null) {
                        // The lambda receives path, kind and title, and passes them to openReport
                        // in the order title, path, kind.
                        val openReport = remember(target) {
                            { path: String, kind: String, title: String ->
                                openReport(target, targetState, title, path, kind)
                            }
                        }
                        val reportsBack = remember(target) { { closeReports(target, targetState) } }
                        BusinessReportsScreen(
                            client,
                            token,
                            target.shopId,
                            languageBangla,
                            null,
                            target.title,
                            openReport,
                            reportsBack
                        )
                    } else {
                        // Back from a single report goes through resetReports; goBack would go to
                        // Reports(shopId, null, "Reports").
                        val reportBack = remember(target) { { resetReports(target, targetState) } }
                        BusinessServerDrivenReportScreen(
                            client,
                            token,
                            target.shopId,
                            target.path,
                            target.title,
                            languageBangla,
                            reportBack
                        )
                    }
                }
                is BusinessTarget.Notifications -> {
                    val notificationsHome = remember { { onGoBack(targetState, pendingReturn, pendingMore, pendingShopCreate) } }
                    // A blank shop id from a notification becomes null, so the conversation opens
                    // without a shop. Back from it then goes to Support, not ShopSupport.
                    val notificationsOpen = remember {
                        { id: Int, shopId: String -> openSupportConversation(targetState, id, shopId.ifBlank { null }) }
                    }
                    BusinessNotificationsScreen(
                        client,
                        token,
                        target.shopId,
                        languageBangla,
                        notificationsHome,
                        notificationsOpen
                    )
                }
                is BusinessTarget.HowToUse -> {
                    // Back goes through goBack, which uses pendingReturn or falls back to More for
                    // the same shop id.
                    val howToUseBack = remember { { onGoBack(targetState, pendingReturn, pendingMore, pendingShopCreate) } }
                    BusinessHowToUseScreen(
                        languageBangla,
                        howToUseBack
                    )
                }
                is BusinessTarget.Profile -> {
                    // With a shopId the shop profile is shown. Without one the account profile and
                    // security screen is shown, which also receives onLanguageChange and onLogout.
                    if (target.shopId != null) {
                        // This back lambda and accountBack have no keys; both call goBack, which
                        // picks pendingReturn first.
                        val profileBack = remember { { onGoBack(targetState, pendingReturn, pendingMore, pendingShopCreate) } }
                        BusinessShopProfileScreen(
                            client,
                            token,
                            target.shopId,
                            languageBangla,
                            profileBack
                        )
                    } else {
                        val accountBack = remember { { onGoBack(targetState, pendingReturn, pendingMore, pendingShopCreate) } }
                        BusinessProfileSecurityScreen(
                            client,
                            token,
                            languageBangla,
                            onLanguageChange,
                            accountBack,
                            onLogout
                        )
                    }
                }
                is BusinessTarget.SupportConversation -> {
                    // Keyed on the target, so each conversation's back uses its own conversationId
                    // and shopId.
                    val conversationBack = remember(target) { { backFromSupportConversation(target, targetState) } }
                    BusinessSupportConversationScreen(
                        client,
                        token,
                        target.conversationId,
                        target.shopId,
                        languageBangla,
                        conversationBack
                    )
                }
                // The other targets are web pages or the hybrid screen above.
                else -> Unit
            }
        }
    }
}

/**
 * Callers pass only a More target, so the cast holds. The pattern is the same in each onMore
 * function: store a More with the same shopId, readOnlyShop and accountMenu in pendingReturn, then
 * open the new screen. goBack from that screen then returns to this hub.
 */
private fun onMoreNotifications(target: BusinessTarget, mainTarget: MutableState<BusinessTarget?>, state: MutableState<BusinessTarget>) {
    val moreTarget = target as BusinessTarget.More
    replaceTarget(mainTarget, BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu))
    setTarget(state, BusinessTarget.Notifications(moreTarget.shopId))
}
/**
 * Same as the other More callbacks, except that Help opens with freshOpen set to true.
 */
private fun onMoreHelp(
    target: BusinessTarget,
    mainTarget: MutableState<BusinessTarget?>,
    state: MutableState<BusinessTarget>
) {
    val moreTarget = target as BusinessTarget.More
    replaceTarget(mainTarget, BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu))
    setTarget(state, BusinessTarget.Help(moreTarget.shopId, freshOpen = true))
}
/**
 * Opens HowToUse for the same shop id; goBack uses pendingReturn, or else More(shopId).
 */
private fun onMoreHowToUse(target: BusinessTarget, mainTarget: MutableState<BusinessTarget?>, state: MutableState<BusinessTarget>) {
    val moreTarget = target as BusinessTarget.More
    replaceTarget(mainTarget, BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu))
    setTarget(state, BusinessTarget.HowToUse(moreTarget.shopId))
}
/**
 * Opens Profile for the hub's shop id. A null id gives the account profile screen in
 * businessProductionContent.
 */
private fun onMoreProfile(target: BusinessTarget, mainTarget: MutableState<BusinessTarget?>, state: MutableState<BusinessTarget>) {
    val moreTarget = target as BusinessTarget.More
    replaceTarget(mainTarget, BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu))
    setTarget(state, BusinessTarget.Profile(moreTarget.shopId))
}
private fun onMoreShopLiveChat(
    target: BusinessTarget,
    mainTarget: MutableState<BusinessTarget?>,
    state: MutableState<BusinessTarget>
) {
    // The cast assumes a More target; the stored return copies its three fields.
    val moreTarget = target as BusinessTarget.More
    replaceTarget(
        mainTarget,
        BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu)
    )
    // Needs a non-null shopId: More() with a null id throws NullPointerException here, after
    // pendingReturn has already been written.
    setTarget(state, BusinessTarget.ShopLiveChat(moreTarget.shopId!!))
}
private fun onMoreSubscription(target: BusinessTarget, mainTarget: MutableState<BusinessTarget?>, state: MutableState<BusinessTarget>) {
    val moreTarget = target as BusinessTarget.More
    replaceTarget(mainTarget, BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu))
    // Same non-null shopId precondition as live chat: More(null) throws after pendingReturn has
    // been written.
    setTarget(state, BusinessTarget.Subscription(moreTarget.shopId!!))
}
/**
 * The sale carries this dashboard as returnTarget, so goBack from ShopSales lands here and not on
 * Shops.
 */
private fun onDashboardSales(
    target: BusinessTarget,
    currentDashboardQuery: String,
    loadedDashboardQuery: MutableState<String>,
    pendingDashboardTarget: MutableState<Pair<String, BusinessTarget>?>,
    mainTarget: MutableState<BusinessTarget>
) {
    // The cast holds because only the ShopDashboard branch builds this callback.
    val dashboardTarget = target as BusinessTarget.ShopDashboard
    openDashboardTransactionWhenWarm(
        currentDashboardQuery,
        loadedDashboardQuery,
        pendingDashboardTarget,
        mainTarget,
        BusinessTarget.ShopSales(
            shopId = dashboardTarget.shopId,
            returnTarget = BusinessTarget.ShopDashboard(dashboardTarget.shopId)
        )
    )
}
private fun onDashboardSalesAll(
    target: BusinessTarget,
    currentDashboardQuery: String,
    loadedDashboardQuery: MutableState<String>,
    pendingDashboardTarget: MutableState<Pair<String, BusinessTarget>?>,
    mainTarget: MutableState<BusinessTarget>
) {
    val dashboardTarget = target as BusinessTarget.ShopDashboard
    // Unlike onDashboardSales, this entry opens a walk-in sale.
    openDashboardTransactionWhenWarm(
        currentDashboardQuery,
        loadedDashboardQuery,
        pendingDashboardTarget,
        mainTarget,
        BusinessTarget.ShopSales(
            shopId = dashboardTarget.shopId,
            walkIn = true,
            returnTarget = BusinessTarget.ShopDashboard(dashboardTarget.shopId)
        )
    )
}
/**
 * returnMode "dashboard" makes goBack go to ShopDashboard; any other mode goes to the Customers
 * list.
 */
private fun onDashboardCustomerCreate(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    setTarget(
        mainTarget,
        BusinessTarget.CustomerCreate(
            shopId = (target as BusinessTarget.ShopDashboard).shopId,
            returnMode = "dashboard"
        )
    )
}
/**
 * Opens Tools at once, with no warm check, and keeps this dashboard as the return.
 */
private fun onDashboardTools(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    val dashboardTarget = target as BusinessTarget.ShopDashboard
    setTarget(
        mainTarget,
        BusinessTarget.Tools(
            shopId = dashboardTarget.shopId,
            returnTarget = BusinessTarget.ShopDashboard(dashboardTarget.shopId)
        )
    )
}
/**
 * Queued or opened like the sale; the due screen returns to this dashboard.
 */
private fun onDashboardReceiveDue(
    target: BusinessTarget,
    currentDashboardQuery: String,
    loadedDashboardQuery: MutableState<String>,
    pendingDashboardTarget: MutableState<Pair<String, BusinessTarget>?>,
    mainTarget: MutableState<BusinessTarget>
) {
    val dashboardTarget = target as BusinessTarget.ShopDashboard
    openDashboardTransactionWhenWarm(
        currentDashboardQuery,
        loadedDashboardQuery,
        pendingDashboardTarget,
        mainTarget,
        BusinessTarget.ReceiveDue(
            shopId = dashboardTarget.shopId,
            returnTarget = BusinessTarget.ShopDashboard(dashboardTarget.shopId)
        )
    )
}
/**
 * Opens the subscription for the dashboard's shop. goBack from Subscription uses pendingReturn, or
 * else this shop's dashboard.
 */
private fun onDashboardSubscription(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    setTarget(mainTarget, BusinessTarget.Subscription((target as BusinessTarget.ShopDashboard).shopId))
}
private fun onDashboardReports(
    target: BusinessTarget,
    mainTarget: MutableState<BusinessTarget>,
    path: String,
    title: String
) {
    // isBlank also treats whitespace as empty: a path of "  " gives Reports(shopId, null, title),
    // the list, and "/sales" gives that report.
    setTarget(
        mainTarget,
        if (path.isBlank()) BusinessTarget.Reports((target as BusinessTarget.ShopDashboard).shopId, null, title)
        else BusinessTarget.Reports((target as BusinessTarget.ShopDashboard).shopId, path, title)
    )
}
/**
 * The dashboard is stored in pendingMore so that goBack or a second tap on "more" returns to it.
 * readOnlyShop is copied into the new More.
 */
private fun onDashboardMore(
    target: BusinessTarget,
    targetBeforeShops: MutableState<BusinessTarget?>,
    mainTarget: MutableState<BusinessTarget>,
    readOnlyShop: Boolean
) {
    // Stored before the switch, so the hub already has its return when it opens.
    rememberTarget(targetBeforeShops, target)
    setTarget(
        mainTarget,
        BusinessTarget.More(
            shopId = (target as BusinessTarget.ShopDashboard).shopId,
            readOnlyShop = readOnlyShop
        )
    )
}
// Opens the queued target once the dashboard for the latest query has loaded.
private fun onDashboardPendingTarget(
    loadedQuery: String,
    latestQuery: State<String>,
    loadedDashboardQuery: MutableState<String>,
    pendingDashboardTarget: MutableState<Pair<String, BusinessTarget>?>,
    mainTarget: MutableState<BusinessTarget>
) {
    // The loaded query is recorded on every call, even when nothing is opened. The queued target
    // opens only when the loaded query is still the latest one and the target was queued for that
    // same query. Example: with pending ("ab", Sales) and latestQuery "abc", a load of "ab" opens
    // nothing and leaves the pending pair in place.
    setQuery(loadedDashboardQuery, loadedQuery)
    // The latest key is read from the holder at call time, not when the lambda was remembered, so
    // the check uses the newest value.
    val latestDashboardQuery = latestQuery.value
    val pending = getPendingTarget(pendingDashboardTarget)
    // Example: loaded "r2", latest "r2" and pending ("r2", ReceiveDue) opens ReceiveDue; a pending
    // ("r1", X) stays queued.
    if (loadedQuery == latestDashboardQuery && pending != null && pending.first == latestDashboardQuery) {
        // The pair is cleared before the switch, so each queued target opens once.
        setPendingTarget(pendingDashboardTarget, null)
        setTarget(mainTarget, pending.second)
    }
}

/**
 * With a shop id it opens ShopSales without returnTarget, so back goes to ShopDashboard(id); with
 * null it opens SalesEntry. pendingReturn is not written.
 */
private fun dashboardOpenSales(shopId: String?, pendingReturn: MutableState<BusinessTarget?>, target: MutableState<BusinessTarget>) = setTarget(target, shopId?.let { ShopSales(it) } ?: SalesEntry)
/**
 * refreshState is incremented only inside let, that is, only when a shop id exists. Example: "s1"
 * increments it and opens Customers("s1"); null opens Shops with no increment.
 */
private fun dashboardOpenCustomers(shopId: String?, pendingReturn: MutableState<BusinessTarget?>, refresh: MutableState<Int>, target: MutableState<BusinessTarget>) = setTarget(target, shopId?.let { refresh.value++; Customers(it) } ?: Shops)
/**
 * Tools opened this way has no returnTarget, so back goes to ShopDashboard(shopId).
 */
private fun dashboardOpenTools(shopId: String?, pendingReturn: MutableState<BusinessTarget?>, target: MutableState<BusinessTarget>) = setTarget(target, shopId?.let { Tools(it) } ?: Shops)
/**
 * Opens the order hub for the hub's shop, or Shops without one; refresh is not incremented here.
 */
private fun moreOpenOrders(more: More, pendingReturn: MutableState<BusinessTarget?>, refresh: MutableState<Int>, target: MutableState<BusinessTarget>) = setTarget(target, more.shopId?.let { Orders(it, "hub") } ?: Shops)
/**
 * Unlike the customer list entry, this path waits for the warm dashboard check before opening
 * Customers.
 */
private fun shopDashboardOpenCustomers(shop: ShopDashboard, key: String, warmKey: MutableState<String>, pending: MutableState<Pair<String, BusinessTarget>?>, target: MutableState<BusinessTarget>) = openDashboardTransactionWhenWarm(key, warmKey, pending, target, Customers(shop.shopId))
/**
 * The page counter is incremented before the target changes, so the customer page receives the new
 * value in the same recomposition that opens it.
 */
private fun shopDashboardOpenCustomerList(shop: ShopDashboard, restore: MutableState<Boolean>, topScrolled: MutableState<Boolean>, webPage: MutableState<Int>, target: MutableState<BusinessTarget>) { webPage.value++; setTarget(target, Customers(shop.shopId, startAtTop = true)) }
/**
 * Opens the account-wide Support target, with no shop and no stored return.
 */
private fun shopDashboardOpenSupport(target: MutableState<BusinessTarget>) = setTarget(target, Support)
/**
 * Connect opens for the tools screen's shop; goBack from CustomerConnect goes to Customers for
 * that shop.
 */
private fun toolsOpenConnect(tools: Tools, target: MutableState<BusinessTarget>) = setTarget(target, CustomerConnect(tools.shopId))
