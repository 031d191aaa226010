/*
 * Declares the native engine's JNI entry points together with a flag for whether the library
 * loaded. Callers must check isAvailable before any external function, because calling one without
 * the library throws UnsatisfiedLinkError.
 */
package com.callerix.ulnvault.zclaw

/**
 * JNI bridge to the native UlnClaw engine (libzclaw.so). This project does not hold that library:
 * [isAvailable] is true only when it loads, and where it does not (as here), ZClawNativeApi reports
 * the engine unavailable and every run takes the Kotlin engine (ZClawApi.runAgentLoop + ZClawTools).
 */
object ZClawNative {
    /**
     * The load is attempted once, on first access to the object; runCatching turns a load failure
     * into false instead of an error.
     */
    private val loaded: Boolean = runCatching { System.loadLibrary("zclaw") }.isSuccess

    fun isAvailable(): Boolean = loaded

    external fun version(): String
    external fun init(apiUrl: String, apiKey: String, model: String, workspaceDir: String): Boolean
    external fun setSession(sessionId: String)
    external fun chat(message: String): Int
    external fun pollChunks(): String
    external fun isRunning(): Boolean
    external fun cancel()
    external fun networkProbe(apiUrl: String, apiKey: String): String
}
