/*
 * Keeps the app's current screen in one remembered Compose state, and each local function
 * navigates by replacing that value, which makes the screen recompose. Business screens store the
 * shop id, so moving from a shop to its customers or reports and back passes the id through the
 * current screen value. A reports screen with a null path and the title "Reports" is the overview,
 * and a non-null path with a title is one chosen report. The path handler maps a dashboard path
 * and a back signal onto screens and reports whether it used them.
 */
package com.dallevio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
public fun MyShopApp(startAuth: Boolean = false) {
    // Starts at Home and is kept across recompositions, but is lost if MyShopApp leaves the
    // composition.
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }

    // Returns true when the path was handled by the app navigation.
    fun handleNavigationPath(path: String): Boolean {
        // Only an exact match counts, so "/customer/dashboard/" returns false.
        if (path == "/customer/dashboard") {
            screen = Screen.CustomerDashboard
            return true
        }
        // Back is used here only while customer help is showing, and on any other screen this
        // returns false.
        if (path == "__ANDROID_BACK__" && screen is Screen.CustomerHelp) {
            screen = Screen.Home
            return true
        }
        return false
    }
    fun doNothing() {}
    fun openBusinessShops() { screen = Screen.BusinessShops }
    fun openBusinessNotifications() { screen = Screen.BusinessNotifications }
    fun openBusinessHelp() { screen = Screen.BusinessHelp }
    fun openBusinessProfile() { screen = Screen.BusinessProfile }
    fun doNothing2() {}
    fun openCustomerShops() { screen = Screen.CustomerShops }
    fun openCustomerHelp() { screen = Screen.CustomerHelp }
    fun openCustomerProfile() { screen = Screen.CustomerProfile }
    fun openCustomerOrderRequest() { screen = Screen.CustomerOrderRequest }
    fun openCustomerQr() { screen = Screen.CustomerQr }
    fun openCustomerNotifications() { screen = Screen.CustomerNotifications }
    fun openCustomerDue() { screen = Screen.CustomerDue }
    fun openCustomerReferralProgram() { screen = Screen.CustomerReferralProgram }
    fun openCustomerAffiliate() { screen = Screen.CustomerAffiliate }
    fun goHome() { screen = Screen.Home }
    fun openBusinessShops2() { screen = Screen.BusinessShops }
    fun openBusinessNotifications2() { screen = Screen.BusinessNotifications }
    fun openBusinessHelp2() { screen = Screen.BusinessHelp }
    fun openBusinessProfile2() { screen = Screen.BusinessProfile }
    fun goHome2() { screen = Screen.Home }
    // The id stays in the screen value so that the customers and reports screens can take it from
    // there.
    fun openBusinessShop(shopId: String) { screen = Screen.BusinessShop(shopId) }
    // Always returns to the business shop list, whatever screen came before.
    fun goBack() { screen = Screen.BusinessShops }
    fun openCustomers(current: Screen.BusinessShop) {
        screen = Screen.BusinessCustomers(current.shopId)
    }
    fun openReports(current: Screen.BusinessShop) {
        screen = Screen.BusinessReports(current.shopId, null, "Reports")
    }
    // This screen holds only a title and a message, and it carries no shop id.
    fun openNewSale() {
        screen = Screen.BusinessUnavailable(
            "New Sale",
            "The current API does not expose the exact safe shop/customer identity data needed to submit a registered or walk-in sale from this Android screen. No ID is guessed."
        )
    }
    fun closeCustomers(current: Screen.BusinessCustomers) {
        screen = Screen.BusinessShop(current.shopId)
    }
    // "close" leaves the reports; any other action opens the chosen report.
    fun handleReportAction(current: Screen.BusinessReports, title: String, path: String, action: String) {
        // With action "open", path "p" and title "Sales", this gives BusinessReports(shopId, "p",
        // "Sales"), while "close" gives BusinessShop(shopId).
        screen = if (action == "close") {
            Screen.BusinessShop(current.shopId)
        } else {
            Screen.BusinessReports(current.shopId, path, title)
        }
    }
    fun closeReports(current: Screen.BusinessReports) {
        screen = Screen.BusinessShop(current.shopId)
    }
    // Only "close" is handled here; it returns to the reports overview.
    fun handleReportDetailAction(current: Screen.BusinessReports, title: String, path: String, action: String) {
        // The title and path are not read, and any other action leaves the screen unchanged.
        if (action == "close") {
            screen = Screen.BusinessReports(current.shopId, null, "Reports")
        }
    }
    fun backToReports(current: Screen.BusinessReports) {
        // Builds the same overview value as the "close" branch above.
        screen = Screen.BusinessReports(current.shopId, null, "Reports")
    }
    fun goHome3() { screen = Screen.Home }
    fun goHome4() { screen = Screen.Home }
    fun goHome5() { screen = Screen.Home }
    fun goHome6() { screen = Screen.Home }
    fun goHome7() { screen = Screen.Home }
    fun openCustomerShops2() { screen = Screen.CustomerShops }
    fun openCustomerHelp2() { screen = Screen.CustomerHelp }
    fun openCustomerProfile2() { screen = Screen.CustomerProfile }
    fun openCustomerOrderRequest2() { screen = Screen.CustomerOrderRequest }
    fun openCustomerQr2() { screen = Screen.CustomerQr }
    fun openCustomerNotifications2() { screen = Screen.CustomerNotifications }
    fun goHome8() { screen = Screen.Home }
    // Opens a customer shop by id, in the same way as the business side.
    fun openCustomerShop(shopId: String) { screen = Screen.CustomerShop(shopId) }
}
