/*
 * Caches the shop's product and category lists as JSON strings in app-private SharedPreferences,
 * together with the time they were saved. save turns both lists into JSON arrays and writes them
 * in one edit. load parses them back and returns null if either string is missing, blank or
 * unparsable. isFresh only compares the saved time with a 30-minute limit. Neither load nor
 * isFresh calls the other, so a fresh cache can still fail to load, and load returns stale data as
 * well.
 */
package com.dallevio.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object ProductCache {
    private const val PREFS_NAME = "parsboom_product_cache"

    private const val PRODUCTS_KEY = "products"

    private const val CATEGORIES_KEY = "categories"

    private const val CACHE_TIME_KEY = "cache_time"

    /**
     * Maximum cache age in milliseconds: 30 × 60 × 1000 = 1,800,000, which is 30 minutes.
     */
    private const val CACHE_MAX_AGE = 30 * 60 * 1000L

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    @Throws(JSONException::class)
    fun save(context: Context, products: List<WooProduct>, categories: List<WooCategory>) {
        // Each product becomes one JSON object whose keys match those that load reads back.
        val productsJson = JSONArray()
        products.forEach { product ->
            productsJson.put(
                JSONObject().apply {
                    put("id", product.id)
                    put("name", product.name)
                    put("price", product.price)
                    put("regularPrice", product.regularPrice)
                    put("salePrice", product.salePrice)
                    put("imageUrl", product.imageUrl)
                    put("description", product.description)
                    put("shortDescription", product.shortDescription)
                    put("hasOptions", product.hasOptions)
                    put("isInStock", product.isInStock)
                    put(
                        "images",
                        JSONArray().apply {
                            product.images.forEach { imageUrl ->
                                put(imageUrl)
                            }
                        }
                    )
                    // Product categories keep only id and name, so load rebuilds them as
                    // WooProductCategory rather than WooCategory.
                    put(
                        "categories",
                        JSONArray().apply {
                            product.categories.forEach { category ->
                                put(
                                    JSONObject().apply {
                                        put("id", category.id)
                                        put("name", category.name)
                                    }
                                )
                            }
                        }
                    )
                }
            )
        }

        val categoriesJson = JSONArray()
        categories.forEach { category ->
            categoriesJson.put(
                JSONObject().apply {
                    put("id", category.id)
                    put("name", category.name)
                    put("imageUrl", category.imageUrl)
                }
            )
        }

        // All three keys go into one editor, so they change together; apply updates memory at once
        // and writes to disk in the background.
        prefs(context)
            .edit()
            .putString(PRODUCTS_KEY, productsJson.toString())
            .putString(CATEGORIES_KEY, categoriesJson.toString())
            .putLong(CACHE_TIME_KEY, System.currentTimeMillis())
            .apply()
    }

    // Returns null when nothing is cached or the cached data cannot be parsed.
    fun load(context: Context): Pair<List<WooProduct>, List<WooCategory>>? {
        val preferences = prefs(context)
        val productsText = preferences.getString(PRODUCTS_KEY, null)
        val categoriesText = preferences.getString(CATEGORIES_KEY, null)
        // Both lists are needed for a usable result, so missing either one counts as having no
        // cache.
        if (productsText.isNullOrBlank() || categoriesText.isNullOrBlank()) {
            return null
        }

        return try {
            val productsJson = JSONArray(productsText)
            val products = mutableListOf<WooProduct>()
            for (index in 0 until productsJson.length()) {
                val item = productsJson.getJSONObject(index)
                // Missing "images" or "categories" arrays yield empty lists instead of an error.
                val imagesJson = item.optJSONArray("images")
                val images = mutableListOf<String>()
                if (imagesJson != null) {
                    for (imageIndex in 0 until imagesJson.length()) {
                        images.add(imagesJson.getString(imageIndex))
                    }
                }
                val categoriesJson = item.optJSONArray("categories")
                val categories = mutableListOf<WooProductCategory>()
                if (categoriesJson != null) {
                    for (categoryIndex in 0 until categoriesJson.length()) {
                        val category = categoriesJson.getJSONObject(categoryIndex)
                        categories.add(WooProductCategory(category.getInt("id"), category.getString("name")))
                    }
                }
                // getInt and getString throw when a key is absent; the catch below turns that into
                // a null result.
                products.add(
                    WooProduct(
                        id = item.getInt("id"),
                        name = item.getString("name"),
                        price = item.getString("price"),
                        regularPrice = item.getString("regularPrice"),
                        salePrice = item.getString("salePrice"),
                        imageUrl = item.getString("imageUrl"),
                        images = images,
                        description = item.optString("description"),
                        shortDescription = item.optString("shortDescription"),
                        hasOptions = item.optBoolean("hasOptions"),
                        isInStock = item.optBoolean("isInStock", true),
                        categories = categories
                    )
                )
            }

            val categoriesJson = JSONArray(categoriesText)
            val categories = mutableListOf<WooCategory>()
            for (index in 0 until categoriesJson.length()) {
                val item = categoriesJson.getJSONObject(index)
                categories.add(
                    WooCategory(
                        id = item.getInt("id"),
                        name = item.getString("name"),
                        imageUrl = item.getString("imageUrl")
                    )
                )
            }

            products to categories
        } catch (_: Exception) {
            null
        }
    }

    fun isFresh(context: Context): Boolean {
        val savedAt = prefs(context).getLong(CACHE_TIME_KEY, 0L)
        // A time of 0 is getLong's default, meaning nothing was ever saved, so the cache counts as
        // stale.
        if (savedAt == 0L) return false
        // For example, data saved 10 minutes ago gives 600,000 < 1,800,000, so it is fresh; after
        // 31 minutes, 1,860,000 fails the test.
        return System.currentTimeMillis() - savedAt < CACHE_MAX_AGE
    }
}
