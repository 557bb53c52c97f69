package com.dallevio.app.ui.business

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.localizedUiPair
import com.dallevio.app.ui.core.myShopCompactDp
import com.dallevio.app.ui.core.forms.ServerDrivenFormContract
import com.dallevio.app.ui.core.forms.ServerDrivenNativeForm
import kotlinx.coroutines.CoroutineScope

/**
 * Palette colours for this file, as opaque ARGB literals; the leading 0xFF is full alpha.
 */
private val WebSlate950 = Color(0xFF020617)
private val WebSlate500 = Color(0xFF64748B)
private val WebSlate200 = Color(0xFFE2E8F0)
private val WebWhite = Color(0xFFFFFFFF)
private val WebIndigo600 = Color(0xFF4F46E5)
private val WebIndigo100 = Color(0xFFE0E7FF)
private val WebIndigo50 = Color(0xFFEEF2FF)
private val WebEmerald200 = Color(0xFFA7F3D0)
private val WebEmerald50 = Color(0xFFECFDF5)
private val WebAmber200 = Color(0xFFFDE68A)
private val WebAmber50 = Color(0xFFFFFBEB)

// Screen body: loading, pending approval, payment form, error and server-driven form states.
@Composable
internal fun BusinessShopCreateServerDrivenScreenLambda110(
    bn: Boolean,
    scope: CoroutineScope,
    client: MyShopApiClient,
    subscriptionPlanId: String,
    onDone: (Any?) -> Unit,
    onBack: () -> Unit,
    planLoading: MutableState<Boolean>,
    paymentPending: MutableState<Boolean>,
    pendingPaymentDetail: MutableState<Any?>,
    pendingTrackingId: MutableState<Any?>,
    pendingStatus: MutableState<Any?>,
    plan: MutableState<Any?>,
    paymentConfigLoading: MutableState<Boolean>,
    submittedLocally: MutableState<Boolean>,
    planName: MutableState<Any?>,
    planPrice: MutableState<Any?>,
    billingOptions: MutableState<List<Any>>,
    selectedBillingCycle: MutableState<String>,
    paymentMethods: MutableState<List<Any>>,
    selectedAccountId: MutableState<String>,
    requester: BringIntoViewRequester,
    transactionId: MutableState<String>,
    payerNumber: MutableState<Any?>,
    submitting: MutableState<Boolean>,
    paymentErrorMessage: MutableState<String?>,
    serverDrivenForm: MutableState<ServerDrivenFormContract?>,
    formState: MutableState<Any?>
) {
    // Only the first matching condition renders, so a later state stays hidden while an earlier
    // one holds.
    when {
        BusinessShopCreateServerDrivenScreenLambda7(planLoading) -> {
            LoadingText()
        }

        // Pending approval is checked before the plan, so the pending card replaces the payment
        // form even when a plan is already loaded.
        BusinessShopCreateServerDrivenScreenLambda52(paymentPending) -> {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = WebAmber50),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                border = BorderStroke(1.dp, WebAmber200)
            ) {
                // The Card's ColumnScope is passed on so the child can use column-scoped
                // modifiers.
                BusinessShopCreateServerDrivenScreenLambda110Lambda71(
                    bn,
                    pendingPaymentDetail,
                    pendingTrackingId,
                    pendingStatus,
                    this
                )
            }
        }
        BusinessShopCreateServerDrivenScreenLambda22(plan) != null -> {
            // While the payment configuration loads, the plan's payment UI is held back behind the
            // loading text.
            if (BusinessShopCreateServerDrivenScreenLambda19(paymentConfigLoading)) {
                LoadingText()
            } else if (BusinessShopCreateServerDrivenScreenLambda49(submittedLocally)) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = WebEmerald50),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    border = BorderStroke(1.dp, WebEmerald200)
                ) {
                    BusinessShopCreateServerDrivenScreenLambda110Lambda73(
                        bn,
                        this
                    )
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(myShopCompactDp(16f))
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(myShopCompactDp(5f))
                    ) {
                        Text(
                            text = "Complete Shop Payment",
                            style = MaterialTheme.typography.headlineSmall.copy(
                                color = WebSlate950,
                                fontWeight = FontWeight.ExtraBold
                            )
                        )
                        Text(
                            text = localizedUiPair(
                                bn,
                                "Payment details submit করুন। Admin approve করার পর Shop তৈরি হবে।",
                                "Submit your payment details. Your Shop will be created only after Admin approves the payment."
                            ),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = WebSlate500,
                                fontWeight = FontWeight.Medium
                            )
                        )
                    }

                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = WebIndigo50),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                        border = BorderStroke(1.dp, WebIndigo100)
                    ) {
                        BusinessShopCreateServerDrivenScreenLambda110Lambda108Lambda78(
                            planName,
                            planPrice,
                            this
                        )
                    }

                    WebSection(
                        title = if (bn) "পেমেন্টের মেয়াদ নির্বাচন করুন" else "Choose billing period",
                        subtitle = if (bn) "এই প্ল্যানের জন্য একটি মেয়াদ নির্বাচন করুন।" else "Select a billing option available for this plan."
                    ) {
                        BusinessShopCreateServerDrivenScreenLambda110Lambda108Lambda86(
                            billingOptions,
                            bn,
                            selectedBillingCycle
                        )
                    }

                    WebSection(
                        title = "Choose payment method",
                        subtitle = "Payment methods are configured by Admin."
                    ) {
                        BusinessShopCreateServerDrivenScreenLambda110Lambda108Lambda96(
                            paymentMethods,
                            selectedAccountId
                        )
                    }

                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = WebWhite),
                        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
                        border = BorderStroke(1.dp, WebSlate200)
                    ) {
                        BusinessShopCreateServerDrivenScreenLambda110Lambda108Lambda103(
                            bn,
                            requester,
                            transactionId,
                            payerNumber,
                            submitting,
                            this
                        )
                    }

                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = WebAmber50),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                        border = BorderStroke(1.dp, WebAmber200)
                    ) {
                        BusinessShopCreateServerDrivenScreenLambda110Lambda108Lambda105(
                            bn,
                            this
                        )
                    }

                    // The message is read once for the null check and again for display; the !!
                    // depends on both reads returning the same non-null value.
                    if (BusinessShopCreateServerDrivenScreenLambda13(paymentErrorMessage) != null) {
                        ErrorText(BusinessShopCreateServerDrivenScreenLambda13(paymentErrorMessage)!!)
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(10f))
                    ) {
                        OutlinedButton(
                            onClick = onBack,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp)
                        ) {
                            Text("Back")
                        }

                        // State holders are passed as objects, not as their values, so they are
                        // not keys here. Only a change to bn, scope, client or subscriptionPlanId
                        // rebuilds the cached action.
                        val onSubmit = remember(bn, scope, client, subscriptionPlanId) {
                            BusinessShopCreateServerDrivenScreenSubmitAction(
                                bn,
                                scope,
                                plan,
                                selectedBillingCycle,
                                selectedAccountId,
                                paymentErrorMessage,
                                transactionId,
                                submitting,
                                client,
                                subscriptionPlanId,
                                submittedLocally
                            )
                        }

                        // Submit needs all four conditions: no submission in flight, at least one
                        // billing option, at least one payment method, and a transaction id that
                        // is not blank. Whitespace alone, such as "  ", keeps it disabled.
                        Button(
                            onClick = onSubmit,
                            enabled = !BusinessShopCreateServerDrivenScreenLambda10(submitting) &&
                                BusinessShopCreateServerDrivenScreenLambda31(billingOptions).isNotEmpty() &&
                                BusinessShopCreateServerDrivenScreenLambda34(paymentMethods).isNotEmpty() &&
                                BusinessShopCreateServerDrivenScreenLambda46(transactionId).isNotBlank(),
                            modifier = Modifier.weight(1.7f),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = WebIndigo600)
                        ) {
                            Text("Submit")
                        }
                    }
                }
            }
        }
        // An error is shown on its own only when there is no server-driven form. When a form
        // exists, the same message goes to it as paymentConfigError instead.
        BusinessShopCreateServerDrivenScreenLambda13(paymentErrorMessage) != null &&
            BusinessShopCreateServerDrivenScreenLambda16(serverDrivenForm) == null -> {
            ErrorText(BusinessShopCreateServerDrivenScreenLambda13(paymentErrorMessage)!!)
        }
        else -> {
            // With no form and no error, this branch renders nothing, and only the spacer and back
            // button below remain.
            if (BusinessShopCreateServerDrivenScreenLambda16(serverDrivenForm) != null) {
                val pendingForm = BusinessShopCreateServerDrivenScreenLambda16(serverDrivenForm)!!
                // The form action receives the holders that select the earlier branches (plan,
                // paymentConfigLoading, paymentPending and the pending details). The action is
                // rebuilt only when a listed key changes, including onDone.
                val onFormEvent = remember(scope, client, subscriptionPlanId, bn, onDone) {
                    BusinessShopCreateServerDrivenScreenFormAction(
                        scope,
                        formState,
                        submitting,
                        paymentErrorMessage,
                        client,
                        subscriptionPlanId,
                        bn,
                        onDone,
                        plan,
                        paymentConfigLoading,
                        planName,
                        planPrice,
                        billingOptions,
                        paymentMethods,
                        selectedBillingCycle,
                        selectedAccountId,
                        paymentPending,
                        pendingPaymentDetail,
                        pendingStatus,
                        pendingTrackingId
                    )
                }
                // The form's own back control is turned off because BackButton is always rendered
                // under this block, which avoids two back controls.
                ServerDrivenNativeForm(
                    contract = pendingForm,
                    submitLoading = BusinessShopCreateServerDrivenScreenLambda10(submitting),
                    paymentConfigError = BusinessShopCreateServerDrivenScreenLambda13(paymentErrorMessage),
                    bn = bn,
                    showBack = false,
                    onEvent = onFormEvent
                )
            }
        }
    }

    // These render after the when in every state, including loading, pending and error, so the
    // user can always leave the screen.
    Spacer(Modifier.height(8.dp))
    BackButton(onBack)
}
