/*
 * Lists the string codes that a field's type may hold, from free text to checkbox and radio
 * choices.
 */
package com.dallevio.app.ui.core.forms

object ServerDrivenFormTypes {
    const val TEXT = "text"
    const val NUMBER = "number"
    const val TEL = "tel"
    const val DATE = "date"
    const val SELECT = "select"
    const val TEXTAREA = "textarea"
    const val CHECKBOX = "checkbox"
    const val RADIO = "radio"
}
