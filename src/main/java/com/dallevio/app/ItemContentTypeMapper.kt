package com.dallevio.app

/** نوع محتوای آیتم را با اندیس داده‌شده از لیست آیتم‌ها می‌سازد. */
class ItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {
    /**
     * A non-Number or out-of-range index throws before contentType is called.
     */
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
