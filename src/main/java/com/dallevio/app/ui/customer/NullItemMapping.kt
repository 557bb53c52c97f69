/*
 * A mapping that ignores its item and always returns null.
 */
package com.dallevio.app.ui.customer

object NullItemMapping : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
