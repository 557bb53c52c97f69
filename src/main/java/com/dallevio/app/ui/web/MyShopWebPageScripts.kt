package com.dallevio.app.ui.web

import android.net.Uri
import android.webkit.WebView
import org.json.JSONObject

// Page scripts the client runs on page start and finish. Each acts only on the pages its path
// pattern names, so calling it on any page is safe, and running it again changes nothing more.

private const val CUSTOMER_LIST = "^/shops/[^/]+/customers$"
private const val CUSTOMER_DASHBOARD = "^/customer/dashboard$"

private fun WebView.runOnPath(pathPattern: String, script: String) = evaluateJavascript(
    "(function(){try{var p=location.pathname.replace(/\\/+$/,'')||'/';" +
        "if(!new RegExp(${JSONObject.quote(pathPattern)}).test(p))return;$script}catch(e){}})();",
    null,
)

private fun WebView.styleOnPath(pathPattern: String, styleId: String, css: String) = runOnPath(
    pathPattern,
    "var s=document.getElementById('$styleId');if(!s){s=document.createElement('style');s.id='$styleId';" +
        "(document.head||document.documentElement).appendChild(s);}s.textContent=${JSONObject.quote(css)};",
)

private const val TRANSACTION_FORM_CSS =
    ".ui-page-content{padding:12px!important;}" +
        "form input,form select,form textarea{width:100%!important;box-sizing:border-box!important;font-size:16px!important;}" +
        "form button[type=submit]{width:100%!important;min-height:48px!important;}"

internal fun WebView.applyPaymentsCreateAndroidLayout() = styleOnPath(
    "^/shops/[^/]+/(customers/[^/]+/)?payments/create$", "myshopAndroidPaymentsCreateLayout", TRANSACTION_FORM_CSS,
)

internal fun WebView.applySalesCreateAndroidLayout() = styleOnPath(
    "^/shops/[^/]+/sales/create$", "myshopAndroidSalesCreateLayout", TRANSACTION_FORM_CSS,
)

/** An inactive shop's reactivate form shows inline in its card. */
internal fun WebView.applyCustomerInactiveShopInlineReactivate() = runOnPath(
    "^/customer/shops(/.*)?$",
    "document.querySelectorAll('form[action$=\"/activate\"],form[action$=\"/reactivate\"]').forEach(function(f){" +
        "f.hidden=false;f.style.setProperty('display','inline-flex','important');});",
)

/** The shop list's "Add Shop" link opens the app's QR scanner, as on the dashboard. */
internal fun WebView.applyCustomerShopQrAndroidBridge() = runOnPath(
    "^/customer/shops$",
    "document.querySelectorAll('a[href*=\"/customer/qr\"]').forEach(function(a){" +
        "if(a.__myshopShopQrV1||!/Add Shop/i.test(a.textContent||''))return;a.__myshopShopQrV1=true;" +
        "a.addEventListener('click',function(e){e.preventDefault();e.stopPropagation();" +
        "location.href=location.origin+'/__ANDROID_CUSTOMER_ADD_SHOP_QR__';},true);});",
)

internal fun WebView.applyCustomerDashboardToolsConnectionsHide() = styleOnPath(
    CUSTOMER_DASHBOARD, "myshopAndroidDashboardToolsHideV1",
    "#customer-dashboard-tools,#customer-dashboard-connections{display:none!important;}",
)

internal fun WebView.applyCustomerDashboardPremiumUi() = styleOnPath(
    CUSTOMER_DASHBOARD, "myshopAndroidDashboardPremiumV6",
    ".ui-card{border-radius:16px!important;box-shadow:0 4px 14px rgba(15,23,42,.08)!important;}",
)

/** A report's subtotal row moves above its list, where it shows without scrolling. */
internal fun WebView.applyBusinessReportSubtotalPlacementAndroid(url: String?) {
    val path = runCatching { Uri.parse(url.orEmpty()).path.orEmpty() }.getOrDefault("")
    if (!Regex("^/shops/[^/]+/reports/.+").matches(path)) return
    runOnPath(
        "^/shops/[^/]+/reports/.+$",
        "var t=document.querySelector('[data-report-subtotal]');var l=document.querySelector('[data-report-list]');" +
            "if(t&&l&&(l.compareDocumentPosition(t)&Node.DOCUMENT_POSITION_FOLLOWING))l.parentNode.insertBefore(t,l);",
    )
}

internal fun WebView.applyHelpAndroidScrollFix() = styleOnPath(
    "^/help$", "myshopAndroidHelpScrollFix", "html,body{height:auto!important;overflow-y:auto!important;}",
)

/**
 * The profile's action row (the first block holding three or more actions) becomes three columns
 * and is marked, which is what the profile paint wait looks for.
 */
internal fun WebView.applyCustomerProfileAndroidCompactUi() = runOnPath(
    "^/shops/[^/]+/customers/[^/]+$",
    "var row=Array.prototype.find.call(document.querySelectorAll('div'),function(d){" +
        "return Array.prototype.filter.call(d.children,function(c){return /^(A|BUTTON)$/.test(c.tagName);}).length>=3;});" +
        "if(!row)return;row.setAttribute('data-myshop-android-customer-action-3col-stability-v3','1');" +
        "row.style.setProperty('display','grid','important');" +
        "row.style.setProperty('grid-template-columns','repeat(3,minmax(0,1fr))','important');" +
        "row.style.setProperty('gap','8px','important');",
)

internal fun WebView.applyCustomersAddCustomerStatusLayout() = styleOnPath(
    CUSTOMER_LIST, "myshopAndroidAddCustomerStatus",
    "[role=status]{display:block!important;width:100%!important;box-sizing:border-box!important;margin:0 0 8px!important;}",
)

/** "Add customer" asks how: scan the customer's QR in the app, or fill in the app's form. */
internal fun WebView.applyCustomersAddCustomerMethodMenu() = runOnPath(
    CUSTOMER_LIST,
    "var shop=decodeURIComponent(p.split('/')[2]);" +
        "document.querySelectorAll('a[href$=\"/customers/create\"]').forEach(function(a){if(a.__myshopMethodMenu)return;" +
        "a.__myshopMethodMenu=true;a.addEventListener('click',function(e){e.preventDefault();e.stopPropagation();" +
        "var m=document.getElementById('myshop-add-customer-method-menu');if(m){m.remove();return;}" +
        "m=document.createElement('div');m.id='myshop-add-customer-method-menu';" +
        "[['Scan customer QR','__ANDROID_CUSTOMER_QR_SCAN__:'],['Fill in form','__ANDROID_CUSTOMER_CREATE__:']].forEach(function(o){" +
        "var b=document.createElement('button');b.type='button';b.textContent=o[0];" +
        "b.onclick=function(){location.href=location.origin+'/'+o[1]+encodeURIComponent(shop);};m.appendChild(b);});" +
        "a.insertAdjacentElement('afterend',m);},true);});",
)

internal fun WebView.applyCustomersAndroidLayout() = styleOnPath(
    CUSTOMER_LIST, "myshopAndroidCustomersLayout",
    ".ui-page-content{padding:8px!important;}#myshop-server-customer-list{display:flex!important;flex-direction:column!important;gap:8px!important;}",
)

internal fun WebView.applyCustomersAndroidFixedScroll() = styleOnPath(
    CUSTOMER_LIST, "myshopAndroidCustomersScrollV4",
    "html,body{height:auto!important;overflow-y:auto!important;overscroll-behavior-y:auto!important;}",
)

/** The list keeps its scroll position across a visit to a customer's page or form. */
internal fun WebView.applyCustomersAndroidCustomerEditScrollPosition() = runOnPath(
    CUSTOMER_LIST,
    "var k='myshopCustomersScrollV2:'+p;var y=sessionStorage.getItem(k);" +
        "if(y!==null){sessionStorage.removeItem(k);window.scrollTo(0,parseInt(y,10)||0);}" +
        "if(!window.__myshopCustomersScrollV2){window.__myshopCustomersScrollV2=true;" +
        "document.addEventListener('click',function(e){if(e.target.closest('.myshop-pro-customer-card a'))" +
        "sessionStorage.setItem(k,String(window.scrollY||0));},true);}",
)

/** Customer cards sorted A to Z by name; the list wait calls apply() before it checks the order. */
internal fun WebView.applyCustomersAndroidCardUi() = runOnPath(
    CUSTOMER_LIST,
    "window.__myshopCustomersAndroidCardUiV5={apply:function(){var l=document.getElementById('myshop-server-customer-list');" +
        "if(!l)return;var n=function(c){var e=c.querySelector('.myshop-pro-customer-name');return String(e?e.textContent:'').trim();};" +
        "Array.from(l.querySelectorAll('.myshop-pro-customer-card')).sort(function(a,b){" +
        "return n(a).localeCompare(n(b),undefined,{sensitivity:'base',numeric:true});})" +
        ".forEach(function(c){c.parentNode.appendChild(c);});}};window.__myshopCustomersAndroidCardUiV5.apply();",
)

internal fun WebView.applyCustomersAndroidCustomerTapFeedback() = styleOnPath(
    CUSTOMER_LIST, "myshopAndroidCustomerTapV7",
    ".myshop-pro-customer-card:active{opacity:.7!important;transform:scale(.99)!important;}",
)

/** The search box hides the cards whose text does not hold what was typed. */
internal fun WebView.applyCustomersAndroidSearchExactDomFix() = runOnPath(
    CUSTOMER_LIST,
    "var i=document.getElementById('customer-search');if(!i||i.__myshopSearchFix)return;i.__myshopSearchFix=true;" +
        "i.addEventListener('input',function(){var q=i.value.trim().toLowerCase();" +
        "document.querySelectorAll('.myshop-pro-customer-card').forEach(function(c){" +
        "c.style.display=!q||(c.textContent||'').toLowerCase().indexOf(q)>=0?'':'none';});});",
)
