/*
 * Shared helpers for the Compose UI tests: resetApp returns the app to a known start, waitForText
 * polls the semantics tree, and toHome clicks through onboarding.
 */
package com.calsafen.carverdict.ui

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import billing.PlayBilling
import com.calsafen.carverdict.CarVerdictApp
import java.util.concurrent.Executors
import nhtsa.NhtsaStubServer

/** The NHTSA stand-in runs, billing answers unpaid and the garage is empty. */
fun resetApp() {
    NhtsaStubServer.start()
    PlayBilling.setPaidForTest(false)
    val app = ApplicationProvider.getApplicationContext<CarVerdictApp>()
    // clearAllTables runs on a separate thread and is awaited with get, because Room rejects this
    // call on the main thread.
    Executors.newSingleThreadExecutor().submit { app.database.clearAllTables() }.get()
}

/**
 * Polls for up to 15 seconds until at least one node matches, exactly unless substring is set.
 */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) = waitUntil(15_000) {
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}

/** Steps through the onboarding pages to Home. */
fun AndroidComposeTestRule<*, *>.toHome() {
    // Three Next taps reach the last onboarding page.
    repeat(3) { onNodeWithText("Next").performClick() }
    onNodeWithText("Get started").performClick()
}
