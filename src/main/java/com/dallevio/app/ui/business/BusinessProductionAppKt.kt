package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState
import com.dallevio.app.ui.business.BusinessTarget.*

private fun currentTarget(
    target: MutableState<BusinessTarget>
): BusinessTarget = target.value

private fun pendingShopCreate(pendingShopCreate: MutableState<BusinessTarget?>): BusinessTarget? = pendingShopCreate.value

private fun pendingReturn(pendingReturn: MutableState<BusinessTarget?>): BusinessTarget? = pendingReturn.value

private fun pendingMore(pendingMore: MutableState<BusinessTarget?>): BusinessTarget? = pendingMore.value

private fun sheetVisible(sheetVisible: MutableState<Boolean>): Boolean = sheetVisible.value

private fun setSheetVisible(sheetVisible: MutableState<Boolean>, visible: Boolean) {
    sheetVisible.value = visible
}

private fun warmDashboardKey(key: MutableState<String>): String = key.value

private fun pendingDashboardTransaction(pendingDashboardTransaction: MutableState<kotlin.Pair<String, BusinessTarget>?>): kotlin.Pair<String, BusinessTarget>? = pendingDashboardTransaction.value

// Opens the transaction right away when the dashboard for this key is already warm,
// otherwise remembers it (only if nothing is pending yet) until the dashboard is ready.
private fun openDashboardTransactionWhenWarmV1(
    key: String,
    warmDashboardKey: MutableState<String>,
    pendingDashboardTransaction: MutableState<kotlin.Pair<String, BusinessTarget>?>,
    target: MutableState<BusinessTarget>,
    transactionTarget: BusinessTarget
) {
    // A warm dashboard opens the transaction now and clears anything pending, so an older queued
    // transaction cannot fire later on top of this one.
    if (warmDashboardKey(warmDashboardKey) == key) {
        setPendingDashboardTransaction(pendingDashboardTransaction, null)
        setTarget(target, transactionTarget)
    } else if (pendingDashboardTransaction(pendingDashboardTransaction) == null) {
        // Only the first request made while the dashboard is cold is kept; later ones are dropped
        // until that one is cleared.
        setPendingDashboardTransaction(pendingDashboardTransaction, key to transactionTarget)
    }
}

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

internal fun dismissSheet(sheetVisible: MutableState<Boolean>) {
    setSheetVisible(sheetVisible, false)
}

// Moves from the current target to its parent screen, preferring any remembered return target.
private fun goBack(
    target: MutableState<BusinessTarget>,
    pendingReturn: MutableState<BusinessTarget?>,
    pendingMore: MutableState<BusinessTarget?>,
    pendingShopCreate: MutableState<BusinessTarget?>
) {
    val backStart = android.os.SystemClock.elapsedRealtime()
    // Captured before setTarget, since the log below must show both the old and the new target.
    val fromTarget = currentTarget(target).toString()
    // Dashboard maps to itself, so going back at the root leaves the target unchanged. For Orders,
    // the "hub" match ignores case: Orders(7, "Sales") goes to Orders(7, "hub"), which goes to
    // ShopDashboard(7).
    setTarget(target, when (val s = currentTarget(target)) {
        Dashboard -> Dashboard
        Shops -> Dashboard
        SalesEntry -> Dashboard
        // pendingReturn is only read here, never cleared, so it keeps applying to every screen
        // that checks it until someone else resets it.
        Support -> pendingReturn(pendingReturn) ?: Dashboard
        is ShopSupport -> pendingReturn(pendingReturn) ?: More(s.shopId)
        is ShopLiveChat -> pendingReturn(pendingReturn) ?: More(s.shopId)
        is More -> pendingMore(pendingMore)?.also {
            // The remembered More return is used once; a second back from More falls through to
            // ShopDashboard or Dashboard.
            setPendingMore(pendingMore, null)
        } ?: if (s.shopId != null) ShopDashboard(s.shopId) else Dashboard
        is Notifications -> pendingReturn(pendingReturn) ?: if (s.shopId != null) ShopDashboard(s.shopId) else Dashboard
        is Help -> pendingReturn(pendingReturn) ?: if (s.shopId != null) ShopDashboard(s.shopId) else Dashboard
        is Profile -> pendingReturn(pendingReturn) ?: if (s.shopId != null) ShopDashboard(s.shopId) else Dashboard
        is HowToUse -> pendingReturn(pendingReturn) ?: More(s.shopId)
        ShopCreate -> pendingShopCreate(pendingShopCreate)?.also {
            // Cleared after use, so a later back from ShopCreate without a new pending target goes
            // to Shops.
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
    // Each elapsedRealtime call is read separately, so t and elapsedMs can differ slightly.
    android.util.Log.d("MYSHOP_EXIT_PERF",
        "BACK_GO_BACK_COMPLETE t=${android.os.SystemClock.elapsedRealtime()} " +
            "elapsedMs=${android.os.SystemClock.elapsedRealtime() - backStart} " +
            "from=$fromTarget to=${currentTarget(target)}")
}

internal fun onGoBack(
    target: MutableState<BusinessTarget>,
    pendingReturn: MutableState<BusinessTarget?>,
    pendingMore: MutableState<BusinessTarget?>,
    pendingShopCreate: MutableState<BusinessTarget?>
) {
    goBack(target, pendingReturn, pendingMore, pendingShopCreate)
}

private fun openShopCreate(
    pendingShopCreate: MutableState<BusinessTarget?>,
    target: MutableState<BusinessTarget>,
    returnTarget: BusinessTarget
) {
    // The return target must be stored before switching to ShopCreate, because going back from
    // ShopCreate reads and clears it.
    setPendingShopCreate(pendingShopCreate, returnTarget)
    setTarget(target, ShopCreate)
}
