/*
 * Checks the Bangla localization helpers. localizedUiText returns English unchanged when Bangla is
 * off; with Bangla on it uses a table entry or a filled template, and otherwise keeps the English.
 * localizedUiPair chooses between a Bangla and an English label. The digit helpers convert digits
 * between Latin and Bangla in both directions.
 */
package com.dallevio.app.ui.core

import org.junit.Assert.assertEquals
import org.junit.Test

class NativeUiLocalizerTest {
    private val mojibake = "\u00c3\u0192\u00c6\u2019\u00c3\u201a\u00c2\u00a0"

    @Test
    fun banglaComesFromTheTableOrATemplate_otherTextStaysEnglish() {
        assertEquals("Back", localizedUiText(false, "Back"))
        // The spaces around the input are kept around the Bangla text.
        assertEquals(" ফিরে যান ", localizedUiText(true, " Back "))
        // Template case: the count 12 is carried into the Bangla text and rewritten in Bangla
        // digits.
        assertEquals("অর্ডারের অনুরোধ (১২)", localizedUiText(true, "Order Requests (12)"))
        assertEquals(
            "নতুন বিক্রি সফলভাবে সিঙ্ক হয়েছে। ট্রানজেকশন: RCV-7",
            localizedUiText(true, "New Sale synced successfully. Transaction: RCV-7"),
        )
        // Only the amount's digits become Bangla. "Starter", "BDT" and the comma grouping stay as
        // given.
        assertEquals(
            "Starter প্ল্যানের BDT ১,৫০০ সাবস্ক্রিপশন পেমেন্ট গ্রহণ করা হয়নি.",
            localizedUiText(true, "Your subscription payment of BDT 1,500 for Starter was rejected."),
        )
        // Text with no table entry and no matching template comes back unchanged, even with Bangla
        // on.
        assertEquals("Scan the QR code", localizedUiText(true, "Scan the QR code"))
        // Input that contains the mojibake value gives a fixed Bangla fallback message instead of
        // any part of the input.
        assertEquals("বার্তাটি প্রদর্শন করা যাচ্ছে না", localizedUiText(true, "Shop $mojibake"))
    }

    @Test
    fun pairsPreferTheTable_thenAnIntactBangla_thenEnglish() {
        // The table entry for "Home" wins even though the Bangla argument is garbled.
        assertEquals("হোম", localizedUiPair(true, mojibake, "Home"))
        assertEquals("বিক্রয় তালিকা", localizedUiPair(true, "বিক্রয় তালিকা", "Sales list"))
        // With no table entry and a garbled Bangla argument, the English label is used.
        assertEquals("Sales list", localizedUiPair(true, mojibake, "Sales list"))
        assertEquals("Sales list", localizedUiPair(false, "বিক্রয় তালিকা", "Sales list"))
    }

    @Test
    fun digitsConvertBothWays() {
        assertEquals("২০২৬-১২", localizedDigits(true, "2026-12"))
        assertEquals("2026-12", localizedDigits(false, "2026-12"))
        // Bangla digits and the Arabic-Indic digit both become Latin, while dashes and spaces are
        // kept.
        assertEquals("01712-345 3", normalizeNumericInput("০১৭১২-৩৪৫ ٣"))
    }
}
