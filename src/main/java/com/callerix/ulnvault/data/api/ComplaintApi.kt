/*
 * Builds the complaint notice, submits complaints and lists the user's own complaints through
 * ApiClient, turning the JSON into plain data classes. Each call wraps the request in runCatching
 * and returns a fallback instead of throwing. fetchNotice falls back to built-in defaults field by
 * field. submit and fetchMine pair their result with a message that is empty on success. The
 * private str, int_ and long_ helpers turn absent or null fields into empty strings or zero, so
 * parsed fields are never null.
 */
package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.ui.i18n.L
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object ComplaintApi {
    data class Notice(
        val enabled: Boolean = true,
        val processNotice: String = "",
        val replyDeadlineHours: Int = 72,
        val contactEmail: String = "",
        val contactPhone: String = "",
        val legalBasis: String = "",
        val types: List<Pair<String,String>> = emptyList(),
    )
    data class Item(
        val id: Int = 0,
        val type: String = "",
        val content: String = "",
        val status: String = "", // pending/processing/resolved/rejected
        val reply: String = "",
        val createdAt: Long = 0,
        val handledAt: Long = 0,
    ) {
        /**
         * Known status codes map to localized labels, and any other status is shown as its raw
         * code.
         */
        val statusLabel: String get() = when (status) {
            "pending" -> L("待受理")
            "processing" -> L("处理中")
            "resolved" -> L("已办结")
            "rejected" -> L("不予受理")
            else -> status
        }
        /**
         * Only resolved and rejected count as closed, so pending, processing and unrecognised
         * statuses all count as open.
         */
        val isClosed: Boolean get() = status == "resolved" || status == "rejected"
    }

    suspend fun fetchNotice(): Notice {
        // The local defaults are built first, so any field the server omits, leaves empty or sends
        // as zero can fall back to them.
        val notice = Notice(
            processNotice = L("受理流程：提交后系统即时生成工单编号；1 个工作日内受理核实；") +
                    L("一般投诉 3 个工作日内办结并反馈；涉及违法违规内容的举报，") +
                    L("我们立即采取停止生成、停止传输、消除等处置措施，并在 24 小时内向有关部门报告。"),
            replyDeadlineHours = 72,
            contactEmail = "contact@support.example",
            contactPhone = "+86-100-0000-0000",
            legalBasis = L("《生成式人工智能服务管理暂行办法》第十五条"),
            types = listOf(
                "content" to L("生成内容违法违规"),
                "service" to L("服务质量问题"),
                "account" to L("账号与支付"),
                "privacy" to L("个人信息保护"),
                "other" to L("其他"),
            ),
        )
        val raw = runCatching { ApiClient.getRaw("/api/complaint/notice") }.getOrNull()
        // A missing data payload or success=false returns the defaults unchanged, with enabled
        // left true.
        val d = raw?.data ?: return notice
        if (!raw.success) return notice
        val types = mutableListOf<Pair<String,String>>()
        (d["types"] as? JsonArray)?.forEach {
            val o = it as? JsonObject ?: return@forEach
            val value = o.str("value"); val label = o.str("label")
            // Entries with no value are dropped, and a missing label falls back to the value:
            // {"value":"x"} becomes "x" to "x".
            if (value.isNotEmpty()) types.add(value to label.ifEmpty { value })
        }
        return Notice(
            enabled = d["enabled"]?.jsonPrimitive?.contentOrNull?.toBoolean() ?: true,
            processNotice = d.str("process_notice").ifEmpty { notice.processNotice },
            replyDeadlineHours = d.int_("reply_deadline_h").let { if (it > 0) it else notice.replyDeadlineHours },
            contactEmail = d.str("contact_email").ifEmpty { notice.contactEmail },
            contactPhone = d.str("contact_phone").ifEmpty { notice.contactPhone },
            legalBasis = d.str("legal_basis").ifEmpty { notice.legalBasis },
            types = types.ifEmpty { notice.types },
        )
    }

    suspend fun submit(type: String, content: String, contact: String, target: String = ""): Pair<Int?, String> {
        val body = mutableMapOf<String, Any?>("type" to type, "content" to content)
        // Blank contact and target fields are left out of the request body.
        if (contact.isNotBlank()) body["contact"] = contact
        if (target.isNotBlank()) body["target"] = target
        val raw = runCatching { ApiClient.postRaw("/api/user/complaint", body) }.getOrNull()
            ?: return null to L("网络异常，请稍后重试")
        if (!raw.success) return null to raw.message.ifBlank { L("提交失败，请稍后重试") }
        val id = raw.data?.int_("id") ?: 0
        // A success with no positive id returns null with an empty message, so callers must read
        // an empty message as success even when the id is null.
        return (if (id > 0) id else null) to ""
    }

    suspend fun fetchMine(page: Int = 1, pageSize: Int = 20): Pair<List<Item>, String> {
        val raw = runCatching { ApiClient.getRaw("/api/user/complaint/self?p=$page&page_size=$pageSize") }.getOrNull()
            ?: return emptyList<Item>() to L("网络异常，请稍后重试")
        if (!raw.success) return emptyList<Item>() to raw.message.ifBlank { L("查询失败") }
        // Looks for an items array inside data first, then falls back to the response's raw data
        // field read as an array. If neither exists, the result is an empty list.
        val arr: JsonArray? = raw.data?.let { d ->
            (d["items"] as? JsonArray) ?: (d as? JsonArray)
        } ?: (raw.raw?.get("data") as? JsonArray)
        val list = mutableListOf<Item>()
        arr?.forEach {
            val o = it as? JsonObject ?: return@forEach
            list.add(Item(
                id = o.int_("id"), type = o.str("type"), content = o.str("content"),
                status = o.str("status"), reply = o.str("reply"),
                createdAt = o.long_("created_at"), handledAt = o.long_("handled_at"),
            ))
        }
        // Results are ordered by id, highest first, whatever order the server used. Items missing
        // an id get 0.
        return list.sortedByDescending { it.id } to ""
    }

    /**
     * Absent keys and JSON null give an empty string, but an object or array value makes
     * jsonPrimitive throw.
     */
    private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.contentOrNull ?: ""
    /**
     * Non-integer content such as "abc" or 1.5 gives 0, so 0 also stands for a missing value.
     */
    private fun JsonObject.int_(k: String) = this[k]?.jsonPrimitive?.intOrNull ?: 0
    private fun JsonObject.long_(k: String) = this[k]?.jsonPrimitive?.longOrNull ?: 0L
}
