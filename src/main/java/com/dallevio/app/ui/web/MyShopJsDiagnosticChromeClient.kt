/*
 * Watches console messages from a WebView. When a SyntaxError comes from a page whose path holds
 * both "/shops/" and "/customers", it writes one error log line and then runs an audit script in
 * syntaxDiagnosticWebView. The script compiles each classic inline script and each DOM attribute
 * that holds code, without running them, and returns JSON; the callback writes that JSON to the
 * log in numbered chunks. The only state is the Ref.ObjectRef passed in, which holds the last
 * logged signature and is read and overwritten here, so any other code holding the same Ref shares
 * that value. Every message is passed on, since the method returns false.
 */
package com.dallevio.app.ui.web

import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import kotlin.jvm.internal.Ref
import kotlin.math.min

// Logs syntax errors from shop customer pages once per signature and then dumps an inline script audit.
internal class MyShopJsDiagnosticChromeClient(
    private val lastSignature: Ref.ObjectRef<String>,
    private val syntaxDiagnosticWebView: WebView
) : WebChromeClient() {
    /**
     * Runs for every console message; messages that do not match leave the stored signature
     * untouched.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // ConsoleMessage getters come from Java and may yield null, so orEmpty gives the checks
        // below a non-null string.
        val message = consoleMessage.message().orEmpty()
        val sourceId = consoleMessage.sourceId().orEmpty()
        // The query-stripped source is kept only as the fallback below; with no '?',
        // substringBefore returns the whole id.
        val sourcePath = sourceId.substringBefore('?')
        val sourcePathname = runCatching { Uri.parse(sourceId).path.orEmpty() }
            .getOrDefault(sourcePath)
        // Both substrings must appear somewhere in the path, in any order: "/shops/3/customers/9"
        // passes, "/shops/3/orders" fails.
        val isCustomer = sourcePathname.contains("/shops/") && sourcePathname.contains("/customers")
        // Matches case-insensitively anywhere in the text, so "Uncaught SyntaxError: Unexpected
        // token ','" and "syntaxerror" both count.
        val isSyntax = message.contains("SyntaxError", ignoreCase = true)
        // Combines path, reported line and full message, e.g. "/shops/3/customers|42|Uncaught
        // SyntaxError: ...", so the same message on another line or page is a new signature.
        val signature = "$sourcePathname|${consoleMessage.lineNumber()}|$message"
        // Only the single last signature is remembered, so A, A logs once but A, B, A logs three
        // times.
        if (isCustomer && isSyntax && signature != lastSignature.element) {
            // Stored before the audit is queued, so a repeat that arrives while the audit is
            // pending is already skipped.
            lastSignature.element = signature
            // Writes one line per error: newlines become spaces and the message is cut to its
            // first 240 characters, while the signature above keeps the full text.
            Log.e(
                "MYSHOP_JS_DIAG_V1",
                "CONSOLE_SYNTAX_ERROR sourcePath=${sourcePathname} line=${consoleMessage.lineNumber()} message=${message.replace('\n', ' ').take(240)}"
            )
            syntaxDiagnosticWebView.post {
                // The second pass checks every element's attributes. Names on*, x-init, x-effect,
                // x-on: and @ compile as handler bodies with an event parameter. Names x-data,
                // x-show, x-if, x-model, x-modelable, x-text, x-html, x-bind and : compile as
                // return ( value \n); the newline keeps a trailing // comment in the value from
                // hiding the closing parenthesis. An href or src that starts with javascript:
                // compiles without that prefix, x-for is only counted, and blank values are
                // ignored. failureCount counts every failure, while the failures list keeps the
                // first 40.
                syntaxDiagnosticWebView.evaluateJavascript(
                    """
                                    (function() {
                                        try {
                                            var scripts = Array.prototype.slice.call(document.scripts || []);
                                            var compilerAvailable = true;
                                            var compilerError = "";
                                            try { new Function("return 1;"); }
                                            catch (probeError) {
                                                compilerAvailable = false;
                                                compilerError = String(probeError && probeError.message || probeError).slice(0, 120);
                                            }
                                            var results = scripts.map(function(s, index) {
                                                var text = s.textContent || "";
                                                var type = String(s.getAttribute("type") || "").split(";")[0].trim().toLowerCase();
                                                var rawSrc = String(s.getAttribute("src") || "");
                                                var src = "";
                                                if (rawSrc) {
                                                    try { src = new URL(rawSrc, location.href).pathname; }
                                                    catch (srcError) { src = "[external-script]"; }
                                                }
                                                var isClassic = !type || type === "text/javascript" || type === "application/javascript" || type === "application/ecmascript" || type === "text/ecmascript";
                                                var item = {
                                                    index: index,
                                                    id: String(s.id || ""),
                                                    type: type || "classic",
                                                    src: src,
                                                    chars: text.length,
                                                    lines: text.split(/\r\n|\r|\n/).length,
                                                    syntax: "SKIP",
                                                    error: "",
                                                    candidates: []
                                                };
                                                if (rawSrc || !isClassic) return item;
                                                if (!compilerAvailable) {
                                                    item.syntax = "SKIP_COMPILER_UNAVAILABLE";
                                                    return item;
                                                }
                                                try {
                                                    new Function(text);
                                                    item.syntax = "PASS";
                                                } catch (e) {
                                                    item.syntax = "FAIL";
                                                    item.error = String(e && e.name || "Error") + ": " + String(e && e.message || e).slice(0, 140);
                                                    var lines = text.split(/\r\n|\r|\n/);
                                                    var checks = [/,\s*,/, /,\s*\)/, /(?:=|:)\s*,/];
                                                    for (var n = 0; n < lines.length && item.candidates.length < 8; n++) {
                                                        for (var c = 0; c < checks.length; c++) {
                                                            var hit = checks[c].exec(lines[n]);
                                                            if (hit) {
                                                                item.candidates.push({line: n + 1, column: hit.index + 1, pattern: c + 1});
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                return item;
                                            });
                                            var domExpressionCheckedV2 = 0;
                                            var domExpressionFailureCountV2 = 0;
                                            var domExpressionFailuresV2 = [];
                                            var alpineForSkippedV2 = 0;
                                            var domElementsV2 = Array.prototype.slice.call(document.querySelectorAll('*'));
                                            domElementsV2.forEach(function(el, elementIndex) {
                                                var attrs = Array.prototype.slice.call(el.attributes || []);
                                                attrs.forEach(function(attr) {
                                                    var name = String(attr.name || '').toLowerCase();
                                                    var value = String(attr.value || '');
                                                    var mode = '';
                                                    if (/^on[a-z][a-z0-9_-]*$/.test(name)) {
                                                        mode = 'handler';
                                                    } else if (name === 'x-data') {
                                                        mode = 'expression';
                                                    } else if (name === 'x-init' || name === 'x-effect' || /^x-on:/.test(name) || name.charAt(0) === '@') {
                                                        mode = 'handler';
                                                    } else if (name === 'x-for') {
                                                        alpineForSkippedV2++;
                                                        return;
                                                    } else if (
                                                        name === 'x-show' || name === 'x-if' || name === 'x-model' ||
                                                        name === 'x-modelable' || name === 'x-text' || name === 'x-html' ||
                                                        /^x-bind(?::|$)/.test(name) || /^:/.test(name)
                                                    ) {
                                                        mode = 'expression';
                                                    } else if ((name === 'href' || name === 'src') && /^\s*javascript:/i.test(value)) {
                                                        mode = 'javascript-url';
                                                    }
                                                    if (!mode || !value.trim()) return;
                                                    var code = mode === 'javascript-url' ? value.replace(/^\s*javascript:/i, '') : value;
                                                    try {
                                                        if (mode === 'handler' || mode === 'javascript-url') {
                                                            new Function('event', code);
                                                        } else {
                                                            new Function('return (' + code + '\n);');
                                                        }
                                                        domExpressionCheckedV2++;
                                                    } catch (e) {
                                                        domExpressionFailureCountV2++;
                                                        if (domExpressionFailuresV2.length < 40) {
                                                            domExpressionFailuresV2.push({
                                                                elementIndex: elementIndex,
                                                                tag: String(el.tagName || '').toLowerCase(),
                                                                id: String(el.id || '').slice(0, 80),
                                                                className: String(el.className && typeof el.className === 'string' ? el.className : '').replace(/\s+/g, ' ').slice(0, 100),
                                                                attribute: name.slice(0, 80),
                                                                mode: mode,
                                                                chars: value.length,
                                                                error: String(e && e.name || 'Error') + ': ' + String(e && e.message || e).slice(0, 120)
                                                            });
                                                        }
                                                    }
                                                });
                                            });
                                            // Marker: MYSHOP_DOM_EXPR_DIAG_V2
                                            return JSON.stringify({
                                                urlPath: location.pathname,
                                                scriptCount: scripts.length,
domExpressionAuditV2: {
                                                    checked: domExpressionCheckedV2,
                                                    failureCount: domExpressionFailureCountV2,
                                                    skippedAlpineForCount: alpineForSkippedV2,
                                                    failures: domExpressionFailuresV2
                                                },
                                                compilerAvailable: compilerAvailable,
                                                compilerError: compilerError,
                                                failedInlineScripts: results.filter(function(x) { return x.syntax === "FAIL"; }).slice(0, 20),
                                                scriptInventory: results.map(function(x) {
                                                    return {index:x.index, id:x.id, type:x.type, src:x.src, chars:x.chars, lines:x.lines, syntax:x.syntax};
                                                }).slice(0, 80)
                                            });
                                        } catch (e) {
                                            return JSON.stringify({urlPath: location.pathname, auditFailure: String(e).slice(0, 200)});
                                        }
                                    })();
                                """.trimIndent()
                ) { result: String? ->
                    val audit = result.orEmpty()
                    // The JSON holds at most 20 failed inline scripts and an inventory of at most
                    // 80 entries without errors or candidates; if anything in the audit throws,
                    // only urlPath and auditFailure are returned. evaluateJavascript hands the
                    // result back JSON-encoded, so the logged text is the quoted, escaped form of
                    // that JSON string.
                    if (audit.isBlank()) {
                        // Reached when the callback delivers null, an empty string or only
                        // whitespace.
                        Log.e("MYSHOP_JS_DIAG_V1", "INLINE_AUDIT_EMPTY")
                    } else {
                        // Log output is split into chunks so long audits are not truncated.
                        val chunkSize = 2200
                        // Ceiling division: a 5000-character audit gives (5000 + 2199) / 2200 = 3
                        // chunks, covering 0-2200, 2200-4400 and 4400-5000; an audit of exactly
                        // 2200 characters gives 1.
                        val total = (audit.length + chunkSize - 1) / chunkSize
                        for (chunkIndex in 0 until total) {
                            val start = chunkIndex * chunkSize
                            // min trims the last chunk to the end of the audit so substring never
                            // runs past its length.
                            val end = min(start + chunkSize, audit.length)
                            // Each part is tagged k/total, such as 2/3, so the pieces can be put
                            // back in order from the log.
                            Log.e(
                                "MYSHOP_JS_DIAG_V1",
                                "INLINE_SCRIPT_AUDIT_CHUNK ${chunkIndex + 1}/$total ${audit.substring(start, end)}"
                            )
                        }
                    }
                }
            }
        }
        // Returning false hands every message, including logged ones, to the default
        // WebChromeClient handling as well.
        return false
    }
}
