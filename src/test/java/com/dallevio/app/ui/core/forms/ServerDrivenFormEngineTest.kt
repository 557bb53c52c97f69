/*
 * Tests the server-driven form engine. JSON contracts are parsed by toServerDrivenFormContract
 * (native shape) or ServerDrivenWebContractParser (web shape) into a contract. The contract's
 * visible_when conditions decide which fields show and which sub-form is active.
 * ServerDrivenNativeForm renders the contract in Compose under Robolectric and passes a JSONObject
 * payload to onSubmit. The tests cover condition evaluation, active-form choice, the submit
 * payload including a billing code picked under a plan option, and how each parser maps its keys
 * onto the same contract fields.
 */
package com.dallevio.app.ui.core.forms

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ServerDrivenFormEngineTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun conditionsHideAndShowFields_theActiveFormIsTheFirstWhoseConditionsMatch() {
        val contract = JSONObject(
            """{"id":"c","title":"T","fields":[
                {"key":"license","label":"L","visible_when":[{"field":"kind","equals":"wholesale"}]},
                {"key":"branch","label":"B","visible_when":[{"field":"kind","not_equals":"retail"}]},
                {"key":"note","label":"N","visible_when":[{"field":"kind","one_of":["retail","online"]}]},
                {"key":"vat_no","label":"V","visible_when":[{"field":"vat","truthy":true}]}],
              "forms":[
                {"index":0,"visible_when":[{"field":"mode","equals":"edit"}],"fields":[{"id":"edit_field","label":"E"},{"id":"shop_id","label":"S","disabled":true}]},
                {"index":1,"fields":[{"id":"new_field","label":"F"}]},
                {"index":2,"fields":[{"id":"never","label":"X"}]}]}"""
        ).toServerDrivenFormContract()
        // Dropping forms tests the top-level fields' own conditions; with forms present, the
        // active form's fields are what render.
        val fieldsOnly = contract.copy(forms = emptyList())
        // Lists which of the four conditioned fields the given values make visible, keeping their
        // declared order.
        fun visible(values: Map<String, String>) =
            listOf("license", "branch", "note", "vat_no").filter { fieldsOnly.fieldVisibility(it, values) == true }

        // With no values, only branch shows: a missing "kind" counts as not equal to "retail",
        // while equals, one_of and truthy all fail on a missing field.
        assertEquals(listOf("branch"), visible(emptyMap()))
        // "No" is not truthy, so vat_no stays hidden. "wholesale" matches license's equals and,
        // not being "retail", also passes branch.
        assertEquals(listOf("license", "branch"), visible(mapOf("kind" to "wholesale", "vat" to "No")))
        // "1" counts as truthy. "retail" is in note's one_of list and fails branch's not_equals.
        assertEquals(listOf("note", "vat_no"), visible(mapOf("kind" to "retail", "vat" to "1")))

        // Form 0 needs mode=edit, so with no values form 1, which has no conditions, is the first
        // match. Form 2 can't win while form 1 matches everything.
        assertEquals(1, contract.activeForm(emptyMap())?.index)
        assertEquals(listOf("new_field"), contract.renderFields(emptyMap()).map { it.key })
        // Web-shaped form fields use "id", which surfaces as each rendered field's key.
        assertEquals(listOf("edit_field", "shop_id"), contract.renderFields(mapOf("mode" to "edit")).map { it.key })
        // A field marked disabled in the active form is still visible but not enabled.
        assertEquals(listOf(true, false), listOf(contract.fieldVisibility("shop_id", mapOf("mode" to "edit")), contract.fieldEnabled("shop_id", mapOf("mode" to "edit"))))
    }

    @Test
    @Config(qualifiers = "h1200dp")
    fun theSubmitPayloadCarriesTheVisibleValuesAndTheChosenBillingCode() {
        val contract = JSONObject(
            """{"id":"shop","title":"Create Shop","fields":[
                {"key":"shop_name","type":"text","label":"Shop name","required":true},
                {"key":"plan_code","type":"radio","label":"Plan","options":[
                  {"value":"FREE","label":"Free","price":0},
                  {"value":"BASIC","label":"Basic","billing_options":[
                    {"code":"30_days","label":"30 Days","duration_days":30,"price":300},
                    {"code":"12_months","label":"12 Months","duration_days":365,"price":3000}]}]},
                {"key":"referral","type":"text","label":"Referral","visible_when":[{"field":"plan_code","equals":"BASIC"}]}]}"""
        ).toServerDrivenFormContract()
        // Set only by onSubmit; if Submit never fires it stays null and the !! below fails the
        // test.
        var payload: JSONObject? = null
        compose.setContent {
            ServerDrivenNativeForm(contract, loading = false, submitting = false, error = null, languageBangla = false, onSubmit = { payload = it })
        }

        // Referral is hidden until plan_code equals BASIC.
        compose.onNodeWithText("Referral").assertDoesNotExist()
        // A required field's label is shown with " *", so the node is found under "Shop name *".
        compose.onNodeWithText("Shop name *").performTextInput("Rahim Store")
        compose.onNodeWithText("Basic").performClick()
        // Picking Basic offers its billing options. The chosen one is sent as billing_code, a key
        // that no field declares.
        compose.onNodeWithText("12 Months").performClick()
        // Typing here works only because choosing BASIC made Referral visible.
        compose.onNodeWithText("Referral").performTextInput("R7")
        compose.onNodeWithText("Submit").performClick()

        val sent = payload!!
        assertEquals("Rahim Store", sent.getString("shop_name"))
        assertEquals("BASIC", sent.getString("plan_code"))
        // The payload carries the option's code, not its label.
        assertEquals("12_months", sent.getString("billing_code"))
        assertEquals("R7", sent.getString("referral"))
    }

    @Test
    fun bothParsersReadTheirContractShapes() {
        // Native shape: top-level version, submit_label and notice; options with features and
        // billing_options; actions with action_template.
        val native = JSONObject(
            """{"id":"n","version":"2","title":"Native","submit_label":"Save","notice":"Read me",
              "fields":[{"key":"plan_code","type":"radio","label":"Plan","max_length":5,"options":[{"value":"BASIC","label":"Basic",
                "features":[{"key":"shops","label":"Shops","value":"1","enabled":true},{"key":"sms","label":"SMS"}],
                "billing_options":[{"code":"30_days","label":"30 Days","duration_days":30}]}]}],
              "actions":[{"text":"Go","type":"submit","action_template":"/api/v1/go"}]}"""
        ).toServerDrivenFormContract()
        val plan = native.fields.single().options.single()
        assertEquals(listOf("2", "Native", "Save", "Read me"), listOf(native.version, native.title, native.submitLabel, native.notice))
        assertEquals(5, native.fields.single().maxLength)
        // A feature with no value is given "Not included"; the one with a value keeps it.
        assertEquals(listOf("1", "Not included"), plan.features.map { it.value })
        // A billing option with no price parses with a null price.
        assertEquals(ServerDrivenPlanBillingPrice("30_days", "30 Days", 30, null), plan.billingOptions.single())
        // action_template becomes the action's endpoint.
        assertEquals("/api/v1/go", native.actions.single().endpoint)

        // Web shape: title and subtitle sit under page, fields use id and maxlength, and style
        // tokens come in two groups.
        val webJson = JSONObject(
            """{"id":"w","page":{"title":"Web","subtitle":"Sub"},"actions":[{"text":"Send","type":"submit"}],
              "fields":[{"id":"phone","type":"phone","label":"Phone","maxlength":11,"disabled":true}],
              "tokens":{"utility_classes":["bg-teal-600","rounded-2xl"],"semantic":{"primary":"bg-red-600"}}}"""
        )
        val web = ServerDrivenWebContractParser.toNativeFormContract(webJson)
        val phone = web.fields.single()
        // The page subtitle becomes the notice, and the submit action's text becomes the submit
        // label.
        assertEquals(listOf("Web", "Sub", "Send"), listOf(web.title, web.notice, web.submitLabel))
        // id maps to key, the phone type to "tel", maxlength to maxLength, and disabled to
        // enabled=false, while visible stays true.
        assertEquals(listOf("phone", "tel", "11", "true", "false"), listOf(phone.key, phone.type, "${phone.maxLength}", "${phone.visible}", "${phone.enabled}"))
        // The web shape carries no version, so it stays null.
        assertNull(web.version)
        // The utility classes and the semantic token values are merged into one set.
        assertEquals(setOf("bg-teal-600", "rounded-2xl", "bg-red-600"), ServerDrivenWebContractParser.styleTokens(webJson))
    }
}
