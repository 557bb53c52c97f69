package com.dallevio.app.ui.web

import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

// WebViewClient that injects JavaScript into pages: one script wires up the customer-create form submit
// handling, the other sets up Help page scroll state and shop tools navigation.
class AuthenticatedMyShopWebViewClient(

    private val sessionToken: String,

    private val launcherUrl: String,

    private val authBootstrapUrl: String,

    private val isAllowedShopOnlyApprovalUrl: (Uri) -> Boolean

) : WebViewClient() {

    /**
     * Binds the customer-create submit bridge in the view's current document. Repeated calls on
     * the same document add no second listener.
     */
    fun applyCustomerCreateSubmitBridgeV5(view: WebView) {

        val customerSubmitScript = """

            (function(){

                try{

                    function normalizePath(value){

                        return String(value||"").replace(/\/+$/,"")

                        || "/";

                    }

                    function segments(value){

                        return normalizePath(value).split("/");

                    }

                    function isCustomerCreatePath(value){

                        var parts=segments(value);

                        return parts.length===5 &&

                               parts[1]==="shops" &&

                               !!parts[2] &&

                               parts[3]==="customers" &&

                               parts[4]==="create";

                    }

                    function isCustomerListPath(value){

                        var parts=segments(value);

                        return parts.length===4 &&

                               parts[1]==="shops" &&

                               !!parts[2] &&

                               parts[3]==="customers";

                    }

                                                function renderReturnedCustomerCreateForm(html){

                        var markup=String(html||"");

                        var styleMarkup='<style id="myshopAndroidWebShellStyle">.ui-page > nav,.ui-page > .ui-page-header,.ui-app-shell > nav,.ui-app-shell > header,body > nav,body > header,#myShopMobileNavDetails,#myShopMobileNav,nav.sticky.top-0.z-50{display:none!important;visibility:hidden!important;pointer-events:none!important;}</style>';

                        if(/<head\b[^>]*>/i.test(markup)){

                            markup=markup.replace(/<head\b[^>]*>/i,function(headTag){return headTag+styleMarkup;});

                        }else if(/<html\b[^>]*>/i.test(markup)){

                            markup=markup.replace(/<html\b[^>]*>/i,function(htmlTag){return htmlTag+'<head>'+styleMarkup+'</head>';});

                        }else{

                            markup='<!doctype html><html><head>'+styleMarkup+'</head><body>'+markup+'</body></html>';

                        }

                        document.open();

                        document.write(markup);

                        document.close();

                    }

                    var path=normalizePath(location.pathname);

                    if(!isCustomerCreatePath(path)){

                        return;

                    }

                    var forms=Array.from(document.querySelectorAll("form"));

                    var form=forms.find(function(candidate){

                        try{

                            var action=(candidate.getAttribute("action")||"").trim();

                            var actionPath=normalizePath(new URL(action,location.href).pathname);

                            return isCustomerListPath(actionPath) &&

                                   !!candidate.querySelector('[name=\"name\"]') &&

                                   !!candidate.querySelector('[name=\"mobile\"]');

                        }catch(e){

                            return false;

                        }

                    });

                    if(!form || form.__myshopCustomerSubmitBridgeV5){

                        return;

                    }

                    form.__myshopCustomerSubmitBridgeV5=true;

                    form.addEventListener(

                        "submit",

                        function(event){

                            var submitButton=null;

                            try{

                                if(form.__myshopCustomerSubmitBridgeV5InFlight){

                                    event.preventDefault();

                                    event.stopImmediatePropagation();

                                    return;

                                }

                                if(!form.checkValidity()){

                                    return;

                                }

                                event.preventDefault();

                                event.stopImmediatePropagation();

                                form.__myshopCustomerSubmitBridgeV5InFlight=true;

                                submitButton=form.querySelector('button[type=\"submit\"],input[type=\"submit\"]');

                                if(submitButton){

                                    submitButton.disabled=true;

                                    submitButton.setAttribute("data-myshop-android-submit-disabled","1");

                                }

                                var actionUrl=new URL(

                                    form.getAttribute("action")||location.href,

                                    location.href

                                );

                                fetch(actionUrl.toString(),{

                                    method:"POST",

                                    body:new FormData(form),

                                    credentials:"same-origin",

                                    redirect:"follow",

                                    headers:{

                                        "Accept":"text/html,application/xhtml+xml",

                                    }

                                }).then(function(response){

                                    return response.text().then(function(html){

                                        return {response:response,html:html};

                                    });

                                }).then(function(result){

                                    var finalUrl=result.response.url || actionUrl.toString();

                                    var finalPath="/";

                                    var contentType="";

                                    try{

                                        finalPath=normalizePath(new URL(finalUrl,location.href).pathname);

                                        contentType=(result.response.headers.get("content-type")||"").toLowerCase();

                                    }catch(e){}

                                    /* Never treat a 422 response as successful navigation. */

                                    if(result.response.status===422){

                                        if(contentType.indexOf("application/json")>=0){

                                            var payload=null;

                                            try{ payload=JSON.parse(result.html||"{}"); }catch(e){}

                                            var messages=[];

                                            if(payload && payload.message){ messages.push(String(payload.message)); }

                                            if(payload && payload.errors){

                                                Object.keys(payload.errors).forEach(function(k){

                                                    var vals=Array.isArray(payload.errors[k]) ? payload.errors[k] : [payload.errors[k]];

                                                    vals.forEach(function(v){ if(v) messages.push(String(v)); });

                                                });

                                            }

                                            if(!messages.length){ messages.push("Unable to save this customer. Please check the form."); }

                                            var banner=document.getElementById("myshop-android-customer-submit-error");

                                            if(!banner){

                                                banner=document.createElement("div");

                                                banner.id="myshop-android-customer-submit-error";

                                                banner.setAttribute("role","alert");

                                                banner.style.cssText="margin-bottom:12px;padding:10px 12px;border-radius:10px;background:#fef2f2;border:1px solid #fecaca;color:#b91c1c;font-weight:700;";

                                                if(form.parentNode){ form.parentNode.insertBefore(banner,form); }

                                            }

                                            banner.textContent=Array.from(new Set(messages)).join(" ");

                                            banner.style.display="block";

                                            form.__myshopCustomerSubmitBridgeV5InFlight=false;

                                            if(submitButton){ submitButton.disabled=false; submitButton.removeAttribute("data-myshop-android-submit-disabled"); }

                                            return;

                                        }

                                        renderReturnedCustomerCreateForm(result.html);

                                        return;

                                    }

                                    if(isCustomerCreatePath(finalPath)){

                                        renderReturnedCustomerCreateForm(result.html);

                                        return;

                                    }

                                    if(!result.response.ok){

                                        var errorBanner=document.getElementById("myshop-android-customer-submit-error");

                                        if(!errorBanner){

                                            errorBanner=document.createElement("div");

                                            errorBanner.id="myshop-android-customer-submit-error";

                                            errorBanner.setAttribute("role","alert");

                                            errorBanner.style.cssText="margin-bottom:12px;padding:10px 12px;border-radius:10px;background:#fef2f2;border:1px solid #fecaca;color:#b91c1c;font-weight:700;";

                                            if(form.parentNode){ form.parentNode.insertBefore(errorBanner,form); }

                                        }

                                        errorBanner.textContent="Unable to save this customer. Please try again.";

                                        errorBanner.style.display="block";

                                        form.__myshopCustomerSubmitBridgeV5InFlight=false;

                                        if(submitButton){ submitButton.disabled=false; submitButton.removeAttribute("data-myshop-android-submit-disabled"); }

                                        return;

                                    }

                                    window.location.href=finalUrl;

                                }).catch(function(){

                                    form.__myshopCustomerSubmitBridgeV5InFlight=false;

                                    if(submitButton && submitButton.getAttribute("data-myshop-android-submit-disabled")=="1"){

                                        submitButton.disabled=false;

                                        submitButton.removeAttribute("data-myshop-android-submit-disabled");

                                    }

                                    try{

                                        HTMLFormElement.prototype.submit.call(form);

                                    }catch(e){}

                                });

                            }catch(e){

                                try{

                                    HTMLFormElement.prototype.submit.call(form);

                                }catch(ignore){}

                            }

                        },

                        true

                    );

                }catch(e){}

            })();

        """.trimIndent()

        // The null callback discards the script's result. The form is looked up once at evaluation
        // time, so running before the form exists binds nothing.
        view.evaluateJavascript(customerSubmitScript, null)

    }

    /**
     * Adds Help page scroll save and restore, plus the shop tools click redirect, to the current
     * document. Repeated calls re-run the restore but add no more listeners.
     */
    fun applyBusinessHelpAndroidStateV5(view: WebView) {
        val script = """
            (function(){
                try{
                    var path=(location.pathname||"").replace(/\/+$/,"") || "/";
                    if(path!=="/help"){
                        return;
                    }

                    var key="__myshopHelpScrollStateV5";
                    window[key]=window[key]||{
                        bound:false,
                        lastWrite:0
                    };

                    function currentY(){
                        try{
                            var y=window.scrollY||
                                window.pageYOffset||
                                document.documentElement.scrollTop||
                                document.body.scrollTop||
                                0;
                            return Math.max(0,Math.round(y));
                        }catch(e){
                            return 0;
                        }
                    }

                    function writeScrollState(force){
                        try{
                            var now=Date.now();
                            if(!force && now-window[key].lastWrite<60){
                                return;
                            }

                            window[key].lastWrite=now;
                            var y=currentY();

                            try{
                                sessionStorage.setItem(
                                    "__myshopHelpScrollYV5",
                                    String(y)
                                );
                            }catch(e){}

                            var state={};
                            if(
                                history.state &&
                                typeof history.state==="object"
                            ){
                                state=Object.assign({},history.state);
                            }

                            state.__myshopHelpScrollYV5=y;

                            history.replaceState(
                                state,
                                "",
                                location.href
                            );
                        }catch(e){}
                    }

                    function readHistoryY(){
                        try{
                            if(
                                history.state &&
                                history.state.__myshopHelpScrollYV5 !== undefined
                            ){
                                return Math.max(
                                    0,
                                    Number(
                                        history.state.__myshopHelpScrollYV5
                                    )||0
                                );
                            }
                        }catch(e){}

                        return null;
                    }

                    function readStoredY(){
                        try{
                            var stored=sessionStorage.getItem(
                                "__myshopHelpScrollYV5"
                            );

                            if(
                                stored!==null &&
                                /^\d+$/.test(stored)
                            ){
                                return Math.max(
                                    0,
                                    Number(stored)
                                );
                            }
                        }catch(e){}

                        return null;
                    }

                    function readRestoreParam(){
                        try{
                            var value=(new URL(location.href))
                                .searchParams
                                .get("_android_help_restore_y");

                            if(
                                value!==null &&
                                /^\d+$/.test(value)
                            ){
                                return Math.max(
                                    0,
                                    Number(value)
                                );
                            }
                        }catch(e){}

                        return null;
                    }

                    function targetForReturn(){
                        var explicit=readRestoreParam();
                        if(explicit!==null){
                            return explicit;
                        }

                        var stateY=readHistoryY();
                        if(stateY!==null){
                            return stateY;
                        }

                        return readStoredY();
                    }

                    function restoreNow(){
                        try{
                            var targetY=targetForReturn();

                            if(targetY===null){
                                return;
                            }

                            var apply=function(){
                                try{
                                    window.scrollTo(
                                        0,
                                        Math.round(targetY)
                                    );
                                }catch(e){}
                            };

                            apply();
                            setTimeout(apply,80);
                            setTimeout(apply,220);
                            setTimeout(apply,500);
                            setTimeout(apply,900);
                            setTimeout(apply,1500);
                            setTimeout(apply,2200);
                        }catch(e){}
                    }

                    function closestAnchor(node){
                        try{
                            while(node && node!==document){
                                if(
                                    node.nodeType===1 &&
                                    node.tagName &&
                                    node.tagName.toLowerCase()==="a"
                                ){
                                    return node;
                                }

                                node=node.parentElement;
                            }
                        }catch(e){}

                        return null;
                    }

                    function resolveSameOrigin(rawHref){
                        try{
                            var u=new URL(
                                rawHref||"",
                                location.href
                            );

                            if(u.origin!==location.origin){
                                return null;
                            }

                            return u;
                        }catch(e){
                            return null;
                        }
                    }

                    if(!window[key].bound){
                        window[key].bound=true;

                        window.addEventListener(
                            "scroll",
                            function(){
                                writeScrollState(false);
                            },
                            {passive:true}
                        );

                        window.addEventListener(
                            "pagehide",
                            function(){
                                writeScrollState(true);
                            }
                        );

                        window.addEventListener(
                            "pageshow",
                            function(){
                                restoreNow();
                            }
                        );

                        window.addEventListener(
                            "popstate",
                            function(){
                                setTimeout(
                                    restoreNow,
                                    0
                                );
                            }
                        );

                        /*
                         * Robust Shop Tools bridge.
                         *
                         * The Help article is authoritative by id.
                         * The current shop context is authoritative from
                         * the Help URL query. The action control itself may
                         * retain its original Web href/label.
                         */
                        window.addEventListener(
                            "click",
                            function(event){
                                try{
                                    var article=document.getElementById(
                                        "business-shop-tools"
                                    );

                                    if(!article){
                                        return;
                                    }

                                    var anchor=closestAnchor(
                                        event.target
                                    );

                                    if(
                                        !anchor ||
                                        !article.contains(anchor)
                                    ){
                                        return;
                                    }

                                    var targetUrl=resolveSameOrigin(
                                        anchor.getAttribute("href") ||
                                        anchor.href ||
                                        ""
                                    );

                                    var helpUrl=new URL(
                                        location.href
                                    );

                                    var helpShopId=(
                                        helpUrl.searchParams.get(
                                            "shop_id"
                                        )||""
                                    ).trim();

                                    var actionIsCurrentShop=false;

                                    if(targetUrl){
                                        actionIsCurrentShop=
                                            /^\/shops\/[^\/]+$/.test(
                                                targetUrl.pathname
                                                    .replace(
                                                        /\/+$/,
                                                        ""
                                                    )
                                            );
                                    }

                                    /*
                                     * Fallback: when the existing action
                                     * href is not directly exposed as the
                                     * expected shop URL, this article has
                                     * exactly one action anchor. Use it with
                                     * the Help shop context.
                                     */
                                    if(
                                        !actionIsCurrentShop &&
                                        helpShopId
                                    ){
                                        var articleAnchors=Array.from(
                                            article.querySelectorAll(
                                                "a[href]"
                                            )
                                        );

                                        if(articleAnchors.length===1){
                                            actionIsCurrentShop=true;
                                        }
                                    }

                                    if(
                                        !actionIsCurrentShop ||
                                        !helpShopId
                                    ){
                                        return;
                                    }

                                    event.preventDefault();
                                    event.stopPropagation();

                                    if(
                                        event.stopImmediatePropagation
                                    ){
                                        event.stopImmediatePropagation();
                                    }

                                    var y=currentY();

                                    writeScrollState(true);

                                    window.location.href=
                                        location.origin+
                                        "/__ANDROID_HELP_TOOLS__:"+
                                        encodeURIComponent(
                                            helpShopId
                                        )+
                                        ":"+
                                        String(y);
                                }catch(e){}
                            },
                            true
                        );

                        /*
                         * Keep a current Help state snapshot before normal
                         * Help anchors leave the page. This makes browser
                         * Back restoration independent of scroll timing.
                         */
                        document.addEventListener(
                            "click",
                            function(event){
                                try{
                                    var anchor=closestAnchor(
                                        event.target
                                    );

                                    if(!anchor){
                                        return;
                                    }

                                    var targetUrl=resolveSameOrigin(
                                        anchor.getAttribute("href") ||
                                        anchor.href ||
                                        ""
                                    );

                                    if(!targetUrl){
                                        return;
                                    }

                                    var targetPath=
                                        targetUrl.pathname.replace(
                                            /\/+$/,
                                            ""
                                        );

                                    if(
                                        targetPath==="/help" ||
                                        targetPath.indexOf(
                                            "/__ANDROID_HELP_TOOLS__"
                                        )===0
                                    ){
                                        return;
                                    }

                                    writeScrollState(true);
                                }catch(e){}
                            },
                            true
                        );
                    }

                    restoreNow();

                    var restoreParam=readRestoreParam();

                    if(restoreParam!==null){
                        try{
                            var cleanUrl=new URL(location.href);

                            cleanUrl.searchParams.delete(
                                "_android_help_restore_y"
                            );

                            history.replaceState(
                                history.state,
                                "",
                                cleanUrl.toString()
                            );
                        }catch(e){}
                    }

                    return "HELP_STATE_V5_READY";
                }catch(e){
                    return "HELP_STATE_V5_ERROR:"+String(e);
                }
            })();
        """.trimIndent()

        // The script returns "HELP_STATE_V5_READY" or an error string to the callback, so passing
        // null drops it and a failure inside the script stays silent. Like every WebView call,
        // this must run on the UI thread.
        view.evaluateJavascript(script, null)
    }

}
