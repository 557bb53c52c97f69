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

/** Picks the active shop a new sale is made in. */
@Composable
fun BusinessSalesEntryScreen(
    client: MyShopApiClient,
    token: String,
    languageBangla: Boolean,
    onOpenShop: (String) -> Unit,
    onBack: () -> Unit
) {
    ScreenColumn(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(myShopCompactDp(16f))) {
        ScreenTitle(localizedUiPair(languageBangla, "নতুন বিক্রি", "New Sale"), localizedUiPair(languageBangla, "বিক্রির জন্য Shop বেছে নিন", "Choose the shop for the sale"))
        ActiveShopsList(client, token, languageBangla) { shop ->
            OutlinedButton(onClick = { onOpenShop(shop.shopId) }, modifier = Modifier.fillMaxWidth()) { Text(shop.name) }
        }
        BackButton(onBack)
    }
}
