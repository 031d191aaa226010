package com.callerix.ulnvault.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Stand-in for Ulnvault's API server (../shared/API.md), which can't be had here: a small working
 * replacement with in-memory state that checks what it is sent, keeps what it is given and answers
 * from that. Codes it "sends" (SMS, email) are kept and printed. Not the real backend.
 *
 * `mvn -q test-compile exec:java -Dexec.args=PORT` runs it alone; tests call [StubServer] (port 0: any free port).
 */
class StubServer(port: Int = 0) {
    /** Switches of GET /api/status. */
    var githubOauth = true
    var huaweiOauth = true
    var emailVerification = false

    val users = mutableListOf<User>()
    /** access token -> account */
    val tokens = mutableMapOf<String, User>()
    /** `session` cookie of a password login waiting for its second factor -> account */
    private val pending2FA = mutableMapOf<String, User>()
    /** "ISO:phone" -> the SMS code last sent there; email -> the email code last sent there */
    val smsCodes = mutableMapOf<String, String>()
    val emailCodes = mutableMapOf<String, String>()
    private val oauthStates = mutableSetOf<String>()
    val cloudSessions = mutableListOf<CloudSession>()
    val plans = mutableListOf(
        Plan(1, "基础月卡", "Basic Monthly", 19.9, 30, 5_000_000, 0, "monthly"),
        Plan(2, "尝鲜周卡", "Trial Weekly", 4.9, 7, 1_000_000, 1, "never"),
    )
    /** plan purchases: (account, plan id) */
    val purchases = mutableListOf<Pair<User, Int>>()
    val tickets = mutableListOf<Ticket>()
    val orders = mutableListOf<Order>()
    /** redeem codes -> quota; a used code is removed */
    val redeemCodes = mutableMapOf<String, Long>()
    /** in-app products (Google Play), and the purchase tokens Play confirmed as paid: only a test adds one */
    val iapProducts = listOf(Triple("points_s", "尝鲜点数", 500_000L), Triple("points_m", "标准算力包", 2_500_000L))
    val paidPurchaseTokens = mutableSetOf<String>()
    /** price of one unit of top-up amount, in CNY */
    val pricePerUnit = 7.2
    /** the code sent for deleting an account */
    val deleteCodes = mutableMapOf<User, String>()
    /** change-phone tickets (from verifying the old phone) -> account */
    private val phoneTickets = mutableMapOf<String, User>()
    /** the stand-in's check-in reward range */
    val checkinRange = 10_000L..50_000L
    /** the models the stand-in model serves */
    val models = listOf("deepseek/deepseek-chat", "qwen/qwen-max", "openai/gpt-4o-mini")
    /** published share pages: token -> (title, content) */
    val shares = mutableMapOf<String, Pair<String, String>>()
    /** API keys, each of one account */
    val keys = mutableListOf<ApiKey>()

    private val routes = mutableListOf<Pair<Regex, (Call) -> Reply>>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** [spec] is "METHOD /path", where {} stands for one path segment (handed on in [Call.params]);
     *  the first route that matches answers. */
    fun route(spec: String, handler: (Call) -> Reply) {
        routes += Regex(Regex.escape(spec).replace("{}", "\\E([^/]+)\\Q")) to handler
    }

    init {
        route("GET /api/status") {
            ok(obj("github_oauth" to githubOauth, "github_client_id" to "stub-github-client",
                "wechat_web_client_id" to "", "wechat_web_mobile_client_id" to "wxstubmobile",
                "huawei_oauth" to huaweiOauth, "huawei_client_id" to "stub-huawei-client",
                "version" to "stub", "email_verification" to emailVerification))
        }
        authRoutes()
        tokenRoutes()
        chatRoutes()
        profileRoutes()
        walletRoutes()
        modelRoutes()
        route("GET /api/user-agreement") { ok(legal("user-agreement", it.query["lang"] == "en")) }
        route("GET /api/privacy-policy") { ok(legal("privacy-policy", it.query["lang"] == "en")) }

        server.createContext("/") { ex ->
            val reply = runCatching {
                val key = "${ex.requestMethod} ${ex.requestURI.path}"
                routes.firstNotNullOfOrNull { (re, h) -> re.matchEntire(key)?.let { h(Call(ex, it.groupValues.drop(1))) } }
                    ?: fail("not found: $key", 404)
            }.getOrElse { fail("stub error: ${it.message}", 500) }
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", reply.contentType)
            val bytes = reply.body.toByteArray()
            ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    fun createUser(username: String, password: String, phone: String = "", countryCode: String = "CN"): User =
        User(users.size + 1, username, password, phone, countryCode).also { users += it }

    /** The account of the request's bearer token, or null (401). */
    fun userOf(call: Call): User? = tokens[call.header("Authorization").removePrefix("Bearer ")]

    /** [handler] for a signed-in account: 401 for a missing or stale token. */
    fun signedIn(handler: (Call, User) -> Reply): (Call) -> Reply =
        { call -> userOf(call)?.let { handler(call, it) } ?: fail(call.say("未登录或登录已过期", "Not signed in"), 401) }

    /** Like [signedIn], and 428 while the account has no phone number. */
    fun withPhone(handler: (Call, User) -> Reply): (Call) -> Reply = signedIn { call, user ->
        if (user.phone.isEmpty()) fail(call.say("请先绑定手机号", "Please link a phone number first"), 428, "phone_required")
        else handler(call, user)
    }

    private fun loginData(user: User): Reply {
        val token = randomToken()
        tokens[token] = user
        return ok(obj("access_token" to token, "id" to user.id, "username" to user.username, "need_phone" to user.phone.isEmpty()))
    }

    private fun sendCode(kind: String, to: String, code: String, store: MutableMap<String, String>) {
        store[to] = code
        // Nothing is sent here, unlike a real SMS or mail service, which delivers the code to the
        // phone or mailbox. The code is only stored under its key and printed to standard output,
        // so a test reads it from smsCodes or emailCodes. A new code for the same key replaces the
        // last one.
        println("[stub] $kind code for $to: $code")
    }

    /** The code last sent to [key] matches [code]. */
    private fun Map<String, String>.matches(key: String, code: String) = code.isNotEmpty() && this[key] == code

    /** As [matches]; a code is spent once it has been used. */
    private fun MutableMap<String, String>.use(key: String, code: String): Boolean =
        matches(key, code).also { if (it) remove(key) }

    private fun masked(phone: String) = if (phone.length > 7) phone.take(3) + "****" + phone.takeLast(4) else "****"

    private fun profileRoutes() {
        route("GET /api/user/self", withPhone { _, u ->
            ok(obj("id" to u.id, "username" to u.username, "display_name" to u.displayName, "role" to 1, "status" to 1,
                "email" to u.email, "phone" to u.phone, "quota" to u.quota, "used_quota" to u.usedQuota,
                "request_count" to u.requestCount, "aff_code" to u.affCode, "aff_count" to u.affCount, "aff_quota" to u.affQuota,
                "aff_history_quota" to u.affHistoryQuota, "inviter_id" to 0, "avatar_url" to u.avatarUrl))
        })
        route("PUT /api/user/self/profile", withPhone { c, u ->
            val name = c.body["display_name"]?.let { c.str("display_name").trim() }
            val avatar = c.body["avatar_url"]?.let { c.str("avatar_url") }
            when {
                name != null && name.length > 20 -> fail(c.say("昵称最多 20 个字符", "Nickname is at most 20 characters"), code = "name_too_long")
                avatar != null && avatar.isNotEmpty() && !(avatar.removePrefix("preset:").toIntOrNull() in 0..11 && avatar.startsWith("preset:")) &&
                    !avatar.startsWith("https://") -> fail(c.say("头像格式不合法", "Invalid avatar"), code = "avatar_invalid")
                else -> { name?.let { u.displayName = it }; avatar?.let { u.avatarUrl = it }; ok() }
            }
        })
        fun sendSms(u: User, purpose: String): Reply {
            sendCode("SMS ($purpose)", "${u.countryCode}:${u.phone}", randomDigits(6), smsCodes)
            return ok(obj("masked_phone" to masked(u.phone)))
        }
        route("POST /api/user/self/change-phone/send-old-code", withPhone { _, u -> sendSms(u, "change phone") })
        route("POST /api/user/self/change-phone/verify-old", withPhone { c, u ->
            if (!smsCodes.use("${u.countryCode}:${u.phone}", c.str("code"))) return@withPhone fail(c.say("验证码错误", "Wrong code"), code = "code_wrong")
            ok(obj("ticket" to randomToken().also { phoneTickets[it] = u }))
        })
        route("POST /api/user/self/change-phone/send-new-code", withPhone { c, u ->
            when {
                phoneTickets[c.str("ticket")] != u -> fail(c.say("身份验证已过期", "Verification expired"), code = "ticket_invalid")
                !Regex("^\\d{4,15}$").matches(c.str("phone")) -> fail(c.say("手机号无效", "Invalid phone number"), code = "invalid_phone")
                c.str("phone") == u.phone && c.str("country_code") == u.countryCode -> fail(c.say("新手机号与当前相同", "Same phone number"), code = "same_phone")
                users.any { it.phone == c.str("phone") && it.countryCode == c.str("country_code") } -> fail(c.say("该手机号已被使用", "Phone taken"), code = "phone_taken")
                else -> {
                    sendCode("SMS (new phone)", "${c.str("country_code")}:${c.str("phone")}", randomDigits(6), smsCodes)
                    ok(obj("masked_phone" to masked(c.str("phone"))))
                }
            }
        })
        route("POST /api/user/self/change-phone", withPhone { c, u ->
            when {
                phoneTickets[c.str("ticket")] != u -> fail(c.say("身份验证已过期", "Verification expired"), code = "ticket_invalid")
                !smsCodes.use("${c.str("country_code")}:${c.str("phone")}", c.str("code")) -> fail(c.say("验证码错误", "Wrong code"), code = "code_wrong")
                else -> { phoneTickets.remove(c.str("ticket")); u.phone = c.str("phone"); u.countryCode = c.str("country_code"); ok() }
            }
        })
        route("POST /api/user/self/reset-password/send-code", withPhone { _, u -> sendSms(u, "reset password") })
        route("POST /api/user/self/reset-password", withPhone { c, u ->
            when {
                c.str("new_password").length !in 8..20 -> fail(c.say("密码长度须为 8-20 位", "Password must be 8-20 characters"), code = "password_invalid")
                !smsCodes.use("${u.countryCode}:${u.phone}", c.str("code")) -> fail(c.say("验证码错误", "Wrong code"), code = "code_wrong")
                else -> { u.password = c.str("new_password"); ok() }
            }
        })
        route("POST /api/oauth/email/bind", withPhone { c, u ->
            if (!emailCodes.use(c.str("email"), c.str("code"))) return@withPhone fail(c.say("邮箱验证码错误", "Wrong email code"), code = "code_wrong")
            u.email = c.str("email")
            ok()
        })
        route("GET /api/user/aff", withPhone { _, u -> ok(u.affCode) })
        route("GET /api/user/checkin", withPhone { _, u ->
            ok(obj("enabled" to true, "min_quota" to checkinRange.first, "max_quota" to checkinRange.last,
                "stats" to obj("checked_in_today" to (u.checkinDate == java.time.LocalDate.now().toString()))))
        })
        route("POST /api/user/checkin", withPhone { c, u ->
            val today = java.time.LocalDate.now().toString()
            if (u.checkinDate == today) return@withPhone fail(c.say("今日已签到", "Already checked in today"))
            val award = checkinRange.random()
            u.checkinDate = today; u.quota += award
            ok(obj("quota_awarded" to award, "checkin_date" to today))
        })
        route("POST /api/user/self/delete-code", withPhone { _, u ->
            val code = randomDigits(6)
            deleteCodes[u] = code
            // As with sendCode, no SMS goes out. The account-deletion code is only kept in
            // deleteCodes and printed, where a real SMS service would deliver it to the phone.
            println("[stub] SMS code for deleting ${u.username} (${u.phone}): $code")
            ok(obj("masked_phone" to masked(u.phone)))
        })
        route("DELETE /api/user/self", withPhone { c, u ->
            if (deleteCodes[u] == null || deleteCodes[u] != c.query["code"]) return@withPhone fail(c.say("验证码错误", "Wrong code"), code = "code_wrong")
            deleteCodes.remove(u); users.remove(u); tokens.values.removeAll { it == u }
            ok()
        })
        route("GET /api/user/2fa/status", withPhone { _, u ->
            ok(obj("enabled" to u.twoFAEnabled, "locked" to false, "backup_codes_remaining" to u.backupCodes.size))
        })
        fun newBackupCodes(u: User): List<String> { u.backupCodes.clear(); repeat(8) { u.backupCodes += randomDigits(9) }; return u.backupCodes.toList() }
        route("POST /api/user/2fa/setup", withPhone { c, u ->
            if (u.twoFAEnabled) return@withPhone fail(c.say("两步验证已启用", "Two-factor authentication is already on"))
            u.pendingTotpSecret = newTotpSecret()
            ok(obj("secret" to u.pendingTotpSecret, "qr_code_data" to "otpauth://totp/Ulnvault:${u.username}?secret=${u.pendingTotpSecret}&issuer=Ulnvault",
                "backup_codes" to newBackupCodes(u)))
        })
        route("POST /api/user/2fa/enable", withPhone { c, u ->
            if (u.pendingTotpSecret.isEmpty()) return@withPhone fail(c.say("请先开始设置", "Start the setup first"))
            val now = System.currentTimeMillis() / 1000
            if ((-1..1).none { totp(u.pendingTotpSecret, now + it * 30) == c.str("code") }) return@withPhone fail(c.say("验证码错误", "Wrong code"), code = "code_wrong")
            u.totpSecret = u.pendingTotpSecret; u.pendingTotpSecret = ""; u.twoFAEnabled = true
            ok(message = c.say("两步验证已启用", "Two-factor authentication enabled"))
        })
        route("POST /api/user/2fa/disable", withPhone { c, u ->
            if (!u.twoFAEnabled || !u.checkSecondFactor(c.str("code"))) return@withPhone fail(c.say("验证码错误", "Wrong code"), code = "code_wrong")
            u.twoFAEnabled = false; u.totpSecret = ""; u.backupCodes.clear()
            ok(message = c.say("两步验证已关闭", "Two-factor authentication disabled"))
        })
        route("POST /api/user/2fa/backup_codes", withPhone { c, u ->
            val now = System.currentTimeMillis() / 1000
            if (!u.twoFAEnabled || (-1..1).none { totp(u.totpSecret, now + it * 30) == c.str("code") })
                return@withPhone fail(c.say("验证码错误", "Wrong code"), code = "code_wrong")
            ok(obj("backup_codes" to newBackupCodes(u)))
        })
        route("GET /api/complaint/notice") { c ->
            ok(obj("enabled" to true, "process_notice" to c.say("提交后生成工单，48 小时内答复。", "Each report gets a ticket and an answer within 48 hours."),
                "reply_deadline_h" to 48, "contact_email" to "report@stub.invalid", "contact_phone" to "+86-000-0000",
                "legal_basis" to c.say("依据平台服务协议处理", "Handled under the service agreement"),
                "types" to listOf(obj("value" to "content", "label" to c.say("违法违规内容", "Illegal content")),
                    obj("value" to "service", "label" to c.say("服务问题", "Service issue")))))
        }
        route("POST /api/user/complaint", withPhone { c, u ->
            when {
                c.str("type") !in setOf("content", "service", "account", "privacy", "other") -> fail(c.say("类型无效", "Invalid type"))
                c.str("content").trim().length < 5 -> fail(c.say("内容至少 5 个字", "At least 5 characters"))
                else -> ok(obj("id" to Ticket(tickets.size + 1, u, c.str("type"), c.str("content")).also { tickets += it }.id))
            }
        })
        route("GET /api/user/complaint/self", withPhone { _, u ->
            ok(obj("items" to tickets.filter { it.owner == u }.map {
                obj("id" to it.id, "type" to it.type, "content" to it.content, "status" to it.status, "reply" to "", "created_at" to it.createdAt, "handled_at" to 0)
            }))
        })
        route("GET /api/subscription/plans") { _ ->
            ok(plans.map { p ->
                obj("plan" to obj("id" to p.id, "title" to p.title, "title_en" to p.titleEn, "subtitle" to "${p.points} 算力点",
                    "subtitle_en" to "${p.points} points", "price_amount" to p.price, "currency" to "CNY", "duration_unit" to "day",
                    "duration_value" to p.days, "total_amount" to p.points, "features" to "", "max_purchase_per_user" to p.limit,
                    "quota_reset_period" to p.resetPeriod))
            })
        }
        route("GET /api/subscription/self", withPhone { _, u ->
            val active = u.subscriptionPlan?.takeIf { u.subscriptionEnd > System.currentTimeMillis() / 1000 }?.let {
                obj("subscription" to obj("id" to u.id * 100 + it.id, "plan_id" to it.id, "status" to "active", "end_time" to u.subscriptionEnd,
                    "amount_total" to it.points, "amount_used" to 0))
            }
            val past = purchases.filter { it.first == u }.mapIndexed { i, (_, planId) ->
                obj("subscription" to obj("id" to u.id * 1000 + i, "plan_id" to planId, "status" to "expired", "end_time" to 0))
            }
            ok(obj("subscriptions" to listOfNotNull(active), "all_subscriptions" to listOfNotNull(active) + past, "billing_preference" to "subscription_first"))
        })
    }

    /** [handler] for a request with an enabled API key (Bearer): 401 otherwise. */
    private fun withKey(handler: (Call, ApiKey) -> Reply): (Call) -> Reply = { c ->
        keys.firstOrNull { it.key == c.header("Authorization").removePrefix("Bearer ") && it.status == 1 }?.let { handler(c, it) }
            ?: Reply(401, obj("error" to obj("message" to "invalid api key", "type" to "invalid_request_error")).toString())
    }

    private fun modelRoutes() {
        route("GET /v1/models", withKey { _, _ -> Reply(200, obj("object" to "list", "data" to models.map { obj("id" to it, "object" to "model") }).toString()) })
        // The stand-in model (no model runs here): it calls a tool the last user message names, with the
        // key=value pairs of that message as arguments; given tool results, it answers with them.
        route("POST /v1/chat/completions", withKey { c, key ->
            if (c.str("model") !in models) return@withKey Reply(400, obj("error" to obj("message" to "unknown model ${c.str("model")}")).toString())
            key.usedQuota += 1000; key.owner.requestCount++
            val messages = (c.body["messages"] as? JsonArray).orEmpty().map { it as JsonObject }
            val toolNames = (c.body["tools"] as? JsonArray).orEmpty().mapNotNull {
                (((it as JsonObject)["function"] as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull
            }
            val last = messages.lastOrNull()
            val (text, images) = lastUserTurn(messages)
            val tool = toolNames.firstOrNull { text.contains(it) }
            val message = when {
                (last?.get("role") as? JsonPrimitive)?.contentOrNull == "tool" -> {
                    val results = messages.takeLastWhile { (it["role"] as? JsonPrimitive)?.contentOrNull == "tool" }
                        .joinToString("\n") { (it["content"] as? JsonPrimitive)?.contentOrNull.orEmpty() }
                    obj("role" to "assistant", "content" to "工具结果：\n$results")
                }
                tool != null -> {
                    val args = Regex("(\\w+)=(\\S+)").findAll(text).associate { it.groupValues[1] to it.groupValues[2] }
                    obj("role" to "assistant", "content" to "", "tool_calls" to listOf(obj("id" to "call_" + randomToken(8), "type" to "function",
                        "function" to obj("name" to tool, "arguments" to toJson(args).toString()))))
                }
                else -> obj("role" to "assistant", "content" to modelReply(text, messages.size, images))
            }
            Reply(200, obj("id" to "chatcmpl-" + randomToken(8), "object" to "chat.completion", "model" to c.str("model"),
                "choices" to listOf(obj("index" to 0, "message" to message, "finish_reason" to if (tool != null && message["tool_calls"] != null) "tool_calls" else "stop"))).toString())
        })
        route("POST /api/share", withPhone { c, _ ->
            if (c.str("content").isBlank()) return@withPhone fail(c.say("没有可分享的内容", "Nothing to share"))
            val token = randomToken(12)
            shares[token] = c.str("title") to c.str("content")
            ok(obj("url" to "$url/s/$token"))
        })
    }

    private fun walletRoutes() {
        fun newOrder(u: User, amount: Long, money: Double, method: String, planId: Int?) =
            Order("T" + System.nanoTime() + randomDigits(4), u, amount, money, method, planId).also { orders += it }
        fun payPage(o: Order) = "$url/pay/${o.method}?trade_no=${o.tradeNo}"
        // The order string carries the fixed text "stub" as its app_id and sign. A real Alipay
        // app-pay order string is signed with the merchant's private key, so the Alipay SDK would
        // reject this one.
        fun orderString(o: Order) = "app_id=stub&out_trade_no=${o.tradeNo}&total_amount=${"%.2f".format(o.money)}&sign=stub"
        fun overLimit(u: User, plan: Plan) = plan.limit > 0 && purchases.count { it.first == u && it.second == plan.id } >= plan.limit
        route("GET /api/user/topup/info", withPhone { _, _ ->
            ok(obj("enable_online_topup" to true, "enable_alipay_app" to true, "min_topup" to 1, "amount_options" to listOf(10, 50, 100),
                "pay_methods" to listOf(obj("name" to "支付宝", "type" to "alipay"), obj("name" to "微信", "type" to "wxpay"))))
        })
        route("GET /api/user/topup/self", withPhone { _, u ->
            val mine = orders.filter { it.owner == u && it.planId == null }.sortedByDescending { it.createTime }
            ok(obj("page" to 1, "page_size" to 20, "total" to mine.size, "items" to mine.mapIndexed { i, o ->
                obj("id" to i + 1, "amount" to o.amount, "quota" to o.amount * 500_000, "money" to o.money, "trade_no" to o.tradeNo,
                    "payment_method" to o.method, "create_time" to o.createTime, "complete_time" to 0, "status" to o.status)
            }))
        })
        route("POST /api/user/amount", withPhone { c, _ ->
            val amount = c.str("amount").toLongOrNull() ?: return@withPhone fail(c.say("金额无效", "Invalid amount"))
            ok("%.2f".format(amount * pricePerUnit))
        })
        route("POST /api/user/topup/alipay/app/pay", withPhone { c, u ->
            val amount = c.str("amount").toLongOrNull()?.takeIf { it >= 1 } ?: return@withPhone fail(c.say("金额无效", "Invalid amount"))
            val o = newOrder(u, amount, amount * pricePerUnit, "alipay", null)
            ok(obj("order_str" to orderString(o), "trade_no" to o.tradeNo, "cny_amount" to o.money, "amount" to amount))
        })
        route("GET /api/user/topup/alipay/query", withPhone { c, u ->
            val o = orders.firstOrNull { it.tradeNo == c.query["trade_no"] && it.owner == u } ?: return@withPhone fail(c.say("订单不存在", "No such order"))
            // No route in this stub changes an order's status. trade_status is always
            // WAIT_BUYER_PAY and quota_added is always 0, so a top-up never shows as paid here.
            // Alipay's trade query reports a success state once the buyer has paid.
            ok(obj("status" to o.status, "quota_added" to 0, "trade_status" to "WAIT_BUYER_PAY"))
        })
        route("POST /api/user/pay", withPhone { c, u ->
            val amount = c.str("amount").toLongOrNull()?.takeIf { it >= 1 } ?: return@withPhone fail(c.say("金额无效", "Invalid amount"))
            ok(obj("url" to payPage(newOrder(u, amount, amount * pricePerUnit, c.str("payment_method"), null))))
        })
        route("POST /api/user/topup", withPhone { c, u ->
            val quota = redeemCodes.remove(c.str("key").trim()) ?: return@withPhone fail(c.say("兑换码无效或已被使用", "Invalid or used redeem code"))
            u.quota += quota
            ok(quota)
        })
        route("POST /api/subscription/epay/pay", withPhone { c, u ->
            val plan = plans.firstOrNull { it.id.toString() == c.str("plan_id") } ?: return@withPhone fail(c.say("套餐不存在", "No such plan"))
            if (overLimit(u, plan)) return@withPhone fail(c.say("已达购买上限", "Purchase limit reached"))
            ok(obj("url" to payPage(newOrder(u, 0, plan.price, c.str("payment_method"), plan.id))))
        })
        route("POST /api/subscription/alipay/app/pay", withPhone { c, u ->
            val plan = plans.firstOrNull { it.id.toString() == c.str("plan_id") } ?: return@withPhone fail(c.say("套餐不存在", "No such plan"))
            if (overLimit(u, plan)) return@withPhone fail(c.say("已达购买上限", "Purchase limit reached"))
            val o = newOrder(u, 0, plan.price, "alipay", plan.id)
            ok(obj("order_str" to orderString(o), "trade_no" to o.tradeNo))
        })
        route("GET /api/subscription/alipay/query", withPhone { c, u ->
            val o = orders.firstOrNull { it.tradeNo == c.query["trade_no"] && it.owner == u } ?: return@withPhone fail(c.say("订单不存在", "No such order"))
            // As with top-ups, no route here marks a plan order paid or sets the account's
            // subscription plan. This answer keeps whatever status the new Order began with, and
            // pay_time is always 0.
            ok(obj("status" to o.status, "trade_no" to o.tradeNo, "plan_id" to o.planId, "money" to o.money, "pay_time" to 0))
        })
        route("GET /iap/v1/products") { ok(obj("google" to iapProducts.map { (id, title, quota) -> obj("product_id" to id, "title" to title, "quota" to quota) })) }
        route("POST /iap/v1/google/verify", withPhone { c, u ->
            val product = iapProducts.firstOrNull { it.first == c.str("product_id") } ?: return@withPhone fail(c.say("商品不存在", "No such product"))
            // Google Play is never queried, unlike real purchase verification, which asks Play for
            // the purchase's state. A token counts as paid only if a test put it in
            // paidPurchaseTokens. remove spends it, so a second verify with the same token fails
            // and no quota is added twice.
            if (!paidPurchaseTokens.remove(c.str("purchase_token"))) return@withPhone fail(c.say("购买未完成", "Purchase not completed"))
            u.quota += product.third
            ok(obj("quota_added" to product.third))
        })
    }

    private fun chatRoutes() {
        fun CloudSession.json(withMessages: Boolean) = obj("id" to id, "title" to title, "model_name" to model,
            "updated_at" to java.time.Instant.ofEpochMilli(updatedAt).toString(), "tenant_id" to tenant,
            "messages" to if (withMessages) messages.mapIndexed { i, (r, c) -> obj("id" to i + 1, "role" to r, "content" to c) } else emptyList())
        fun sessionOf(c: Call, u: User) = cloudSessions.firstOrNull { it.owner == u && it.tenant == c.params[0] && it.id.toString() == c.params[1] }
        route("GET /api/oap/instances", withPhone { _, u -> ok(u.tenants.map { obj("tenant_id" to it, "status" to "running") }) })
        route("GET /api/oap/chat/{}/sessions", withPhone { c, u ->
            ok(cloudSessions.filter { it.owner == u && it.tenant == c.params[0] }.sortedByDescending { it.updatedAt }.map { it.json(false) })
        })
        route("POST /api/oap/chat/{}/sessions", withPhone { c, u ->
            if (c.params[0] !in u.tenants) return@withPhone fail(c.say("实例不存在", "No such instance"))
            ok(CloudSession((cloudSessions.maxOfOrNull { it.id } ?: 0) + 1, u, c.params[0], c.str("title"), c.str("model_name"))
                .also { cloudSessions += it }.json(true))
        })
        route("GET /api/oap/chat/{}/sessions/{}", withPhone { c, u ->
            sessionOf(c, u)?.let { ok(it.json(true)) } ?: fail(c.say("会话不存在", "No such session"), 404)
        })
        route("DELETE /api/oap/chat/{}/sessions/{}", withPhone { c, u ->
            sessionOf(c, u)?.let { cloudSessions.remove(it); ok() } ?: fail(c.say("会话不存在", "No such session"), 404)
        })
        route("POST /api/oap/chat/{}", withPhone { c, u ->
            if (c.params[0] !in u.tenants) return@withPhone fail(c.say("实例不存在", "No such instance"), 404)
            val session = cloudSessions.firstOrNull { it.owner == u && it.tenant == c.params[0] && it.id.toString() == c.str("session_id") }
            val messages = (c.body["messages"] as? JsonArray).orEmpty().map { it as JsonObject }
            val (text, images) = lastUserTurn(messages)
            val reply = modelReply(text, messages.size, images)
            session?.apply {
                this.messages += "user" to text; this.messages += "assistant" to reply
                if (title.isEmpty()) title = text.take(20)
                updatedAt = System.currentTimeMillis()
            }
            // the stand-in model's "thinking" first, then the answer in several chunks
            val chunks = listOf(obj("content" to "", "reasoning_content" to "读取 ${messages.size} 条消息")) +
                reply.chunked(12).map { obj("content" to it) }
            Reply(200, chunks.joinToString("") { "data: " + obj("choices" to listOf(obj("index" to 0, "delta" to it))) + "\n\n" } +
                "data: [DONE]\n\n", contentType = "text/event-stream")
        })
    }

    private fun tokenRoutes() {
        fun ApiKey.json(full: Boolean) = obj("id" to id, "name" to name,
            "key" to if (full) key else key.take(5) + "****" + key.takeLast(4), "status" to status,
            "remain_quota" to 0, "used_quota" to usedQuota, "unlimited_quota" to true, "created_time" to createdTime)
        fun keyOf(c: Call, u: User) = keys.firstOrNull { it.id.toString() == c.params[0] && it.owner == u }
        route("GET /api/token/", withPhone { _, u ->
            val mine = keys.filter { it.owner == u }
            ok(obj("page" to 1, "page_size" to 100, "total" to mine.size, "items" to mine.map { it.json(false) }))
        })
        route("POST /api/token/", withPhone { c, u ->
            val name = c.str("name").trim()
            when {
                name.isEmpty() -> fail(c.say("令牌名称不能为空", "Token name is required"))
                name.length > 30 -> fail(c.say("令牌名称过长", "Token name is too long"), code = "name_too_long")
                else -> ok(ApiKey((keys.maxOfOrNull { it.id } ?: 0) + 1, u, name, "sk-" + randomToken(48)).also { keys += it }.json(false))
            }
        })
        route("PUT /api/token/", withPhone { c, u ->
            val key = keys.firstOrNull { it.id.toString() == c.str("id") && it.owner == u }
                ?: return@withPhone fail(c.say("令牌不存在", "No such token"))
            if (c.str("status") !in setOf("1", "2")) return@withPhone fail(c.say("状态无效", "Invalid status"))
            key.status = c.str("status").toInt()
            ok(key.json(false))
        })
        route("POST /api/token/{}/key", withPhone { c, u ->
            keyOf(c, u)?.let { ok(obj("key" to it.key)) } ?: fail(c.say("令牌不存在", "No such token"))
        })
        route("DELETE /api/token/{}", withPhone { c, u ->
            keyOf(c, u)?.let { keys.remove(it); ok() } ?: fail(c.say("令牌不存在", "No such token"))
        })
    }

    private fun authRoutes() {
        route("POST /api/user/login") { c ->
            val user = users.firstOrNull { it.username == c.str("username") && it.password == c.str("password") }
                ?: return@route fail(c.say("用户名或密码错误", "Incorrect username or password"))
            if (!user.twoFAEnabled) return@route loginData(user)
            val session = randomToken()
            pending2FA[session] = user
            Reply(200, obj("success" to true, "message" to "", "data" to obj("require_2fa" to true)).toString(),
                mapOf("Set-Cookie" to "session=$session; Path=/; HttpOnly"))
        }
        route("POST /api/user/login/2fa") { c ->
            val session = c.header("Cookie").split(";").map { it.trim() }
                .firstOrNull { it.startsWith("session=") }?.removePrefix("session=").orEmpty()
            val user = pending2FA[session] ?: return@route fail(c.say("请先使用密码登录", "Sign in with your password first"))
            if (!user.checkSecondFactor(c.str("code"))) return@route fail(c.say("验证码错误", "Wrong code"), code = "code_wrong")
            pending2FA.remove(session)
            loginData(user)
        }
        route("POST /api/user/register") { c ->
            val username = c.str("username")
            val phoneKey = "${c.str("country_code")}:${c.str("phone")}"
            when {
                username.isBlank() || username.length > 20 -> fail(c.say("用户名长度须为 1-20 个字符", "Username must be 1-20 characters"))
                users.any { it.username == username } -> fail(c.say("用户名已存在", "Username already exists"))
                c.str("password").length < 8 -> fail(c.say("密码至少需要 8 位", "Password must be at least 8 characters"))
                users.any { it.phone == c.str("phone") && it.countryCode == c.str("country_code") } ->
                    fail(c.say("该手机号已被使用", "This phone number is taken"), code = "phone_taken")
                // both codes are checked before either is spent
                !smsCodes.matches(phoneKey, c.str("verification_code")) -> fail(c.say("短信验证码错误", "Wrong SMS code"), code = "code_wrong")
                emailVerification && !emailCodes.matches(c.str("email"), c.str("email_verification_code")) ->
                    fail(c.say("邮箱验证码错误", "Wrong email code"), code = "code_wrong")
                else -> {
                    smsCodes.remove(phoneKey)
                    if (emailVerification) emailCodes.remove(c.str("email"))
                    createUser(username, c.str("password"), c.str("phone"), c.str("country_code")).email = c.str("email")
                    ok()
                }
            }
        }
        route("GET /api/verification") { c ->
            val email = c.query["email"].orEmpty()
            if (!Regex("^[^@\\s]+@[^@\\s]+$").matches(email)) return@route fail(c.say("邮箱地址无效", "Invalid email address"))
            sendCode("email", email, randomToken(6).map { "0123456789abcdef"[it.code % 16] }.joinToString(""), emailCodes)
            ok()
        }
        route("POST /api/user/sms/send_code") { c ->
            if (!Regex("^\\d{4,15}$").matches(c.str("phone"))) return@route fail(c.say("手机号无效", "Invalid phone number"), code = "invalid_phone")
            sendCode("SMS", "${c.str("country_code")}:${c.str("phone")}", randomDigits(6), smsCodes)
            ok()
        }
        route("POST /api/user/sms/bind_phone", signedIn { c, user ->
            if (!smsCodes.use("${c.str("country_code")}:${c.str("phone")}", c.str("code")))
                return@signedIn fail(c.say("验证码错误", "Wrong code"), code = "code_wrong")
            user.phone = c.str("phone"); user.countryCode = c.str("country_code")
            ok()
        })
        // Always answers China and calling code 86, whatever address the request comes from, where
        // a real IP-country lookup would depend on the caller's IP.
        route("GET /api/user/ip_country") { ok(obj("country" to "CN", "calling_code" to 86, "default_e164_prefix" to "+86")) }
        route("GET /api/user/logout") { c ->
            tokens.remove(c.header("Authorization").removePrefix("Bearer "))
            ok()
        }
        route("GET /api/oauth/state") { randomToken(16).also { oauthStates += it }.let { ok(it) } }
        route("GET /api/oauth/{}") { c ->
            val provider = c.params[0]
            val code = c.query["code"].orEmpty()
            // No provider is contacted. A real GitHub or Huawei login exchanges the authorization
            // code with the provider for the user's identity. Here the code itself becomes the
            // username "provider_code", so signing in again with the same code returns the same
            // account, and a new code creates a new one with a random password. The state check
            // spends the state, so it works once; wechat_web_mobile skips it.
            when {
                provider !in setOf("github", "huawei", "wechat_web_mobile") -> fail("unknown provider", 404)
                code.isEmpty() -> fail(c.say("缺少授权码", "Missing authorization code"))
                provider != "wechat_web_mobile" && !oauthStates.remove(c.query["state"].orEmpty()) ->
                    fail(c.say("state 无效或已过期", "Invalid or expired state"))
                else -> loginData(users.firstOrNull { it.username == "${provider}_$code" } ?: createUser("${provider}_$code", randomToken()))
            }
        }
    }

    /** The legal documents this server holds, in Chinese and English. */
    private fun legal(doc: String, en: Boolean): String = when (doc to en) {
        ("user-agreement" to true) -> "<h1>User Agreement</h1><p>By using Ulnvault you agree to these terms.</p>"
        ("user-agreement" to false) -> "<h1>用户协议</h1><p>使用 Ulnvault 即表示您同意本协议。</p>"
        ("privacy-policy" to true) -> "<h1>Privacy Policy</h1><p>We keep only the data the service needs.</p>"
        else -> "<h1>隐私政策</h1><p>我们只保存服务所需的数据。</p>"
    }
}

class Call(val ex: HttpExchange, val params: List<String>) {
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject }
            .getOrDefault(JsonObject(emptyMap()))
    }
    /** A body field as text ("" when absent). */
    fun str(key: String): String = ((body[key] as? JsonPrimitive)?.contentOrNull).orEmpty()
    fun header(name: String): String = ex.requestHeaders.getFirst(name).orEmpty()
    /** A message in the app's language (Accept-Language). */
    fun say(zh: String, en: String): String = if (header("Accept-Language").startsWith("en")) en else zh
}

class Reply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap(),
            val contentType: String = "application/json")

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Boolean -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to toJson(x) })
    is Iterable<*> -> JsonArray(v.map(::toJson))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = toJson(mapOf(*pairs)) as JsonObject

/** The envelope {success, message, data}. */
fun ok(data: Any? = null, message: String = ""): Reply =
    Reply(200, obj("success" to true, "message" to message, "data" to data).toString())

fun fail(message: String, status: Int = 200, code: String? = null): Reply =
    Reply(status, obj("success" to false, "message" to message, "code" to code).toString())

/** The text and the number of image parts of the last user message of a chat-completions conversation. */
fun lastUserTurn(messages: List<JsonObject>): Pair<String, Int> {
    val content = messages.lastOrNull { (it["role"] as? JsonPrimitive)?.contentOrNull == "user" }?.get("content")
    if (content !is JsonArray) return ((content as? JsonPrimitive)?.contentOrNull.orEmpty()) to 0
    val parts = content.map { it as JsonObject }
    return parts.filter { (it["type"] as? JsonPrimitive)?.contentOrNull == "text" }
        .joinToString("\n") { (it["text"] as? JsonPrimitive)?.contentOrNull.orEmpty() } to
        parts.count { (it["type"] as? JsonPrimitive)?.contentOrNull == "image_url" }
}

/** The stand-in model (no model runs here): restates the message and counts what it was sent, as Markdown. */
fun modelReply(text: String, messageCount: Int, images: Int): String =
    "你说：$text\n\n| 项目 | 数量 |\n|---|---|\n| 消息 | $messageCount |\n| 图片 | $images |"

fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8080)
    println("Ulnvault stand-in server on ${server.url}")
}
