/*
 * Renders one row of a lazy list of customer notifications: the entry at the given index is
 * treated as a JSON object and shown in a full-width card whose body is drawn by
 * CustomerNotificationCardContent. The constructor carries the API client, token, coroutine scope,
 * language flag and the workingId and reloadNonce states, and all of them are handed unchanged to
 * the card body. Each call records whether the item scope and the index changed, and it skips the
 * whole row when nothing did.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.dallevio.app.data.remote.MyShopApiClient

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

class CustomerNotificationItem(
    private val items: List<*>,
    private val scope: CoroutineScope,
    private val client: MyShopApiClient,
    private val token: String,
    private val onSupportConversation: (String?, String) -> Unit,
    private val languageBangla: Boolean,
    private val workingId: MutableState<String?>,
    private val reloadNonce: MutableState<Int>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = changed or if (composer.changed(itemScope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The mask 0x93 keeps bits 1, 2, 16 and 128, and the row is redrawn unless the result
        // equals 146 (2 + 16 + 128), which happens when the scope and the index both report
        // unchanged and bit 1 is clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws a ClassCastException if the entry is not a JSONObject, and fails if index is
            // outside items.
            val item = items[index] as JSONObject
            composer.startReplaceGroup(-1313552799)
            sourceInformation(
                composer,
                "CN(item)*446@24176L3942,446@24135L3983:CustomerParityActionScreens.kt#chc50s",
            )
            Card(
                Modifier.fillMaxWidth(),
                null,
                null,
                null,
                null,
                rememberComposableLambda(974294597, true, CustomerNotificationCardContent(item, scope, client, token, onSupportConversation, languageBangla, workingId, reloadNonce), composer, 54) as (ColumnScope, Composer, Int) -> Unit,
                composer,
                196614,
                30,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the card that was drawn before.
            composer.skipToGroupEnd()
        }
    }
}
