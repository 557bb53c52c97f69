package com.dallevio.app

/** نوع محتوای پیش‌فرض برای آیتم‌های لیست: همیشه null برمی‌گرداند. */
object DefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type, whatever its value.
     */
    override fun invoke(item: Any?): Any? = null
}
