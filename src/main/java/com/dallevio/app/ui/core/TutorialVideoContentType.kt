package com.dallevio.app.ui.core

/**
 * Content-type lookup by index; an out-of-range index throws instead of yielding null.
 */
internal class TutorialVideoContentType(
    private val items: List<MyShopTutorialVideo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items share no content type; the lookup only validates the index.
        items[index]
        return null
    }
}
