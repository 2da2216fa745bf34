/*
 * Builds the app's only navigation graph inside the theme. Onboarding starts it and then hands
 * over to Home, the hub from which the VIN, demo verdict, OBD2 connect and walkaround screens are
 * pushed. The VIN screen leads on to Recalls through a route built by Routes.recalls. Every later
 * screen leaves through backHome, which unwinds to the existing Home entry instead of pushing a
 * new one. The only state held here is Home's paywall flag, which gates a new inspection behind a
 * purchase once one inspection exists.
 */
package com.calsafen.carverdict.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import billing.PlayBilling
import com.calsafen.carverdict.di.AppViewModelFactory
import com.calsafen.carverdict.ui.connect.ConnectObd2Screen
import com.calsafen.carverdict.ui.home.HomeScreen
import com.calsafen.carverdict.ui.home.HomeViewModel
import com.calsafen.carverdict.ui.onboarding.OnboardingScreen
import com.calsafen.carverdict.ui.paywall.PaywallSheet
import com.calsafen.carverdict.ui.paywall.PaywallTrigger
import com.calsafen.carverdict.ui.recalls.RecallsScreen
import com.calsafen.carverdict.ui.recalls.RecallsViewModel
import com.calsafen.carverdict.ui.theme.CarVerdictTheme
import com.calsafen.carverdict.ui.verdict.VerdictLevel
import com.calsafen.carverdict.ui.verdict.VerdictScreen
import com.calsafen.carverdict.ui.vin.VinScreen
import com.calsafen.carverdict.ui.walkaround.WalkaroundScreen

/** The app's root: the theme around the navigation graph over [Routes]. */
@Composable
fun CarverDictApp() {
    CarVerdictTheme {
        val nav = rememberNavController()
        // inclusive = false pops everything above Home but keeps Home itself, so its entry and
        // view model are reused; if Home is not on the stack, nothing is popped.
        val backHome: () -> Unit = { nav.popBackStack(Routes.Home, inclusive = false) }
        NavHost(navController = nav, startDestination = Routes.Onboarding) {
            composable(Routes.Onboarding) {
                // Removing Onboarding inclusively takes it off the back stack, so pressing back on
                // Home never shows onboarding again.
                OnboardingScreen(onDone = {
                    nav.navigate(Routes.Home) { popUpTo(Routes.Onboarding) { inclusive = true } }
                })
            }
            composable(Routes.Home) {
                // The view model is scoped to this back stack entry, and backHome keeps that
                // entry, so the inspections list outlives trips to the other screens.
                val homeVm: HomeViewModel = viewModel(factory = AppViewModelFactory)
                // Held with remember, not rememberSaveable, so a configuration change closes an
                // open paywall sheet.
                var paywall by remember { mutableStateOf(false) }
                HomeScreen(
                    // The first inspection is free; after it, the paywall opens unless
                    // something has been bought.
                    onNewInspection = {
                        if (homeVm.inspections.value.isNotEmpty() && !PlayBilling.hasPurchase()) {
                            // The sheet is composed further down in this same destination, so Home
                            // stays underneath it rather than being left.
                            paywall = true
                        } else {
                            nav.navigate(Routes.Vin)
                        }
                    },
                    onDemoVerdict = { nav.navigate(Routes.verdict(it)) },
                    onConnectObd2 = { nav.navigate(Routes.Connect) },
                    onWalkaround = { nav.navigate(Routes.Walkaround) },
                    vm = homeVm,
                )
                // Both callbacks clear the flag first, so the sheet closes even when the purchase
                // fails; only a true result from PlayBilling.purchase moves on to the VIN screen.
                if (paywall) {
                    PaywallSheet(
                        trigger = PaywallTrigger.SECOND_INSPECTION,
                        onDismiss = { paywall = false },
                        onPurchase = { product ->
                            paywall = false
                            if (PlayBilling.purchase(product.id)) nav.navigate(Routes.Vin)
                        },
                    )
                }
            }
            // The decoded vehicle is turned into a recalls route by Routes.recalls, and that route
            // is matched by RecallsPattern below.
            composable(Routes.Vin) {
                VinScreen(onBack = backHome, onCheckRecalls = { nav.navigate(Routes.recalls(it)) })
            }
            // Every argument has a default, "" for the strings and 0 for the year, so a value left
            // out of the route falls back to that default instead of failing to match.
            composable(
                Routes.RecallsPattern,
                arguments = listOf(
                    RecallsViewModel.ARG_VIN, RecallsViewModel.ARG_MAKE, RecallsViewModel.ARG_MODEL,
                    RecallsViewModel.ARG_TRIM, RecallsViewModel.ARG_BODY, RecallsViewModel.ARG_ENGINE,
                    RecallsViewModel.ARG_MANUFACTURER,
                ).map { name -> navArgument(name) { type = NavType.StringType; defaultValue = "" } } +
                    navArgument(RecallsViewModel.ARG_YEAR) { type = NavType.IntType; defaultValue = 0 },
            ) {
                // Both Done and the back arrow unwind to Home, which drops the VIN screen as well.
                RecallsScreen(onDone = backHome)
            }
            // A missing level becomes "" and valueOf("") throws, as does any text that is not an
            // exact VerdictLevel constant name, so Routes.verdict must put the enum name into the
            // route.
            composable(Routes.VerdictPattern) { entry ->
                VerdictScreen(VerdictLevel.valueOf(entry.arguments?.getString("level").orEmpty()), onBack = backHome)
            }
            composable(Routes.Connect) { ConnectObd2Screen(onBack = backHome) }
            composable(Routes.Walkaround) { WalkaroundScreen(onBack = backHome, onFinish = { backHome() }) }
        }
    }
}
