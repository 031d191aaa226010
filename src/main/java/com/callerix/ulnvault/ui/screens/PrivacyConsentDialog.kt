/*
 * Shows a consent dialog that back press and outside taps cannot close, with a scrollable terms
 * summary, two links that pass a document id and title to onViewDocument, and agree/disagree
 * buttons. Agreeing is handed entirely to PrivacyConsentStore.accept(); this function keeps no
 * consent record itself. A single remembered flag, showDisagreeConfirm, drives a second
 * AlertDialog layered over the first. That dialog's exit button ends the hosting Activity's task,
 * or the whole process when no Activity is available.
 */
package com.callerix.ulnvault.ui.screens

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.callerix.ulnvault.data.store.PrivacyConsentStore
import com.callerix.ulnvault.ui.i18n.L
import com.callerix.ulnvault.ui.theme.currentTheme

/**
 * 核心：首次启动必须同意《用户协议》与《隐私政策》才能进入应用。
 * - 本对话框不可点空白处关闭、不可关闭（dismissOnClickOutside=false, dismissOnBackPress=false）
 * - 用户必须显式点击「同意并继续」才能进入
 * - 点击「不同意并退出」会弹出退出确认
 *
 * @param onViewDocument 用户点击"查看完整协议/隐私政策"时回调，传入 docId + docTitle，由调用方打开详情页
 */
@Composable
fun PrivacyConsentDialog(
    onViewDocument: (docId: String, docTitle: String) -> Unit
) {
    // Theme colors are read once here and captured by every Text and background below, including
    // the confirmation dialog.
    val theme = currentTheme
    // The context is kept only for the exit path, where the confirm button's lambda casts it to
    // Activity.
    val ctx = LocalContext.current
    // Because it is held with remember, the flag survives recompositions but resets to false if
    // this composable leaves the composition; it is the only switch for the exit confirmation.
    var showDisagreeConfirm by remember { mutableStateOf(false) }

    // The empty onDismissRequest plus both dismiss flags set to false mean system gestures never
    // close this window; usePlatformDefaultWidth = false lets the 28dp horizontal padding below
    // set the side margins instead of the platform dialog width.
    Dialog(
        onDismissRequest = { /* 不允许关闭 */ },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // Modifier order matters: the first padding is a margin outside the card, clip and
        // background then paint the rounded card, and the final 24dp padding insets the content;
        // putting background before the first padding would paint the margin as well.
        Column(
            modifier = Modifier
                .padding(horizontal = 28.dp, vertical = 40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(theme.cSurface)
                .padding(24.dp)
        ) {
            Text(
                L("欢迎使用 Ulnvault·爻荚"),
                color = theme.cText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            // The next column is capped at 320dp and has its own scroll state, so a long summary
            // scrolls inside the card while the title above and the buttons below stay in place.
            Spacer(Modifier.height(16.dp))

            // 关键条款摘要（rich text）
            Column(
                modifier = Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = theme.cTextSecondary, fontSize = 14.sp)) {
                            append(L("感谢您选择 Ulnvault·爻荚。我们非常重视您的个人信息与隐私保护。"))
                            append(L("在您使用我们的服务前，请您务必仔细阅读并充分理解"))
                        }
                        // The titles here are only colored with cPrimary and carry no link, so
                        // tapping them does nothing; the clickable versions are in the row further
                        // down.
                        withStyle(SpanStyle(color = theme.cPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)) {
                            append(L("《用户协议》"))
                        }
                        withStyle(SpanStyle(color = theme.cTextSecondary, fontSize = 14.sp)) {
                            append(L("与"))
                        }
                        withStyle(SpanStyle(color = theme.cPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)) {
                            append(L("《隐私政策》"))
                        }
                        withStyle(SpanStyle(color = theme.cTextSecondary, fontSize = 14.sp)) {
                            append(L("，特别是其中加粗/下划线标注的条款。"))
                        }
                    },
                    lineHeight = 22.sp
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    L("重点提示："),
                    color = theme.cText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(4.dp))
                // Each bullet string becomes its own Text with 4dp bottom padding, so wrapping and
                // spacing apply per item rather than to one long paragraph.
                listOf(
                    L("• 本应用为 AI 大模型工具，AI 生成内容均已添加显式与隐式标识，请注意甄别；"),
                    L("• 我们仅在实现功能所必需的范围内收集信息，不会非法留存可识别您身份的输入内容；"),
                    L("• 您可在「我的」页面查询、更正、删除个人信息，注销账号，以及提交投诉举报；"),
                    L("• 未经您同意，我们不会向第三方共享您的个人信息，法律法规另有规定的除外。")
                ).forEach { line ->
                    Text(
                        line,
                        color = theme.cTextSecondary,
                        fontSize = 12.5.sp,
                        lineHeight = 19.sp,
                        modifier = Modifier.padding(bottom = 4.dp)
                    )
                }

                Spacer(Modifier.height(6.dp))
                Text(
                    L("点击「同意并继续」即表示您已阅读并同意上述协议与政策的全部内容。"),
                    color = theme.cTextSecondary,
                    fontSize = 13.sp,
                    lineHeight = 20.sp
                )
            }

            Spacer(Modifier.height(18.dp))

            // 「查看完整协议/政策」入口（点击后跳转到详情页）
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Each title is its own link: 《用户协议》 opens "agreement", 《隐私政策》 opens "privacy".
                androidx.compose.material3.Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = theme.cTextMuted, fontSize = 13.sp)) {
                            append(L("查看 "))
                        }
                        // LinkAnnotation.Clickable makes only the wrapped span tappable. The
                        // lambda passes the fixed id "agreement" and the title to the caller,
                        // which per the KDoc opens the detail page while this dialog stays
                        // composed.
                        withLink(LinkAnnotation.Clickable("agreement") { onViewDocument("agreement", L("用户协议")) }) {
                            withStyle(SpanStyle(color = theme.cPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)) {
                                append(L("《用户协议》"))
                            }
                        }
                        withStyle(SpanStyle(color = theme.cTextMuted, fontSize = 13.sp)) {
                            append(" · ")
                        }
                        // The same pattern with id "privacy"; both ids are plain literals, so the
                        // caller has to match exactly "agreement" and "privacy".
                        withLink(LinkAnnotation.Clickable("privacy") { onViewDocument("privacy", L("隐私政策")) }) {
                            withStyle(SpanStyle(color = theme.cPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)) {
                                append(L("《隐私政策》"))
                            }
                        }
                    }
                )
            }

            // Agreeing only calls PrivacyConsentStore.accept(); nothing in this function hides the
            // dialog, so it leaves the screen only when the caller stops composing it.
            Spacer(Modifier.height(16.dp))

            // 同意按钮
            TextButton(
                onClick = { PrivacyConsentStore.accept() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(theme.cPrimary)
            ) {
                Text(
                    L("同意并继续"),
                    color = theme.cBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The disagree button does not exit directly; it only raises the confirmation, so one
            // tap can still be undone.
            Spacer(Modifier.height(6.dp))

            // 不同意按钮（弹出退出确认）
            TextButton(
                onClick = { showDisagreeConfirm = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
            ) {
                Text(
                    L("不同意并退出"),
                    color = theme.cTextMuted,
                    fontSize = 13.sp
                )
            }
        }
    }

    // 退出确认
    if (showDisagreeConfirm) {
        // Captured so the confirmation's containerColor matches the consent card's cSurface.
        val surfaceColor = theme.cSurface
        // Because it is declared outside the Dialog block, it opens as its own window above the
        // consent dialog. Unlike its parent, back press and outside taps here reset the flag,
        // closing only the confirmation and returning to reading.
        AlertDialog(
            onDismissRequest = { showDisagreeConfirm = false },
            title = { Text(L("确认退出"), color = theme.cText, fontSize = 16.sp) },
            text = {
                Text(
                    L("若您不同意《用户协议》与《隐私政策》，我们将无法为您提供服务。")
                        + L("点击「退出」将关闭应用；您也可以返回重新阅读并选择同意。"),
                    color = theme.cTextSecondary,
                    fontSize = 14.sp,
                    lineHeight = 21.sp
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    // 退出：
                    // 调 finishAffinity 关闭本 task 全部 activity；
                    // 拿不到 Activity 时直接结束进程
                    val activity = ctx as? Activity
                    if (activity != null) {
                        // accept() is never called on this path, so leaving here records no
                        // consent.
                        activity.finishAffinity()
                    } else {
                        // Reached when LocalContext is not itself an Activity, for example a
                        // ContextWrapper; System.exit(0) ends the whole process without finishing
                        // any activity.
                        System.exit(0)
                    }
                }) {
                    Text(L("退出"), color = theme.cError, fontSize = 14.sp)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDisagreeConfirm = false }) {
                    Text(L("返回阅读"), color = theme.cPrimary, fontSize = 14.sp)
                }
            },
            containerColor = surfaceColor
        )
    }
}
