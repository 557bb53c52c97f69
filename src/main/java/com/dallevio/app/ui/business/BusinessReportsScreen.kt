package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.myShopCompactDp

/**
 * The shop's reports as a menu: the report API paths that have web pages (businessReportWebPath),
 * each handed with its kind and title to [onOpenReport].
 */
@Composable
fun BusinessReportsScreen(
    client: MyShopApiClient,
    token: String,
    shopId: String,
    languageBangla: Boolean,
    path: String?,
    title: String,
    onOpenReport: (path: String, kind: String, title: String) -> Unit,
    onBack: () -> Unit
) {
    val reports = listOf(
        "today-sales" to localizedUiPair(languageBangla, "আজকের বিক্রি", "Today's Sales"),
        "today-received" to localizedUiPair(languageBangla, "আজকের আদায়", "Today's Received"),
        "sales" to localizedUiPair(languageBangla, "বিক্রির রিপোর্ট", "Sales Report"),
        "received" to localizedUiPair(languageBangla, "আদায়ের রিপোর্ট", "Received Report"),
        "due" to localizedUiPair(languageBangla, "বাকির রিপোর্ট", "Due Report")
    )
    ScreenColumn(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(myShopCompactDp(16f))) {
        ScreenTitle(title.ifBlank { localizedUiPair(languageBangla, "রিপোর্ট", "Reports") }, "Shop: $shopId")
        reports.forEach { (kind, label) ->
            OutlinedButton(onClick = { onOpenReport("/api/v1/business/shops/$shopId/reports/$kind", kind, label) }, modifier = Modifier.fillMaxWidth()) { Text(label) }
        }
        BackButton(onBack)
    }
}
