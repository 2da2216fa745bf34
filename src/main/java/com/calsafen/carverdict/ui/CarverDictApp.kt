package com.calsafen.carverdict.ui

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.calsafen.carverdict.ui.connect.ConnectObd2Screen
import com.calsafen.carverdict.ui.home.HomeScreen
import com.calsafen.carverdict.ui.theme.CarVerdictTheme
import com.calsafen.carverdict.ui.verdict.VerdictLevel
import com.calsafen.carverdict.ui.verdict.VerdictScreen
import com.calsafen.carverdict.ui.walkaround.WalkaroundScreen

/** The app's root: the theme around the navigation graph over [Routes]. */
@Composable
fun CarverDictApp() {
    CarVerdictTheme {
        val nav = rememberNavController()
        val backHome: () -> Unit = { nav.popBackStack(Routes.Home, inclusive = false) }
        NavHost(navController = nav, startDestination = Routes.Home) {
            composable(Routes.Home) {
                HomeScreen(
                    onNewInspection = {},
                    onDemoVerdict = { nav.navigate(Routes.verdict(it)) },
                    onConnectObd2 = { nav.navigate(Routes.Connect) },
                    onWalkaround = { nav.navigate(Routes.Walkaround) },
                )
            }
            composable(Routes.VerdictPattern) { entry ->
                VerdictScreen(VerdictLevel.valueOf(entry.arguments?.getString("level").orEmpty()), onBack = backHome)
            }
            composable(Routes.Connect) { ConnectObd2Screen(onBack = backHome) }
            composable(Routes.Walkaround) { WalkaroundScreen(onBack = backHome, onFinish = { backHome() }) }
        }
    }
}
