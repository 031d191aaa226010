/*
 * Supplies a content-type function that ignores its item and matches ItemContentTypeAt's parameter
 * type.
 */
package com.callerix.ulnvault.ui.screens

/** 列表项的默认内容类型：始终为 null */
object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
