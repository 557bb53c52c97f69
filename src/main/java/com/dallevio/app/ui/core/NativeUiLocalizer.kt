/*
 * Translates English UI text into Bangla when the `bangla` flag is set, and returns the input
 * unchanged when it is false. `resolveBanglaUiText` tries an exact phrase table first, then a
 * series of whole-string regex templates that carry numbers, dates and names across. The public
 * entry points trim the input before lookup, put the original edge whitespace back, and fall back
 * to English when a protected technical token would be lost. They also differ in how they treat a
 * caller-supplied Bangla string or text that looks corrupted. All state is immutable top-level
 * data, so calls can happen in any order.
 */
package com.dallevio.app.ui.core

/**
 * Words that must survive translation. If the English contains one as a standalone word and the
 * Bangla result does not, the English is returned instead. For example, "How to Use MyShop" keeps
 * its translation only because the mapped Bangla also contains "MyShop". Matching is
 * case-sensitive.
 */
private val PROTECTED_TECHNICAL_TOKENS = listOf(
    "ID",
    "QR",
    "OTP",
    "PIN",
    "URL",
    "API",
    "BDT",
    "SKU",
    "RCV",
    "MyShop"
)
/**
 * Exact English UI text, as the screens pass it, and its Bangla. Looked up before the templates.
 */
private val MYSHOP_BN_TEXT = mapOf(
    "Back" to "ফিরে যান",
    "Loading..." to "লোড হচ্ছে...",
    "Notifications" to "নোটিফিকেশন",
    "Subscription" to "সাবস্ক্রিপশন",
    "Print Limit:" to "প্রিন্ট লিমিট:",
    "Valid:" to "মেয়াদ:",
    "days" to "দিন",
    "Home" to "হোম",
    "More" to "আরও",
    "Log Out" to "লগ আউট",
    "Tools" to "টুলস",
    "Customers" to "কাস্টমার",
    "Customer" to "কাস্টমার",
    "Add Customer" to "কাস্টমার যোগ করুন",
    "My Shops" to "আমার দোকানসমূহ",
    "New Shop" to "নতুন দোকান",
    "Create Shop" to "Shop তৈরি করুন",
    "Business Dashboard" to "ব্যবসার ড্যাশবোর্ড",
    "Business Management" to "ব্যবসা ব্যবস্থাপনা",
    "Order Request" to "অর্ডার রিকোয়েস্ট",
    "Orders" to "অর্ডার",
    "Order" to "অর্ডার",
    "Edit Order Details" to "অর্ডারের তথ্য সম্পাদনা",
    "New Sale" to "নতুন বিক্রয়",
    "Purchases" to "কেনাকাটা",
    "Transactions" to "লেনদেন",
    "Help" to "সহায়তা",
    "Support" to "সাপোর্ট",
    "Chat Support" to "চ্যাট সাপোর্ট",
    "Support Conversation" to "সাপোর্ট কথোপকথন",
    "Live Chat" to "লাইভ চ্যাট",
    "How to Use MyShop" to "MyShop ব্যবহারের নির্দেশিকা",
    "Profile & Security" to "প্রোফাইল ও সিকিউরিটি",
    "No records found." to "কোনো রেকর্ড পাওয়া যায়নি।",
    "Only today's records are shown." to "আজকের রেকর্ড দেখানো হচ্ছে।",
    "Showing the available report history." to "উপলব্ধ রিপোর্ট ইতিহাস দেখানো হচ্ছে।",
    "Report column contract was not returned." to "Report column contract পাওয়া যায়নি।",
    "Shop Name" to "Shop-এর নাম",
    "Shop Address" to "Shop-এর ঠিকানা",
    "Shop Mobile Number" to "Shop-এর মোবাইল নম্বর",
    "Shop name is required." to "Shop-এর নাম দিতে হবে।",
    "Shop address is required." to "Shop-এর ঠিকানা দিতে হবে।",
    "Submit your payment details. Your Shop will be created only after Admin approves the payment." to
        "Payment details submit করুন। Admin approve করার পর Shop তৈরি হবে।",
    "Your Shop will be created only after Admin verifies and approves the payment." to
        "Admin payment verify ও approve করার পর Shop তৈরি হবে।",
)
/**
 * Indexed by digit value, so `BN_DIGITS[7]` is the Bangla seven; the array must keep exactly ten
 * entries in 0–9 order.
 */
private val BN_DIGITS = charArrayOf('০', '১', '২', '৩', '৪', '৫', '৬', '৭', '৮', '৯')

/**
 * Reports whether the text contains any of a fixed set of marker substrings. Callers use it to
 * reject text that should not be shown as is.
 */
private fun isLikelyEncodingCorruption(text: String): Boolean {
    return listOf("\u00e0\u00a6", "\u00e0\u00a7", "\u00c3\u0192", "\u00c3\u201a", "\u00c3\u00a2", "\u00e2\u20ac\u00a2", "\u00c2\u00b7", "\ufffd", "\ufffd").any(text::contains)
}

/**
 * For each token, a match counts only when no ASCII letter touches it on either side. "ID:" and
 * "MyShop-এর" match, but "IDs" does not, since Bangla letters are not in `A-Za-z`.
 */
private fun preserveTechnicalTokens(original: String, translated: String): String {
    PROTECTED_TECHNICAL_TOKENS.forEach { token ->
        val hasTokenInOriginal = Regex("(?<![A-Za-z])${Regex.escape(token)}(?![A-Za-z])").containsMatchIn(original)
        val hasTokenInTranslated = Regex("(?<![A-Za-z])${Regex.escape(token)}(?![A-Za-z])").containsMatchIn(translated)
        // Returns from the whole function, because `forEach` is inline, so the first missing token
        // discards the entire translation.
        if (hasTokenInOriginal && !hasTokenInTranslated) return original
    }
    return translated
}

/**
 * Converts each ASCII digit by its offset from '0' and leaves every other character as is. For
 * example, "1,250.5" becomes "১,২৫০.৫".
 */
fun localizedDigits(bangla: Boolean, value: String): String {
    if (!bangla) return value
    val result = StringBuilder(value.length)
    value.forEach { char ->
        result.append(if (char in '0'..'9') BN_DIGITS[char - '0'] else char)
    }
    return result.toString()
}

/**
 * Expects already-trimmed text. The exact table is checked first, then each template in order, and
 * the first full match wins. It returns null when nothing matches, so callers can pick their own
 * fallback.
 */
private fun resolveBanglaUiText(text: String): String? {
    MYSHOP_BN_TEXT[text]?.let { return it }

    Regex("^Customer limit reached\\. The Free plan allows a maximum of ([0-9,]+) customers\\. Upgrade to the Starter/Business plan now\\.$")
        .matchEntire(text)?.let { match ->
            return buildString {
                append("Customer limit পূরণ হয়েছে। Free plan-এ সর্বোচ্চ ")
                // Group 1 may contain commas, such as "1,000", which survive localization
                // unchanged.
                append(localizedDigits(true, match.groupValues[1]))
                append(" জন customer রাখা যাবে। এখনই Starter/Business plan-এ upgrade করুন।")
            }
        }

    Regex("^The Free plan's monthly transaction limit has been reached\\. Your current Free plan allows up to ([0-9,]+) sales per month\\. Upgrade to the Starter/Business plan now, or resume Sale Entry from (\\d{2}-\\d{2}-\\d{4})\\.$")
        .matchEntire(text)?.let { match ->
            return buildString {
                append("Free plan-এর monthly transaction limit পূরণ হয়েছে। আপনার বর্তমান Free plan-এ মাসে সর্বোচ্চ ")
                append(localizedDigits(true, match.groupValues[1]))
                append("টি sale করা যাবে। এখনই Starter/Business plan-এ upgrade করুন, অথবা ")
                // Only the count is converted to Bangla digits. The dd-mm-yyyy date stays in ASCII
                // digits.
                append(match.groupValues[2])
                append(" থেকে আবার Sale Entry করুন।")
            }
        }

    // The greedy date group backtracks until the fixed ". N days remaining." tail matches, so any
    // date wording is accepted. The date is copied verbatim, while the days and hours get Bangla
    // digits.
    Regex("^Your subscription expires on (.+)\\. (\\d+) days remaining\\. Manual verification may take up to (\\d+) hours\\.$")
        .matchEntire(text)?.let { match ->
            val date = match.groupValues[1]
            val daysRemaining = localizedDigits(true, match.groupValues[2])
            val verificationHours = localizedDigits(true, match.groupValues[3])
            return buildString {
                append("সাবস্ক্রিপশনের মেয়াদ ")
                append(date)
                append("-এ শেষ হবে। আরও ")
                append(daysRemaining)
                append(" দিন বাকি আছে। ম্যানুয়াল যাচাইয়ে সর্বোচ্চ ")
                append(verificationHours)
                append(" ঘণ্টা লাগতে পারে।")
            }
        }

    Regex("^Your subscription expired on (.+)\\. You have (\\d+) days remaining before suspension\\. Renew your subscription to avoid suspension\\.$")
        .matchEntire(text)?.let { match ->
            val expiredAt = match.groupValues[1]
            val daysRemaining = localizedDigits(true, match.groupValues[2])
            return buildString {
                append("আপনার সাবস্ক্রিপশনের মেয়াদ ")
                append(expiredAt)
                append("-এ শেষ হয়েছে। স্থগিত হওয়ার আগে আরও ")
                append(daysRemaining)
                append(" দিন সময় আছে। স্থগিত হওয়া এড়াতে সাবস্ক্রিপশন নবায়ন করুন।")
            }
        }

    Regex("^Your renewal request has been submitted successfully\\. Admin verification may take up to (\\d+) hours\\. Your current Shop access remains unchanged until approval\\.$")
        .matchEntire(text)?.let { match ->
            return buildString {
                append("আপনার নবায়নের অনুরোধ সফলভাবে জমা হয়েছে। প্রশাসকের যাচাইয়ে সর্বোচ্চ ")
                append(localizedDigits(true, match.groupValues[1]))
                append(" ঘণ্টা লাগতে পারে। অনুমোদন না পাওয়া পর্যন্ত আপনার বর্তমান দোকানে প্রবেশাধিকার অপরিবর্তিত থাকবে।")
            }
        }

    // Only the three listed operation names are translated. Any other operation and the
    // transaction reference pass through in English.
    Regex("^(.+) synced successfully\\. Transaction: (.+)$")
        .matchEntire(text)?.let { match ->
            val operation = when (match.groupValues[1]) {
                "New Sale" -> "নতুন বিক্রি"
                "Walk-in Sale" -> "ওয়াক-ইন বিক্রি"
                "Receive Due Payment" -> "বকেয়া পেমেন্ট গ্রহণ"
                else -> match.groupValues[1]
            }
            return "$operation সফলভাবে সিঙ্ক হয়েছে। ট্রানজেকশন: ${match.groupValues[2]}"
        }

    // The lazy plan group stops at the first " was rejected", and anything after it is appended
    // untranslated. "BDT" is kept in the output so the token check passes. For example, "…BDT
    // 1,500.00 for Starter was rejected." yields an amount of "১,৫০০.০০" and a suffix of ".".
    Regex("^Your subscription payment of BDT ([0-9,]+(?:\\.[0-9]{1,2})?) for (.+?) was rejected(.*)$")
        .matchEntire(text)?.let { match ->
            val plan = match.groupValues[2]
            val amount = localizedDigits(true, match.groupValues[1])
            val suffix = match.groupValues[3]
            return "$plan প্ল্যানের BDT $amount সাবস্ক্রিপশন পেমেন্ট গ্রহণ করা হয়নি$suffix"
        }

    // For example, "Order Requests (12)" becomes "অর্ডারের অনুরোধ (১২)".
    Regex("^Order Requests \\((\\d+)\\)$")
        .matchEntire(text)?.let { match ->
            return "অর্ডারের অনুরোধ (${localizedDigits(true, match.groupValues[1])})"
        }

    Regex("^Monthly transaction limit reached\\. Your current plan allows ([0-9,]+) sales per month\\.$")
        .matchEntire(text)?.let { match ->
            return "মাসিক লেনদেনের সীমা শেষ। আপনার বর্তমান প্ল্যানে প্রতি মাসে ${localizedDigits(true, match.groupValues[1])}টি বিক্রির অনুমতি আছে।"
        }

    return null
}

/**
 * Blank input is returned untouched. Otherwise the trimmed text is looked up and the original
 * leading and trailing whitespace is wrapped around the result.
 */
fun localizedUiText(bangla: Boolean, text: String): String {
    if (!bangla) return text
    if (text.isBlank()) return text

    val trimmedInput = text.trim()
    val translated = resolveBanglaUiText(trimmedInput)
    if (translated != null) {
        return text.takeWhile { it.isWhitespace() } +
            preserveTechnicalTokens(trimmedInput, translated) +
            text.takeLastWhile { it.isWhitespace() }
    }

    // Never show mojibake to Bangla users.
    if (isLikelyEncodingCorruption(text)) return "বার্তাটি প্রদর্শন করা যাচ্ছে না"

    return text
}

/**
 * The dictionary translation of `en` takes priority over the caller's `bn`. `bn` is used only when
 * there is no match and it passes the corruption check; otherwise `en` is returned.
 */
fun localizedUiPair(bangla: Boolean, bn: String, en: String): String {
    if (!bangla) return en
    val trimmedEnglish = en.trim()
    val translated = resolveBanglaUiText(trimmedEnglish)
    if (translated != null) {
        return en.takeWhile { it.isWhitespace() } +
            preserveTechnicalTokens(trimmedEnglish, translated) +
            en.takeLastWhile { it.isWhitespace() }
    }
    return if (isLikelyEncodingCorruption(bn)) en else bn
}


/**
 * The priority is the reverse of `localizedUiPair`. The caller's `bn` wins when it differs from
 * `en` and looks uncorrupted. The lookup result carries no restored edge whitespace, and the final
 * fallback is the untrimmed `en`.
 */
fun localizedDashboardText(bangla: Boolean, bn: String, en: String): String {
    if (!bangla) return en
    if (bn != en && !isLikelyEncodingCorruption(bn)) return bn
    return resolveBanglaUiText(en.trim())?.let { preserveTechnicalTokens(en.trim(), it) } ?: en
}

fun localizedUiStatus(bangla: Boolean, status: String): String {
    if (!bangla) return status
    // Matching is trimmed and case-insensitive, so "Customer" returns "গ্রাহক" here rather than
    // the table's "কাস্টমার". Both "cancelled" and "canceled" map to the same word. Unknown
    // statuses go through `localizedUiText` with `bangla` forced to true.
    return when (status.trim().lowercase()) {
        "active" -> "সক্রিয়"
        "connected" -> "সংযুক্ত"
        "disconnected" -> "সংযোগ বিচ্ছিন্ন"
        "syncing" -> "তথ্য সমন্বয় হচ্ছে"
        "synced" -> "তথ্য সমন্বয় সম্পন্ন"
        "failed" -> "ব্যর্থ"
        "pending" -> "অপেক্ষমাণ"
        "approved" -> "অনুমোদিত"
        "rejected" -> "প্রত্যাখ্যাত"
        "expired" -> "মেয়াদ শেষ"
        "suspended" -> "স্থগিত"
        "inactive" -> "নিষ্ক্রিয়"
        "unpaid" -> "অপরিশোধিত"
        "paid" -> "পরিশোধিত"
        "cancelled" -> "বাতিল"
        "completed" -> "সম্পন্ন"
        "purchase" -> "ক্রয়"
        "sale" -> "বিক্রি"
        "expense" -> "খরচ"
        "payment" -> "পেমেন্ট"
        "product" -> "পণ্য"
        "customer" -> "গ্রাহক"
        "conflict" -> "অসামঞ্জস্য"
        "delivered" -> "সরবরাহ করা হয়েছে"
        "canceled" -> "বাতিল"
        else -> localizedUiText(true, status)
    }
}
