/*
 * Defines and runs the three workspace file tools offered to the model. definitions holds the JSON
 * tool schemas sent with a request. execute takes a tool name and parsed arguments and answers
 * with plain text. Every path goes through file, which resolves it inside the zclaw directory
 * under the app's files dir and gives null for anything outside. Failures come back as "error:
 * ..." strings, not exceptions.
 */
package com.callerix.ulnvault.data.api

import com.callerix.ulnvault.UlnvaultApp
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The Kotlin engine's tools (chat-completions `tools` format), working on files in the engine's
 * workspace: the app's files dir `zclaw`, as OmniClaw gives the native engine.
 */
object ZClawTools {
    /**
     * The schema is built by string templates, so params and description are inserted unescaped
     * and must already be valid JSON text. required is a comma-separated list of quoted names.
     */
    private fun tool(name: String, description: String, params: String, required: String) =
        """{"type":"function","function":{"name":"$name","description":"$description",""" +
            """"parameters":{"type":"object","properties":{$params},"required":[$required]}}}"""

    private const val PATH = """"path":{"type":"string","description":"file path inside the workspace"}"""

    val definitions: List<String> = listOf(
        tool("list_files", "List the files in the workspace", "", ""),
        tool("read_file", "Read a text file from the workspace", PATH, "\"path\""),
        tool("write_file", "Write a text file in the workspace",
            """$PATH,"content":{"type":"string","description":"the text to write"}""", "\"path\",\"content\""),
    )

    private fun workspace(): File = UlnvaultApp.getInstance().filesDir.resolve("zclaw").apply { mkdirs() }

    /** A path that would leave the workspace is refused. */
    private fun file(args: JsonObject): File? {
        val root = workspace().canonicalFile
        val path = (args["path"] as? JsonPrimitive)?.contentOrNull ?: return null
        // Canonical paths resolve ".." and symlinks before the check. Example: "../x" ends outside
        // and gives null. "" or "." resolve to the root itself, which lacks the trailing separator
        // and is also refused.
        return root.resolve(path).canonicalFile.takeIf { it.path.startsWith(root.path + File.separator) }
    }

    fun execute(name: String, args: JsonObject): String = runCatching {
        when (name) {
            "list_files" -> workspace().walkTopDown().filter { it.isFile }
                .joinToString("\n") { it.relativeTo(workspace()).path }.ifEmpty { "(empty)" }
            "read_file" -> file(args)?.takeIf { it.isFile }?.readText() ?: "error: no such file"
            "write_file" -> file(args)?.let { f ->
                val content = (args["content"] as? JsonPrimitive)?.contentOrNull ?: ""
                // Missing parent directories are created so a nested path such as "a/b.txt" can be
                // written.
                f.parentFile?.mkdirs()
                f.writeText(content)
                "wrote ${content.length} characters to ${f.relativeTo(workspace().canonicalFile).path}"
            } ?: "error: invalid path"
            else -> "error: unknown tool $name"
        }
    }.getOrElse { "error: ${it.message}" }
}
