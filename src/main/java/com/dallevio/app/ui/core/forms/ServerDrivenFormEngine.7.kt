package com.dallevio.app.ui.core.forms

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.dallevio.app.ui.core.localizedUiText

internal fun selectOption(
    values: SnapshotStateMap<String, String>,
    field: ServerDrivenFormField,
    option: ServerDrivenFormOption
) {
    // Stores the option's value, not its label, under the field key, replacing any earlier choice.
    values[field.key] = option.value
}

private fun isMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

// Toggles the menu only while the field is enabled; the requested state is ignored.
internal fun toggleMenu(
    enabled: Boolean,
    state: MutableState<Boolean>,
    expanded: Boolean
) {
    if (!enabled) return
    setMenuExpanded(state, !isMenuExpanded(state))
}

@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun ExposedDropdownMenuBoxScope.DropdownAnchorContent(
    isArabic: Boolean,
    field: ServerDrivenFormField,
    style: ServerDrivenWebStyle,
    enabled: Boolean,
    expanded: MutableState<Boolean>,
    currentValue: String,
    values: SnapshotStateMap<String, String>
) {
    // The first option whose value matches wins, so duplicate values show the earlier label. With
    // no match, such as an empty or unknown value, the field shows an empty string.
    val selectedLabel = field.options.firstOrNull { it.value == currentValue }?.label
    // Read-only with a no-op change handler, so the text changes only through a menu selection.
    OutlinedTextField(
        value = localizedUiText(isArabic, selectedLabel ?: ""),
        onValueChange = {},
        readOnly = true,
        enabled = enabled,
        label = {
            Text(buildString {
                append(localizedUiText(isArabic, field.label))
                // The required marker is added after localization, so it is never translated.
                if (field.required) append(" *")
            })
        },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isMenuExpanded(expanded)) },
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(),
        shape = RoundedCornerShape(style.radius),
        colors = WebFormColors.outlinedTextFieldColors(style)
    )

    // Dismissing closes the menu and leaves the stored value unchanged.
    DropdownMenu(
        expanded = isMenuExpanded(expanded),
        onDismissRequest = { setMenuExpanded(expanded, false) }
    ) {
        field.options.forEach { option ->
            DropdownMenuItem(
                text = { Text(localizedUiText(isArabic, option.label)) },
                onClick = {
                    selectOption(values, field, option)
                    setMenuExpanded(expanded, false)
                }
            )
        }
    }
}
