/*
 * Turns an (index, video) key function into an index-only key lambda for lazy lists.
 */
package com.dallevio.app.ui.core

internal class TutorialVideoItemKey(
    private val key: (Int, MyShopTutorialVideo) -> Any,
    private val items: List<MyShopTutorialVideo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
