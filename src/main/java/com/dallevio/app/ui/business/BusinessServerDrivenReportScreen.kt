/*
 * Fetches a server-described report off the main thread and shows it as a sideways-scrolling table
 * whose columns come from the response itself. One effect, keyed on the token and report path,
 * fills the state holders: title, history flags, columns and rows. The body below then picks
 * exactly one view from that state: loading, error, empty, missing columns or table. Non-2xx
 * statuses, request failures and parsing failures all end up as error text, and loading clears
 * once the request has settled.
 */
package com.dallevio.app.ui.business

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.EmptyText
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.myShopCompactDp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun BusinessServerDrivenReportScreen(
    client: MyShopApiClient,
    token: String,
    shopId: String,
    reportPath: String,
    reportTitle: String,
    languageBangla: Boolean,
    onBack: () -> Unit,
) {
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on reportTitle, so a new caller-supplied title resets the shown title; the server
    // response may later replace it.
    var title by remember(reportTitle) { mutableStateOf(reportTitle) }
    var historical by remember { mutableStateOf(false) }
    var historyDays by remember { mutableStateOf<Int?>(null) }
    var columns by remember { mutableStateOf(listOf<ServerReportColumn>()) }
    var rows by remember { mutableStateOf(listOf<JSONObject>()) }
    // Reruns when the token or path changes; loading and error are reset first so a previous error
    // is not shown while the new request runs.
    LaunchedEffect(token, reportPath) {
        loading = true
        error = null
        withContext(Dispatchers.IO) { loadReport(client, token, reportPath) }
            .onSuccess { response ->
                if (response.statusCode !in 200..299) {
                    // A non-2xx body may carry a message; a missing or blank one falls back to the
                    // generic text, e.g. a 403 with an empty message shows "Could not load
                    // report.".
                    error = response.json()?.optString("message").orEmpty().ifBlank { "Could not load report." }
                } else {
                    // Any exception while reading the payload, including the explicit missing-data
                    // one, becomes the error text instead of escaping the effect.
                    runCatching {
                        val data = response.json()?.optJSONObject("data")
                            ?: throw IllegalStateException("Missing report data")
                        title = data.optString("title").ifBlank { reportTitle }
                        val meta = data.optJSONObject("meta")
                        historical = meta?.optBoolean("historical", false) ?: false
                        // history_days is kept only when present and not JSON null, so a null
                        // value yields null here rather than optInt's 0, which would read as
                        // "latest 0 days".
                        historyDays = meta?.takeIf { it.has("history_days") && !it.isNull("history_days") }
                            ?.optInt("history_days")
                        val columnArray = data.optJSONArray("columns") ?: JSONArray()
                        // Entries that are not objects or have a blank key are dropped; a blank
                        // label falls back to the key and a missing type to "text".
                        columns = (0 until columnArray.length()).mapNotNull { idx ->
                            val item = columnArray.optJSONObject(idx) ?: return@mapNotNull null
                            val key = item.optString("key")
                            if (key.isBlank()) return@mapNotNull null
                            ServerReportColumn(
                                key = key,
                                label = item.optString("label").ifBlank { key },
                                type = item.optString("type", "text"),
                            )
                        }
                        val rowArray = data.optJSONArray("rows") ?: JSONArray()
                        // Row entries that are not JSON objects are skipped, so the row count can
                        // be smaller than the array length.
                        rows = (0 until rowArray.length()).mapNotNull { idx ->
                            rowArray.optJSONObject(idx)
                        }
                    }.onFailure {
                        error = it.message ?: "Could not read report."
                    }
                }
            }
            .onFailure { error = it.message ?: "Could not load report." }
        // Runs after both the success and failure branches, so the loading view always ends once
        // the request settles.
        loading = false
    }
    ScreenColumn(Modifier.fillMaxSize().padding(myShopCompactDp(16f))) {
        ScreenTitle(title, "Shop: $shopId")
        if (loading) {
            LoadingText()
        } else if (error != null) {
            ErrorText(error!!)
        } else if (rows.isEmpty()) {
            EmptyText(localizedUiPair(languageBangla, "কোনো রেকর্ড পাওয়া যায়নি।", "No records found."))
        } else if (columns.isEmpty()) {
            ErrorText(localizedUiPair(languageBangla, "Report column contract পাওয়া যায়নি।", "Report column contract was not returned."))
        } else {
            // Non-historical reports say only today's records are shown; historical ones name the
            // day count when the server sent it, e.g. 30 gives "Showing the latest 30 days allowed
            // by the plan.".
            val historyText = when {
                !historical -> localizedUiPair(languageBangla, "আজকের রেকর্ড দেখানো হচ্ছে.", "Only today's records are shown.")
                historyDays != null -> if (languageBangla) "প্ল্যান অনুযায়ী সর্বশেষ $historyDays দিনের ইতিহাস দেখানো হচ্ছে." else "Showing the latest $historyDays days allowed by the plan."
                else -> localizedUiPair(languageBangla, "উপলব্ধ রিপোর্ট ইতিহাস দেখানো হচ্ছে.", "Showing the available report history.")
            }
            Text(
                historyText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // One scroll state is shared by the header card and every row card, so all of them
            // scroll sideways together.
            val scrollState = rememberScrollState()
            Card(Modifier.fillMaxWidth().horizontalScroll(scrollState)) {
                Row(
                    Modifier.padding(myShopCompactDp(12f)),
                    horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(12f)),
                ) {
                    columns.forEach { column ->
                        Text(column.label, Modifier.padding(vertical = myShopCompactDp(4f)), style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
            rows.forEach { row ->
                Card(Modifier.fillMaxWidth().horizontalScroll(scrollState)) {
                    Row(
                        Modifier.padding(myShopCompactDp(12f)),
                        horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(12f)),
                    ) {
                        columns.forEach { column ->
                            val cell = row.optString(column.key).ifBlank { "—" }
                            Text(
                                if (column.type == "number" && cell != "—") "৳ $cell" else cell,
                                Modifier.padding(vertical = myShopCompactDp(4f)),
                            )
                        }
                    }
                }
            }
        }
        // Outside the state branches, so it appears while loading, on error and with data.
        BackButton(onBack)
    }
}
