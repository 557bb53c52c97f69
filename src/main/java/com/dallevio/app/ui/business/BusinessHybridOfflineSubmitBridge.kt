/*
 * Lets a WebView-hosted sale or payment form save a transaction into an encrypted offline queue
 * when the server cannot be reached. injectForTransactionPage checks the page's origin and path
 * against the bound shop and mode, then evaluates a script that intercepts form submits. That
 * script submits online when the network check and a HEAD probe succeed; otherwise it calls
 * queueTransaction through the JavaScript interface, passing the per-instance nonce.
 * queueTransaction validates the request and runs queueSale or queuePayment on the IO dispatcher.
 * Those check amounts against the cached shop snapshot and hand a payload to the offline service,
 * and the returned JSON string drives the in-page dialog.
 */
package com.dallevio.app.ui.business

import android.content.Context
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.dallevio.app.data.local.LanguagePreference
import com.dallevio.app.data.offline.BusinessOfflineOperationalService
import com.dallevio.app.data.offline.EncryptedOfflineOperationalStore
import com.dallevio.app.data.offline.isBusinessNetworkAvailable
import com.dallevio.app.data.remote.MyShopApiClient
import com.dallevio.app.ui.core.localizedUiText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.util.UUID
import kotlin.math.abs

/**
 * Each instance is bound to one user scope, shop and mode. receiveDue selects payment rather than
 * sale, walkIn marks a sale with no customer that must be fully paid, and a non-blank
 * fixedCustomerPublicId pins the customer the page and form may use.
 */
class BusinessHybridOfflineSubmitBridge(
    context: Context,
    private val client: MyShopApiClient,
    private val userScope: String,
    private val shopId: String,
    private val walkIn: Boolean,
    private val receiveDue: Boolean,
    private val fixedCustomerPublicId: String?
) {
    /**
     * The offline service, the encrypted store and the network check all receive the application
     * context, not the passed context.
     */
    private val appContext = context.applicationContext
    private val offlineService = BusinessOfflineOperationalService(appContext, client)
    private val encryptedStore = EncryptedOfflineOperationalStore(appContext)
    /**
     * This is the only kind queueTransaction accepts, and it is the value substituted into the
     * script. It also forms the required transaction ID prefix, for example
     * "android-hybrid-payment-".
     */
    private val expectedKind = if (receiveDue) "payment" else "sale"
    /**
     * This value is random per instance and reaches the page only inside the injected script.
     * hasQueuedTransaction and queueTransaction compare it first, so a caller without it gets
     * false or a failure result.
     */
    private val bridgeNonce = UUID.randomUUID().toString()

    /**
     * The script's canReachServer calls this before its HEAD probe, and a false result skips the
     * probe and goes straight to queueing.
     */
    @JavascriptInterface
    fun isNetworkAvailable(): Boolean = isBusinessNetworkAvailable(appContext)

    /**
     * The script's popupText passes every dialog string through here. The text changes only when
     * the Bangla preference is on and the text is non-blank; otherwise the input comes back
     * unchanged.
     */
    @JavascriptInterface
    fun localizePopupText(text: String): String {
        if (LanguagePreference.isBangla && text.isNotBlank()) {
            val localized = localizedUiText(true, text)
            if (localized != text) return localized
            // No translation available: prefix the text with a Bangla "offline save message" label.
            return "\u0985\u09ab\u09b2\u09be\u0987\u09a8 \u09b8\u0982\u09b0\u0995\u09cd\u09b7\u09a3 \u09b8\u0982\u0995\u09cd\u09b0\u09be\u09a8\u09cd\u09a4 \u09ac\u09be\u09b0\u09cd\u09a4\u09be: " + text
        }
        return text
    }

    /**
     * Lets the script learn that a transaction ID it kept from an earlier attempt is already
     * queued, so it can block the resubmit instead of queueing a second copy. A nonce mismatch, a
     * blank or overlong ID, or any store exception returns false, and the script then treats the
     * ID as not queued.
     */
    @JavascriptInterface
    fun hasQueuedTransaction(clientTransactionId: String, suppliedNonce: String): Boolean {
        if (suppliedNonce != bridgeNonce) return false
        val safeId = clientTransactionId.trim()
        // The 128-character ceiling matches the upper bound queueTransaction enforces on new IDs.
        if (safeId.isBlank() || safeId.length > 128) return false
        return runCatching {
            // A match also requires the same shopId, so an entry with this ID under another shop
            // in the same user scope does not count.
            encryptedStore.getTransactions(userScope).any { it.clientTransactionId == safeId && it.shopId == shopId }
        }.getOrDefault(false)
    }

    /**
     * Returns a JSON string with ok and message, plus client_transaction_id on success. Every
     * rejection is caught by runCatching, including JSON parse errors and exceptions from the
     * queueing path. Each becomes ok false carrying the exception message or a default, so nothing
     * is thrown back into JavaScript.
     */
    @JavascriptInterface
    fun queueTransaction(kind: String, requestJson: String, suppliedNonce: String): String = runCatching {
        if (suppliedNonce != bridgeNonce) throw IllegalArgumentException("Native bridge authorization failed. No transaction was saved.")
        if (kind != expectedKind) throw IllegalArgumentException("This form is not supported by the current transaction screen.")
        // The size cap is checked before parsing, so oversized input is rejected without building
        // a JSONObject.
        if (requestJson.length > 65_536) throw IllegalArgumentException("Transaction form data is too large.")
        val request = JSONObject(requestJson)
        // Both the kind argument and the kind field inside the JSON must equal expectedKind.
        if (request.optString("kind") != expectedKind) throw IllegalArgumentException("Transaction type did not match the open form.")
        if (request.optString("shop_id") != shopId) throw IllegalArgumentException("Shop scope changed. Reopen the correct Shop and try again.")
        val clientTransactionId = request.optString("client_transaction_id").trim()
        // For a sale, the ID must start with "android-hybrid-sale-" and be 24 to 128 characters
        // long in total. The script builds its IDs from this prefix, a base-36 timestamp and a
        // random base-36 suffix.
        if (clientTransactionId.length !in 24..128 || !clientTransactionId.startsWith("android-hybrid-$expectedKind-")) {
            throw IllegalArgumentException("A valid retry-safe transaction ID is missing. No transaction was saved.")
        }
        // The script fills page_path from location.pathname, and it is checked again here against
        // the shop and the mode.
        val pagePath = request.optString("page_path")
        if (!isExpectedTransactionPath(pagePath)) {
            throw IllegalArgumentException("The open page does not match this Shop's transaction form. No transaction was saved.")
        }
        val values = request.optJSONObject("values") ?: error("Transaction form data is missing.")
        // runBlocking holds the calling thread until the suspend queueing call finishes, so the
        // string returned to the page reflects the final outcome.
        runBlocking(Dispatchers.IO) {
            if (receiveDue) queuePayment(values, clientTransactionId) else queueSale(values, clientTransactionId)
        }
    }.getOrElse {
        // A blank or missing exception message falls back to the generic text.
        failure(it.message?.takeIf { message -> message.isNotBlank() } ?: "Offline transaction was not saved.")
    }.toString()

    /**
     * For a sale, accepts only shops/{shopId}/sales/create. For a payment, accepts
     * shops/{shopId}/payments/create, or shops/{shopId}/customers/{id}/payments/create whose
     * decoded id equals the fixed customer when one is set. Trailing slashes and empty segments
     * are ignored, and the shop segment is compared without decoding.
     */
    private fun isExpectedTransactionPath(rawPath: String): Boolean {
        // A path that cannot be parsed becomes empty and then fails the size check.
        val path = runCatching { Uri.parse(rawPath).path.orEmpty() }.getOrDefault("")
        val parts = path.trimEnd('/').split('/').filter { it.isNotBlank() }
        if (parts.size < 4 || parts[0] != "shops" || parts[1] != shopId) return false
        return if (receiveDue) {
            (parts.size == 4 && parts[2] == "payments" && parts[3] == "create") ||
                (parts.size == 6 && parts[2] == "customers" && parts[4] == "payments" && parts[5] == "create" &&
                    (fixedCustomerPublicId.isNullOrBlank() || Uri.decode(parts[3]) == fixedCustomerPublicId))
        } else {
            parts.size == 4 && parts[2] == "sales" && parts[3] == "create"
        }
    }

    private suspend fun queueSale(values: JSONObject, clientTransactionId: String): JSONObject {
        // The sale amount comes from sale_amount, then amount. The received amount comes from
        // received_amount, amount_received or paid_amount. Failing those, a customer sale uses 0.0
        // and a walk-in uses amount, and only a walk-in with none of these fails.
        val explicitSale = amount(values, "sale_amount", "amount")
        val received = amount(values, "received_amount", "amount_received", "paid_amount")
            ?: if (!walkIn) 0.0 else amount(values, "amount")
            ?: return failure("Received Amount is missing or invalid. No transaction was saved.")
        // Example: a walk-in form with only amount "1,250" gives sale 1250 and received 1250,
        // which then passes the full-payment check. A customer sale with no sale amount is
        // rejected.
        val sale = explicitSale ?: if (walkIn) received else {
            return failure("Enter a valid Sale Amount. No transaction was saved.")
        }
        if (sale <= 0.0) return failure("Sale Amount must be greater than zero.")
        if (received < 0.0) return failure("Received Amount cannot be negative.")

        // Walk-in sales have no customer. For other sales, the pinned customer id takes priority
        // over the form fields, and the reference must match an active customer in the cached
        // snapshot.
        val customer = if (walkIn) null else {
            val reference = fixedCustomerPublicId?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: fieldText(values, "customer_id", "customerId", "customer_public_id", "customer")
                ?: return failure("Select a registered customer before saving offline.")
            resolveCustomer(reference)
                ?: fixedCustomerPublicId?.trim()?.takeIf { it.isNotBlank() }?.let(::resolveCustomer)
                ?: return failure("This customer's Shop data is not in the saved offline snapshot. Open this Shop online and refresh Offline Data first.")
        }
        // The due is read from the last synced snapshot and is 0 when current_due is absent.
        val dueBefore = customer?.optDouble("current_due", 0.0) ?: 0.0
        // Example: a due of 300 and a sale of 200 give a payable of 500, so received amounts up to
        // 500.005 pass. A walk-in's payable is just the sale.
        val payable = if (walkIn) sale else dueBefore + sale
        // Small tolerance for floating-point rounding of currency amounts.
        if (received > payable + 0.005) return failure("Received Amount cannot be greater than Total Payable.")
        // Example: a walk-in sale of 100 with 99.99 received differs by 0.01 and is rejected.
        if (walkIn && abs(received - sale) > 0.005) {
            return failure("Walk-in Sale must be fully paid.")
        }

        val payload = JSONObject().apply {
            put("walk_in", walkIn)
            put("sale_amount", sale)
            put("received_amount", received)
            // The customer is sent by its numeric snapshot id, not its public customer_id. An
            // absent id yields -1, which the check below rejects.
            if (!walkIn) put("customer_id", customer?.optInt("id", -1))
            val productDescription = values.optString("product_description").trim()
            if (productDescription.isNotBlank()) put("product_description", productDescription)
            put("client_transaction_id", clientTransactionId)
        }
        // The shop-specific display name is preferred, then the plain name, then an empty string
        // for walk-ins.
        val displayName = customer?.optString("shop_display_name")
            ?.takeIf { it.isNotBlank() }
            ?: customer?.optString("name").orEmpty()
        val customerId = customer?.optInt("id", -1) ?: -1
        if (!walkIn && customerId <= 0) return failure("The selected customer identifier is invalid. No transaction was saved.")
        // On a false result, the offline service's lastQueueError is shown if set. Otherwise the
        // message warns against resubmitting, because the save could not be confirmed.
        val queued = offlineService.queueSale(userScope, shopId, payload, walkIn, sale, displayName)
        return if (queued) {
            success("Saved offline. It will sync automatically when connection returns.", clientTransactionId)
        } else {
            failure(offlineService.lastQueueError ?: "Unable to confirm this save. Check Offline Sales & Payment Status before trying again; do not submit again yet.")
        }
    }

    /**
     * The payment amount comes from received_amount, then payment_amount, then amount. The
     * customer comes from the pinned id or the form fields, and the payment must not exceed that
     * customer's snapshot outstanding plus half a cent.
     */
    private suspend fun queuePayment(values: JSONObject, clientTransactionId: String): JSONObject {
        val received = amount(values, "received_amount", "payment_amount", "amount")
            ?: return failure("Enter a valid payment amount. No transaction was saved.")
        if (received <= 0.0) return failure("Payment amount must be greater than zero.")
        val reference = fixedCustomerPublicId?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: fieldText(values, "customer_id", "customerId", "customer_public_id", "customer")
            ?: return failure("Select a customer before saving the payment offline.")
        val customer = resolveCustomer(reference)
            ?: return failure("This customer's Shop data is not in the saved offline snapshot. Open this Shop online and refresh Offline Data first.")
        // Reads current_due, falling back to outstanding and then 0. Example: with outstanding
        // 150, a payment of 150.004 passes and 150.01 fails.
        val due = customer.optDouble("current_due", customer.optDouble("outstanding", 0.0))
        if (due <= 0.0) return failure("This customer has no outstanding due in the last synced Shop data.")
        if (received > due + 0.005) return failure("Payment cannot be greater than Outstanding in the last synced Shop data.")

        // Payments are queued under the customer's public customer_id string, whereas sales carry
        // the numeric id in the payload.
        val customerPublicId = customer.optString("customer_id").trim()
        if (customerPublicId.isBlank()) return failure("The customer identifier is missing from the saved Shop data.")
        val payload = JSONObject().apply {
            put("received_amount", received)
            put("client_transaction_id", clientTransactionId)
        }
        val displayName = customer.optString("shop_display_name").takeIf { it.isNotBlank() }
            ?: customer.optString("name")
        val queued = offlineService.queuePayment(
            userScope,
            shopId,
            customerPublicId,
            payload,
            received,
            displayName
        )
        return if (queued) {
            success("Saved offline. It will sync automatically when connection returns.", clientTransactionId)
        } else {
            failure(offlineService.lastQueueError ?: "Unable to confirm this save. Check Offline Sales & Payment Status before trying again; do not submit again yet.")
        }
    }

    /**
     * Reads the cached snapshot on every call and returns null when the snapshot or its customers
     * array is missing. Only entries with relationship_status "active" are considered, and the
     * reference may match either the id or the customer_id field as text. The match is returned as
     * a new JSONObject parsed from its text, so callers do not read through to the snapshot's own
     * object.
     */
    private fun resolveCustomer(reference: String): JSONObject? {
        val snapshot = offlineService.cachedSnapshot(userScope, shopId)
        val customers = snapshot?.optJSONArray("customers") ?: return null
        for (index in 0 until customers.length()) {
            val customer = customers.optJSONObject(index) ?: continue
            if (customer.optString("relationship_status") != "active") continue
            if (customer.optString("id") == reference || customer.optString("customer_id") == reference) {
                return JSONObject(customer.toString())
            }
        }
        return null
    }

    /**
     * Returns the first trimmed value that is non-blank and not the literal "null" or "0". Missing
     * keys read as empty through optString.
     */
    private fun fieldText(values: JSONObject, vararg names: String): String? = names
        .asSequence()
        .map { values.optString(it).trim() }
        .firstOrNull { it.isNotBlank() && it != "null" && it != "0" }

    /**
     * Commas are stripped, so "1,250.50" becomes 1250.5. The first value that parses to a finite
     * number wins, so an unparseable entry like "abc" or "NaN" falls through to the next name.
     */
    private fun amount(values: JSONObject, vararg names: String): Double? = names
        .asSequence()
        .map { values.optString(it).trim().replace(",", "") }
        .firstNotNullOfOrNull { raw ->
            if (raw.isBlank()) null else raw.toDoubleOrNull()?.takeIf { it.isFinite() }
        }

    /**
     * The transaction ID is added only when non-blank, and the script shows it in the success
     * dialog.
     */
    private fun success(message: String, clientTransactionId: String? = null): JSONObject = JSONObject()
        .put("ok", true)
        .put("message", message)
        .also { value -> clientTransactionId?.takeIf { it.isNotBlank() }?.let { value.put("client_transaction_id", it) } }

    private fun failure(message: String): JSONObject = JSONObject()
        .put("ok", false)
        .put("message", message)

    /**
     * Injects only when url shares scheme, host and port with baseUri and its path and query fit
     * this bridge's mode. Any mismatch returns without touching the WebView.
     */
    fun injectForTransactionPage(view: WebView, url: String?, baseUri: Uri) {
        val pageUri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull() ?: return
        if (!pageUri.scheme.equals(baseUri.scheme, ignoreCase = true) ||
            !pageUri.host.equals(baseUri.host, ignoreCase = true) ||
            pageUri.port != baseUri.port
        ) return
        val parts = (pageUri.path.orEmpty().trimEnd('/').ifBlank { "/" })
            .split('/').filter { it.isNotBlank() }
        if (parts.size < 4 || parts[0] != "shops" || parts[1] != shopId) return
        val isSale = parts.size == 4 && parts[2] == "sales" && parts[3] == "create"
        val isGenericPayment = parts.size == 4 && parts[2] == "payments" && parts[3] == "create"
        val isCustomerPayment = parts.size == 6 && parts[2] == "customers" &&
            parts[4] == "payments" && parts[5] == "create"
        // With a fixed customer, payment injection needs the customer route with the matching
        // decoded id, which is stricter than isExpectedTransactionPath. A walk-in sale needs
        // walk_in=1 in the query. A customer sale with a fixed customer needs customer_id in the
        // query equal to it. Example: with fixed "C9", /shops/S/sales/create?customer_id=C9
        // injects, but the same path without the query does not.
        val allowed = if (receiveDue) {
            (isGenericPayment || isCustomerPayment) && (
                fixedCustomerPublicId.isNullOrBlank() ||
                    (isCustomerPayment && Uri.decode(parts[3]) == fixedCustomerPublicId)
                )
        } else {
            isSale && (!walkIn || pageUri.getQueryParameter("walk_in") == "1") &&
                (walkIn || fixedCustomerPublicId.isNullOrBlank() || pageUri.getQueryParameter("customer_id") == fixedCustomerPublicId)
        }
        if (!allowed) return
        // JSONObject.quote turns each value into a quoted, escaped string literal, so the
        // placeholders become plain JavaScript strings.
        val script = INTERCEPTOR_JS
            .replace("__EXPECTED_SHOP__", JSONObject.quote(shopId))
            .replace("__EXPECTED_KIND__", JSONObject.quote(expectedKind))
            .replace("__BRIDGE_NONCE__", JSONObject.quote(bridgeNonce))
        view.evaluateJavascript(script, null)
    }

    companion object {
        /**
         * The script reads window under this name and exits when queueTransaction is missing
         * there, so the bridge must be exposed under exactly this name.
         */
        const val JS_INTERFACE_NAME = "MyShopAndroidOfflineTransactionsV1"

        /**
         * A window flag stops a second injection from adding another listener. A capture-phase
         * submit listener uses a busy flag to drop repeat submits and a replay flag to let one
         * requestSubmit pass through online. Each offline attempt reuses a transaction ID kept on
         * the form and in sessionStorage, keyed by shop, kind, path and query, so a retry after
         * failure sends the same ID. The ID is cleared when the page goes online or the user
         * confirms a successful save, which then navigates to the shop page.
         */
        private const val INTERCEPTOR_JS = """
(function(){
  try {
    var bridge = window.$JS_INTERFACE_NAME;
    if (!bridge || typeof bridge.queueTransaction !== 'function') return;
    var expectedShop = __EXPECTED_SHOP__;
    var expectedKind = __EXPECTED_KIND__;
    var bridgeNonce = __BRIDGE_NONCE__;

    function popupText(text) {
      var source = String(text == null ? '' : text);
      try {
        if (bridge && typeof bridge.localizePopupText === 'function') {
          var translated = bridge.localizePopupText(source);
          if (translated != null) return String(translated);
        }
      } catch (e) {}
      return source;
    }
    var parts = location.pathname.split('/').filter(Boolean);
    if (parts[0] !== 'shops' || decodeURIComponent(parts[1] || '') !== expectedShop) return;
    var pageKind = null;
    if (parts[2] === 'sales' && parts[3] === 'create') pageKind = 'sale';
    if ((parts[2] === 'payments' && parts[3] === 'create') ||
        (parts[2] === 'customers' && parts[4] === 'payments' && parts[5] === 'create')) pageKind = 'payment';
    if (pageKind !== expectedKind || window.__myShopAndroidOfflineSubmitV1) return;
    window.__myShopAndroidOfflineSubmitV1 = true;

    function showToast(message, error, form, transactionId) {
      var prior = document.getElementById('myShopOfflineToast');
      if (prior) { try { prior.remove(); } catch(e) {} }
      var overlay = document.createElement('div');
      overlay.id = 'myShopOfflineToast';
      overlay.setAttribute('role', 'dialog');
      overlay.setAttribute('aria-modal', 'true');
      overlay.style.cssText = 'position:fixed;inset:0;z-index:2147483647;display:flex;align-items:center;justify-content:center;padding:22px;background:rgba(15,23,42,.62);';
      var panel = document.createElement('div');
      panel.style.cssText = 'box-sizing:border-box;width:100%;max-width:420px;background:#ffffff;border:1px solid #dbe4ee;border-radius:22px;padding:24px;box-shadow:0 24px 64px rgba(15,23,42,.28);font-family:system-ui,-apple-system,BlinkMacSystemFont,Segoe UI,sans-serif;color:#0f172a;';
      var mark = document.createElement('div');
      mark.textContent = error ? '!' : '\u2713';
      mark.style.cssText = 'display:flex;align-items:center;justify-content:center;width:48px;height:48px;border-radius:50%;margin:0 auto 14px;font-size:28px;font-weight:800;background:' + (error ? '#fee2e2' : '#d1fae5') + ';color:' + (error ? '#b91c1c' : '#047857') + ';';
      var title = document.createElement('div');
      title.textContent = popupText(error ? 'Offline Save Not Completed' : 'Saved Offline');
      title.style.cssText = 'font-size:20px;line-height:1.3;font-weight:800;text-align:center;margin:0 0 10px;';
      var detail = document.createElement('div');
      detail.textContent = popupText(message || (error ? 'This transaction was not confirmed as saved.' : 'This transaction is saved and will sync when connection returns.'));
      detail.style.cssText = 'font-size:15px;line-height:1.5;color:#475569;text-align:center;overflow-wrap:anywhere;margin-bottom:12px;';
      panel.appendChild(mark);
      panel.appendChild(title);
      panel.appendChild(detail);
      if (!error && transactionId) {
        var tx = document.createElement('div');
        tx.textContent = popupText('Transaction ID') + ': ' + transactionId;
        tx.style.cssText = 'font-size:12px;line-height:1.45;color:#64748b;text-align:center;overflow-wrap:anywhere;margin:0 0 18px;';
        panel.appendChild(tx);
      }
      var button = document.createElement('button');
      button.type = 'button';
      button.textContent = popupText('OK');
      button.style.cssText = 'display:block;width:100%;min-height:48px;border:0;border-radius:12px;background:#0f766e;color:#ffffff;font-size:16px;font-weight:800;cursor:pointer;';
      button.addEventListener('click', function(){
        try { overlay.remove(); } catch(e) {}
        if (!error) {
          if (form) {
            clearTransactionId(form);
            form.__myShopAndroidSubmitBusy = false;
          }
          window.location.assign('/shops/' + encodeURIComponent(expectedShop));
        }
      });
      panel.appendChild(button);
      overlay.appendChild(panel);
      document.body.appendChild(overlay);
      try { button.focus(); } catch(e) {}
    }

    function kindFor(form) {
      var rawAction = form.getAttribute('action') || location.href;
      var action;
      try { action = new URL(rawAction, location.href); } catch(e) { return null; }
      if (action.origin !== location.origin) return null;
      var s = action.pathname.split('/').filter(Boolean);
      if (s[0] !== 'shops' || decodeURIComponent(s[1] || '') !== expectedShop) return null;
      if (expectedKind === 'sale' && s[2] === 'sales') return 'sale';
      if (expectedKind === 'payment' && (s[2] === 'payments' || (s[2] === 'customers' && s[4] === 'payments'))) return 'payment';
      return null;
    }

    function transactionStorageKey() {
      return 'myshop:android:offline:txid:v1:' + encodeURIComponent(expectedShop) + ':' +
        expectedKind + ':' + encodeURIComponent(location.pathname + location.search);
    }

    function existingTransactionId(form) {
      if (form.__myShopAndroidClientTransactionId) return String(form.__myShopAndroidClientTransactionId);
      try { return sessionStorage.getItem(transactionStorageKey()) || ''; } catch(e) { return ''; }
    }

    function getOrCreateTransactionId(form) {
      var existing = existingTransactionId(form);
      if (existing) {
        form.__myShopAndroidClientTransactionId = existing;
        return existing;
      }
      var id = 'android-hybrid-' + expectedKind + '-' + Date.now().toString(36) + '-' + Math.random().toString(36).slice(2, 14);
      form.__myShopAndroidClientTransactionId = id;
      try { sessionStorage.setItem(transactionStorageKey(), id); } catch(e) {}
      return id;
    }

    function clearTransactionId(form) {
      form.__myShopAndroidClientTransactionId = null;
      try { sessionStorage.removeItem(transactionStorageKey()); } catch(e) {}
    }

    async function canReachServer() {
      try {
        if (bridge.isNetworkAvailable() !== true) return false;
      } catch(e) { return false; }
      try {
        var controller = typeof AbortController === 'function' ? new AbortController() : null;
        var timer = controller ? window.setTimeout(function(){ controller.abort(); }, 4500) : null;
        try {
          var response = await fetch(location.href, {
            method:'HEAD', cache:'no-store', credentials:'same-origin',
            signal: controller ? controller.signal : undefined
          });
          return !!response; // Any HTTP response means the server is reachable; do not queue auth/validation errors as offline.
        } finally {
          if (timer !== null) window.clearTimeout(timer);
        }
      } catch(e) { return false; }
    }

    function resetAfterSave(form) {
      var names = expectedKind === 'sale' ? ['sale_amount','received_amount','product_description'] : ['received_amount'];
      names.forEach(function(name){
        Array.from(form.querySelectorAll('[name="' + name + '"]')).forEach(function(input){
          if (name === 'received_amount') input.value = '0.00'; else input.value = '';
          input.dispatchEvent(new Event('input',{bubbles:true}));
          input.dispatchEvent(new Event('change',{bubbles:true}));
        });
      });
    }

    document.addEventListener('submit', function(event){
      var form = event.target;
      if (!(form instanceof HTMLFormElement)) return;
      if (form.__myShopAndroidReplayOnce) { form.__myShopAndroidReplayOnce = false; return; }
      var originalSubmitter = event.submitter || null;
      var kind = kindFor(form);
      if (!kind) return;
      if (form.__myShopAndroidSubmitBusy) { event.preventDefault(); event.stopImmediatePropagation(); return; }
      if (typeof form.checkValidity === 'function' && !form.checkValidity()) {
        event.preventDefault(); event.stopImmediatePropagation();
        try { form.reportValidity(); } catch(e) {}
        return;
      }
      event.preventDefault();
      event.stopImmediatePropagation();
      form.__myShopAndroidSubmitBusy = true;
      (async function(){
        try {
          var priorId = existingTransactionId(form);
          if (priorId && bridge.hasQueuedTransaction(priorId, bridgeNonce) === true) {
            form.__myShopAndroidSubmitBusy = false;
            event.preventDefault();
            showToast('This transaction is already in the offline queue. Check Offline Sales & Payment Status before retrying.', true);
            return;
          }
          if (await canReachServer()) {
            if (priorId) clearTransactionId(form);
            form.__myShopAndroidReplayOnce = true;
            form.__myShopAndroidSubmitBusy = false;
            if (originalSubmitter && originalSubmitter.name && originalSubmitter.value !== undefined) {
              // Preserve named submit-button values without changing the visible form.
              try { form.__myShopAndroidSubmitter = {name: originalSubmitter.name, value: originalSubmitter.value}; } catch(e) {}
            }
            try {
              if (typeof form.requestSubmit !== 'function') throw new Error('Secure online submit replay is unavailable. Reload MyShop and retry while connected.');
              if (originalSubmitter && originalSubmitter.form === form) form.requestSubmit(originalSubmitter);
              else form.requestSubmit();
            } catch(replayError) {
              form.__myShopAndroidReplayOnce = false;
              form.__myShopAndroidSubmitBusy = false;
              showToast(replayError && replayError.message ? replayError.message : 'Online form could not be submitted safely.', true);
            }
            return;
          }
          var clientTransactionId = getOrCreateTransactionId(form);
          var values = {};
          var invalidValue = false;
          new FormData(form).forEach(function(value,key){
            if (typeof value !== 'string') { invalidValue = true; return; }
            if (key === '_token' || key === '_method' || key === '_csrf') return;
            values[key] = value;
          });
          if (originalSubmitter && originalSubmitter.name && originalSubmitter.value !== undefined &&
              !Object.prototype.hasOwnProperty.call(values, originalSubmitter.name)) {
            values[originalSubmitter.name] = String(originalSubmitter.value);
          }
          if (invalidValue) throw new Error('This form contains an unsupported field. Nothing was saved.');
          var currentParts = location.pathname.split('/').filter(Boolean);
          if (currentParts[0] !== 'shops' || decodeURIComponent(currentParts[1] || '') !== expectedShop) {
            throw new Error('Shop changed. Reopen the correct Shop and try again.');
          }
          // The general Receive Due page stores selection in a hidden field outside the form.
          // FormData(form) therefore omits the selected customer ID; pass it only to the offline queue payload.
          if (expectedKind === 'payment') {
            var customerIdField = document.getElementById('payment_customer_id');
            var selectedCustomerId = customerIdField ? String(customerIdField.value || '').trim() : '';
            if (selectedCustomerId && !String(values.customer_id || '').trim()) {
              values.customer_id = selectedCustomerId;
            }
          }
          var request = {kind:kind,shop_id:expectedShop,page_path:location.pathname,client_transaction_id:clientTransactionId,values:values};
          var rawResult = bridge.queueTransaction(kind, JSON.stringify(request), bridgeNonce);
          var result = JSON.parse(String(rawResult || '{}'));
          if (!result || result.ok !== true) throw new Error(result && result.message ? result.message : 'Offline transaction was not saved.');
          showToast(
            result.message || 'Saved offline. It will sync automatically when connection returns.',
            false,
            form,
            result.client_transaction_id || clientTransactionId
          );
        } catch(error) {
          form.__myShopAndroidSubmitBusy = false;
          showToast(error && error.message ? error.message : 'Offline transaction was not saved.', true);
        }
      })();
    }, true);
  } catch(e) {
    try { console.warn('MyShop Android offline submit bridge:', String(e)); } catch(ignore) {}
  }
})();
"""
    }
}
