/*
 * Keeps the session cookie in a volatile field and writes every change through to SecureStore, so
 * get() can reload it after the field is empty.
 */
package com.callerix.ulnvault.data.store

object CookieJar {
    @Volatile private var cookie: String = ""

    fun set(value: String) {
        cookie = value
        SecureStore.putString("session_cookie", value)
    }

    fun get(): String {
        if (cookie.isNotEmpty()) return cookie
        val saved = SecureStore.getString("session_cookie")
        if (saved.isNotEmpty()) cookie = saved
        return saved
    }

    fun clear() {
        cookie = ""
        SecureStore.putString("session_cookie", "")
    }
}
