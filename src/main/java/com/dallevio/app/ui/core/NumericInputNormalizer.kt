package com.dallevio.app.ui.core

/**
 * Normalize any Unicode digit (Bangla ০-৯, Arabic-Indic ٠-٩, Devanagari, etc.)
 * to ASCII 0-9. Non-digit characters pass through unchanged.
 */
fun normalizeNumericInput(value: String): String {
    val sb = StringBuilder(value.length)
    // Walks UTF-16 chars, so digits outside the BMP arrive as surrogate halves and pass through
    // unconverted.
    for (ch in value) {
        val d = Character.digit(ch, 10)
        if (d in 0..9 && Character.getType(ch) == Character.DECIMAL_DIGIT_NUMBER.toInt()) {
            // For example, Bangla ৫ gives d = 5 and appends ASCII '5'.
            sb.append('0' + d)
        } else {
            sb.append(ch)
        }
    }
    return sb.toString()
}
