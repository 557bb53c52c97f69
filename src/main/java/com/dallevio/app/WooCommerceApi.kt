/*
 * Fetches products, categories, product variations and reviews from the shop's JSON REST API and
 * turns each response into the app's model objects. Every public call goes through the blocking
 * get helper, which returns the response body or throws on a non-2xx status. The body is then
 * handed to a parser for that response type. The parsers try several field names and shapes for
 * the same data and fall back in a fixed order, so one model can be built from responses that are
 * laid out differently. The object holds no mutable state, so calls need no particular order.
 */
package com.dallevio.app

import android.text.Html
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object WooCommerceApi {
    private const val BASE_URL = "https://shop.example/wp-json/wc/store/v1"

    // Endpoint محصولات ووکامرس.
    private const val PRODUCTS_ENDPOINT = "https://shop.example/wp-json/wc/store/v1/products"

    // Endpoint اختصاصی دسته‌بندی‌های محصول.
    private const val CATEGORIES_ENDPOINT = "https://shop.example/wp-json/wc/store/v1/products/categories"

    /**
     * Requests one page of up to 100 products and parses it. Network, HTTP and JSON errors all
     * propagate to the caller, and no further pages are requested.
     */
    fun getProducts(): List<WooProduct> {
        val url = "$PRODUCTS_ENDPOINT?per_page=100"
        val json = get(url)
        return parseProducts(json)
    }

    /**
     * Works like getProducts, but for the category list: one page of up to 100 entries, with
     * errors passed to the caller.
     */
    fun getCategories(): List<WooCategory> {
        val url = "$CATEGORIES_ENDPOINT?per_page=100"
        val json = get(url)
        return parseCategories(json)
    }

    /**
     * Tries each candidate URL in order and returns the first non-empty list of variations. A
     * request that fails or parses badly only records its error and moves on to the next URL.
     */
    fun getProductVariations(parentProductId: Int): List<WooVariation> {
        val possibleUrls = listOf(
            // Store API استاندارد ووکامرس
            "$PRODUCTS_ENDPOINT/$parentProductId/variations?per_page=100",
            "$PRODUCTS_ENDPOINT?type=variation&parent=$parentProductId&per_page=100",

            // نتیجه این آدرس با شناسه والد فیلتر دستی می‌شود.
            "$PRODUCTS_ENDPOINT?parent=$parentProductId&per_page=100",
            "$PRODUCTS_ENDPOINT?type=variation&parent%5B%5D=$parentProductId&per_page=100",

            // آخرین fallback: گرفتن فهرست variationها و فیلتر دستی با شناسه والد.
            "$PRODUCTS_ENDPOINT?type=variation&per_page=100"
        )

        var lastError: Exception? = null

        // Only index 2 and the last index (4 here) are filtered by parent, because those queries
        // can return variations of other products. For example, if the bare type=variation list
        // holds items whose parent is 12 and 57, a request for 57 keeps only the second.
        for ((index, url) in possibleUrls.withIndex()) {
            try {
                val json = get(url)
                val variations = parseVariations(
                    json = json,
                    parentProductId = parentProductId,
                    filterByParent = index == 2 || index == possibleUrls.lastIndex
                )

                if (variations.isNotEmpty()) {
                    return variations
                }
            } catch (e: Exception) {
                lastError = e
            }
        }

        // This point is reached when every URL threw or returned an empty list. The thrown message
        // carries only the most recent error, or a fixed text when no request failed.
        val errorMessage = lastError?.message ?: "بدون خطا"
        throw Exception(
            "هیچ گزینه‌ای برای محصول با شناسه $parentProductId پیدا نشد.\n" +
                    "آخرین خطا: $errorMessage"
        )
    }

    /**
     * Blocks the calling thread until the response is read or a timeout fires: 15 s to connect and
     * 20 s to read. Android rejects this kind of network call on the main thread, so callers must
     * run it in the background.
     */
    private fun get(urlString: String): String {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection

        connection.requestMethod = "GET"
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        connection.setRequestProperty("Accept", "application/json")

        return try {
            val code = connection.responseCode
            // For a 4xx or 5xx status, the body is read from errorStream rather than inputStream,
            // so the server's error text reaches the exception. For example, a 404 becomes "HTTP
            // 404" followed by the body.
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            val response = BufferedReader(InputStreamReader(stream!!, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }

            if (code !in 200..299) {
                throw Exception("HTTP $code\n$response")
            }

            response
        } finally {
            // Runs whether reading succeeds or throws, so the connection is released in both
            // cases.
            connection.disconnect()
        }
    }

    /**
     * Throws JSONException if the body is not a JSON array. Array entries that are not objects are
     * skipped, not turned into empty products.
     */
    private fun parseProducts(json: String): List<WooProduct> {
        val array = JSONArray(json)
        val products = mutableListOf<WooProduct>()

        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue

            val pricesObject = item.optJSONObject("prices")

            // Each price comes from the nested prices object first, then from a top-level field of
            // the same name. A field that is missing on both ends up as an empty string, because
            // optString returns an empty string for absent keys.
            val price = firstNonBlank(
                pricesObject?.optString("price"),
                item.optString("price")
            )

            val regularPrice = firstNonBlank(
                pricesObject?.optString("regular_price"),
                item.optString("regular_price")
            )

            val salePrice = firstNonBlank(
                pricesObject?.optString("sale_price"),
                item.optString("sale_price")
            )

            val imageUrl = extractImageUrl(item)
            val allImages = extractAllImageUrls(item)

            // The description may be a plain string or an object with a rendered field. The as?
            // String cast makes the first argument null when it is an object, so the rendered text
            // is used instead.
            val description = firstNonBlank(
                item.opt("description") as? String,
                item.optJSONObject("description")?.optString("rendered")
            )

            val shortDescription = firstNonBlank(
                item.opt("short_description") as? String,
                item.optJSONObject("short_description")?.optString("rendered")
            )

            // Any one of the three signals marks the product as having options. For example, type
            // "Variable" alone is enough, because the type comparison ignores case.
            val hasOptions = item.optBoolean("has_options", false) ||
                    item.optBoolean("is_variable", false) ||
                    item.optString("type").equals("variable", ignoreCase = true)

            // An explicit is_in_stock flag takes precedence over stock_status. When neither key is
            // present, the product is treated as in stock.
            val inStock = when {
                item.has("is_in_stock") -> item.optBoolean("is_in_stock")
                item.has("stock_status") -> item.optString("stock_status") == "instock"
                else -> true
            }

            val categories = parseProductCategories(item)

            products.add(
                WooProduct(
                    id = item.optInt("id"),
                    name = item.optString("name"),
                    price = price,
                    regularPrice = regularPrice,
                    salePrice = salePrice,
                    imageUrl = imageUrl,
                    images = allImages,
                    description = description,
                    shortDescription = shortDescription,
                    hasOptions = hasOptions,
                    isInStock = inStock,
                    categories = categories
                )
            )
        }

        return products
    }

    /**
     * Keeps only entries with a positive id and a non-blank name. A missing id defaults to -1, so
     * it is dropped as well.
     */
    private fun parseProductCategories(item: JSONObject): List<WooProductCategory> {
        val out = mutableListOf<WooProductCategory>()
        val categoriesArray = item.optJSONArray("categories") ?: return out

        for (i in 0 until categoriesArray.length()) {
            val categoryObject = categoriesArray.optJSONObject(i) ?: continue
            val id = categoryObject.optInt("id", -1)
            val name = categoryObject.optString("name")

            if (id > 0 && name.isNotBlank()) {
                out.add(WooProductCategory(id = id, name = name))
            }
        }

        return out
    }

    private fun parseCategories(json: String): List<WooCategory> {
        val array = JSONArray(json)
        val categories = mutableListOf<WooCategory>()

        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue

            categories.add(
                WooCategory(
                    id = item.optInt("id"),
                    name = item.optString("name"),
                    imageUrl = extractImageUrl(item)
                )
            )
        }

        return categories
    }

    /**
     * The parent filter drops an item only when its parent id is known and differs from the
     * requested one. Items whose parent cannot be determined are kept.
     */
    @Throws(JSONException::class)
    private fun parseVariations(
        json: String,
        parentProductId: Int,
        filterByParent: Boolean
    ): List<WooVariation> {
        val array = JSONArray(json)
        val out = mutableListOf<WooVariation>()

        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue

            if (filterByParent) {
                val parentId = extractParentId(item)
                if (parentId != null && parentId != parentProductId) continue
            }

            val variation = parseSingleVariation(item)
            out.add(variation)
        }

        return out
    }

    /**
     * Uses the same price and stock fallbacks as parseProducts, applied to a single variation
     * object.
     */
    private fun parseSingleVariation(item: JSONObject): WooVariation {
        val pricesObject = item.optJSONObject("prices")

        val price = firstNonBlank(
            pricesObject?.optString("price"),
            item.optString("price")
        )

        val regularPrice = firstNonBlank(
            pricesObject?.optString("regular_price"),
            item.optString("regular_price")
        )

        val salePrice = firstNonBlank(
            pricesObject?.optString("sale_price"),
            item.optString("sale_price")
        )

        val imageUrl = extractImageUrl(item)

        val onStock = when {
            item.has("is_in_stock") -> item.optBoolean("is_in_stock")
            item.has("stock_status") -> item.optString("stock_status") == "instock"
            else -> true
        }

        val attrs = parseVariationAttributes(item)

        return WooVariation(
            id = item.optInt("id"),
            price = price,
            regularPrice = regularPrice,
            salePrice = salePrice,
            imageUrl = imageUrl,
            attributes = attrs,
            isInStock = onStock
        )
    }

    /**
     * Tries four layouts in turn and returns the first that yields at least one attribute. The
     * "attributes" key is read as an array in step 1 and as an object in step 2. Only one of these
     * reads can return a value, so at most one of the two steps produces output for a given item.
     */
    private fun parseVariationAttributes(item: JSONObject): List<WooVariationAttribute> {
        val result = mutableListOf<WooVariationAttribute>()

        // 1) فرمت‌های استاندارد Store API.
        val storeAttributes = item.optJSONArray("attributes")

        if (storeAttributes != null) {
            for (j in 0 until storeAttributes.length()) {
                val obj = storeAttributes.optJSONObject(j) ?: continue
                val parsed = parseAttributeObject(obj)
                if (parsed != null) result.add(parsed)
            }

            if (result.isNotEmpty()) return result
        }

        // 2) بعضی سایت‌ها attributes را به صورت object برمی‌گردانند:
        // { "color": "قرمز", "size": "بزرگ" }
        val attributesObject = item.optJSONObject("attributes")

        if (attributesObject != null) {
            val keys = attributesObject.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                val rawValue = attributesObject.opt(key)

                // A nested object gives up its first non-blank name, value, slug or option. A null
                // gives an empty string, and any other value uses toString, so a number such as 42
                // becomes "42".
                val valueText = when (rawValue) {
                    is JSONObject -> {
                        firstNonBlank(
                            rawValue.optString("name"),
                            rawValue.optString("value"),
                            rawValue.optString("slug"),
                            rawValue.optString("option")
                        )
                    }

                    null -> ""
                    else -> rawValue.toString()
                }

                val attributeName = cleanAttributeName(key)
                val attributeValue = cleanAttributeOption(valueText)

                if (attributeName.isNotBlank() && attributeValue.isNotBlank()) {
                    result.add(
                        WooVariationAttribute(
                            name = attributeName,
                            option = attributeValue
                        )
                    )
                }
            }

            if (result.isNotEmpty()) return result
        }

        // 3) بعضی سایت‌ها variation_attributes جدا برمی‌گردانند.
        val variationAttributes = item.optJSONArray("variation_attributes")

        if (variationAttributes != null) {
            for (j in 0 until variationAttributes.length()) {
                val obj = variationAttributes.optJSONObject(j) ?: continue
                val parsed = parseAttributeObject(obj)
                if (parsed != null) result.add(parsed)
            }

            if (result.isNotEmpty()) return result
        }

        // 4) آخرین fallback:
        // برخی خروجی‌های ووکامرس فقط یک فیلد string مثل این می‌دهند:
        // variation: "Color: Red"
        val variationString = item.optString("variation").trim()

        if (variationString.isNotBlank()) {
            val parsedFromString = parseVariationString(variationString)
            if (parsedFromString.isNotEmpty()) return parsedFromString
        }

        return result
    }

    /**
     * Examples: "Color: Red" splits into ["Color", " Red"] and yields one attribute. "Color: Red,
     * Size: Large" has a colon in its second half, so it falls through to the comma split and
     * yields two attributes. "Red, Blue" has no colons and yields an empty list.
     */
    private fun parseVariationString(variationString: String): List<WooVariationAttribute> {
        val out = mutableListOf<WooVariationAttribute>()

        // مثال:
        // "Color: Red"
        val parts = variationString.split(":", limit = 2)

        if (parts.size == 2 && !parts[1].contains(':')) {
            val name = parts[0].trim()
            val value = parts[1].trim()

            val cleanName = cleanAttributeName(name)
            val cleanValue = cleanAttributeOption(value)

            if (cleanName.isNotBlank() && cleanValue.isNotBlank()) {
                out.add(
                    WooVariationAttribute(
                        name = cleanName,
                        option = cleanValue
                    )
                )
                return out
            }
        }

        // مثال فرمت‌های دیگر:
        // "Color: Red, Size: Large"
        val commaParts = variationString.split(",")

        // A single segment without a comma is not parsed here. By this point the one-pair form
        // above has already failed for it.
        if (commaParts.size > 1) {
            for (part in commaParts) {
                val pair = part.split(":", limit = 2)
                if (pair.size != 2) continue

                val name = cleanAttributeName(pair[0])
                val value = cleanAttributeOption(pair[1])

                if (name.isNotBlank() && value.isNotBlank()) {
                    out.add(
                        WooVariationAttribute(
                            name = name,
                            option = value
                        )
                    )
                }
            }
        }

        return out
    }

    /**
     * Returns null unless both a name and a value survive cleaning, so callers can skip incomplete
     * attribute entries.
     */
    private fun parseAttributeObject(attributeObject: JSONObject): WooVariationAttribute? {
        val rawName = firstNonBlank(
            attributeObject.optString("name"),
            attributeObject.optString("label"),
            attributeObject.optString("attribute_name"),
            attributeObject.optString("taxonomy"),
            attributeObject.optString("slug")
        )

        // کلید اصلی در Store API:
        // attributes -> option
        // اما بعضی افزونه‌ها/سایت‌ها ممکن است value بدهند.
        var rawValue = firstNonBlank(
            attributeObject.opt("option") as? String,
            attributeObject.opt("value") as? String,
            attributeObject.optString("term"),
            attributeObject.optString("term_name")
        )

        // This runs only when option or value is an object rather than a string, since the as?
        // String casts above return null in that case.
        if (rawValue.isBlank()) {
            val optionObject = attributeObject.optJSONObject("option")
            if (optionObject != null) {
                rawValue = firstNonBlank(
                    optionObject.optString("name"),
                    optionObject.optString("value"),
                    optionObject.optString("slug")
                )
            }
        }

        if (rawValue.isBlank()) {
            val valueObject = attributeObject.optJSONObject("value")
            if (valueObject != null) {
                rawValue = firstNonBlank(
                    valueObject.optString("name"),
                    valueObject.optString("value"),
                    valueObject.optString("slug")
                )
            }
        }

        val cleanName = cleanAttributeName(rawName)
        val cleanValue = cleanAttributeOption(rawValue)

        if (cleanName.isBlank() || cleanValue.isBlank()) return null

        return WooVariationAttribute(
            name = cleanName,
            option = cleanValue
        )
    }

    /**
     * The numeric parent and parent_id fields take priority. Failing those, the id is read from
     * the first "up" link. For example, an href ending in "/products/57" gives 57, and an href
     * without that pattern gives null.
     */
    private fun extractParentId(item: JSONObject): Int? {
        val parent = item.optInt("parent", 0)
        if (parent > 0) return parent

        val parentId = item.optInt("parent_id", 0)
        if (parentId > 0) return parentId

        val links = item.optJSONObject("_links")
        val up = links?.optJSONArray("up")

        if (up != null && up.length() > 0) {
            val first = up.optJSONObject(0)
            val href = first?.optString("href").orEmpty()

            if (href.isNotBlank()) {
                val regex = Regex("/products/(\\d+)")
                val match = regex.find(href)
                return match?.groupValues?.get(1)?.toIntOrNull()
            }
        }

        return null
    }

    /**
     * Prefers the src or url of the first entry in the images array, then a single image object.
     * It returns an empty string when neither provides one.
     */
    private fun extractImageUrl(item: JSONObject): String {
        val images = item.optJSONArray("images")

        if (images != null && images.length() > 0) {
            val firstImage = images.optJSONObject(0)

            if (firstImage != null) {
                val src = firstNonBlank(
                    firstImage.optString("src"),
                    firstImage.optString("url")
                )

                if (src.isNotBlank()) return src
            }
        }

        val image = item.optJSONObject("image")

        if (image != null) {
            val src = firstNonBlank(
                image.optString("src"),
                image.optString("url")
            )

            if (src.isNotBlank()) return src
        }

        return ""
    }
    /**
     * Collects each distinct non-blank image URL in array order, so repeated entries appear once.
     * When the array gives none, it falls back to the single URL from extractImageUrl, which here
     * can only come from the image object.
     */
    private fun extractAllImageUrls(item: JSONObject): List<String> {
        val out = mutableListOf<String>()
        val images = item.optJSONArray("images")

        if (images != null) {
            for (i in 0 until images.length()) {
                val imgObj = images.optJSONObject(i) ?: continue
                val src = firstNonBlank(imgObj.optString("src"), imgObj.optString("url"))
                if (src.isNotBlank() && !out.contains(src)) {
                    out.add(src)
                }
            }
        }

        if (out.isEmpty()) {
            val singleImage = extractImageUrl(item)
            if (singleImage.isNotBlank()) out.add(singleImage)
        }

        return out
    }
    /**
     * Returns the first argument that is neither null nor whitespace-only, otherwise an empty
     * string. For example, ("", null, " ", "x") gives "x".
     */
    private fun firstNonBlank(vararg values: String?): String {
        for (value in values) {
            if (!value.isNullOrBlank()) return value
        }
        return ""
    }

    /**
     * For example, "pa_screen-size" becomes "screen size". Only a leading "pa_" is removed, and
     * every hyphen and underscore becomes a space.
     */
    private fun cleanAttributeName(value: String): String {
        return value
            .removePrefix("pa_")
            .replace("-", " ")
            .replace("_", " ")
            .trim()
    }

    private fun cleanAttributeOption(value: String): String {
        return value.trim()
    }
    /**
     * A failed request returns an empty list instead of throwing, but a body that is not a JSON
     * array still throws from the JSONArray constructor. At most 20 comments are requested.
     */
    fun getProductReviews(productId: Int): List<ProductReview> {
        val url = "https://shop.example/wp-json/wp/v2/comments?post=$productId&per_page=20"
        val json = try { get(url) } catch (e: Exception) { return emptyList() }
        val array = JSONArray(json)
        val out = mutableListOf<ProductReview>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            // A missing author name is replaced with a fixed default label. The date is cut to its
            // first ten characters, which keeps the date part of a "YYYY-MM-DDThh:mm:ss"
            // timestamp. Content is taken from rendered HTML, or from a plain content string, then
            // converted to plain text and trimmed.
            out.add(ProductReview(
                id = item.optInt("id"),
                authorName = item.optString("author_name", "مشتری"),
                date = item.optString("date", "").take(10),
                content = Html.fromHtml(item.optJSONObject("content")?.optString("rendered") ?: item.optString("content", ""), Html.FROM_HTML_MODE_COMPACT).toString().trim(),
                rating = 5
            ))
        }
        return out
    }
}
