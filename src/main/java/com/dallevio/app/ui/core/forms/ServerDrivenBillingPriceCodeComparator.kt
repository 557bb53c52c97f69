package com.dallevio.app.ui.core.forms

/**
 * Orders billing prices by the duration encoded in their code:
 * 30_days, 3_months, 6_months, 12_months, then any other code.
 */
internal class ServerDrivenBillingPriceCodeComparator : Comparator<ServerDrivenPlanBillingPrice> {
    override fun compare(left: ServerDrivenPlanBillingPrice, right: ServerDrivenPlanBillingPrice): Int {
        return priceCodeRank(left.code).compareTo(priceCodeRank(right.code))
    }

    private fun priceCodeRank(code: String?): Int {
        // A null or unlisted code ranks 4, so such prices compare equal and a stable sort keeps
        // their incoming order.
        return when (code) {
            "30_days" -> 0
            "3_months" -> 1
            "6_months" -> 2
            "12_months" -> 3
            else -> 4
        }
    }
}
