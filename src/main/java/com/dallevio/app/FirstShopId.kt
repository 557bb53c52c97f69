/*
 * Returns a dashboard's first non-null shop id, or null if there is none.
 */
package com.dallevio.app

private fun firstShopId(dashboard: ShopsDashboardDto?): String? {
    dashboard ?: return null

    // Featured shops come before campaigns; products, then offers, are only fallbacks.
    return (dashboard.featuredShops + dashboard.campaigns)
        .firstNotNullOfOrNull { it.shopId }
        ?: dashboard.products.firstNotNullOfOrNull { it.shopId }
        ?: dashboard.offers.firstNotNullOfOrNull { it.shopId }
}
