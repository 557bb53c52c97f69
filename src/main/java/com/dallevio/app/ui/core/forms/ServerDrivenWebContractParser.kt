/*
 * Converts a server's JSON form contract into the native form model. toNativeFormContract reads
 * the top-level page, fields, actions, variants and forms, and hands each array to a private
 * parser that skips non-object entries and swaps blank strings for fallbacks or null. Field lists
 * come from the top-level "fields" array, or else from the first entry of "forms". styleTokens
 * works apart from that path and gathers style strings from the token sections. The object keeps
 * no state, so its methods can be called in any order.
 */
package com.dallevio.app.ui.core.forms

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object ServerDrivenWebContractParser {
    fun toNativeFormContract(contract: JSONObject): ServerDrivenFormContract {
        val page = contract.optJSONObject("page")
        val actionsJson = contract.optJSONArray("actions")
        // Fallback chain: the top-level "fields" first, then the first form's "fields", then an
        // empty array, so parseFieldArray never receives null here.
        val fieldsJson = contract.optJSONArray("fields")
            ?: contract.optJSONArray("forms")?.optJSONObject(0)?.optJSONArray("fields")
            ?: JSONArray()

        val submitFromActions = actionsJson?.optJSONObject(0)?.optString("text").orEmpty()
        // Precedence example: if "submit_label" is blank and the first action's text is "Send",
        // the label is "Send"; if both are blank, it is "Submit".
        val resolvedSubmit = contract.optString("submit_label")
            .ifBlank { submitFromActions }
            .ifBlank { "Submit" }

        // The title and notice take the page values first and fall back to the top-level "title"
        // and "notice"; a blank notice ends as null.
        return ServerDrivenFormContract(
            id = contract.optString("id"),
            version = contract.optString("version").ifBlank { null },
            title = page?.optString("title").orEmpty().ifBlank { contract.optString("title") },
            notice = page?.optString("subtitle")?.ifBlank { null }
                ?: contract.optString("notice").ifBlank { null },
            submitLabel = resolvedSubmit,
            fields = parseFieldArray(fieldsJson).ifEmpty {
                // This runs only when the first pass yields no fields, for example when "fields"
                // holds only non-object entries. It parses "forms" again and takes the first
                // definition's fields.
                parseFormDefinitions(contract.optJSONArray("forms")).firstOrNull()?.fields.orEmpty()
            },
            variants = parseVariants(contract.optJSONArray("variants")),
            actions = parseActionArray(contract.optJSONArray("actions")),
            forms = parseFormDefinitions(contract.optJSONArray("forms")),
        )
    }

    /**
     * Each object entry becomes one field. The key falls back to "id", and numeric limits stay
     * null when their key is absent, not 0. The enabled flag is the negation of "disabled".
     * Arguments are passed by position, so they must keep the ServerDrivenFormField constructor
     * order.
     */
    fun parseFieldArray(array: JSONArray?): List<ServerDrivenFormField> {
        if (array == null) return emptyList()
        val list = mutableListOf<ServerDrivenFormField>()
        for (index in 0 until array.length()) {
            // Non-object entries are skipped, so an output position can differ from its input
            // position.
            val item = array.optJSONObject(index) ?: continue
            list.add(
                ServerDrivenFormField(
                    item.optString("key").ifBlank { item.optString("id") },
                    normalizeType(item.optString("type")),
                    item.optString("label"),
                    item.optBoolean("required", false),
                    item.optString("placeholder"),
                    if (item.has("maxlength")) item.optInt("maxlength") else null,
                    if (item.has("min")) item.optDouble("min") else null,
                    if (item.has("max")) item.optDouble("max") else null,
                    parseOptions(item.optJSONArray("options")),
                    true,
                    !item.optBoolean("disabled", false),
                    null,
                    item.optString("variant").ifBlank { null },
                    item.optString("state_key").ifBlank { null },
                    parseConditions(item.optJSONArray("visible_when")),
                    parseConditions(item.optJSONArray("enabled_when")),
                ),
            )
        }
        return list
    }

    /**
     * Collects the non-blank utility class strings and the values (not the names) of six semantic
     * keys into one set. For example, semantic {"primary":"indigo"} adds "indigo". Repeated values
     * collapse into one entry.
     */
    fun styleTokens(contract: JSONObject): Set<String> {
        val tokens = mutableSetOf<String>()
        val tokenRoot = contract.optJSONObject("tokens")
        val utilityArray = tokenRoot?.optJSONArray("utility_classes")
        if (utilityArray != null) {
            for (index in 0 until utilityArray.length()) {
                utilityArray.optString(index)?.takeIf { it.isNotBlank() }?.let(tokens::add)
            }
        }

        // "tokens.semantic" is preferred, and "visual.semantic" is used only when the first is
        // missing.
        val semantic = tokenRoot?.optJSONObject("semantic")
            ?: contract.optJSONObject("visual")?.optJSONObject("semantic")
        val semanticKeys = listOf("primary", "surface", "text", "muted", "radius", "shadow")
        if (semantic != null) {
            semanticKeys.forEach { key ->
                semantic.optString(key)?.takeIf { it.isNotBlank() }?.let(tokens::add)
            }
        }
        return tokens
    }

    /**
     * The id is trimmed, and an entry whose id is blank after trimming is dropped; a blank label
     * becomes null.
     */
    private fun parseVariants(array: JSONArray?): List<ServerDrivenFormVariant> {
        if (array == null) return emptyList()
        val out = mutableListOf<ServerDrivenFormVariant>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optString("id").trim()
            if (id.isBlank()) continue
            out.add(ServerDrivenFormVariant(id = id, label = item.optString("label").ifBlank { null }))
        }
        return out
    }

    /**
     * The endpoint comes from "action_template", or from "href_template" when that is blank. The
     * tag falls back to "button" only when its key is missing.
     */
    private fun parseActionArray(array: JSONArray?): List<ServerDrivenFormAction> {
        if (array == null) return emptyList()
        val out = mutableListOf<ServerDrivenFormAction>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            out.add(
                ServerDrivenFormAction(
                    id = item.optString("id").ifBlank { null },
                    tag = item.optString("tag", "button"),
                    text = item.optString("text"),
                    type = item.optString("type"),
                    method = item.optString("method"),
                    endpoint = item.optString("action_template").ifBlank {
                        item.optString("href_template")
                    },
                    variant = item.optString("variant").ifBlank { null },
                    stateKey = item.optString("state_key").ifBlank { null },
                    visibleWhen = parseConditions(item.optJSONArray("visible_when")),
                    enabledWhen = parseConditions(item.optJSONArray("enabled_when")),
                    disabled = item.optBoolean("disabled", false),
                ),
            )
        }
        return out
    }

    /**
     * Each definition reuses the field and action parsers for its nested arrays. The index
     * defaults to the entry's array position, and the method defaults to "get" when its key is
     * absent.
     */
    private fun parseFormDefinitions(array: JSONArray?): List<ServerDrivenFormDefinition> {
        if (array == null) return emptyList()
        val out = mutableListOf<ServerDrivenFormDefinition>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            out.add(
                ServerDrivenFormDefinition(
                    index = item.optInt("index", index),
                    method = item.optString("method", "get"),
                    actionTemplate = item.optString("action_template"),
                    variant = item.optString("variant").ifBlank { null },
                    stateKey = item.optString("state_key").ifBlank { null },
                    visibleWhen = parseConditions(item.optJSONArray("visible_when")),
                    enabledWhen = parseConditions(item.optJSONArray("enabled_when")),
                    fields = parseFieldArray(item.optJSONArray("fields")),
                    actions = parseActionArray(item.optJSONArray("actions")),
                ),
            )
        }
        return out
    }

    private fun parseOptions(array: JSONArray?): List<ServerDrivenFormOption> {
        if (array == null) return emptyList()
        val out = mutableListOf<ServerDrivenFormOption>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            out.add(
                ServerDrivenFormOption(
                    item.optString("value"),
                    item.optString("label"),
                    null,
                ),
            )
        }
        return out
    }

    /**
     * "equals" and "not_equals" stay null only when their keys are absent, so an empty-string
     * comparison stays distinct from no comparison. "truthy" is null when it is absent or JSON
     * null. "one_of" entries are kept even when blank.
     */
    private fun parseConditions(array: JSONArray?): List<ServerDrivenFormCondition> {
        if (array == null) return emptyList()
        val out = mutableListOf<ServerDrivenFormCondition>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val oneOf = mutableListOf<String>()
            val oneOfArray = item.optJSONArray("one_of")
            if (oneOfArray != null) {
                for (entryIndex in 0 until oneOfArray.length()) {
                    oneOf.add(oneOfArray.optString(entryIndex))
                }
            }
            out.add(
                ServerDrivenFormCondition(
                    field = item.optString("field"),
                    equals = if (item.has("equals")) item.optString("equals") else null,
                    notEquals = if (item.has("not_equals")) item.optString("not_equals") else null,
                    oneOf = oneOf,
                    truthy = if (item.has("truthy") && !item.isNull("truthy")) item.optBoolean("truthy") else null,
                ),
            )
        }
        return out
    }

    /**
     * Matches without regard to case, using Locale.ROOT so the device locale can't change how the
     * text is lowercased. For example, "Range" becomes "number", "phone" becomes "tel" and
     * "datetime-local" becomes "date", while unknown or empty types such as "email" become "text".
     */
    private fun normalizeType(type: String): String {
        return when (type.lowercase(Locale.ROOT)) {
            "number", "range" -> "number"
            "tel", "phone" -> "tel"
            "date", "datetime-local" -> "date"
            "textarea" -> "textarea"
            "select" -> "select"
            "radio" -> "radio"
            "checkbox" -> "checkbox"
            else -> "text"
        }
    }
}
