package com.callerix.ulnvault.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.callerix.ulnvault.data.backup.BackupFormatException
import com.callerix.ulnvault.data.backup.BackupManager
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.i18n.LF

private suspend fun importBackup(
    context: Context,
    uri: Uri,
    backupPwd: MutableState<String>,
    backupMode: MutableState<BackupMode?>,
    backupBusy: MutableState<Boolean>,
) {
    runCatching {
        BackupManager.import(context, uri, backupPwd.value)
    }.onSuccess { r ->
        Toast.makeText(
            context,
            LF("已导入 %s 个会话、%s 条消息", r.sessions, r.messages),
            Toast.LENGTH_LONG,
        ).show()
        // Only success clears the mode; on failure the dialog stays open with the entered password
        // for a retry.
        backupMode.value = null
    }.onFailure { e ->
        Toast.makeText(
            context,
            when (e) {
                is BackupFormatException -> e.message ?: L("导入失败")
                else -> LF("导入失败：%s", e.message)
            },
            Toast.LENGTH_LONG,
        ).show()
    }
    // Reached after both success and failure, so the busy flag is always released.
    backupBusy.value = false
}
