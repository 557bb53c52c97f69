package com.dallevio.app.ui.business

import androidx.compose.ui.graphics.Color
import com.dallevio.app.data.remote.ApiResponse
import org.json.JSONArray
import org.json.JSONObject

private val WebSlate950 = Color(0xFF020617)
private val WebSlate500 = Color(0xFF64748B)
private val WebSlate200 = Color(0xFFE2E8F0)
private val WebWhite = Color(0xFFFFFFFF)
private val WebIndigo700 = Color(0xFF4338CA)
private val WebIndigo600 = Color(0xFF4F46E5)
private val WebIndigo100 = Color(0xFFE0E7FF)
private val WebIndigo50 = Color(0xFFEEF2FF)
private val WebEmerald700 = Color(0xFF047857)
private val WebEmerald600 = Color(0xFF059669)
private val WebEmerald200 = Color(0xFFA7F3D0)
private val WebEmerald50 = Color(0xFFECFDF5)
private val WebAmber900 = Color(0xFF78350F)
private val WebAmber200 = Color(0xFFFDE68A)
private val WebAmber50 = Color(0xFFFFFBEB)

/** Server-provided "message" if present and non-blank, otherwise a generic HTTP status message. */
private fun shopCreateResponseError(response: ApiResponse): String {
    // Any exception while reading the body is treated like a missing message, so this always
    // returns a string.
    val parsed = runCatching { response.json()?.optString("message").orEmpty() }.getOrNull()
    if (!parsed.isNullOrBlank()) return parsed
    return "Request failed (HTTP ${response.statusCode})."
}

private fun parseBillingOptions(array: JSONArray?): List<ShopBillingOption> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            // Entries that are not objects, or whose code is missing or blank, are dropped, so the
            // list can be shorter than the array.
            val o = array.optJSONObject(i) ?: continue
            val code = o.optString("billing_code")
            if (code.isBlank()) continue
            // A missing duration_days becomes 0 and a missing price becomes 0.0 instead of
            // dropping the entry.
            add(
                ShopBillingOption(
                    billingCode = code,
                    label = o.optString("label"),
                    durationDays = o.optInt("duration_days"),
                    price = o.optDouble("price", 0.0),
                ),
            )
        }
    }
}

private fun parsePaymentMethods(array: JSONArray?): List<ShopPaymentMethod> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val code = o.optString("code")
            if (code.isBlank()) continue
            // Blank values and the literal string "null" count as missing.
            val details = o.optString("payment_details").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) }
            // The name falls back to the code when it is blank or "null", so it is never empty.
            add(
                ShopPaymentMethod(
                    code = code,
                    name = o.optString("name").trim().takeIf { it.isNotEmpty() && !it.equals("null", true) } ?: code,
                    detailsText = details,
                ),
            )
        }
    }
}
