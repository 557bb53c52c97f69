/*
 * Draws the app shell's top and bottom bars and handles logout. Both bars and logout share one
 * MutableState<Screen>, which they change only through setScreen or clearSession. The account type
 * picks the screen set: only the exact string "business" selects business screens, and any other
 * value selects customer screens. The bottom bar turns route strings into Screen values through
 * navigateFromShell. Logout posts to the server off the main thread and then clears the session
 * and screen state on the main thread.
 */
package com.dallevio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.dallevio.app.core.model.AuthSession
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.data.repository.AuthRepository
import com.dallevio.app.ui.core.MyShopBottomNavigation
import com.dallevio.app.ui.core.MyShopTopBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

// The server-side logout is best effort: its failure is ignored and the local session is cleared anyway.
private fun logout(
    session: AuthSession,
    client: MyShopApiClient,
    repository: AuthRepository,
    sessionState: MutableState<AuthSession?>,
    screenState: MutableState<Screen>,
) {
    // The token is read before launching, so the request uses the session given at call time.
    val token = session.token
    // clearSession runs only after the post returns or throws, on the main dispatcher, so the
    // state changes happen off the IO thread.
    CoroutineScope(Dispatchers.IO).launch {
        // runCatching swallows any exception from the post, so a network failure still reaches
        // clearSession.
        runCatching { client.post(token, "/api/v1/auth/logout", JSONObject()) }
        withContext(Dispatchers.Main) {
            clearSession(repository, sessionState, screenState)
        }
    }
}

/**
 * Goes to Home for both account types.
 */
private fun returnHome(state: MutableState<Screen>) {
    setScreen(state, Screen.Home)
}

private fun navigateFromShell(
    accountType: String,
    state: MutableState<Screen>,
    destination: String,
) {
    // An account type of "Business" or an empty string falls through to the customer mapping.
    if (accountType == "business") {
        // A destination with no branch leaves the screen unchanged. For example, "help" does
        // nothing for a business account because only the customer mapping has a help screen.
        when (destination) {
            "home" -> setScreen(state, Screen.Home)
            "shops" -> setScreen(state, Screen.BusinessShops)
            "notifications" -> setScreen(state, Screen.BusinessNotifications)
            "profile" -> setScreen(state, Screen.BusinessProfile)
        }
    } else {
        when (destination) {
            "home" -> setScreen(state, Screen.Home)
            "shops" -> setScreen(state, Screen.CustomerShops)
            "notifications" -> setScreen(state, Screen.CustomerNotifications)
            "help" -> setScreen(state, Screen.CustomerHelp)
            "profile" -> setScreen(state, Screen.CustomerProfile)
        }
    }
}

@Composable
private fun MyShopTopBarSlot(accountType: String, state: MutableState<Screen>) {
    // No top bar is drawn on Home or on any CustomerDashboard.
    if (currentScreen(state) == Screen.Home || currentScreen(state) is Screen.CustomerDashboard) return
    val screen = currentScreen(state)
    // A Screen variant missing from this list throws NoWhenBranchMatchedException, so each new
    // screen needs a title branch here.
    val title = when {
        screen == Screen.Home -> if (accountType == "business") "Business" else "Customer"
        screen is Screen.BusinessDashboard -> "Business Dashboard"
        screen is Screen.BusinessShops -> "Business Shops"
        screen is Screen.BusinessShop -> "Shop"
        screen is Screen.BusinessCustomers -> "Customers"
        screen is Screen.BusinessReports -> "Reports"
        screen is Screen.BusinessNotifications -> "Notifications"
        screen is Screen.BusinessHelp -> "Business Help"
        screen is Screen.BusinessProfile -> "My Profile"
        // BusinessUnavailable carries its own title instead of a fixed string.
        screen is Screen.BusinessUnavailable -> screen.title
        screen is Screen.CustomerDashboard -> "Customer Dashboard"
        screen is Screen.CustomerShops -> "My Shops"
        screen is Screen.CustomerShop -> "Shop"
        screen is Screen.CustomerPurchases -> "Purchases"
        screen is Screen.CustomerTransactions -> "Transactions"
        screen == Screen.CustomerNotifications -> "Notifications"
        screen == Screen.CustomerOrderRequest -> "Order Request"
        screen == Screen.CustomerQr -> "My QR"
        screen is Screen.CustomerShopEdit -> "Shop Display"
        screen is Screen.CustomerShopStatus -> "Shop Connection"
        screen == Screen.CustomerDue -> "My Due"
        screen == Screen.CustomerReferralProgram -> "Referral Program"
        screen == Screen.CustomerAffiliate -> "My Commission"
        screen == Screen.CustomerAffiliateShops -> "Referred Shops"
        screen == Screen.CustomerAffiliateHistory -> "Commission History"
        screen == Screen.CustomerWithdrawal -> "Commission Withdrawal"
        screen == Screen.CustomerWithdrawalHistory -> "Withdrawal History"
        screen == Screen.CustomerProfileEdit -> "Edit Profile"
        screen is Screen.CustomerHelp -> "Help"
        screen is Screen.CustomerProfile -> "My Profile"
        else -> throw NoWhenBranchMatchedException()
    }
    // The titles are literal strings, while the subtitle comes from string resources chosen by
    // account type.
    MyShopTopBar(
        title = title,
        subtitle = stringResource(if (accountType == "business") R.string.business_management else R.string.customer_account),
    )
}

@Composable
private fun MyShopBottomBar(
    items: List<BottomNavItem>,
    currentRoute: String,
    accountType: String,
    state: MutableState<Screen>,
) {
    // The lambda is rebuilt only when accountType changes, so recompositions otherwise pass the
    // same instance to MyShopBottomNavigation.
    val onNavigate: (String) -> Unit = remember(accountType) {
        { destination: String -> navigateFromShell(accountType, state, destination) }
    }
    // Taps on items reach navigateFromShell through onNavigate.
    MyShopBottomNavigation(
        items,
        currentRoute,
        onNavigate,
    )
}
