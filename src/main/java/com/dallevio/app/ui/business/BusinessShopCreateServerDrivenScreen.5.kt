package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.myShopCompactDp

private enum class WebDropdownId { DISTRICT, UPAZILA, UNION, POST_OFFICE, VILLAGE, BUSINESS_TYPE, CATEGORY, BRANCH, WARD }

/**
 * Both colors are fully opaque (alpha FF); amber marks the pending card and emerald the submitted
 * card.
 */
private val WebEmerald700 = Color(0xFF047857)
private val WebAmber900 = Color(0xFF78350F)

/**
 * The three states are read during composition, so this card recomposes whenever any of their
 * values changes.
 */
@Composable
private fun ColumnScope.VerificationPendingCardContent(
    isBengali: Boolean,
    shopNameState: MutableState<String>,
    planState: MutableState<String>,
    requestIdState: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(18f.myShopCompactDp()),
        verticalArrangement = Arrangement.spacedBy(10f.myShopCompactDp()),
        horizontalAlignment = Alignment.Start,
    ) {
        // Bengali text is passed first and English second, the same order as every localizedUiPair
        // call in this file.
        Text(
            localizedUiPair(
                isBengali,
                "Shop Creation Payment যাচাইয়ের অপেক্ষায়",
                "Shop Creation Verification Pending",
            ),
            style = MaterialTheme.typography.titleMedium.copy(color = WebAmber900, fontWeight = FontWeight.ExtraBold),
        )
        Text(
            localizedUiPair(
                isBengali,
                "আপনার payment request Admin-এর যাচাইয়ের অপেক্ষায় আছে। Approve অথবা Reject না হওয়া পর্যন্ত নতুন Shop তৈরি করা যাবে না।",
                "Your payment request is waiting for Admin verification. You cannot create another Shop until this request is approved or rejected.",
            ),
            color = WebAmber900,
        )
        // Each detail row is left out entirely when its value is blank, so an empty or
        // whitespace-only shop name, plan or request ID shows no bare "Shop:", "Plan:" or "Request
        // ID:" label.
        if (shopNameState.value.isNotBlank()) {
            Text("Shop: ${shopNameState.value}", style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold))
        }
        if (planState.value.isNotBlank()) {
            Text("Plan: ${planState.value}")
        }
        if (requestIdState.value.isNotBlank()) {
            Text("Request ID: ${requestIdState.value}", style = MaterialTheme.typography.labelSmall)
        }
        // Both variants are the same English text, so this status line reads the same whatever
        // isBengali is.
        Text(
            localizedUiPair(
                isBengali,
                "Status: Pending Admin Verification",
                "Status: Pending Admin Verification",
            ),
            style = MaterialTheme.typography.labelLarge.copy(color = WebAmber900, fontWeight = FontWeight.ExtraBold),
        )
    }
}

@Composable
private fun ColumnScope.PaymentSubmittedCardContent(isBengali: Boolean) {
    Column(
        modifier = Modifier.padding(18f.myShopCompactDp()),
        verticalArrangement = Arrangement.spacedBy(8f.myShopCompactDp()),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            localizedUiPair(
                isBengali,
                "Payment যাচাইয়ের জন্য জমা হয়েছে",
                "Payment submitted for verification",
            ),
            color = WebEmerald700,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            localizedUiPair(
                isBengali,
                "Admin payment approve করার পর Shop তৈরি হবে।",
                "The Shop will be created after Admin approves the payment.",
            ),
            color = WebEmerald700,
        )
    }
}
