package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dallevio.app.ui.core.localizedUiPair

// Content of the account menu popup: profile entry and log-out entry.
@Composable
private fun BusinessAccountMenuSurface(
    onProfileClick: () -> Unit,
    onLogOutClick: () -> Unit,
    useNativeText: Boolean
) {
    // The width is fixed at 240dp whatever the label length, so a longer label wraps inside the
    // item instead of widening the popup.
    Surface(
        modifier = Modifier.width(240.dp),
        shape = RoundedCornerShape(18.dp),
        tonalElevation = 5.dp,
        shadowElevation = 10.dp
    ) {
        Column(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Both labels go to localizedUiPair along with useNativeText, with the English label
            // as the second argument. Nothing here closes the menu, so onProfileClick must do that
            // if it is needed.
            androidx.compose.material3.DropdownMenuItem(
                text = {
                    Text(localizedUiPair(useNativeText, "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00aa\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a7\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u008d\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a7\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00b9\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00ab\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00be\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a1\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b2 \u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u2026\u00e2\u20ac\u0153 \u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b8\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00bf\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a2\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00bf\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00b0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00bf\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b8\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00bf", "Profile & Security"))
                },
                onClick = onProfileClick
            )
            // The log-out entry is kept last, below the profile entry, because the Column is
            // top-aligned and keeps call order.
            androidx.compose.material3.DropdownMenuItem(
                text = {
                    Text(localizedUiPair(useNativeText, "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00b2\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u00a2\u00e2\u201a\u00ac\u00c2\u009d \u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00c2\u00a2\u00c3\u00a2\u00e2\u20ac\u0161\u00c2\u00ac\u00c3\u201a\u00c2\u00b0\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0\u00c3\u0192\u00e2\u20ac\u0161\u00c3\u201a\u00c2\u00a6\u00c3\u0192\u00e2\u20ac\u00a6\u00c3\u201a\u00c2\u00b8", "Log Out"))
                },
                onClick = onLogOutClick
            )
        }
    }
}

/**
 * Writing MutableState.value makes every composable that reads it recompose. If the state came
 * from mutableStateOf with its default policy, writing an equal value causes no recomposition.
 */
internal fun setBusinessTarget(target: MutableState<BusinessTarget>, value: BusinessTarget) {
    target.value = value
}

/**
 * This only assigns the value, the same as setBusinessTarget, with the same recomposition effect.
 */
private fun setSecondBusinessTarget(target: MutableState<BusinessTarget>, value: BusinessTarget) {
    target.value = value
}

private fun setThirdBusinessTarget(target: MutableState<BusinessTarget>, value: BusinessTarget) {
    target.value = value
}

private fun setFourthBusinessTarget(target: MutableState<BusinessTarget>, value: BusinessTarget) {
    target.value = value
}

/**
 * An empty string is stored as given, with no trimming or check.
 */
private fun setBusinessText(target: MutableState<String>, value: String) {
    target.value = value
}

/**
 * Label and target are replaced in one write, so a reader never sees the label of one pair with
 * the target of another.
 */
private fun setLabeledBusinessTarget(
    target: MutableState<Pair<String, BusinessTarget>>,
    value: Pair<String, BusinessTarget>
) {
    target.value = value
}

/**
 * Readers of this text recompose after the write. Nothing here compares against the old value.
 */
internal fun setContentText(target: MutableState<String>, value: String) {
    target.value = value
}

/**
 * This only assigns the value, the same as setContentText.
 */
internal fun setSecondContentText(target: MutableState<String>, value: String) {
    target.value = value
}
