/*
 * Steers an Android WebView through a web shop's customer create and edit pages, so that finishing
 * or cancelling goes to a chosen page instead of where the site would lead. Its one method injects
 * a script that keeps state in sessionStorage across page loads. A create or edit link clicked on
 * the customer list writes an origin URL, and submitting an edit form writes a pending marker.
 * When a later page finds that marker and is a customer profile or the target page, it is replaced
 * by a cache-busted request for the target, so the script acts only on pages it is injected into.
 */
package com.dallevio.app.ui.web

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Extends WebViewClient, but here it adds only the injection helper below and overrides no
 * callbacks. The script stores its apply function on window under a versioned key so it can be
 * called again. It tags each form and link it wires with a versioned flag property. That way the
 * immediate run and the retries at 100, 300, 700 and 1200 ms, which catch elements rendered late,
 * attach at most one listener per element.
 */
class CustomerFormReturnWebViewClient : WebViewClient() {

    // Injects a script that sends the customer create/edit forms and their cancel links back to the chosen return page.
    fun applyCustomersAndroidCustomerFormReturnGuard(view: WebView) {
        // Inside the raw string, ${'$'} yields a literal $ for the regex anchors, since a bare $
        // could start a Kotlin template. Example: on
        // /shops/7/customers/42/edit-display?_android_customer_return=dashboard the target becomes
        // /shops/7. Submitting the form whose action path is that edit path stores
        // {listPath:"/shops/7"}, and when the server lands on /shops/7/customers/42 the profile
        // match replaces it with /shops/7?_android_customer_refresh=<ms>. A create submit stores
        // nothing, and a marker found on any other page stays stored. Clicks on a matching Cancel
        // or Back link are captured, default-prevented and sent straight to the target.
        view.evaluateJavascript("""(function(){
                        var key="__myshopCustomerFormReturnGuardV9";
                        var storageKey="myshop_customer_form_return_v9";
                        var originKey="myshop_customer_form_origin_v9";

                        function path(){
                            return location.pathname.replace(/\/+${'$'}/,"") || "/";
                        }

                        function shopIdFrom(pathValue){
                            var m=pathValue.match(
                                /^\/shops\/([^/]+)\/customers(?:\/.*)?${'$'}/
                            );
                            return m ? m[1] : null;
                        }

                        function listPath(pathValue){
                            var shopId=shopIdFrom(pathValue);
                            return shopId
                                ? "/shops/"+shopId+"/customers"
                                : null;
                        }

                        function resolveReturnPath(pathValue){
                            var shopId=shopIdFrom(pathValue);

                            var mode="";
                            try{
                                mode=
                                    new URL(location.href)
                                        .searchParams
                                        .get("_android_customer_return") || "";
                            }catch(e){}

                            mode=String(mode).trim().toLowerCase();

                            if(mode==="dashboard" && shopId){
                                return "/shops/"+shopId;
                            }

                            if(mode==="customers" && shopId){
                                return "/shops/"+shopId+"/customers";
                            }

                            return readOrigin() || listPath(pathValue);
                        }

                        function createPath(pathValue){
                            return /^\/shops\/[^/]+\/customers\/create${'$'}/.test(
                                pathValue
                            );
                        }

                        function editPath(pathValue){
                            return /^\/shops\/[^/]+\/customers\/[^/]+\/edit-display${'$'}/.test(
                                pathValue
                            );
                        }

                        function customerForm(pathValue){
                            return createPath(pathValue) ||
                                   editPath(pathValue);
                        }

                        function profilePath(pathValue){
                            return /^\/shops\/[^/]+\/customers\/[^/]+${'$'}/.test(
                                pathValue
                            );
                        }

                        function readPending(){
                            try{
                                var raw=sessionStorage.getItem(storageKey);
                                return raw ? JSON.parse(raw) : null;
                            }catch(e){
                                return null;
                            }
                        }

                        function readOrigin(){
                            try{
                                return sessionStorage.getItem(originKey) || "";
                            }catch(e){
                                return "";
                            }
                        }

                        function writeOrigin(originUrl){
                            try{
                                sessionStorage.setItem(originKey,originUrl);
                            }catch(e){}
                        }

                        function writePending(targetList){
                            try{
                                sessionStorage.setItem(
                                    storageKey,
                                    JSON.stringify({
                                        listPath:targetList,
                                        createdAt:Date.now()
                                    })
                                );
                            }catch(e){}
                        }

                        function clearPending(){
                            try{
                                sessionStorage.removeItem(storageKey);
                            }catch(e){}
                        }

                        function clearOrigin(){
                            try{
                                sessionStorage.removeItem(originKey);
                            }catch(e){}
                        }

                        function goCustomerList(targetList){
                            if(!targetList){
                                return;
                            }

                            try{
                                history.replaceState(
                                    {myshopCustomerFormReturnV9:true},
                                    "",
                                    targetList
                                );
                            }catch(e){}

                            /*
                             * Force a fresh list request so a newly created
                             * customer is visible even when the previous
                             * Customer List document is still cached.
                             */
                            clearPending();
                            clearOrigin();

                            var separator =
                                targetList.indexOf("?") >= 0 ? "&" : "?";

                            location.replace(
                                targetList+
                                separator+
                                "_android_customer_refresh="+
                                Date.now()
                            );
                        }

                        function handleSuccessfulRedirect(){
                            var pending=readPending();

                            if(
                                !pending ||
                                !pending.listPath
                            ){
                                return false;
                            }

                            var current=path();

                            /*
                             * Laravel validation failure may return directly to
                             * the same form. Do not destroy that form.
                             */
                            if(customerForm(current)){
                                clearPending();
                                return false;
                            }

                            /*
                             * Successful Add/Edit currently redirects to
                             * Customer Profile. Always replace it with a fresh
                             * Customer List request.
                             */
                            if(
                                profilePath(current) ||
                                current===pending.listPath
                            ){
                                clearPending();
                                goCustomerList(pending.listPath);
                                return true;
                            }

                            return false;
                        }

                        function bindSubmitHandlers(){
                            var current=path();

                            if(!customerForm(current)){
                                return;
                            }

                            var computedList=listPath(current);
                            var targetList=resolveReturnPath(current);

                            if(!targetList){
                                return;
                            }

                            var forms=document.querySelectorAll("form");

                            forms.forEach(function(form){
                                if(form.__myshopCustomerReturnV9){
                                    return;
                                }

                                var action=form.getAttribute("action") || "";
                                var actionUrl;

                                try{
                                    actionUrl=new URL(action,location.href);
                                }catch(e){
                                    actionUrl=null;
                                }

                                if(
                                    !actionUrl ||
                                    actionUrl.origin!==location.origin
                                ){
                                    return;
                                }

                                var actionPath=
                                    (actionUrl.pathname||"")
                                    .replace(/\/+${'$'}/,"") || "/";

                                var createSubmit=
                                    createPath(current) &&
                                    actionPath===computedList;

                                var editMatch=current.match(
                                    /^\/shops\/([^/]+)\/customers\/([^/]+)\/edit-display${'$'}/
                                );

                                var editSubmit=false;

                                if(editMatch){
                                    var expectedEditAction=
                                        "/shops/"+
                                        editMatch[1]+
                                        "/customers/"+
                                        editMatch[2]+
                                        "/edit-display";

                                    editSubmit=
                                        actionPath===expectedEditAction;
                                }

                                if(!createSubmit && !editSubmit){
                                    return;
                                }

                                form.__myshopCustomerReturnV9=true;

                                form.addEventListener(
                                    "submit",
                                    function(){
                                        try{
                                            /*
                                             * V4: Customer Create is response-driven. Do not
                                             * create a client-side success marker before the POST
                                             * returns because Laravel validation/duplicate failures
                                             * intentionally redirect back to this same form.
                                             * Keep the existing pending marker only for Edit Customer.
                                             */
                                            if(createSubmit){
                                                return;
                                            }

                                            writePending(targetList);
                                        }catch(e){}
                                    },
                                    true
                                );
                            });
                        }

                        function bindCancelHandlers(){
                            var current=path();

                            if(!customerForm(current)){
                                return;
                            }

                            var computedList=listPath(current);
                            var targetList=resolveReturnPath(current);

                            if(!targetList){
                                return;
                            }

                            var targetListPathOnly=targetList;

                            try{
                                targetListPathOnly=
                                    new URL(
                                        targetList,
                                        location.origin
                                    ).pathname.replace(/\/+${'$'}/,"") || "/";
                            }catch(e){}

                            var editMatch=current.match(
                                /^\/shops\/([^/]+)\/customers\/([^/]+)\/edit-display${'$'}/
                            );

                            var expectedProfile=null;

                            if(editMatch){
                                expectedProfile=
                                    "/shops/"+
                                    editMatch[1]+
                                    "/customers/"+
                                    editMatch[2];
                            }

                            var anchors=document.querySelectorAll("a[href]");

                            anchors.forEach(function(anchor){
                                if(anchor.__myshopCustomerCancelReturnV9){
                                    return;
                                }

                                var rawHref=
                                    anchor.getAttribute("href") || "";

                                var href;

                                try{
                                    href=new URL(rawHref,location.href);
                                }catch(e){
                                    href=null;
                                }

                                if(
                                    !href ||
                                    href.origin!==location.origin
                                ){
                                    return;
                                }

                                var hrefPath=
                                    (href.pathname||"")
                                    .replace(/\/+${'$'}/,"") || "/";

                                var text=(
                                    anchor.innerText ||
                                    anchor.textContent ||
                                    ""
                                )
                                .replace(/\s+/g," ")
                                .trim()
                                .toLowerCase();

                                /*
                                 * Create page already has a List cancel link.
                                 * Edit page currently points Cancel to the
                                 * Customer Profile, which must be overridden
                                 * only for the edit form.
                                 */
                                var isListCancel=
                                    hrefPath===targetListPathOnly;

                                var isEditProfileCancel=
                                    editPath(current) &&
                                    expectedProfile!==null &&
                                    hrefPath===expectedProfile &&
                                    (
                                        text.indexOf("cancel")>=0 ||
                                        text.indexOf("back")>=0
                                    );

                                if(
                                    isListCancel ||
                                    isEditProfileCancel
                                ){
                                    anchor.__myshopCustomerCancelReturnV9=true;

                                    anchor.addEventListener(
                                        "click",
                                        function(event){
                                            event.preventDefault();
                                            event.stopImmediatePropagation();
                                            clearPending();
                                            goCustomerList(targetList);
                                        },
                                        true
                                    );
                                }
                            });
                        }

                        function bindReopenReset(){
                            var current=path();

                            if(current.indexOf("/shops/")!==0){
                                return;
                            }

                            if(!/^\/shops\/[^/]+\/customers${'$'}/.test(current)){
                                return;
                            }

                            var anchors=document.querySelectorAll("a[href]");

                            anchors.forEach(function(anchor){
                                if(anchor.__myShopCustomerReopenReturnV9){
                                    return;
                                }

                                var rawHref=
                                    anchor.getAttribute("href") || "";

                                var href;

                                try{
                                    href=new URL(rawHref,location.href);
                                }catch(e){
                                    href=null;
                                }

                                if(
                                    !href ||
                                    href.origin!==location.origin
                                ){
                                    return;
                                }

                                var hrefPath=
                                    (href.pathname||"")
                                    .replace(/\/+${'$'}/,"") || "/";

                                if(
                                    /^\/shops\/[^/]+\/customers\/create${'$'}/.test(
                                        hrefPath
                                    ) ||
                                    /^\/shops\/[^/]+\/customers\/[^/]+\/edit-display${'$'}/.test(
                                        hrefPath
                                    )
                                ){
                                    anchor.__myShopCustomerReopenReturnV9=true;

                                    anchor.addEventListener(
                                        "click",
                                        function(){
                                            writeOrigin(location.href);
                                            clearPending();
                                        },
                                        true
                                    );
                                }
                            });
                        }

                        function apply(){
                            try{
                                var current=path();

                                if(handleSuccessfulRedirect()){
                                    return;
                                }

                                if(customerForm(current)){
                                    bindSubmitHandlers();
                                }

                                bindCancelHandlers();
                                bindReopenReset();
                            }catch(e){}
                        }

                        window[key]=window[key] || {};
                        window[key].apply=apply;

                        apply();

                        [100,300,700,1200].forEach(function(ms){
                            setTimeout(function(){
                                try{apply();}catch(e){}
                            },ms);
                        });
                    })();""", null)
    }
}
