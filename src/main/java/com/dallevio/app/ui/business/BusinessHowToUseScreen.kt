/*
 * Shows the business tutorial catalogue above a fixed back button.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.MyShopTutorialCatalogScreen
import com.dallevio.app.ui.core.MyShopTutorialKind
import com.dallevio.app.ui.core.myShopCompactDp

/** The business tutorials, with a way back. */
@Composable
fun BusinessHowToUseScreen(languageBangla: Boolean, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the catalogue the remaining height, which keeps the back button at the
        // bottom instead of pushing it off screen.
        Column(Modifier.weight(1f)) { MyShopTutorialCatalogScreen(MyShopTutorialKind.BUSINESS, languageBangla) }
        Column(Modifier.padding(myShopCompactDp(16f))) { BackButton(onBack) }
    }
}
