/*
 * Places an order for the cart by building an optional shipping address from the form states,
 * calling createAccountOrder on the IO dispatcher, and reporting the outcome through the passed
 * states and callback. On failure it sets error and clears isLoading, but on success it only
 * invokes onOrderSuccess and leaves isLoading unchanged.
 */
package com.dallevio.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun placeCheckoutOrder( token: String, cartItems: List<CartItem>, firstName: MutableState<String>, lastName: MutableState<String>, state: MutableState<String>, city: MutableState<String>, address1: MutableState<String>, address2: MutableState<String>, postcode: MutableState<String>, phone: MutableState<String>, useCustomAddress: MutableState<Boolean>, isLoading: MutableState<Boolean>, error: MutableState<String?>, onOrderSuccess: (JSONObject) -> Unit ) {
    
    try {
        // An address is sent only when useCustomAddress is true, with every field trimmed;
        // otherwise null is passed.
        val shippingAddress = if (useCustomAddress.value) {
            JSONObject().apply {
                put("first_name", firstName.value.trim())
                put("last_name", lastName.value.trim())
                put("state", state.value.trim())
                put("city", city.value.trim())
                put("address_1", address1.value.trim())
                put("address_2", address2.value.trim())
                put("postcode", postcode.value.trim())
                put("phone", phone.value.trim())
            }
        } else {
            null
        }

        val result = withContext(Dispatchers.IO) {
            createAccountOrder( token, cartItems, shippingAddress )
        }

        // A missing or non-boolean "success" field counts as failure.
        if (result.optBoolean("success", false)) {
            onOrderSuccess(result)
        } else {
            error.value = result.optString("message", "خطا در ثبت سفارش")
            isLoading.value = false
        }
    } catch (e: Exception) {
        val message = e.message.orEmpty()
        error.value = when {
            // An exception message containing "401" or "Authentication token" becomes a login
            // prompt; any other exception shows its own message or the fallback text.
            message.contains("401") || message.contains("Authentication token", ignoreCase = true) ->
                "لطفاً قبل از ثبت سفارش در صفحه حساب وارد شوید."
            else -> e.message ?: "خطا در ثبت سفارش"
        }
        isLoading.value = false
    }
}
