/*
 * Composable content for the business screen: loading indicators, button labels, a
 * connect-customer label and an indigo grid badge. The receiver type decides where each fits:
 * RowScope for button content, LazyItemScope for lazy list items, and none for other slots.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight

import com.dallevio.app.ui.core.DashboardMirrorColors
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.myShopCompactFontSize

object BusinessScreenLabels {
    val loadingContent: @Composable () -> Unit = {
        LoadingText()
    }
    /**
     * Both action labels size their text through myShopCompactFontSize. This one starts from a
     * base of 16f, while the longer Receive Due Payment label below starts from 14f.
     */
    val newSaleButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u00ef\u00bc\u2039  New Sale",
            fontSize = myShopCompactFontSize(16f),
            fontWeight = FontWeight.SemiBold
        )
    }
    val receiveDuePaymentButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u00e2\u2013\u00a3  Receive Due Payment",
            fontSize = myShopCompactFontSize(14f),
            fontWeight = FontWeight.SemiBold
        )
    }
    val logOutButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Log out")
    }
    /**
     * Same LoadingText as loadingContent, but typed with a LazyItemScope receiver so it can be
     * used as a lazy list item.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingText()
    }
    val connectCustomerLabel: @Composable () -> Unit = {
        Text("Connect Customer")
    }
    /**
     * The Box centers the glyph within whatever size the caller gives this slot.
     */
    val gridIconBadge: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = "▦",
                color = DashboardMirrorColors.Indigo,
                fontSize = myShopCompactFontSize(22f),
                fontWeight = FontWeight.Black
            )
        }
    }
}
