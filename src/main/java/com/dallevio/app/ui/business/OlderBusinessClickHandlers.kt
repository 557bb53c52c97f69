/*
 * Private handlers turn screen actions into navigation by writing a new BusinessTarget into a
 * MutableState, usually mainTarget. Each handler that reads the current target casts it to one
 * screen's subtype, so it must only run while that subtype is current, or the cast throws.
 * Handlers that leave the customer list first save its scroll index and offset and set a pending
 * return flag. They then give the next screen a Customers returnTarget with returnCenter = true.
 * The sales and receive-due back handlers use a stored returnTarget when present and otherwise
 * fall back to a target built from the same shopId.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Click handlers that set the next business target from the more menu, the dashboard, the sales,
// receive-due, customers and customer detail screens.
private fun onSupportConversation(state: MutableState<BusinessTarget>, target: BusinessTarget, id: Int) {
    // The conversation keeps the live chat's shopId, so the chat's shop travels with the
    // conversation id.
    setTarget(state, BusinessTarget.SupportConversation(id, (target as BusinessTarget.ShopLiveChat).shopId))
}
private fun onShopLiveChatMore(state: MutableState<BusinessTarget>, target: BusinessTarget) {
    setTarget(state, BusinessTarget.More((target as BusinessTarget.ShopLiveChat).shopId))
}
private fun onMoreShopSupport(
    target: BusinessTarget,
    mainTarget: MutableState<BusinessTarget>,
    state: MutableState<BusinessTarget>
) {
    val moreTarget = target as BusinessTarget.More
    // mainTarget is rewritten with a fresh More carrying the same shopId, readOnlyShop and
    // accountMenu before the support screen goes into the separate state, so the two states are
    // updated in this order.
    replaceTarget(
        mainTarget,
        BusinessTarget.More(moreTarget.shopId, moreTarget.readOnlyShop, moreTarget.accountMenu)
    )
    // The !! throws if the More target has no shopId.
    setTarget(state, BusinessTarget.ShopSupport(moreTarget.shopId!!))
}
/**
 * Throws when shopId is null; the remaining arguments are always null and the literal "Reports".
 */
private fun onReports(shopId: String?, state: MutableState<BusinessTarget>) { setTarget(state, BusinessTarget.Reports(shopId!!, null, "Reports")) }
/**
 * Same four states as the dashboard back handler below; both only forward to goBack.
 */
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
private fun onDashboardCustomers(
    target: BusinessTarget,
    returnToDashboardFromCustomers: MutableState<Boolean>,
    openCustomerSearchOnLoad: MutableState<Boolean>,
    customerListResetCounter: MutableState<Int>,
    mainTarget: MutableState<BusinessTarget>
) {
    // Both flags are cleared, yet the Customers target below still asks for the search dialog
    // through openSearchDialog = true.
    setPendingFlag(returnToDashboardFromCustomers, false)
    setCustomerSearch(openCustomerSearchOnLoad, false)
    // The counter goes up by one on each call, for example 3 becomes 4. The list handlers below
    // set it back to 0 instead.
    setCounter(customerListResetCounter, getCounter(customerListResetCounter) + 1)
    setTarget(
        mainTarget,
        BusinessTarget.Customers(
            shopId = (target as BusinessTarget.ShopDashboard).shopId,
            openSearchDialog = true
        )
    )
}

private fun onDashboardOrders(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    // The Orders target always gets the fixed value "hub" with the dashboard's shopId.
    setTarget(mainTarget, BusinessTarget.Orders((target as BusinessTarget.ShopDashboard).shopId, "hub"))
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
    // This follows the More support handler: it rebuilds the dashboard target in mainTarget, then
    // puts the notifications screen into the separate state.
    replaceTarget(mainTarget, BusinessTarget.ShopDashboard(dashboardTarget.shopId))
    setTarget(state, BusinessTarget.Notifications(dashboardTarget.shopId))
}

private fun onDashboardShops(mainTarget: MutableState<BusinessTarget>) {
    setTarget(mainTarget, BusinessTarget.Shops)
}

private fun onSalesBack(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    val salesTarget = target as BusinessTarget.ShopSales
    // A stored returnTarget wins; without one, back goes to the dashboard of the same shop.
    setTarget(mainTarget, salesTarget.returnTarget ?: BusinessTarget.ShopDashboard(salesTarget.shopId))
}

private fun onSalesReturn(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>, customerId: String?) {
    val salesTarget = target as BusinessTarget.ShopSales
    // With returnTarget null and customerId "c7", the next target is CustomerDetail(shopId, "c7").
    // A null or blank customerId leads to the dashboard instead.
    val nextTarget = salesTarget.returnTarget ?: when {
        !customerId.isNullOrBlank() -> BusinessTarget.CustomerDetail(salesTarget.shopId, customerId)
        else -> BusinessTarget.ShopDashboard(salesTarget.shopId)
    }
    setTarget(mainTarget, nextTarget)
}

private fun onReceiveDueBack(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    val dueTarget = target as BusinessTarget.ReceiveDue
    setTarget(mainTarget, dueTarget.returnTarget ?: BusinessTarget.ShopDashboard(dueTarget.shopId))
}

private fun onReceiveDueCustomer(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>, customerId: String) {
    val dueTarget = target as BusinessTarget.ReceiveDue
    // When a returnTarget exists, customerId is ignored and the handler goes to returnTarget.
    setTarget(mainTarget, dueTarget.returnTarget ?: BusinessTarget.CustomerDetail(dueTarget.shopId, customerId))
}

private fun onCustomersDialog(openCustomerSearchOnLoad: MutableState<Boolean>) {
    setCustomerSearch(openCustomerSearchOnLoad, true)
}

private fun onCustomersBack(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    setTarget(mainTarget, BusinessTarget.ShopDashboard((target as BusinessTarget.Customers).shopId))
}

/**
 * The detail target pairs the list's shopId with the selected id.
 */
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
    // The counter is reset to 0 here, unlike the dashboard path, which increments it.
    setCounter(customerListResetCounter, 0)
    // Saves the list position, for example index 12 and offset 40, so it can be restored when the
    // user comes back from sales.
    setFirstVisibleIndex(customerReturnIndex, customerListState.firstVisibleItemIndex)
    setFirstVisibleOffset(customerReturnOffset, customerListState.firstVisibleItemScrollOffset)
    setPendingFlag(returnToCustomersFromSales, true)
    val customersTarget = target as BusinessTarget.Customers
    // outstandingOnly is false, so the sales screen is not limited to outstanding items. Its
    // returnTarget is what onSalesBack and onSalesReturn use to come back to the list.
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
    setCounter(customerListResetCounter, 0)
    setFirstVisibleIndex(customerReturnIndex, customerListState.firstVisibleItemIndex)
    setFirstVisibleOffset(customerReturnOffset, customerListState.firstVisibleItemScrollOffset)
    // Same save-and-flag sequence as the sales path, but it sets the receive-due return flag.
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

/**
 * The literal "customers" is passed as the source of the create screen.
 */
private fun onCustomerCreate(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    setTarget(
        mainTarget,
        BusinessTarget.CustomerCreate(
            shopId = (target as BusinessTarget.Customers).shopId,
            source = "customers"
        )
    )
}

/**
 * Unlike the sales and receive-due paths, this one leaves customerListResetCounter untouched.
 */
private fun onCustomersTools(
    customerListState: LazyListState,
    target: BusinessTarget,
    customerReturnIndex: MutableState<Int>,
    customerReturnOffset: MutableState<Int>,
    returnToCustomersFromTools: MutableState<Boolean>,
    mainTarget: MutableState<BusinessTarget>
) {
    setFirstVisibleIndex(customerReturnIndex, customerListState.firstVisibleItemIndex)
    setFirstVisibleOffset(customerReturnOffset, customerListState.firstVisibleItemScrollOffset)
    setPendingFlag(returnToCustomersFromTools, true)
    val customersTarget = target as BusinessTarget.Customers
    // pushCurrent = true, and the Customers returnTarget carries returnCenter = true.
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

/**
 * The returnTarget is a new CustomerDetail for the same shop and customer, so onReceiveDueBack
 * returns to this detail screen.
 */
private fun onCustomerDetailReceiveDue(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    val detailTarget = target as BusinessTarget.CustomerDetail
    setTarget(
        mainTarget,
        BusinessTarget.ReceiveDue(
            shopId = detailTarget.shopId,
            selectedCustomerId = detailTarget.customerId,
            returnTarget = BusinessTarget.CustomerDetail(detailTarget.shopId, detailTarget.customerId)
        )
    )
}

/**
 * Corrections opens for the same shop and customer as the detail screen.
 */
private fun onCorrections(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    val detailTarget = target as BusinessTarget.CustomerDetail
    setTarget(mainTarget, BusinessTarget.Corrections(detailTarget.shopId, detailTarget.customerId))
}

/**
 * The edit screen gets the detail screen's shopId and customerId unchanged.
 */
private fun onCustomerEditDisplay(target: BusinessTarget, mainTarget: MutableState<BusinessTarget>) {
    val detailTarget = target as BusinessTarget.CustomerDetail
    setTarget(mainTarget, BusinessTarget.CustomerEditDisplay(detailTarget.shopId, detailTarget.customerId))
}
