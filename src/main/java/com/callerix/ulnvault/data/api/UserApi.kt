/*
 * Wraps the signed-in user's account endpoints on top of the shared ApiClient and holds no state
 * of its own. The first four methods build a request, run it and parse the JSON envelope
 * themselves: a boolean "success", a "message" and a typed "data" field, which become an
 * ApiResult. The remaining methods go through ApiClient's raw helpers and return a Triple of
 * success, the top-level "code" string, and a detail string. The change-phone calls form a chain:
 * a ticket from verifying the old phone must be passed into both new-phone calls.
 */
package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.data.CheckinResult
import com.callerix.ulnvault.data.CheckinStats
import com.callerix.ulnvault.data.UserSelf
import com.callerix.ulnvault.ui.i18n.L

import java.net.URLEncoder

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.RequestBody.Companion.toRequestBody

object UserApi {

    /**
     * Returns null for every kind of failure: a network error, a false success flag, or data that
     * is absent or cannot be decoded. Callers cannot tell these cases apart.
     */
    suspend fun getSelf(): UserSelf? {
        val path = "/api/user/self"
        val builder = ApiClient.newRequestBuilder(path)
        builder.get()
        val resp: ApiResult<UserSelf> = try {
            val response = ApiClient.execute(builder.build())
            // A missing body becomes an empty string. That string fails to parse below and falls
            // into the non-JSON branch.
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            // Invalid text, or JSON that is an array or a primitive, yields null here instead of
            // throwing.
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                // Without a JSON object only the HTTP status decides. For example, a 200 with an
                // HTML body gives success true with no data, while a 502 gives success false with
                // the message "HTTP 502".
                ApiResult(response.isSuccessful, if (response.isSuccessful) "" else "HTTP ${response.code}", null)
            } else {
                // The body's flag overrides the HTTP status only when its text is exactly "true"
                // or "false". Values such as "1" or "yes" fall back to the status. If "success" is
                // an object or array, jsonPrimitive throws and the catch below reports a failure.
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                // An absent field, a JSON null and a failed decode all leave data null. So success
                // can be true with no data, and this method then returns null.
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    runCatching { ApiClient.json.decodeFromJsonElement(UserSelf.serializer(), dataElement) }.getOrNull()
                } else {
                    null
                }
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            // Any exception from executing or reading fields becomes a failed result. It carries
            // the exception's message or, if there is none, a localized fallback.
            ApiResult(false, e.message ?: L("\u7f51\u7edc\u9519\u8bef"), null)
        }
        return if (resp.success) resp.data else null
    }

    /**
     * The month value is appended to the query exactly as given. Passing null requests the
     * endpoint with no query at all.
     */
    suspend fun getCheckinStatus(month: String? = null): CheckinStats? {
        val query = if (month != null) "?month=$month" else ""
        val path = "/api/user/checkin$query"
        val builder = ApiClient.newRequestBuilder(path)
        builder.get()
        val resp: ApiResult<CheckinStats> = try {
            val response = ApiClient.execute(builder.build())
            val text = response.body?.string() ?: ""
            // The path passed here includes the query string, if one was added.
            ApiClient.handle401(path, response.code)
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                ApiResult(response.isSuccessful, if (response.isSuccessful) "" else "HTTP ${response.code}", null)
            } else {
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    runCatching { ApiClient.json.decodeFromJsonElement(CheckinStats.serializer(), dataElement) }.getOrNull()
                } else {
                    null
                }
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            ApiResult(false, e.message ?: L("\u7f51\u7edc\u9519\u8bef"), null)
        }
        // Uses the same contract as getSelf: stats only when the call succeeded and the data
        // decoded, otherwise null.
        return if (resp.success) resp.data else null
    }

    /**
     * Unlike the getters, this returns the whole ApiResult, so callers can show the server's
     * message when the check-in is refused.
     */
    suspend fun doCheckin(): ApiResult<CheckinResult> {
        val path = "/api/user/checkin"
        val builder = ApiClient.newRequestBuilder(path)
        // Sends an empty JSON object when there is no body to serialize.
        builder.method("POST", (ApiClient.serializeBody(null) ?: "{}").toRequestBody(ApiClient.JSON_TYPE))
        val resp: ApiResult<CheckinResult> = try {
            val response = ApiClient.execute(builder.build())
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                ApiResult(response.isSuccessful, if (response.isSuccessful) "" else "HTTP ${response.code}", null)
            } else {
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    runCatching { ApiClient.json.decodeFromJsonElement(CheckinResult.serializer(), dataElement) }.getOrNull()
                } else {
                    null
                }
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            ApiResult(false, e.message ?: L("\u7f51\u7edc\u9519\u8bef"), null)
        }
        // Returned unfiltered: a failed check-in still carries its message, and possibly data.
        return resp
    }

    /**
     * Always returns a string. A failure and a successful call with null data both come back as an
     * empty string.
     */
    suspend fun getAffCode(): String {
        val path = "/api/user/aff"
        val builder = ApiClient.newRequestBuilder(path)
        builder.get()
        val resp: ApiResult<String> = try {
            val response = ApiClient.execute(builder.build())
            val text = response.body?.string() ?: ""
            ApiClient.handle401(path, response.code)
            val obj = runCatching { ApiClient.json.parseToJsonElement(text) as? JsonObject }.getOrNull()
            if (obj == null) {
                ApiResult(response.isSuccessful, if (response.isSuccessful) "" else "HTTP ${response.code}", null)
            } else {
                val success = obj["success"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull()
                    ?: response.isSuccessful
                val message = obj["message"]?.jsonPrimitive?.contentOrNull ?: ""
                val dataElement = obj["data"]
                val data = if (dataElement != null && dataElement !is JsonNull) {
                    // The data field must be a primitive, and a JSON number comes back as its
                    // text. An object or array makes jsonPrimitive throw inside runCatching, which
                    // turns it into null.
                    runCatching { dataElement.jsonPrimitive.contentOrNull ?: "" }.getOrNull()
                } else {
                    null
                }
                ApiResult(success, message, data)
            }
        } catch (e: Exception) {
            ApiResult(false, e.message ?: L("\u7f51\u7edc\u9519\u8bef"), null)
        }
        return if (resp.success) resp.data ?: "" else ""
    }

    // The code sits on the top-level body, the masked phone inside `data`.
    suspend fun sendDeleteAccountCode(): Triple<Boolean, String, String> {
        // Sends an empty map as the body. The code is read from the top level of the raw response,
        // while the masked phone comes from the data object.
        val body = ApiClient.postRaw("/api/user/self/delete-code", emptyMap())
        val code = (body.raw?.get("code") as? JsonPrimitive)?.contentOrNull.orEmpty()
        val maskedPhone = (body.data?.get("masked_phone") as? JsonPrimitive)?.contentOrNull.orEmpty()
        // The third slot holds the masked phone on success and the server message on failure. A
        // missing or non-primitive field becomes an empty string.
        return Triple(body.success, code, if (body.success) maskedPhone else body.message)
    }

    // The verification code goes in the query string.
    suspend fun deleteAccount(code: String): Triple<Boolean, String, String> {
        // The code is encoded as UTF-8 so that characters such as "&" or "+" cannot break or alter
        // the query.
        val encodedCode = URLEncoder.encode(code, "UTF-8")
        val body = ApiClient.deleteRaw("/api/user/self?code=$encodedCode")
        return Triple(body.success, (body.raw?.get("code") as? JsonPrimitive)?.contentOrNull.orEmpty(), body.message)
    }

    /**
     * Only non-null arguments are put into the body, so a field passed as null is not sent.
     * Calling with both null sends an empty map.
     */
    suspend fun updateProfile(displayName: String? = null, avatarUrl: String? = null): Triple<Boolean, String, String> {
        val body = mutableMapOf<String, String>().apply {
            displayName?.let { put("display_name", it) }
            avatarUrl?.let { put("avatar_url", it) }
        }
        val resp = ApiClient.putRaw("/api/user/self/profile", body)
        return Triple(resp.success, (resp.raw?.get("code") as? JsonPrimitive)?.contentOrNull.orEmpty(), resp.message)
    }

    // Change-phone flow: verifying the old phone yields a ticket that the
    // new-phone steps then use.
    suspend fun sendChangePhoneOldCode(): Triple<Boolean, String, String> {
        // Same result shape as sendDeleteAccountCode: the masked old phone on success, the message
        // on failure.
        val body = ApiClient.postRaw("/api/user/self/change-phone/send-old-code", emptyMap())
        val code = (body.raw?.get("code") as? JsonPrimitive)?.contentOrNull.orEmpty()
        val maskedPhone = (body.data?.get("masked_phone") as? JsonPrimitive)?.contentOrNull.orEmpty()
        return Triple(body.success, code, if (body.success) maskedPhone else body.message)
    }

    /**
     * On success the third slot carries the ticket needed by sendChangePhoneNewCode and
     * changePhone. On failure it carries the server message, so callers must check the first slot
     * before treating it as a ticket.
     */
    suspend fun verifyChangePhoneOldCode(code: String): Triple<Boolean, String, String> {
        val body = ApiClient.postRaw("/api/user/self/change-phone/verify-old", mapOf("code" to code))
        val resultCode = (body.raw?.get("code") as? JsonPrimitive)?.contentOrNull.orEmpty()
        val ticket = (body.data?.get("ticket") as? JsonPrimitive)?.contentOrNull.orEmpty()
        return Triple(body.success, resultCode, if (body.success) ticket else body.message)
    }

    /**
     * Needs the ticket from verifyChangePhoneOldCode. On success the third slot is the masked new
     * phone.
     */
    suspend fun sendChangePhoneNewCode(ticket: String, phone: String, countryCode: String): Triple<Boolean, String, String> {
        val body = ApiClient.postRaw(
            "/api/user/self/change-phone/send-new-code",
            mapOf("ticket" to ticket, "phone" to phone, "country_code" to countryCode),
        )
        val code = (body.raw?.get("code") as? JsonPrimitive)?.contentOrNull.orEmpty()
        val maskedPhone = (body.data?.get("masked_phone") as? JsonPrimitive)?.contentOrNull.orEmpty()
        return Triple(body.success, code, if (body.success) maskedPhone else body.message)
    }

    /**
     * Completes the change by sending the same ticket, the new phone and country code, and the
     * code sent to the new phone.
     */
    suspend fun changePhone(ticket: String, phone: String, countryCode: String, code: String): Triple<Boolean, String, String> {
        val body = ApiClient.postRaw(
            "/api/user/self/change-phone",
            mapOf("ticket" to ticket, "phone" to phone, "country_code" to countryCode, "code" to code),
        )
        return Triple(body.success, (body.raw?.get("code") as? JsonPrimitive)?.contentOrNull.orEmpty(), body.message)
    }

    /**
     * Sends an empty body. The masked phone returned on success shows where the code went.
     */
    suspend fun sendResetPasswordCode(): Triple<Boolean, String, String> {
        val body = ApiClient.postRaw("/api/user/self/reset-password/send-code", emptyMap())
        val code = (body.raw?.get("code") as? JsonPrimitive)?.contentOrNull.orEmpty()
        val maskedPhone = (body.data?.get("masked_phone") as? JsonPrimitive)?.contentOrNull.orEmpty()
        return Triple(body.success, code, if (body.success) maskedPhone else body.message)
    }

    /**
     * Pairs a code with the new password. The result keeps the top-level code and the server
     * message.
     */
    suspend fun resetPassword(code: String, newPassword: String): Triple<Boolean, String, String> {
        val body = ApiClient.postRaw(
            "/api/user/self/reset-password",
            mapOf("code" to code, "new_password" to newPassword),
        )
        return Triple(body.success, (body.raw?.get("code") as? JsonPrimitive)?.contentOrNull.orEmpty(), body.message)
    }

    // Sends a verification code to the given email address.
    suspend fun sendEmailVerifyCode(email: String): Triple<Boolean, String, String> {
        // The address is URL-encoded because it travels in the query string of a GET request.
        val encoded = URLEncoder.encode(email, "UTF-8")
        val body = ApiClient.getRaw("/api/verification?email=$encoded")
        // The second slot is always empty here, because no top-level code is read from this
        // response.
        return Triple(body.success, "", body.message)
    }

    suspend fun changeEmail(email: String, code: String): Triple<Boolean, String, String> {
        // Sends the email and code in one POST. As with sendEmailVerifyCode, the second slot is
        // always empty.
        val body = ApiClient.postRaw("/api/oauth/email/bind", mapOf("email" to email, "code" to code))
        return Triple(body.success, "", body.message)
    }
}
