/*
 * Adjusts a WebView page after it finishes loading: one helper injects JavaScript that rearranges
 * a customer profile page, and the other ends a pending locale reload once the WebView shows the
 * expected document. The two helpers do not call each other, and each can be invoked on its own
 * after a load. The injected script keeps its bookkeeping on the page's window object under a
 * fixed key. That key lets a later injection into the same page find and stop the earlier run. The
 * locale helper reports only by writing the two MutableState holders it is handed.
 */
package com.dallevio.app.ui.web

import android.webkit.WebView
import androidx.compose.runtime.MutableState

/*
 * The profile-layout script and the locale-reload bookkeeping both act on a WebView after a page
 * load. Android requires WebView calls such as evaluateJavascript to run on the UI thread. These
 * helpers keep no state of their own. The WebView, the URL and the Compose MutableState holders are
 * all passed in by the caller, and the helpers write results back through those holders.
 */

// On a customer profile path, injects a script that moves the purchase and
// transaction history cards onto their own row and reapplies it for a while.
internal fun onPageFinishedInjectProfileScript(
    view: WebView,
    path: String
) {

    // The pattern must match the whole path: exactly /shops/, one segment, /customers/, one
    // segment, with nothing after it. For example, "/shops/12/customers/7" matches, while
    // "/shops/12/customers/7/edit", "/shops/12/customers/" and "/shops/12/customers" do not. Only
    // the path is tested, so a query string must not be part of the argument. When the path does
    // not match, no script is sent. A new injection into the same page stops the timer of the
    // previous run and resets its counter, so repeated page-finished events do not stack
    // intervals.
    if (
        Regex("^/shops/[^/]+/customers/[^/]+$").matches(path)
    ) {

        // The script does nothing unless a direct child of the element with the action data
        // attribute links to view=purchases and another links to view=transactions. It adds one
        // zero-height, full-width breaker with order 2, and querySelector keeps it from being
        // added twice. Both history cards get order 3 and a width of calc(50% - 3px), so two cards
        // plus the 6px gap fill one row. It hides extra paragraphs, SVGs and arrow-only spans,
        // then splits each title leaf at its first space around a marked br. The run starts at
        // once, then repeats every 250 ms and stops at count 32, about 7.75 s in.
        view.evaluateJavascript(
            """
(function(){

    var KEY="__myshopCustomerProfileExactRuntimeV8";

    if(window[KEY] && window[KEY].timer){
        clearInterval(window[KEY].timer);
    }

    window[KEY]={
        count:0,
        timer:null
    };

    function setCss(el,name,value){
        if(el){
            el.style.setProperty(
                name,
                value,
                "important"
            );
        }
    }

    function textOf(el){
        return String(
            (el && (el.innerText || el.textContent)) || ""
        )
        .replace(/\s+/g," ")
        .trim();
    }
    function normalizeHistoryTitleText(value){
        return String(value == null ? "" : value)
            .replace(/\s+/g," ")
            .trim()
            .toUpperCase();
    }
    function isPurchaseHistoryTitleText(value){
        var t=normalizeHistoryTitleText(value);
        return [
            "PURCHASE HISTORY",
            "PURCHASES",
            "ক্রয় ইতিহাস",
            "ক্রয় ইতিহাস",
            "ক্রয়ের ইতিহাস",
            "ক্রয়ের ইতিহাস",
            "ক্রয়সমূহ",
            "ক্রয়সমূহ",
            "ক্রয়ের বিবরণ",
            "ক্রয়ের বিবরণ"
        ].indexOf(t)>=0;
    }
    function isTransactionHistoryTitleText(value){
        var t=normalizeHistoryTitleText(value);
        return [
            "TRANSACTION HISTORY",
            "TRANSACTIONS",
            "লেনদেন ইতিহাস",
            "লেনদেনের ইতিহাস",
            "লেনদেনের বিবরণ",
            "লেনদেন হিস্ট্রি",
            "লেনদেনের হিস্ট্রি",
            "লেনদেনসমূহ"
        ].indexOf(t)>=0;
    }
    function isCustomerHistoryTitleText(value){
        return isPurchaseHistoryTitleText(value) ||
               isTransactionHistoryTitleText(value);
    }
    function isCustomerHistoryTitleElement(element,card){
        if(!element || !card){
            return false;
        }
        if(isCustomerHistoryTitleText(textOf(element))){
            return true;
        }
        var paragraphs=Array.from(card.querySelectorAll("p")).filter(function(p){
            return String(textOf(p)||"").trim().length>0;
        });
        return paragraphs.length>0 && paragraphs[0]===element;
    }

    function apply(){

        try{

            window[KEY].count++;

            var actionParent=document.querySelector(
                '[data-myshop-android-customer-action-3col-stability-v3="1"]'
            );

            if(!actionParent){
                return false;
            }

            var cards=Array.from(
                actionParent.children||[]
            );

            var purchase=cards.find(function(card){

                var href=String(
                    card.getAttribute("href")||""
                );

                return(
                    (
                        String(card.tagName||"")
                            .toLowerCase()==="a" &&
                        (
                            href.indexOf("?view=purchases")>=0 ||
                            href.indexOf("&view=purchases")>=0
                        )
                    ) ||
                    !!card.querySelector(
                        'a[href*="?view=purchases"],a[href*="&view=purchases"]'
                    )
                );
            });

            var transaction=cards.find(function(card){

                var href=String(
                    card.getAttribute("href")||""
                );

                return(
                    (
                        String(card.tagName||"")
                            .toLowerCase()==="a" &&
                        (
                            href.indexOf("?view=transactions")>=0 ||
                            href.indexOf("&view=transactions")>=0
                        )
                    ) ||
                    !!card.querySelector(
                        'a[href*="?view=transactions"],a[href*="&view=transactions"]'
                    )
                );
            });

            if(!purchase || !transaction){
                return false;
            }

            /*
             * Keep existing action layout as flex.
             * Do not alter the first three action cards.
             */
            setCss(
                actionParent,
                "display",
                "flex"
            );

            setCss(
                actionParent,
                "flex-direction",
                "row"
            );

            setCss(
                actionParent,
                "flex-wrap",
                "wrap"
            );

            setCss(
                actionParent,
                "gap",
                "6px"
            );

            setCss(
                actionParent,
                "row-gap",
                "20px"
            );

            setCss(
                actionParent,
                "width",
                "100%"
            );

            setCss(
                actionParent,
                "box-sizing",
                "border-box"
            );

            /*
             * Force a clean line break before History.
             */
            var breaker=actionParent.querySelector(
                '[data-myshop-customer-history-break-v8="1"]'
            );

            if(!breaker){

                breaker=document.createElement("div");

                breaker.setAttribute(
                    "data-myshop-customer-history-break-v8",
                    "1"
                );

                setCss(
                    breaker,
                    "order",
                    "2"
                );

                setCss(
                    breaker,
                    "flex",
                    "0 0 100%"
                );

                setCss(
                    breaker,
                    "flex-basis",
                    "100%"
                );

                setCss(
                    breaker,
                    "width",
                    "100%"
                );

                setCss(
                    breaker,
                    "height",
                    "0"
                );

                setCss(
                    breaker,
                    "display",
                    "block"
                );

                setCss(
                    breaker,
                    "min-height",
                    "0"
                );

                setCss(
                    breaker,
                    "max-height",
                    "0"
                );

                setCss(
                    breaker,
                    "margin",
                    "0"
                );

                setCss(
                    breaker,
                    "padding",
                    "0"
                );

                setCss(
                    breaker,
                    "border",
                    "0"
                );

                setCss(
                    breaker,
                    "visibility",
                    "hidden"
                );

                setCss(
                    breaker,
                    "pointer-events",
                    "none"
                );

                setCss(
                    breaker,
                    "box-sizing",
                    "border-box"
                );

                actionParent.appendChild(
                    breaker
                );
            }

            /*
             * History = second row, side by side.
             */
            [purchase,transaction].forEach(
                function(card){

                    setCss(
                        card,
                        "order",
                        "3"
                    );

                    setCss(
                        card,
                        "flex",
                        "0 0 calc(50% - 3px)"
                    );

                    setCss(
                        card,
                        "width",
                        "calc(50% - 3px)"
                    );

                    setCss(
                        card,
                        "min-width",
                        "0"
                    );

                    setCss(
                        card,
                        "max-width",
                        "calc(50% - 3px)"
                    );

                    setCss(
                        card,
                        "box-sizing",
                        "border-box"
                    );

                    /*
                     * Remove ONLY secondary paragraph text.
                     * Preserve the History title.
                     */
                    Array.from(
                        card.querySelectorAll("p")
                    ).forEach(function(p){

                        var t=textOf(p)
                            .toUpperCase();

                        if(!isCustomerHistoryTitleElement(p, card)){setCss(
                                p,
                                "display",
                                "none"
                            );
                        }
                    });

                    /*
                     * Remove arrow SVGs.
                     */
                    Array.from(
                        card.querySelectorAll("svg")
                    ).forEach(function(svg){

                        setCss(
                            svg,
                            "display",
                            "none"
                        );
                    });

                    /*
                     * Also remove text-arrow spans.
                     */
                    Array.from(
                        card.querySelectorAll("span")
                    ).forEach(function(span){

                        var t=textOf(span)
                            .replace(/\s+/g,"")
                            .trim();

                        if(/^[\u2192\u279c\u2794\u27b2\u27e6>]+$/u.test(t)){
                            setCss(
                                span,
                                "display",
                                "none"
                            );
                        }
                    });

                    /*
                     * Center remaining title.
                     */
                    var title=Array.from(card.querySelectorAll("p")).find(function(p){ return isCustomerHistoryTitleElement(p, card); });

                    if(title){
                        /* MYSHOP-HISTORY-TITLE-LEAF-LOCK-V8 */
                        var stableTitleLeavesV8 = Array.prototype.slice.call(
                            card.querySelectorAll("p,span,div,strong")
                        ).filter(function(el){
                            var labelText = normalizeHistoryTitleText(el.textContent);
                            if(!isCustomerHistoryTitleText(labelText)) return false;

                            return !Array.prototype.some.call(
                                el.children || [],
                                function(child){
                                    return normalizeHistoryTitleText(child.textContent) === labelText;
                                }
                            );
                        });

                        stableTitleLeavesV8.forEach(function(label){
                            var originalText = String(label.textContent || "")
                                .replace(/\s+/g, " ")
                                .trim();

                            var hardBreakSelector = 'br[data-myshop-history-two-line-v8="1"]';

                            if(!label.querySelector(hardBreakSelector)){
                                var splitAt = originalText.search(/\s+/);

                                if(splitAt > 0){
                                    var firstPart = originalText.slice(0, splitAt);
                                    var secondPart = originalText.slice(splitAt).trim();

                                    while(label.firstChild){
                                        label.removeChild(label.firstChild);
                                    }

                                    label.appendChild(
                                        document.createTextNode(firstPart + " ")
                                    );

                                    var hardBreak = document.createElement("br");
                                    hardBreak.setAttribute(
                                        "data-myshop-history-two-line-v8",
                                        "1"
                                    );
                                    label.appendChild(hardBreak);

                                    label.appendChild(
                                        document.createTextNode(secondPart)
                                    );
                                }
                            }

                            [
                                ["display","block"],
                                ["width","100%"],
                                ["max-width","100%"],
                                ["min-width","0"],
                                ["box-sizing","border-box"],
                                ["font-size","16px"],
                                ["font-weight","800"],
                                ["line-height","1.15"],
                                ["margin","0"],
                                ["padding","0"],
                                ["text-align","center"],
                                ["white-space","normal"],
                                ["overflow-wrap","normal"],
                                ["word-break","normal"],
                                ["height","auto"],
                                ["max-height","none"],
                                ["overflow","visible"],
                                ["text-overflow","clip"]
                            ].forEach(function(rule){
                                setCss(label, rule[0], rule[1]);
                            });
                        });

                        setCss(
                            title,
                            "display",
                            "block"
                        );

                        setCss(
                            title,
                            "width",
                            "100%"
                        );

                        setCss(
                            title,
                            "display",
                            "block"
                        );

                        setCss(
                            title,
                            "width",
                            "100%"
                        );

                        setCss(
                            title,
                            "max-width",
                            "100%"
                        );

                        setCss(
                            title,
                            "min-width",
                            "0"
                        );

                        setCss(
                            title,
                            "box-sizing",
                            "border-box"
                        );

                        setCss(
                            title,
                            "font-size",
                            "16px"
                        );

                        setCss(
                            title,
                            "font-weight",
                            "700"
                        );

                        setCss(
                            title,
                            "line-height",
                            "1.15"
                        );

                        setCss(
                            title,
                            "text-align",
                            "center"
                        );

                        setCss(
                            title,
                            "white-space",
                            "normal"
                        );
                        setCss(
                            title,
                            "height",
                            "auto"
                        );

                        setCss(
                            title,
                            "max-height",
                            "none"
                        );

                        setCss(
                            title,
                            "overflow-wrap",
                            "normal"
                        );

                        setCss(
                            title,
                            "word-break",
                            "normal"
                        );

                        setCss(
                            title,
                            "overflow",
                            "visible"
                        );

                        setCss(
                            title,
                            "text-overflow",
                            "clip"
                        );

                        
                        /* MYSHOP-HISTORY-TITLE-STABLE-OWNER-V6 */
                        setCss(title,"display","block");
                        setCss(title,"width","100%");
                        setCss(title,"max-width","112px");
                        setCss(title,"min-width","0");
                        setCss(title,"box-sizing","border-box");
                        setCss(title,"font-size","16px");
                        setCss(title,"font-weight","700");
                        setCss(title,"line-height","1.15");
                        setCss(title,"margin-left","auto");
                        setCss(title,"margin-right","auto");
                        setCss(title,"text-align","center");
                        setCss(title,"white-space","normal");
                        setCss(title,"overflow-wrap","normal");
                        setCss(title,"word-break","normal");
                        setCss(title,"height","auto");
                        setCss(title,"max-height","none");
                        setCss(title,"overflow","visible");
                        setCss(title,"text-overflow","clip");if(title.parentElement){

                            setCss(
                                title.parentElement,
                                "width",
                                "100%"
                            );

                            setCss(
                                title.parentElement,
                                "text-align",
                                "center"
                            );
                        }
                    }
                }
            );

            return true;

        }catch(e){

            return false;
        }
    }

    /*
     * Apply immediately and repeatedly for a short window.
     * This is specifically to outlast the existing WebView
     * asynchronous Customer Profile layout passes.
     */
    apply();

    window[KEY].timer=setInterval(
        function(){

            apply();

            if(window[KEY].count>=32){

                if(window[KEY].timer){
                    clearInterval(
                        window[KEY].timer
                    );
                }
            }

        },
        250
    );

})();
""",
            null
        )
    }
}

/**
 * Completes a locale reload only when the page that finished is the one the reload was waiting
 * for. The caller passes the pending flag and the recorded document URL as plain values, and
 * passes the holders separately so this function can write to them. If the two URLs do not count
 * as the same document under isSameWebDocumentUrl, nothing is written. The reload then stays
 * pending, and a later page-finished event can complete it. For example, pending = true with a
 * matching URL clears both holders, while pending = true with a different URL leaves both as they
 * were.
 */
internal fun completeLocaleReloadIfCurrentDocument(
    localeReloadPending: Boolean,
    documentUrl: String?,
    view: WebView,
    documentUrlState: MutableState<String?>,
    localeReloadState: MutableState<Boolean>,
) {
    // Both conditions must hold. When localeReloadPending is false, isSameWebDocumentUrl is
    // not called at all because && short-circuits. documentUrl may be null here, and
    // view.url can also be null.
    if (localeReloadPending && isSameWebDocumentUrl(documentUrl, view.url)) {
        // Clears the recorded document URL, so that a stale URL left over from this reload cannot
        // satisfy the comparison on a later call.
        documentUrlState.value = null
        // Marks the locale reload as finished. Callers that read this holder afterwards see false,
        // so they stop treating later page loads as part of this reload.
        localeReloadState.value = false
    }
}
