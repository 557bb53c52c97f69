package com.dallevio.app

/** کلید آیتم را با اندیس داده‌شده از لیست آیتم‌ها می‌سازد. */
class ItemKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * index must be a Number inside items' bounds, or the cast or lookup throws.
     */
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}
