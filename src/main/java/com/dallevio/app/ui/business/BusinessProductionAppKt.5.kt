package com.dallevio.app.ui.business

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Click handlers that set the next business target from the more menu, the dashboard, the sales,
// receive-due, customers and customer detail screens.
private fun onSupportConversation(state: MutableState<BusinessTarget>, target: BusinessTarget, id: Int) {
    // The cast throws ClassCastException unless the current target is ShopLiveChat. The
    // conversation inherits that chat's shopId.
    setTarget(state, BusinessTarget.SupportConversation(id, (target as BusinessTarget.ShopLiveChat).shopId))
}
private fun onShopLiveChatMore(state: MutableState<BusinessTarget>, target: BusinessTarget) {
    setTarget(state, BusinessTarget.More((target as BusinessTarget.ShopLiveChat).shopId))
}
private fun onMoreNotifications(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>, state: MutableState<BusinessTarget>) {
    val moreTarget = target as BusinessTarget.More
    // Only shopId, readOnlyShop and accountMenu are carried into the rebuilt More target.
    // mainTarget is updated before the sub-screen is set on the separate state.
    replaceTarget(mainTarget, BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu))
    setTarget(state, BusinessTarget.Notifications(moreTarget.shopId))
}
private fun onMoreHelp(
    target: BusinessTarget,
    mainTarget: MutableState<BusinessTarget>,
    showHelpDirectly: MutableState<Boolean>,
    state: MutableState<BusinessTarget>
) {
    val moreTarget = target as BusinessTarget.More
    replaceTarget(mainTarget, BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu))
    // The direct-help flag is raised before the Help target is set, so the flag is already true
    // when Help appears.
    setHelpVisible(showHelpDirectly, true)
    setTarget(state, BusinessTarget.Help(moreTarget.shopId, autoOpen = true))
}
private fun onMoreHowToUse(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>, state: MutableState<BusinessTarget>) {
    val moreTarget = target as BusinessTarget.More
    replaceTarget(mainTarget, BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu))
    setTarget(state, BusinessTarget.HowToUse(moreTarget.shopId))
}
private fun onMoreProfile(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>, state: MutableState<BusinessTarget>) {
    val moreTarget = target as BusinessTarget.More
    replaceTarget(mainTarget, BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu))
    setTarget(state, BusinessTarget.Profile(moreTarget.shopId))
}
private fun onMoreShopSupport(
    target: BusinessTarget,
    mainTarget: MutableState<BusinessTarget>,
    state: MutableState<BusinessTarget>
) {
    val moreTarget = target as BusinessTarget.More
    replaceTarget(
        mainTarget,
        BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu)
    )
    // This throws NullPointerException when the More target has no shopId. Notifications, Help,
    // HowToUse and Profile accept a null shopId, but this entry requires one.
    setTarget(state, BusinessTarget.ShopSupport(moreTarget.shopId!!))
}
private fun onMoreShopLiveChat(
    target: BusinessTarget,
    mainTarget: MutableState<BusinessTarget>,
    state: MutableState<BusinessTarget>
) {
    val moreTarget = target as BusinessTarget.More
    replaceTarget(
        mainTarget,
        BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu)
    )
    // Requires a non-null shopId, as in onMoreShopSupport.
    setTarget(state, BusinessTarget.ShopLiveChat(moreTarget.shopId!!))
}
/**
 * A null shopId throws NullPointerException here. The null path means the Reports root, and
 * "Reports" is the title.
 */
private fun onReports(shopId: String?, state: MutableState<BusinessTarget>) { setTarget(state, BusinessTarget.Reports(shopId!!, null, "Reports")) }
private fun onMoreSubscription(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>, state: MutableState<BusinessTarget>) {
    val moreTarget = target as BusinessTarget.More
    replaceTarget(mainTarget, BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu))
    // Requires a non-null shopId.
    setTarget(state, BusinessTarget.Subscription(moreTarget.shopId!!))
}
private fun onGoBack(
    activeTarget: MutableState<BusinessTarget>,
    showShopsDirectly: MutableState<Boolean>,
    showHelpDirectly: MutableState<Boolean>,
    targetBeforeShops: MutableState<BusinessTarget>
) { goBack(activeTarget, showShopsDirectly, showHelpDirectly, targetBeforeShops) }
private fun onShopDashboard(mainTarget: MutableState<BusinessTarget>, shopId: String) {
    setTarget(mainTarget, BusinessTarget.ShopDashboard(shopId))
}
private fun onGoBackFromDashboard(
    activeTarget: MutableState<BusinessTarget>,
    showShopsDirectly: MutableState<Boolean>,
    showHelpDirectly: MutableState<Boolean>,
    targetBeforeShops: MutableState<BusinessTarget>
) { goBack(activeTarget, showShopsDirectly, showHelpDirectly, targetBeforeShops) }
private fun onDashboardSales(
    target: BusinessTarget,
    currentDashboardQuery: String,
    loadedDashboardQuery: MutableState<String>,
    pendingDashboardTarget: MutableState<Pair<String, BusinessTarget>?>,
    mainTarget: MutableState<BusinessTarget>
) {
    val dashboardTarget = target as BusinessTarget.ShopDashboard
    // The first element of the pending pair is the dashboard query the target was queued for.
    // onDashboardPendingTarget only consumes the pair once that query has loaded.
    openDashboardTransactionWhenWarmV1(
        currentDashboardQuery,
        loadedDashboardQuery,
        pendingDashboardTarget,
        mainTarget,
        BusinessTarget.ShopSales(
            shopId = dashboardTarget.shopId,
            outstandingOnly = false,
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
    // Unlike onDashboardSales, this entry opens sales with outstandingOnly = true.
    openDashboardTransactionWhenWarmV1(
        currentDashboardQuery,
        loadedDashboardQuery,
        pendingDashboardTarget,
        mainTarget,
        BusinessTarget.ShopSales(
            shopId = dashboardTarget.shopId,
            outstandingOnly = true,
            returnTarget = BusinessTarget.ShopDashboard(dashboardTarget.shopId)
        )
    )
}

private fun onDashboardCustomerCreate(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    setTarget(
        mainTarget,
        BusinessTarget.CustomerCreate(
            shopId = (target as BusinessTarget.ShopDashboard).shopId,
            source = "dashboard"
        )
    )
}

private fun onDashboardTools(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    val dashboardTarget = target as BusinessTarget.ShopDashboard
    // pushCurrent = true is sent together with an explicit dashboard returnTarget.
    setTarget(
        mainTarget,
        BusinessTarget.Tools(
            shopId = dashboardTarget.shopId,
            pushCurrent = true,
            returnTarget = BusinessTarget.ShopDashboard(dashboardTarget.shopId)
        )
    )
}

private fun onDashboardReceiveDue(
    target: BusinessTarget,
    currentDashboardQuery: String,
    loadedDashboardQuery: MutableState<String>,
    pendingDashboardTarget: MutableState<Pair<String, BusinessTarget>?>,
    mainTarget: MutableState<BusinessTarget>
) {
    val dashboardTarget = target as BusinessTarget.ShopDashboard
    openDashboardTransactionWhenWarmV1(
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

private fun onDashboardCustomers(
    target: BusinessTarget,
    returnToDashboardFromCustomers: MutableState<Boolean>,
    openCustomerSearchOnLoad: MutableState<Boolean>,
    customerListResetCounter: MutableState<Int>,
    mainTarget: MutableState<BusinessTarget>
) {
    // Both flags are cleared even though the target asks for the search dialog. The dialog request
    // travels in openSearchDialog, not in openCustomerSearchOnLoad.
    setPendingFlag(returnToDashboardFromCustomers, false)
    setCustomerSearch(openCustomerSearchOnLoad, false)
    // The counter only needs a new value. Adding 1 makes it differ from the previous value on
    // every entry from the dashboard.
    setCounter(customerListResetCounter, getCounter(customerListResetCounter) + 1)
    setTarget(
        mainTarget,
        BusinessTarget.Customers(
            shopId = (target as BusinessTarget.ShopDashboard).shopId,
            openSearchDialog = true
        )
    )
}

private fun onDashboardSubscription(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    setTarget(mainTarget, BusinessTarget.Subscription((target as BusinessTarget.ShopDashboard).shopId))
}

private fun onDashboardOrders(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    setTarget(mainTarget, BusinessTarget.Orders((target as BusinessTarget.ShopDashboard).shopId, "hub"))
}

private fun onDashboardReports(
    target: BusinessTarget,
    mainTarget: MutableState<BusinessTarget>,
    path: String,
    title: String
) {
    setTarget(
        mainTarget,
        if (path.isBlank()) BusinessTarget.Reports((target as BusinessTarget.ShopDashboard).shopId, null, title)
        else BusinessTarget.Reports((target as BusinessTarget.ShopDashboard).shopId, path, title)
    )
}

private fun onDashboardSearchOpen(searchVisible: MutableState<Boolean>) {
    setSearchVisible(searchVisible, true)
}

private fun onDashboardNotifications(
    target: BusinessTarget,
    mainTarget: MutableState<BusinessTarget>,
    state: MutableState<BusinessTarget>
) {
    val dashboardTarget = target as BusinessTarget.ShopDashboard
    // The dashboard is rebuilt from its shopId alone before notifications are set on the separate
    // state.
    replaceTarget(mainTarget, BusinessTarget.ShopDashboard(dashboardTarget.shopId))
    setTarget(state, BusinessTarget.Notifications(dashboardTarget.shopId))
}

private fun onDashboardMore(
    target: BusinessTarget,
    targetBeforeShops: MutableState<BusinessTarget>,
    mainTarget: MutableState<BusinessTarget>,
    checked: Boolean
) {
    // The dashboard target is stored in targetBeforeShops before leaving, and goBack receives that
    // same state.
    rememberTarget(targetBeforeShops, target)
    setTarget(
        mainTarget,
        BusinessTarget.More(
            shopId = (target as BusinessTarget.ShopDashboard).shopId,
            readOnlyShop = checked
        )
    )
}

private fun onDashboardShops(mainTarget: MutableState<BusinessTarget>) {
    setTarget(mainTarget, BusinessTarget.Shops)
}

// Opens the queued target once the dashboard for the latest query has loaded.
private fun onDashboardPendingTarget(
    loadedQuery: String,
    shopsQuery: State<String>,
    currentDashboardQuery: MutableState<String>,
    pendingDashboardTarget: MutableState<Pair<String, BusinessTarget>?>,
    mainTarget: MutableState<BusinessTarget>
) {
    // The loaded query is recorded on every call, even when nothing is opened. The queued target
    // opens only when the loaded query is still the latest one and the target was queued for that
    // same query. Example: with pending ("ab", Sales) and shopsQuery "abc", a load of "ab" opens
    // nothing and leaves the pending pair in place.
    setQuery(currentDashboardQuery, loadedQuery)
    val latestDashboardQuery = shopsQuery.value
    val pending = getPendingTarget(pendingDashboardTarget)
    if (loadedQuery == latestDashboardQuery && pending != null && pending.first == latestDashboardQuery) {
        // The pending slot is cleared before navigating, so a later load of the same query cannot
        // open the target a second time.
        setPendingTarget(pendingDashboardTarget, null)
        setTarget(mainTarget, pending.second)
    }
}

private fun onSalesBack(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    val salesTarget = target as BusinessTarget.ShopSales
    // With no returnTarget, back falls back to the dashboard of the same shop.
    setTarget(mainTarget, salesTarget.returnTarget ?: BusinessTarget.ShopDashboard(salesTarget.shopId))
}

private fun onSalesReturn(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>, it: String?) {
    val salesTarget = target as BusinessTarget.ShopSales
    // returnTarget always wins. The customer id is used only when returnTarget is null and the id
    // is neither null nor blank; otherwise this goes to the dashboard.
    val nextTarget = salesTarget.returnTarget ?: when {
        !it.isNullOrBlank() -> BusinessTarget.CustomerDetail(salesTarget.shopId, it)
        else -> BusinessTarget.ShopDashboard(salesTarget.shopId)
    }
    setTarget(mainTarget, nextTarget)
}

private fun onReceiveDueBack(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    val dueTarget = target as BusinessTarget.ReceiveDue
    setTarget(mainTarget, dueTarget.returnTarget ?: BusinessTarget.ShopDashboard(dueTarget.shopId))
}

private fun onReceiveDueCustomer(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>, it: String) {
    val dueTarget = target as BusinessTarget.ReceiveDue
    // When a returnTarget exists, the selected customer id is ignored.
    setTarget(mainTarget, dueTarget.returnTarget ?: BusinessTarget.CustomerDetail(dueTarget.shopId, it))
}

private fun onCustomersDialog(openCustomerSearchOnLoad: MutableState<Boolean>) {
    setCustomerSearch(openCustomerSearchOnLoad, true)
}

private fun onCustomersBack(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    setTarget(mainTarget, BusinessTarget.ShopDashboard((target as BusinessTarget.Customers).shopId))
}

private fun onCustomerSelected(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>, id: String) {
    setTarget(
        mainTarget,
        BusinessTarget.CustomerDetail((target as BusinessTarget.Customers).shopId, id)
    )
}

private fun onCustomerSalesFromList(
    customerListState: LazyListState,
    target: BusinessTarget,
    customerListResetCounter: MutableState<Int>,
    customerReturnIndex: MutableState<Int>,
    customerReturnOffset: MutableState<Int>,
    returnToCustomersFromSales: MutableState<Boolean>,
    mainTarget: MutableState<BusinessTarget>,
    customerId: String
) {
    // The counter is reset and the list position is saved from the LazyListState at click time,
    // before the target changes. Customers is then reopened with returnCenter = true.
    setCounter(customerListResetCounter, 0)
    setFirstVisibleIndex(customerReturnIndex, customerListState.firstVisibleItemIndex)
    setFirstVisibleOffset(customerReturnOffset, customerListState.firstVisibleItemScrollOffset)
    setPendingFlag(returnToCustomersFromSales, true)
    val customersTarget = target as BusinessTarget.Customers
    setTarget(
        mainTarget,
        BusinessTarget.ShopSales(
            shopId = customersTarget.shopId,
            outstandingOnly = false,
            customerId = customerId,
            returnTarget = BusinessTarget.Customers(customersTarget.shopId, returnCenter = true)
        )
    )
}

private fun onCustomerReceiveDue(
    customerListState: LazyListState,
    target: BusinessTarget,
    customerListResetCounter: MutableState<Int>,
    customerReturnIndex: MutableState<Int>,
    customerReturnOffset: MutableState<Int>,
    returnToCustomersFromReceiveDue: MutableState<Boolean>,
    mainTarget: MutableState<BusinessTarget>,
    customerId: String
) {
    // This follows the same save-then-navigate order as onCustomerSalesFromList.
    setCounter(customerListResetCounter, 0)
    setFirstVisibleIndex(customerReturnIndex, customerListState.firstVisibleItemIndex)
    setFirstVisibleOffset(customerReturnOffset, customerListState.firstVisibleItemScrollOffset)
    setPendingFlag(returnToCustomersFromReceiveDue, true)
    val customersTarget = target as BusinessTarget.Customers
    setTarget(
        mainTarget,
        BusinessTarget.ReceiveDue(
            shopId = customersTarget.shopId,
            selectedCustomerId = customerId,
            returnTarget = BusinessTarget.Customers(customersTarget.shopId, returnCenter = true)
        )
    )
}

private fun onCustomerCreate(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    setTarget(
        mainTarget,
        BusinessTarget.CustomerCreate(
            shopId = (target as BusinessTarget.Customers).shopId,
            source = "customers"
        )
    )
}

private fun onCustomersTools(
    customerListState: LazyListState,
    target: BusinessTarget,
    customerReturnIndex: MutableState<Int>,
    customerReturnOffset: MutableState<Int>,
    returnToCustomersFromTools: MutableState<Boolean>,
    mainTarget: MutableState<BusinessTarget>
) {
    // Unlike the sales and receive-due paths, this saves the scroll position but leaves
    // customerListResetCounter unchanged.
    setFirstVisibleIndex(customerReturnIndex, customerListState.firstVisibleItemIndex)
    setFirstVisibleOffset(customerReturnOffset, customerListState.firstVisibleItemScrollOffset)
    setPendingFlag(returnToCustomersFromTools, true)
    val customersTarget = target as BusinessTarget.Customers
    setTarget(
        mainTarget,
        BusinessTarget.Tools(
            shopId = customersTarget.shopId,
            pushCurrent = true,
            returnTarget = BusinessTarget.Customers(customersTarget.shopId, returnCenter = true)
        )
    )
}

private fun onCustomerConnect(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    setTarget(mainTarget, BusinessTarget.CustomerConnect((target as BusinessTarget.Customers).shopId))
}

private fun onCustomerDetailReceiveDue(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    val detailTarget = target as BusinessTarget.CustomerDetail
    // The return target is a fresh CustomerDetail for the same shop and customer, so back reopens
    // this customer.
    setTarget(
        mainTarget,
        BusinessTarget.ReceiveDue(
            shopId = detailTarget.shopId,
            selectedCustomerId = detailTarget.customerId,
            returnTarget = BusinessTarget.CustomerDetail(detailTarget.shopId, detailTarget.customerId)
        )
    )
}

private fun onCorrections(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    val detailTarget = target as BusinessTarget.CustomerDetail
    setTarget(mainTarget, BusinessTarget.Corrections(detailTarget.shopId, detailTarget.customerId))
}

private fun onCustomerEditDisplay(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    val detailTarget = target as BusinessTarget.CustomerDetail
    setTarget(mainTarget, BusinessTarget.CustomerEditDisplay(detailTarget.shopId, detailTarget.customerId))
}
