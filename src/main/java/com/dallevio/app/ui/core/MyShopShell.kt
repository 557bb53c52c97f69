/*
 * Builds the shared Jetpack Compose chrome for MyShop screens: a top app bar with logo, app name,
 * title, optional subtitle and optional actions, and a bottom navigation bar. Header text goes
 * through localizedMyShopHeaderText, which has its own Bangla table for known headers and
 * otherwise falls back to localizedUiText. The bottom bar maps each item key to a drawable with
 * navIconForKey. Its labels are localized from the global LanguagePreference.isBangla, not from a
 * parameter. Both bars take their sizes from LocalMyShopResponsiveMetrics, so they follow whatever
 * metrics the caller provides.
 */
package com.dallevio.app.ui.core

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dallevio.app.R
import com.dallevio.app.data.local.LanguagePreference

/**
 * Returns the Bangla form of a header, tried in three steps: an exact table, then a "Shop:" prefix
 * pattern, then the general localizedUiText. Matching uses the trimmed text, but the unchanged
 * input is returned or passed on when nothing here matches.
 */
private fun localizedMyShopHeaderText(languageBangla: Boolean, text: String): String {
    // English mode and blank input both come back untouched, so "   " stays "   " rather than
    // being trimmed.
    if (!languageBangla || text.isBlank()) return text
    val clean = text.trim()
    // Matching is exact and case-sensitive on the trimmed text: " Sales " maps to the Bangla
    // entry, but "sales" falls through to the later steps.
    val exact = when (clean) {
        "Business" -> "ব্যবসা"
        "Sales" -> "বিক্রয়"
        "Shop" -> "দোকান"
        "My Profile" -> "আমার প্রোফাইল"
        "Edit Profile" -> "প্রোফাইল সম্পাদনা"
        "My Commission" -> "আমার কমিশন"
        "Financial Corrections" -> "আর্থিক সংশোধন"
        "Shop Connection" -> "দোকানের সংযোগ"
        "Referred Shops" -> "রেফার করা দোকানসমূহ"
        "How to Earn with Referral" -> "রেফারেলের মাধ্যমে আয়ের নিয়ম"
        "Business Shops" -> "ব্যবসার দোকানসমূহ"
        "Business Help" -> "ব্যবসায়িক সহায়তা"
        "Receive Due" -> "বকেয়া আদায়"
        "Connect Customer" -> "গ্রাহক সংযুক্ত করুন"
        "How to Use This App" -> "MyShop ব্যবহারের নির্দেশিকা"
        "Shop Display" -> "দোকানের তথ্য সম্পাদনা"
        "Received" -> "আদায়"
        "Customer Mobile" -> "কাস্টমারের মোবাইল নম্বর"
        "Correct Payment Amount" -> "পেমেন্টের পরিমাণ সংশোধন"
        "Customer Display" -> "কাস্টমারের তথ্য সম্পাদনা"
        else -> null
    }
    if (exact != null) return exact

    // Titles of the form "Shop: <name>" keep the name and translate only the prefix.
    Regex("^Shop:\\s*(.+)$", RegexOption.IGNORE_CASE)
        .matchEntire(clean)
        ?.let { return "দোকান: ${it.groupValues[1]}" }

    // Reached by Bangla text that is neither an exact header nor a "Shop:" title. A bare "Shop:"
    // also lands here, because the pattern needs at least one character after the colon. The flag
    // is passed as true because the early return has already handled English.
    return localizedUiText(true, text)
}

/**
 * Caller-owned top bar. Each action icon is rendered only when its callback is non-null, so
 * screens opt into the language switcher, notifications and menu separately.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyShopTopBar(
    title: String,
    accountSubtitle: String,
    modifier: Modifier = Modifier,
    languageBangla: Boolean = false,
    onLanguageChange: ((Boolean) -> Unit)? = null,
    onNotifications: (() -> Unit)? = null,
    onMenu: (() -> Unit)? = null
) {
    val responsiveMetrics = LocalMyShopResponsiveMetrics.current
    TopAppBar(
        modifier = modifier,
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(responsiveMetrics.topBarGap)
            ) {
                // The logo tile is sized by the responsive metrics, and its inner padding is
                // chosen from that size below.
                Surface(
                    modifier = Modifier.size(responsiveMetrics.topBarLogoSize),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 1.dp
                ) {
                    // Padding is 6dp for logos under 40dp and 7dp otherwise. A 36dp tile therefore
                    // leaves 24dp for the image, and a 44dp tile leaves 30dp.
                    Image(
                        painter = painterResource(R.drawable.myshop_icon_foreground),
                        contentDescription = stringResource(R.string.myshop_logo),
                        modifier = Modifier.padding(if (responsiveMetrics.topBarLogoSize < 40.dp) 6.dp else 7.dp)
                    )
                }
                // weight(1f) gives the text column the row width left after the logo and gap, so
                // the single-line ellipsis on title and subtitle cuts off within that space.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    // The app name comes from string resources and does not pass through
                    // localizedMyShopHeaderText, so languageBangla does not affect it.
                    Text(
                        text = stringResource(R.string.app_name),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        text = localizedMyShopHeaderText(languageBangla, title),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A blank subtitle is skipped entirely rather than rendered as an empty line,
                    // so the column holds only two texts.
                    if (accountSubtitle.isNotBlank()) {
                        Text(
                            text = localizedMyShopHeaderText(languageBangla, accountSubtitle),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        },
        actions = {
            onLanguageChange?.let {
                // The switcher receives the current flag and the caller's callback. This bar keeps
                // no language state, so the change only shows once the caller recomposes it with
                // the new languageBangla.
                DashboardMirrorLanguageSwitcher(languageBangla = languageBangla, onLanguageChange = it)
            }
            onNotifications?.let {
                // Action icons use a fixed 22dp size instead of the responsive metrics, unlike the
                // logo.
                IconButton(onClick = it) {
                    Image(
                        painter = painterResource(R.drawable.myshop_nav_notifications),
                        contentDescription = stringResource(R.string.notifications),
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
            onMenu?.let {
                IconButton(onClick = it) {
                    Image(
                        painter = painterResource(R.drawable.myshop_nav_more),
                        contentDescription = stringResource(R.string.menu),
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
        }
    )
}

/**
 * Several keys share one drawable; for example, "orders", "sales" and "order_request" all use the
 * receipt icon. Any unlisted key gets the same icon as "more", so an unknown key still renders.
 */
private fun navIconForKey(key: String): Int = when (key) {
    "dashboard" -> R.drawable.myshop_nav_home
    "home" -> R.drawable.myshop_nav_home
    "purchases", "orders" -> R.drawable.myshop_nav_receipt
    "transactions" -> R.drawable.myshop_nav_receipt
    "products" -> R.drawable.myshop_nav_store
    "reports" -> R.drawable.myshop_nav_reports
    "customers" -> R.drawable.myshop_nav_groups
    "tools" -> R.drawable.myshop_nav_tools
    "more" -> R.drawable.myshop_nav_more
    "profile" -> R.drawable.myshop_nav_profile
    "account" -> R.drawable.myshop_nav_profile
    "notifications" -> R.drawable.myshop_nav_notifications
    "subscription" -> R.drawable.myshop_nav_subscription
    "qr_scanner" -> R.drawable.myshop_nav_qr
    "shop" -> R.drawable.myshop_nav_store
    "sales" -> R.drawable.myshop_nav_receipt
    "customer" -> R.drawable.myshop_nav_groups
    "shops" -> R.drawable.myshop_nav_store
    "order_request" -> R.drawable.myshop_nav_receipt
    "support", "chat", "chat_support" -> R.drawable.myshop_nav_support
    "help" -> R.drawable.myshop_nav_help
    else -> R.drawable.myshop_nav_more
}

/**
 * Renders one item per entry in list order. It keeps no selection state itself: the highlight
 * follows selectedKey, and taps are only reported through onSelected.
 */
@Composable
fun MyShopBottomNavigation(
    items: List<MyShopNavItem>,
    selectedKey: String,
    onSelected: (String) -> Unit
) {
    // Icon size and label font size come from the responsive metrics, so every item scales
    // together.
    val responsiveMetrics = LocalMyShopResponsiveMetrics.current
    NavigationBar(
        modifier = Modifier.fillMaxWidth(),
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp
    ) {
        // An item is selected when its key equals selectedKey, so duplicate keys would both
        // highlight. Tapping an item that is already selected still calls onSelected with its key.
        items.forEach { item ->
            NavigationBarItem(
                selected = item.key == selectedKey,
                onClick = { onSelected(item.key) },
                icon = {
                    Icon(
                        painter = painterResource(navIconForKey(item.key)),
                        contentDescription = localizedUiText(LanguagePreference.isBangla, item.label),
                        modifier = Modifier.size(responsiveMetrics.navIconSize)
                    )
                },
                label = {
                    Text(
                        text = localizedUiText(LanguagePreference.isBangla, item.label),
                        style = MaterialTheme.typography.labelSmall,
                        fontSize = responsiveMetrics.navLabelFontSize,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = true
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            )
        }
    }
}
