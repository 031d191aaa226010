/*
 * Defines navigation route patterns and builders that fill their braced placeholders with concrete
 * values. Each builder's output keeps the same segment layout as its pattern.
 */
package com.callerix.ulnvault.ui.navigation

/** 路由常量 + 带参路由的构造函数。 */
object Routes {
    const val LOGIN = "login"
    const val MAIN = "main"
    const val CHAT = "chat/{tenantId}/{sessionId}"

    /**
     * sessionId is a Long here, so chat("t1", 42) yields "chat/t1/42".
     */
    fun chat(tenantId: String, sessionId: Long) = "chat/$tenantId/$sessionId"


    const val ZCLAW_CHAT = "zclaw_chat/{instanceId}/{sessionId}"
    /**
     * Unlike chat, both values are strings, so zclawChat("i1", "s1") yields "zclaw_chat/i1/s1".
     */
    fun zclawChat(instanceId: String, sessionId: String) = "zclaw_chat/$instanceId/$sessionId"

    const val COMPLAINT = "complaint"

    const val TWO_FA = "two_fa"
    const val PROFILE_EDIT = "profile_edit"
    const val WALLET = "wallet"
    const val INVITE = "invite"

    const val OAUTH = "oauth/{provider}"
    fun oauth(provider: String) = "oauth/$provider"

    const val PHONE_BIND = "phone_bind"

    /** 合规文档查看：{doc} = agreement（用户协议）/ privacy（隐私政策）等。 */
    const val LEGAL_DOC = "legal/{doc}"
    fun legalDoc(doc: String) = "legal/$doc"
}
