/*
 * Wraps selectNav as a (String) -> Unit callback. It binds the shop mode, the shop context id and
 * the three navigation states, so callers supply only the selected nav string.
 */
package com.dallevio.app.ui.business

import androidx.compose.runtime.MutableState

internal class BusinessSelectNavCallback(
    private val shopMode: Boolean,
    private val shopContextId: String?,
    private val moreOriginTarget: MutableState<BusinessTarget?>,
    private val shopCreateBackTarget: MutableState<BusinessTarget?>,
    private val target: MutableState<BusinessTarget>,
) : (String) -> Unit {
    override fun invoke(nav: String) {
        selectNav(shopMode, shopContextId, target, moreOriginTarget, shopCreateBackTarget, nav)
    }
}
