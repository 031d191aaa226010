/*
 * Mutable records held in memory and changed in place by the route handlers, plus random and TOTP
 * helpers that share one SecureRandom. totp gathers five bits per base32 character into key bytes
 * and truncates an HMAC-SHA1 of the 30-second step count to six digits. checkSecondFactor also
 * accepts the steps either side of now, or else removes a matching backup code.
 */
package com.callerix.ulnvault.stub

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** An account of the stand-in server. */
class User(val id: Int, var username: String, var password: String, var phone: String = "", var countryCode: String = "CN") {
    var email = ""
    var displayName = ""
    var quota = 500_000L
    var usedQuota = 0L
    var requestCount = 0L
    var avatarUrl = ""
    val affCode = randomToken(6)
    var affCount = 0
    var affQuota = 0L
    var affHistoryQuota = 0L
    /** the day of the last check-in (ISO date) */
    var checkinDate = ""
    /** a secret from 2FA setup, waiting for its first code */
    var pendingTotpSecret = ""
    /** the active subscription's plan, with its end (epoch seconds) */
    var subscriptionPlan: Plan? = null
    var subscriptionEnd = 0L
    /** Base32 TOTP secret; two-factor login is on when [twoFAEnabled]. */
    var totpSecret = ""
    var twoFAEnabled = false
    val backupCodes = mutableListOf<String>()
    /** tenant ids of the account's cloud agent instances */
    val tenants = mutableListOf<String>()
}

/** A subscription plan; [limit] purchases per account (0: no limit). */
class Plan(val id: Int, val title: String, val titleEn: String, val price: Double, val days: Int, val points: Long,
           val limit: Int, val resetPeriod: String)

/** A payment order: a top-up ([planId] null) or a plan purchase; the stand-in has no payment service, so it stays unpaid. */
class Order(val tradeNo: String, val owner: User, val amount: Long, val money: Double, val method: String, val planId: Int?) {
    var status = "pending"
    val createTime = System.currentTimeMillis() / 1000
}

/** A complaint ticket. */
class Ticket(val id: Int, val owner: User, val type: String, val content: String) {
    var status = "pending"
    val createdAt = System.currentTimeMillis() / 1000
}

/** A cloud chat session of [owner]'s instance [tenant]; messages are (role, content). */
class CloudSession(val id: Long, val owner: User, val tenant: String, var title: String, val model: String) {
    val messages = mutableListOf<Pair<String, String>>()
    var updatedAt = System.currentTimeMillis()
}

/** An API key of [owner]'s; [status] 1 is enabled, 2 disabled. */
class ApiKey(val id: Int, val owner: User, val name: String, val key: String) {
    var status = 1
    var usedQuota = 0L
    val createdTime = System.currentTimeMillis() / 1000
}

private val random = SecureRandom()
fun randomDigits(n: Int) = (1..n).joinToString("") { random.nextInt(10).toString() }
fun randomToken(n: Int = 32) = (1..n).joinToString("") { "abcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(36)].toString() }

private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

fun newTotpSecret(): String = (1..32).joinToString("") { BASE32[random.nextInt(32)].toString() }

/** RFC 6238 TOTP (HMAC-SHA1, 30 s steps, 6 digits) of a base32 [secret] at [timeSec]. */
fun totp(secret: String, timeSec: Long = System.currentTimeMillis() / 1000): String {
    var bits = 0; var value = 0
    val key = mutableListOf<Byte>()
    for (c in secret.uppercase().filter { it in BASE32 }) {
        value = (value shl 5) or BASE32.indexOf(c); bits += 5
        if (bits >= 8) { key += (value shr (bits - 8) and 0xff).toByte(); bits -= 8 }
    }
    val counter = ByteArray(8) { i -> (timeSec / 30 shr (56 - 8 * i) and 0xff).toByte() }
    val h = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }.doFinal(counter)
    val o = h.last().toInt() and 0x0f
    val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
        ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
    return (n % 1_000_000).toString().padStart(6, '0')
}

/** A right TOTP code (one step of clock drift either way) or an unused backup code, which is then spent. */
fun User.checkSecondFactor(code: String): Boolean {
    val now = System.currentTimeMillis() / 1000
    if (code.length == 6 && (-1..1).any { totp(totpSecret, now + it * 30) == code }) return true
    return backupCodes.remove(code)
}
