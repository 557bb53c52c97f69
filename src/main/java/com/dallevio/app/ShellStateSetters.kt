/*
 * Navigation helpers for the customer side of the app shell, each writing a new Screen value into
 * a MutableState that the caller owns, so any composable reading that state redraws with the new
 * screen. Every public helper goes through setScreen. Screens tied to one shop carry a shopId.
 * Helpers that also take the current Screen copy that id from it, so the shop stays the same when
 * moving between a shop and its sub-screens.
 */
package com.dallevio.app

import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.core.model.OtpChallenge
import com.dallevio.app.ui.customer.CustomerShopItem

private fun setAuthSession(
    authSession: androidx.compose.runtime.MutableState<AuthSession?>,
    session: AuthSession?,
) {
    authSession.value = session
}

private fun setOtpChallenge(
    otpChallenge: androidx.compose.runtime.MutableState<OtpChallenge?>,
    challenge: OtpChallenge?,
) {
    otpChallenge.value = challenge
}

private fun setOtpChallenge2(
    otpChallenge: androidx.compose.runtime.MutableState<OtpChallenge?>,
    challenge: OtpChallenge?,
) {
    otpChallenge.value = challenge
}

/**
 * This is the single write point for all navigation below. Assigning value replaces the whole
 * screen, so no back stack is kept here, and returning to an earlier screen needs its own call.
 */
private fun setScreen(state: androidx.compose.runtime.MutableState<Screen>, screen: Screen) {
    state.value = screen
}

private fun setGuestScreen(state: androidx.compose.runtime.MutableState<GuestScreen>, screen: GuestScreen) {
    state.value = screen
}

private fun setText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

private fun setText2(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }

/**
 * The string is used as the shop id as it is, without any lookup or check, so whatever id the
 * caller passes becomes the edit target.
 */
fun navigateToCustomerShopEdit(state: androidx.compose.runtime.MutableState<Screen>, shop: String) =
    setScreen(state, Screen.CustomerShopEdit(shop))

fun openCustomerDashboard(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerDashboard)

fun openCustomerShops(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerShops)

fun openCustomerShops2(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerShops)

fun openCustomerQr(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerQr)

fun openCustomerDashboard2(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerDashboard)

fun openCustomerDashboard3(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerDashboard)

fun openCustomerDashboard4(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerDashboard)

fun openCustomerDashboard5(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerDashboard)

fun openCustomerDashboard6(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerDashboard)

fun openHome(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.Home)

fun openHome2(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.Home)

/**
 * Only the item's shopId is kept in the destination, so the status screen has to look up the rest
 * of the shop from that id.
 */
fun openCustomerShopStatus(state: androidx.compose.runtime.MutableState<Screen>, shop: CustomerShopItem) =
    setScreen(state, Screen.CustomerShopStatus(shop.shopId))

fun openCustomerShop(state: androidx.compose.runtime.MutableState<Screen>, shop: String) =
    setScreen(state, Screen.CustomerShop(shop))

/**
 * Precondition: screen must be a Screen.CustomerShopEdit. Any other screen makes the cast throw
 * ClassCastException before the state is written. For example, CustomerShopEdit("s1") leads to
 * CustomerShop("s1").
 */
fun openCustomerShopFromEdit(screen: Screen, state: androidx.compose.runtime.MutableState<Screen>) =
    setScreen(state, Screen.CustomerShop((screen as Screen.CustomerShopEdit).shopId))

fun openCustomerOrderRequest(state: androidx.compose.runtime.MutableState<Screen>) =
    setScreen(state, Screen.CustomerOrderRequest)

fun openCustomerProfileEdit(state: androidx.compose.runtime.MutableState<Screen>) =
    setScreen(state, Screen.CustomerProfileEdit)

fun openCustomerProfile(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerProfile)

fun openCustomerAffiliate(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerAffiliate)

fun openCustomerAffiliate2(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerAffiliate)

fun openCustomerAffiliate3(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerAffiliate)

fun openCustomerAffiliate4(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerAffiliate)

fun openCustomerAffiliateShops(state: androidx.compose.runtime.MutableState<Screen>) =
    setScreen(state, Screen.CustomerAffiliateShops)

fun openCustomerAffiliateHistory(state: androidx.compose.runtime.MutableState<Screen>) =
    setScreen(state, Screen.CustomerAffiliateHistory)

fun openCustomerWithdrawal(state: androidx.compose.runtime.MutableState<Screen>) =
    setScreen(state, Screen.CustomerWithdrawal)

fun openCustomerWithdrawal2(state: androidx.compose.runtime.MutableState<Screen>) = setScreen(state, Screen.CustomerWithdrawal)

fun openCustomerWithdrawalHistory(state: androidx.compose.runtime.MutableState<Screen>) =
    setScreen(state, Screen.CustomerWithdrawalHistory)

/**
 * Precondition: screen must be a Screen.CustomerShop, or the cast throws and navigation does not
 * happen. CustomerShop("s1") leads to CustomerTransactions("s1").
 */
fun openCustomerTransactions(screen: Screen, state: androidx.compose.runtime.MutableState<Screen>) =
    setScreen(state, Screen.CustomerTransactions((screen as Screen.CustomerShop).shopId))

/**
 * Same cast rule as the transactions helper. CustomerShop("s1") leads to CustomerPurchases("s1"),
 * so purchases are always shown for the shop currently open.
 */
fun openCustomerPurchases(screen: Screen, state: androidx.compose.runtime.MutableState<Screen>) =
    setScreen(state, Screen.CustomerPurchases((screen as Screen.CustomerShop).shopId))

/**
 * This undoes openCustomerTransactions. The round trip CustomerShop("s1") to
 * CustomerTransactions("s1") and back ends on CustomerShop("s1"), because the id is carried in the
 * screen itself. screen must be a Screen.CustomerTransactions.
 */
fun openCustomerShopFromTransactions(screen: Screen, state: androidx.compose.runtime.MutableState<Screen>) =
    setScreen(state, Screen.CustomerShop((screen as Screen.CustomerTransactions).shopId))

/**
 * This undoes openCustomerPurchases in the same way. screen must be a Screen.CustomerPurchases, or
 * a ClassCastException is thrown.
 */
fun openCustomerShopFromPurchases(screen: Screen, state: androidx.compose.runtime.MutableState<Screen>) =
    setScreen(state, Screen.CustomerShop((screen as Screen.CustomerPurchases).shopId))

/**
 * Together with openCustomerShopFromEdit, this forms the shop-to-edit-and-back pair, and both keep
 * the same shopId. screen must be a Screen.CustomerShop.
 */
fun openCustomerShopEditFromShop(screen: Screen, state: androidx.compose.runtime.MutableState<Screen>) =
    setScreen(state, Screen.CustomerShopEdit((screen as Screen.CustomerShop).shopId))
