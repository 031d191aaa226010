/*
 * A function object that maps every item to null, whatever its type.
 */
package com.callerix.ulnvault.ui.screens

private object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
