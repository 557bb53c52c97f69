package com.dallevio.app.ui.business

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.BackButton
import com.dallevio.app.ui.core.ErrorText
import com.dallevio.app.ui.core.LoadingText
import com.dallevio.app.ui.core.ScreenColumn
import com.dallevio.app.ui.core.ScreenTitle
import com.dallevio.app.ui.core.myShopCompactDp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun BusinessShopProfileScreen(
    client: MyShopApiClient,
    token: String,
    shopId: String,
    languageBangla: Boolean,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var success by remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var mobile by remember { mutableStateOf("") }

    LaunchedEffect(token, shopId) {
        val result = withContext(Dispatchers.IO) { loadShopDetail(client, token, shopId) }
        result.onSuccess { response ->
            if (response.statusCode in 200..299) {
                val shop = response.json()?.objectOrNull("data")?.objectOrNull("shop") ?: JSONObject()
                name = shop.optString("name"); address = shop.optString("address"); mobile = shop.optString("mobile")
            } else error = responseError(response)
        }
        result.onFailure { error = it.message ?: text(languageBangla, "দোকানের তথ্য লোড করা যায়নি।", "Could not load the shop.") }
        loading = false
    }

    ScreenColumn(Modifier.fillMaxSize().padding(myShopCompactDp(16f))) {
        ScreenTitle(text(languageBangla, "দোকানের প্রোফাইল", "Shop Profile"), name)
        error?.let { ErrorText(it) }
        success?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        if (loading) LoadingText() else {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(text(languageBangla, "দোকানের নাম", "Shop name")) })
            OutlinedTextField(mobile, { mobile = it }, Modifier.fillMaxWidth(), label = { Text(text(languageBangla, "মোবাইল", "Mobile")) })
            OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text(text(languageBangla, "ঠিকানা", "Address")) })
            Button({
                saving = true; error = null; success = null
                scope.launch {
                    val payload = JSONObject().put("shop_name", name.trim()).put("mobile", mobile.trim()).put("address", address.trim())
                    val result = withContext(Dispatchers.IO) { businessShopProfileSaveProfileResult(client, token, shopId, payload) }
                    result.onSuccess { if (it.statusCode in 200..299) success = text(languageBangla, "প্রোফাইল আপডেট হয়েছে।", "Profile updated successfully.") else error = responseError(it) }
                    result.onFailure { error = it.message ?: text(languageBangla, "সংরক্ষণ করা যায়নি।", "Could not save.") }
                    saving = false
                }
            }, Modifier.fillMaxWidth(), enabled = !saving) { Text(if (saving) "..." else text(languageBangla, "সংরক্ষণ", "Save")) }
        }
        BackButton(onBack)
    }
}
