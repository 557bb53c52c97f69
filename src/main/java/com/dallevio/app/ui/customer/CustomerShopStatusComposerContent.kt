/*
 * Draws the screen where a customer sees their link to one shop and switches that link between
 * active and inactive. shopStatusContent lays out a padded column whose content is shopStatusBody.
 * Each time the body runs, it reads the loading, error, shop status, connection, message and lock
 * states, picks one branch, and then adds a back button. The click functions lock the button,
 * clear the error and launch the reactivate or deactivate call on the given coroutine scope. The
 * setters write single MutableState values, and the restart functions re-enter the screen
 * composables when their scope recomposes.
 */
package com.dallevio.app.ui.customer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.RecomposeScopeImplKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.MyShopResponsiveLayoutKt
import com.dallevio.app.ui.core.ScreenPartsKt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Root content of the shop status screen. When the changed flags let it run, it places a full-size
 * column padded by myShopCompactDp for 16 and passes every state, unchanged, to shopStatusBody as
 * the column content.
 */
internal fun shopStatusContent(
    scope: CoroutineScope,
    client: MyShopApiClient,
    shopId: String?,
    shopName: String?,
    connectionState: MutableState<String?>,
    isBengali: Boolean,
    onBack: () -> Unit,
    shopNameState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    shopStatusState: MutableState<String>,
    messageState: MutableState<String?>,
    buttonLockState: MutableState<Boolean>,
    composer: Composer,
    changed: Int,
) {
    ComposerKt.sourceInformation(composer, "C755@38993L20,755@39016L4167,755@38915L4268:CustomerParityActionScreens.kt#chc50s")
    if (composer.shouldExecute((changed and 3 != 2), changed and 1)) {
        // Trace start and end are each guarded by isTraceInProgress, so a trace event is recorded
        // only while tracing is on, and the end sits after the column so the pair encloses it.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -56677700,
                changed,
                -1,
                "com.dallevio.app.ui.customer.CustomerShopStatusScreen.<anonymous> (CustomerParityActionScreens.kt:755)"
            )
        }
        // The body is wrapped in rememberComposableLambda under the same key that shopStatusBody
        // uses in its trace call. The column therefore keeps a stable content lambda across
        // recompositions, while the wrapped block is replaced on each call.
        ScreenPartsKt.ScreenColumn(
            Modifier.fillMaxSize()
                .padding(MyShopResponsiveLayoutKt.myShopCompactDp(16.0f, composer, 6)),
            ComposableLambdaKt.rememberComposableLambda(
                -602017140,
                true,
                { composer: Composer, changed: Int ->
                    shopStatusBody(
                        scope,
                        client,
                        shopId,
                        shopName,
                        connectionState,
                        isBengali,
                        onBack,
                        shopNameState,
                        loadingState,
                        errorState,
                        shopStatusState,
                        messageState,
                        buttonLockState,
                        composer,
                        changed
                    )
                },
                composer,
                54
            ),
            composer,
            48,
            0
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        // When the flags report nothing to redo, skipToGroupEnd keeps the previously composed
        // column without running it again.
        composer.skipToGroupEnd()
    }
}

/**
 * Renders the content in a fixed order: the title, then exactly one of loading text, error text,
 * inactive notice or the connection panel, then the back button. The branches are tested in order,
 * so loading wins over an error and an error wins over the shop status.
 */
internal fun shopStatusBody(
    scope: CoroutineScope,
    client: MyShopApiClient,
    shopId: String?,
    defaultShopName: String?,
    connectionState: MutableState<String?>,
    isBengali: Boolean,
    onBack: () -> Unit,
    shopNameState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    shopStatusState: MutableState<String>,
    messageState: MutableState<String?>,
    buttonLockState: MutableState<Boolean>,
    composer: Composer,
    changed: Int,
) {
    ComposerKt.sourceInformation(composer, "C756@39026L81,828@43159L18:CustomerParityActionScreens.kt#chc50s")
    if (composer.shouldExecute((changed and 3 != 2), changed and 1)) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -602017140,
                changed,
                -1,
                "com.dallevio.app.ui.customer.CustomerShopStatusScreen.<anonymous>.<anonymous> (CustomerParityActionScreens.kt:756)"
            )
        }
        // The subtitle prefers the name held in shopNameState and falls back to defaultShopName
        // when that name is blank; for example "" or "   " both give way to defaultShopName, which
        // may itself be null.
        ScreenPartsKt.ScreenTitle(
            localizedText(isBengali, "Shop connection", "Shop connection"),
            shopName(shopNameState).takeUnless { it.isBlank() } ?: defaultShopName,
            composer,
            0,
            0
        )
        // Each branch opens its own replace group with a distinct key, so switching from loading
        // to another branch replaces the old content in the composition instead of reusing its
        // slots.
        if (isLoading(loadingState)) {
            composer.startReplaceGroup(1282117593); ComposerKt.sourceInformation(composer, "758@39146L13")
            ScreenPartsKt.LoadingText(composer, 0)
            composer.endReplaceGroup()
        } else if (errorMessage(errorState) != null) {
            composer.startReplaceGroup(1282118974); ComposerKt.sourceInformation(composer, "759@39189L18")
            ScreenPartsKt.ErrorText(errorMessage(errorState)!!, composer, 0)
            composer.endReplaceGroup()
        } else if (currentStatus(shopStatusState) != "active") {
            composer.startReplaceGroup(1091041928); ComposerKt.sourceInformation(composer, "761@39264L78")
            ScreenPartsKt.EmptyText(
                localizedText(
                    isBengali,
                    "Shop-টি বর্তমানে inactive।",
                    "This Shop is currently inactive."
                ),
                composer,
                0
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(1091285123); ComposerKt.sourceInformation(composer, "764@39395L334")
            // The connection sentence reads as active only when the connection value is exactly
            // "active"; null or any other value, such as "deactivated", gives the inactive
            // sentence.
            TextKt.`Text-Nvy7gAk`(
                localizedText(
                    isBengali,
                    if (shopStatus(connectionState) == "active") "এই Shop আপনার active connection-এর মধ্যে আছে।" else "এই Shop আপনার inactive connection-এর মধ্যে আছে।",
                    if (shopStatus(connectionState) == "active") "This Shop is an active connection." else "This Shop is an inactive connection."
                ),
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                262142
            )
            // A present info message is drawn in the theme's primary color below the connection
            // sentence.
            val infoMessage = infoMessage(messageState)
            // An empty group is still opened when there is no message, so the endReplaceGroup
            // after the if/else always has a matching start.
            if (infoMessage == null) {
                composer.startReplaceGroup(1091545274)
            } else {
                composer.startReplaceGroup(1091545275); ComposerKt.sourceInformation(composer, "*770@39792L11,770@39761L51")
                TextKt.`Text-Nvy7gAk`(
                    infoMessage,
                    null,
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).`getPrimary-0d7_KjU`(),
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0,
                    0,
                    262138
                )
            }
            composer.endReplaceGroup()
            // The error line uses the theme's error color and the same empty-group pattern as the
            // info message.
            val errorMessage = errorMessage(errorState)
            if (errorMessage == null) {
                composer.startReplaceGroup(1091627548)
            } else {
                composer.startReplaceGroup(1091627549); ComposerKt.sourceInformation(composer, "*771@39875L11,771@39844L49")
                TextKt.`Text-Nvy7gAk`(
                    errorMessage,
                    null,
                    MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).`getError-0d7_KjU`(),
                    null,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0,
                    0,
                    262138
                )
            }
            composer.endReplaceGroup()
            // A connection value of exactly "deactivated" offers reactivation; every other value,
            // null included, offers deactivation. So null shows the inactive sentence above
            // together with the Make Inactive button.
            if (shopStatus(connectionState) == "deactivated") {
                composer.startReplaceGroup(1091788749); ComposerKt.sourceInformation(composer, "777@40122L1287,798@41432L49,774@39976L1505")
                val modifier = Modifier.fillMaxWidth()
                // The button stays disabled while the lock state is true, and both click handlers
                // set that lock before they launch their request.
                val enabled = !isButtonLocked(buttonLockState)
                // Click handler is remembered and rebuilt only when its keys change.
                ComposerKt.sourceInformationMarkerStart(composer, 1282150099, "CC(remember):CustomerParityActionScreens.kt#9igjgp")
                // The checks are joined with the non-short-circuit or, so every changed call runs
                // and records its key even after an earlier one has already reported a change.
                val invalid = composer.changedInstance(scope) or composer.changed(client) or composer.changed(shopId) or
                    composer.changed(defaultShopName) or composer.changed(connectionState) or composer.changed(isBengali)
                var onClick = composer.rememberedValue()
                // Composer.Empty means nothing has been remembered in this slot yet, as on the
                // first pass into this branch.
                if (invalid || onClick === Composer.Empty) {
                    onClick = {
                        reactivateShopClick(
                            scope,
                            buttonLockState,
                            errorState,
                            client,
                            shopId,
                            defaultShopName,
                            connectionState,
                            isBengali,
                            messageState
                        )
                    }
                    composer.updateRememberedValue(onClick)
                }
                ComposerKt.sourceInformationMarkerEnd(composer)
                // The remembered value comes back untyped, hence the cast. The label lambda is
                // remembered under its own key and draws reactivateButtonLabel.
                @Suppress("UNCHECKED_CAST")
                ButtonKt.Button(
                    onClick as () -> Unit,
                    modifier,
                    enabled,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    ComposableLambdaKt.rememberComposableLambda(
                        450165760,
                        true,
                        { rowScope: RowScope, composer: Composer, changed: Int ->
                            reactivateButtonLabel(isBengali, rowScope, composer, changed)
                        },
                        composer,
                        54
                    ),
                    composer,
                    805306416,
                    504
                )
                composer.endReplaceGroup()
            } else {
                // Mirrors the reactivate branch, but with its own group and remember keys so the
                // two handlers never share a remembered slot. Here the click goes to
                // deactivateShopClick and the label to deactivateButtonLabel.
                composer.startReplaceGroup(1093329697); ComposerKt.sourceInformation(composer, "803@41673L1367,824@43063L45,800@41527L1581")
                val modifier = Modifier.fillMaxWidth()
                val enabled = !isButtonLocked(buttonLockState)
                // Click handler is remembered and rebuilt only when its keys change.
                ComposerKt.sourceInformationMarkerStart(composer, 1282199811, "CC(remember):CustomerParityActionScreens.kt#9igjgp")
                val invalid = composer.changedInstance(scope) or composer.changed(client) or composer.changed(shopId) or
                    composer.changed(defaultShopName) or composer.changed(connectionState) or composer.changed(isBengali)
                var onClick = composer.rememberedValue()
                if (invalid || onClick === Composer.Empty) {
                    onClick = {
                        deactivateShopClick(
                            scope,
                            buttonLockState,
                            errorState,
                            client,
                            shopId,
                            defaultShopName,
                            connectionState,
                            isBengali,
                            messageState
                        )
                    }
                    composer.updateRememberedValue(onClick)
                }
                ComposerKt.sourceInformationMarkerEnd(composer)
                @Suppress("UNCHECKED_CAST")
                ButtonKt.Button(
                    onClick as () -> Unit,
                    modifier,
                    enabled,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    ComposableLambdaKt.rememberComposableLambda(
                        -61397993,
                        true,
                        { rowScope: RowScope, composer: Composer, changed: Int ->
                            deactivateButtonLabel(isBengali, rowScope, composer, changed)
                        },
                        composer,
                        54
                    ),
                    composer,
                    805306416,
                    504
                )
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
        }
        // The back button sits outside all the branches, so it is shown whichever state the screen
        // is in.
        ScreenPartsKt.BackButton(onBack, composer, 0)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}

/**
 * Content of the reactivate button. It ignores the row scope and draws one localized text, and it
 * skips itself when its changed flags show no new input.
 */
internal fun reactivateButtonLabel(
    isBengali: Boolean,
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
) {
    ComposerKt.sourceInformation(composer, "C798@41434L45:CustomerParityActionScreens.kt#chc50s")
    if (composer.shouldExecute((changed and 17 != 16), changed and 1)) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                450165760,
                changed,
                -1,
                "com.dallevio.app.ui.customer.CustomerShopStatusScreen.<anonymous>.<anonymous>.<anonymous> (CustomerParityActionScreens.kt:798)"
            )
        }
        TextKt.`Text-Nvy7gAk`(
            localizedText(isBengali, "Reactivate Shop", "Reactivate Shop"),
            null,
            0L,
            null,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            0,
            0,
            262142
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}

/**
 * Same shape as reactivateButtonLabel but with the Make Inactive text, used as the content of the
 * deactivate button.
 */
internal fun deactivateButtonLabel(
    isBengali: Boolean,
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
) {
    ComposerKt.sourceInformation(composer, "C824@43065L41:CustomerParityActionScreens.kt#chc50s")
    if (composer.shouldExecute((changed and 17 != 16), changed and 1)) {
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -61397993,
                changed,
                -1,
                "com.dallevio.app.ui.customer.CustomerShopStatusScreen.<anonymous>.<anonymous>.<anonymous> (CustomerParityActionScreens.kt:824)"
            )
        }
        TextKt.`Text-Nvy7gAk`(
            localizedText(isBengali, "Make Inactive", "Make Inactive"),
            null,
            0L,
            null,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            0,
            0,
            262142
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}

/**
 * Runs when the reactivate button is clicked. It sets the lock to true and clears the error before
 * launching, so the next frame already shows a disabled button and no stale error. It then starts
 * reactivateShop on the caller's scope, handing it the lock, connection, message and error states.
 * It returns right after launching and does not wait for the request; this function never clears
 * the lock itself.
 */
internal fun reactivateShopClick(
    scope: CoroutineScope,
    isButtonLocked: MutableState<Boolean>,
    errorState: MutableState<String?>,
    client: MyShopApiClient,
    shopId: String?,
    shopName: String?,
    connectionState: MutableState<String?>,
    isBengali: Boolean,
    messageState: MutableState<String?>,
) {
    setActionRunning(isButtonLocked, true)
    setStatusText1(errorState, null)
    scope.launch {
        reactivateShop(
            client,
            shopId,
            shopName,
            isButtonLocked,
            connectionState,
            isBengali,
            messageState,
            errorState
        )
    }
}

/**
 * Counterpart of reactivateShopClick for deactivation: the same lock-then-clear order, followed by
 * launching deactivateShop with the same arguments.
 */
internal fun deactivateShopClick(
    scope: CoroutineScope,
    isButtonLocked: MutableState<Boolean>,
    errorState: MutableState<String?>,
    client: MyShopApiClient,
    shopId: String?,
    shopName: String?,
    connectionState: MutableState<String?>,
    isBengali: Boolean,
    messageState: MutableState<String?>,
) {
    setActionRunning(isButtonLocked, true)
    setStatusText1(errorState, null)
    scope.launch {
        deactivateShop(
            client,
            shopId,
            shopName,
            isButtonLocked,
            connectionState,
            isBengali,
            messageState,
            errorState
        )
    }
}

/**
 * Each setter in this run writes one value into the MutableState it is given, and Compose then
 * recomposes whatever read that state. They differ only in value type: lists, strings, nullable
 * strings and a nullable count.
 */
internal fun setOrderShopItems(state: MutableState<List<CustomerShopItem>>, value: List<CustomerShopItem>) {
    state.value = value
}

internal fun setOrderRequestText1(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setOrderRequestText2(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setOrderRequestText3(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setOrderRequestText4(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setOrderRequestText5(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setOrderRequestText6(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setOrderRequestText7(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setNotificationsText1(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setNotifications(state: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    state.value = value
}

internal fun setNotificationsCount(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

internal fun setQrText1(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setQrText2(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setQrText3(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setShopEditText1(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setShopEditText2(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setShopEditText3(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setShopEditText4(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * In this file setStatusText1 is called with null to clear errorState before each action starts,
 * which is why it takes a nullable value.
 */
internal fun setStatusText1(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setStatusText2(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setStatusText3(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setStatusText4(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setShopName(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Restart entry for CustomerQrScreen. It calls the screen again with the same arguments and with
 * updateChangedFlags applied to changed with its lowest bit set, the same bit the bodies here pass
 * to shouldExecute, so the re-entered screen runs its body rather than skipping; changed1 is
 * passed through as is.
 */
internal fun qrScreenRestart(
    client: MyShopApiClient,
    shopId: String?,
    onBack: () -> Unit,
    isBengali: Boolean,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
) {
    CustomerQrScreen(client, shopId, onBack, isBengali, composer, RecomposeScopeImplKt.updateChangedFlags(changed or 1), changed1)
}

/**
 * Same restart pattern for CustomerOrderRequestScreen, with the lowest changed bit set before
 * updateChangedFlags.
 */
internal fun orderRequestScreenRestart(
    client: MyShopApiClient,
    shopId: String?,
    onBack: () -> Unit,
    isBengali: Boolean,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
) {
    CustomerOrderRequestScreen(client, shopId, onBack, isBengali, composer, RecomposeScopeImplKt.updateChangedFlags(changed or 1), changed1)
}

/**
 * Same restart pattern for CustomerShopEditDisplayScreen, which also receives shopName.
 */
internal fun shopEditDisplayScreenRestart(
    client: MyShopApiClient,
    shopId: String?,
    shopName: String?,
    onBack: () -> Unit,
    isBengali: Boolean,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
) {
    CustomerShopEditDisplayScreen(client, shopId, shopName, onBack, isBengali, composer, RecomposeScopeImplKt.updateChangedFlags(changed or 1), changed1)
}

/**
 * Same restart pattern for CustomerShopStatusScreen, forwarding shopName along with the client,
 * shopId, onBack and isBengali arguments.
 */
internal fun shopStatusScreenRestart(
    client: MyShopApiClient,
    shopId: String?,
    shopName: String?,
    onBack: () -> Unit,
    isBengali: Boolean,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
) {
    CustomerShopStatusScreen(client, shopId, shopName, onBack, isBengali, composer, RecomposeScopeImplKt.updateChangedFlags(changed or 1), changed1)
}

/**
 * Same restart pattern for CustomerNotificationsScreen, which also receives the
 * onNotificationsChanged callback unchanged.
 */
internal fun notificationsScreenRestart(
    client: MyShopApiClient,
    shopId: String?,
    onBack: () -> Unit,
    isBengali: Boolean,
    onNotificationsChanged: (Int, String?) -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
) {
    CustomerNotificationsScreen(client, shopId, onBack, isBengali, onNotificationsChanged, composer, RecomposeScopeImplKt.updateChangedFlags(changed or 1), changed1)
}
