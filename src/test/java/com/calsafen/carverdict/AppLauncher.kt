package com.calsafen.carverdict

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.calsafen.carverdict.ui.MainActivity
import nhtsa.NhtsaStubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * README's start command (not part of the test run): starts the NHTSA stand-in, launches
 * MainActivity under Robolectric as the host does, and prints the text that its first screen
 * shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Started after the activity is up, so only requests made from here on reach it.
        NhtsaStubServer.start()
        println("Started ${compose.activity.javaClass.name} in ${compose.activity.application.javaClass.name}")
        // Reads the merged semantics tree. A node's Text is a list, so each entry prints on its
        // own line.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("  ${it.text}") }
    }
}
