/*
 * Runs the app end to end under Robolectric through MainActivity, with resetApp clearing state
 * before each test. Every test first passes onboarding, either by hand or with toHome, then drives
 * one job from Home: the demo verdict tile, the OBD-II scan with its demo handshake, or the
 * twelve-shot walkaround. Finders match visible text and content descriptions, so changing a label
 * in the UI breaks these tests.
 */
package com.calsafen.carverdict.ui

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.calsafen.carverdict.CarVerdictApp
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** The app's jobs, through MainActivity as the host starts it. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * Launches MainActivity for each test; every finder below queries this rule's activity and
     * semantics tree.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() = resetApp()

    @Test
    fun startShowsOnboardingThenHome() {
        // The application must be CarVerdictApp, since the other UI tests cast the context to it.
        assertTrue(ApplicationProvider.getApplicationContext<Application>() is CarVerdictApp)
        compose.onNodeWithText("Start with the VIN").assertIsDisplayed()
        // Three Next taps walk pages two to four, and each page is checked by its title before the
        // next tap.
        for (title in listOf("Read the car itself", "Walk around it", "Get a verdict")) {
            compose.onNodeWithText("Next").performClick()
            compose.onNodeWithText(title).assertIsDisplayed()
        }
        compose.onNodeWithText("Get started").performClick()
        compose.onNodeWithText("CarVerdict").assertIsDisplayed()
        compose.onNodeWithText("Ready when you are.").assertIsDisplayed()
        compose.onNodeWithText("Connect OBD-II").assertIsDisplayed()
        compose.onNodeWithText("Start walkaround").assertIsDisplayed()
        // Onboarding is gone from the back stack: back on Home leaves the app.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun demoTileOpensVerdictAndBackReturnsHome() {
        compose.toHome()
        // The demo tile lies below the fold, so the scrollable container is scrolled to it before
        // the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("WALK"))
        compose.onNodeWithText("WALK").performClick()
        compose.onNodeWithText("Verdict").assertIsDisplayed()
        compose.onNodeWithText("WALK").assertIsDisplayed()
        // assertExists, not assertIsDisplayed: the reason only has to be in the tree, even if it
        // is off screen.
        compose.onNodeWithText("Driver airbag Takata recall — DO NOT DRIVE").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Ready when you are.").assertIsDisplayed()
    }

    @Test
    fun scanFindsNoAdapterAndDemoHandshakeGetsReady() {
        compose.toHome()
        compose.onNodeWithText("Connect OBD-II").performClick()
        compose.onNodeWithText("Scan").performClick()
        // In this environment the scan finds no adapter, and the screen reports that.
        compose.waitForText("No adapter found.")
        compose.onNodeWithText("DEMO HANDSHAKE").performClick()
        compose.waitForText("Adapter ready", substring = true)
        // The handshake log lists each init command with its reply; these six follow ATZ in the
        // order ElmProtocolTest expects.
        for (line in listOf("ATE0 -> OK", "ATH1 -> OK", "ATSP6 -> OK", "ATCAF0 -> OK", "ATL0 -> OK", "ATS0 -> OK")) {
            compose.onNodeWithText(line).assertExists()
        }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Ready when you are.").assertIsDisplayed()
    }

    @Test
    fun walkaroundStepsThroughTwelveShotsAndFinishes() {
        compose.toHome()
        compose.onNodeWithText("Start walkaround").performClick()
        compose.onNodeWithText("Front — square on, 2 m back").assertIsDisplayed()
        // CameraX starts on its own threads, with retries timed by the (paused) Android clock.
        compose.waitUntil(15_000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            ShadowLog.getLogsForTag("WalkaroundScreen").any { "CameraX bind failed" in it.msg }
        }
        // The screen starts at 1/12, so eleven taps reach shot 12 and the last interior step.
        for (shot in 2..12) {
            compose.onNodeWithText("촬영", substring = true).performClick()
            compose.onNodeWithText("$shot/12", substring = true).assertExists()
        }
        compose.onNodeWithText("Interior — rear seats / floor").assertIsDisplayed()
        compose.onNodeWithText("완료 → AI 검토").performClick()
        compose.onNodeWithText("Ready when you are.").assertIsDisplayed()
        val dir = File(compose.activity.getExternalFilesDir(null), "walkaround")
        // With no camera bound, no photos are written, so the walkaround folder is empty or
        // missing; listFiles returning null counts as 0.
        assertEquals(0, dir.listFiles()?.size ?: 0)
    }
}
