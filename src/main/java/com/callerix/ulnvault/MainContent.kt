/*
 * Hosts the app's single navigation graph and decides where the user lands from the auth state.
 * MainContent collects the token, the phone-binding flag and the privacy-consent flag from their
 * stores. The token picks the start destination, and a LaunchedEffect keyed on token and needPhone
 * redirects later when they change. Login, OAuth and phone binding all finish through goHome,
 * which clears the back stack. The MAIN route hosts MainScaffold, whose bottom tabs swap screens
 * in place while detail pages are pushed onto the same NavController. The consent dialog overlays
 * every route except the legal document page it opens.
 */
package com.callerix.ulnvault

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.callerix.ulnvault.data.store.AuthStore
import com.callerix.ulnvault.data.store.PrivacyConsentStore
import com.callerix.ulnvault.ui.navigation.Routes
import com.callerix.ulnvault.ui.screens.ChatListScreen
import com.callerix.ulnvault.ui.screens.ChatScreen
import com.callerix.ulnvault.ui.screens.ComplaintScreen
import com.callerix.ulnvault.ui.screens.InviteScreen
import com.callerix.ulnvault.ui.screens.LegalDocumentScreen
import com.callerix.ulnvault.ui.screens.LoginScreen
import com.callerix.ulnvault.ui.screens.MainScaffoldNavigationBarContent
import com.callerix.ulnvault.ui.screens.OAuthScreen
import com.callerix.ulnvault.ui.screens.OmniClawScreen
import com.callerix.ulnvault.ui.screens.PhoneBindScreen
import com.callerix.ulnvault.ui.screens.PrivacyConsentDialog
import com.callerix.ulnvault.ui.screens.ProfileEditScreen
import com.callerix.ulnvault.ui.screens.ProfileScreen
import com.callerix.ulnvault.ui.screens.SubscriptionScreen
import com.callerix.ulnvault.ui.screens.TabItem
import com.callerix.ulnvault.ui.screens.TokenScreen
import com.callerix.ulnvault.ui.screens.TwoFAScreen
import com.callerix.ulnvault.ui.screens.WalletScreen
import com.callerix.ulnvault.ui.screens.ZClawChatScreen
import com.callerix.ulnvault.ui.theme.ThemeStore
import com.callerix.ulnvault.ui.theme.currentTheme
import kotlinx.coroutines.launch

/** 跟随系统外观时按系统深色模式切换主题。 */
fun applySystemTheme(isDark: Boolean, followSystem: Boolean) {
    // When followSystem is false the call does nothing and isDark is ignored.
    if (followSystem) ThemeStore.applySystem(isDark)
}

/** 应用的顶层界面：路由、登录态跳转与隐私同意弹窗。 */
@Composable
fun MainContent() {
    val nav = rememberNavController()
    // These are collected as state, so any change in the store flows recomposes MainContent. token
    // and needPhone also key the LaunchedEffect below.
    val token by AuthStore.token.collectAsState()
    val needPhone by AuthStore.needPhone.collectAsState()
    val agreed by PrivacyConsentStore.agreed.collectAsState()
    // This is the route of the top back stack entry, or null before the graph has one. It is used
    // only to hide the consent dialog on the legal page.
    val route = nav.currentBackStackEntryAsState().value?.destination?.route

    val scope = rememberCoroutineScope()
    // 登录成功：需绑定手机号时先去绑定页，否则进入主页；清空返回栈
    fun goHome() = nav.navigate(if (AuthStore.needPhone.value) Routes.PHONE_BIND else Routes.MAIN) {
        // popUpTo(0) with inclusive removes every entry, so Back from the new destination cannot
        // return to the login or OAuth pages.
        popUpTo(0) { inclusive = true }
        launchSingleTop = true
    }
    // No navigation happens here. Any return to the login page comes from the LaunchedEffect below
    // once the token is empty.
    val logout: () -> Unit = { scope.launch { AuthStore.logout() } }

    NavHost(
        navController = nav,
        startDestination = if (token.isEmpty()) Routes.LOGIN else Routes.MAIN,
        modifier = Modifier.fillMaxSize().background(currentTheme.cBackground),
    ) {
        composable(Routes.LOGIN) {
            // Password and OAuth sign-in both end in goHome. The OAuth button pushes the
            // provider's route and keeps login beneath it for Back.
            LoginScreen(onLoginSuccess = ::goHome, onOAuth = { nav.navigate(Routes.oauth(it)) },
                onOpenLink = { nav.navigate(Routes.legalDoc(it)) })
        }
        composable(Routes.OAUTH) { entry ->
            OAuthScreen(provider = entry.arguments?.getString("provider").orEmpty(), onSuccess = ::goHome,
                onBack = { nav.popBackStack() })
        }
        composable(Routes.PHONE_BIND) {
            // Skipping goes straight to MAIN with the stack cleared and bypasses goHome. goHome
            // would send the user back to PHONE_BIND while needPhone is still true.
            PhoneBindScreen(onBound = ::goHome, onSkip = { nav.navigate(Routes.MAIN) { popUpTo(0) { inclusive = true } } },
                onLogout = logout)
        }
        // The tab host gets the NavController so its screens can push detail routes above MAIN.
        composable(Routes.MAIN) { MainScaffold(nav, logout) }
        composable(Routes.INVITE) { InviteScreen(onBack = { nav.popBackStack() }) }
        composable(Routes.COMPLAINT) { ComplaintScreen(onBack = { nav.popBackStack() }) }
        composable(Routes.TWO_FA) { TwoFAScreen(onBack = { nav.popBackStack() }) }
        composable(Routes.WALLET) { WalletScreen(onBack = { nav.popBackStack() }) }
        composable(Routes.PROFILE_EDIT) { ProfileEditScreen(onBack = { nav.popBackStack() }) }
        // sessionId is declared LongType so getLong can read it, and a missing value gives 0.
        // tenantId has no declared type and is read as a string.
        composable(Routes.CHAT, arguments = listOf(navArgument("sessionId") { type = NavType.LongType })) { entry ->
            ChatScreen(tenantId = entry.arguments?.getString("tenantId").orEmpty(),
                sessionId = entry.arguments?.getLong("sessionId") ?: 0L, onBack = { nav.popBackStack() })
        }
        // Both ids here are read as strings, unlike CHAT, whose sessionId is a Long.
        composable(Routes.ZCLAW_CHAT) { entry ->
            ZClawChatScreen(instanceId = entry.arguments?.getString("instanceId").orEmpty(),
                sessionId = entry.arguments?.getString("sessionId").orEmpty(), onBack = { nav.popBackStack() })
        }
        composable(Routes.LEGAL_DOC) { entry ->
            LegalDocumentScreen(doc = entry.arguments?.getString("doc").orEmpty(), onBack = { nav.popBackStack() })
        }
    }

    // 登录态丢失（退出、401、注销）回到登录页并清空返回栈；需绑定手机号时进入绑定页
    LaunchedEffect(token, needPhone) {
        // The effect also runs on first composition. If the graph has no current destination yet,
        // it does nothing.
        val at = nav.currentDestination?.route ?: return@LaunchedEffect
        val target = when {
            // With no token, the login, legal-document and OAuth pages are left alone, so a
            // signed-out user can read legal text or finish OAuth without being pulled away.
            // Example: the token is cleared while on WALLET, so the target is LOGIN.
            token.isEmpty() -> Routes.LOGIN.takeIf { at != Routes.LOGIN && at != Routes.LEGAL_DOC && at != Routes.OAUTH }
            // needPhone is checked only when a token exists. If the user is already on PHONE_BIND
            // the result is null, so nothing navigates again.
            needPhone -> Routes.PHONE_BIND.takeIf { at != Routes.PHONE_BIND }
            else -> null
        } ?: return@LaunchedEffect
        // The whole stack is cleared, so Back cannot return to pages that needed the lost login
        // state.
        nav.navigate(target) { popUpTo(0) { inclusive = true } }
    }

    // The dialog is hidden on the legal page so the document opened from it can be read. Leaving
    // that page brings the dialog back while agreed is still false.
    if (!agreed && route != Routes.LEGAL_DOC) {
        // The callback's second argument is ignored, and only the document id chooses the page.
        PrivacyConsentDialog(onViewDocument = { docId, _ -> nav.navigate(Routes.legalDoc(docId)) })
    }
}

@Composable
private fun MainScaffold(nav: NavHostController, onLogout: () -> Unit) {
    val theme = currentTheme
    // rememberSaveable keeps the selected tab index across configuration changes and when
    // returning to MAIN from a pushed page.
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    // The order of this list must match the indexes in the when below: 0 chat, 1 OmniClaw, 2
    // subscription, 3 tokens, 4 profile.
    val tabs = listOf(
        TabItem(stringResource(R.string.tab_chat), Icons.Filled.Chat, Icons.Outlined.Chat),
        TabItem(stringResource(R.string.tab_omniclaw), Icons.Filled.SmartToy, Icons.Outlined.SmartToy),
        TabItem(stringResource(R.string.tab_subscription), Icons.Filled.Star, Icons.Outlined.StarOutline),
        TabItem(stringResource(R.string.tab_tokens), Icons.Filled.Key, Icons.Outlined.Key),
        TabItem(stringResource(R.string.tab_profile), Icons.Filled.Person, Icons.Outlined.Person),
    )
    Scaffold(
        containerColor = theme.cBackground,
        bottomBar = {
            NavigationBar(containerColor = theme.cSurface) {
                // The bar content is given the same selectedTab state object that the when below
                // reads.
                with(MainScaffoldNavigationBarContent(tabs, theme, selectedTab)) { NavigationBarContent() }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Tabs are swapped in place rather than navigated, so switching tabs adds nothing to
            // the back stack. An index outside 0..4 leaves the box empty.
            when (selectedTab.intValue) {
                0 -> ChatListScreen(onOpenChat = { tenantId, sessionId -> nav.navigate(Routes.chat(tenantId, sessionId)) },
                    onOpenZClawChat = { instanceId, sessionId -> nav.navigate(Routes.zclawChat(instanceId, sessionId)) })
                // OmniClaw sessions open the same ZCLAW_CHAT route that the chat list uses for
                // ZClaw chats.
                1 -> OmniClawScreen(onOpenSession = { instanceId, sessionId -> nav.navigate(Routes.zclawChat(instanceId, sessionId)) })
                2 -> SubscriptionScreen()
                3 -> TokenScreen()
                // onLogout is the logout lambda from MainContent, passed on unchanged.
                4 -> ProfileScreen(onOpenInvite = { nav.navigate(Routes.INVITE) }, onOpenComplaint = { nav.navigate(Routes.COMPLAINT) },
                    onOpenLegal = { nav.navigate(Routes.legalDoc(it)) }, onOpenProfileEdit = { nav.navigate(Routes.PROFILE_EDIT) }, onOpenWallet = { nav.navigate(Routes.WALLET) },
                    onOpenTwoFA = { nav.navigate(Routes.TWO_FA) }, onLogout = onLogout)
                else -> Unit
            }
        }
    }
}
