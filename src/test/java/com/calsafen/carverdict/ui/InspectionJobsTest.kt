/*
 * Drives the new-inspection flow through MainActivity, with NhtsaStubServer answering network
 * calls. It covers VIN entry and decoding, the recall list and its remedied toggle, a failed
 * recall fetch and its retry, and the paywall once the free inspection is used. setUp resets the
 * app and lands on Home. Helpers type a VIN, press back, or save an inspection straight through
 * the repository. Waits poll the semantics tree because decoding, recall fetches and database
 * writes finish off the test thread.
 */
package com.calsafen.carverdict.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import billing.PlayBilling
import com.calsafen.carverdict.CarVerdictApp
import com.calsafen.carverdict.data.api.DecodedVin
import kotlinx.coroutines.runBlocking
import nhtsa.NhtsaStubServer
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** New inspection, recalls and the paywall, through MainActivity over the NHTSA stand-in. */
@RunWith(RobolectricTestRunner::class)
class InspectionJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        resetApp()
        // Each test starts on Home with an empty garage, so the first New inspection opens VIN
        // entry.
        compose.toHome()
    }

    // The FAB's label is found in the unmerged tree.
    private fun newInspection() = compose.onNodeWithText("New inspection", useUnmergedTree = true).performClick()

    private fun decode(vin: String) {
        newInspection()
        // onNode needs exactly one node with a set-text action, which is the VIN field.
        compose.onNode(hasSetTextAction()).performTextInput(vin)
        compose.onNodeWithText("Decode").performClick()
    }

    /**
     * Sends back through the activity's dispatcher on the UI thread, as a system back press would.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun knownVinDecodes() {
        decode("1HGCM82633A004352")
        compose.waitForText("2003 HONDA Accord")
        compose.onNodeWithText("Trim: EX").assertExists()
        compose.onNodeWithText("Engine: 3.0 L · V-Shaped · Gasoline").assertExists()
        compose.onNodeWithText("Check recalls").assertExists()
    }

    @Test
    fun wrongCheckDigitShowsDecoderErrorAndShortVinCannotDecode() {
        // The ninth character differs from the VIN that decodes, so the decoder reports the
        // check-digit error and no Check recalls button appears.
        decode("1HGCM82643A004352")
        compose.waitForText("Check digit (position 9) is 4", substring = true)
        compose.onNodeWithText("Check recalls").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextClearance()
        // Sixteen characters, one short of a full VIN, leave Decode disabled.
        compose.onNode(hasSetTextAction()).performTextInput("1HGCM82633A00435")
        compose.onNodeWithText("Decode").assertIsNotEnabled()
    }

    @Test
    fun recallsListedAndSavedToGarage() {
        decode("1HGCM82633A004352")
        compose.waitForText("Check recalls")
        compose.onNodeWithText("Check recalls").performClick()
        // Both severities and both campaign numbers come from NhtsaStubServer's reply for this
        // VIN.
        compose.waitForText("CRITICAL")
        compose.onNodeWithText("STANDARD").assertExists()
        compose.onNodeWithText("Campaign 03V512000").assertExists()
        compose.onNodeWithText("Campaign 04V178000").assertExists()
        compose.onNodeWithText("Done").performClick()
        // Done saves the inspection, and Home's garage card then shows its recall count.
        compose.waitForText("2 RECALLS")
        compose.onNodeWithText("2003 HONDA Accord").assertIsDisplayed()
    }

    @Test
    fun remediedMarkIsKept() {
        // This VIN's recall list has one HIGH recall with a single toggleable remedied switch;
        // onNode requires exactly one.
        decode("1FTFW1E53FKD12345")
        compose.waitForText("Check recalls")
        compose.onNodeWithText("Check recalls").performClick()
        compose.waitForText("HIGH")
        compose.onNode(isToggleable()).assertIsOff().performClick()
        // The switch flips after an asynchronous write, so the check is retried until it reads on
        // or 5 seconds pass.
        compose.waitUntil(5_000) { runCatching { compose.onNode(isToggleable()).assertIsOn() }.isSuccess }
        // Leaving and reopening the recalls loads the list again, so the mark has to survive that
        // reload.
        back()
        compose.onNodeWithText("Check recalls").performClick()
        compose.waitForText("HIGH")
        compose.waitUntil(5_000) { runCatching { compose.onNode(isToggleable()).assertIsOn() }.isSuccess }
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(5_000) { runCatching { compose.onNode(isToggleable()).assertIsOff() }.isSuccess }
    }

    @Test
    fun vehicleWithoutRecallsAndStoppedStandIn() {
        decode("5YJ3E1EA4MF000001")
        compose.waitForText("Check recalls")
        // Stopping the server makes the recall request fail. finally restarts it even if the wait
        // fails, so the retry below and later tests find it running.
        NhtsaStubServer.stop()
        try {
            compose.onNodeWithText("Check recalls").performClick()
            compose.waitForText("Retry")
        } finally {
            NhtsaStubServer.start()
        }
        // The decoded vehicle stays on screen after the failed fetch.
        compose.onNodeWithText("2021 TESLA Model 3").assertExists()
        // With the server back, Retry reaches the empty recall result.
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("No open recalls")
    }

    private fun saveInspection() {
        // Saves straight through the app's repository instead of the UI. runBlocking waits for the
        // write, and Home must then show the saved inspection.
        val app = ApplicationProvider.getApplicationContext<CarVerdictApp>()
        runBlocking {
            app.inspections.createInspection(
                DecodedVin("1HGCM82633A004352", 2003, "HONDA", "Accord", null, null, null, null, null, null),
                recallCount = 2,
            )
        }
        compose.waitForText("2 RECALLS")
    }

    @Test
    fun secondInspectionOpensPaywallAndUnpaidStaysHome() {
        saveInspection()
        newInspection()
        // With one inspection in the garage, New inspection opens the paywall instead of the VIN
        // screen.
        compose.waitForText("YOU'VE USED YOUR FREE INSPECTION")
        for (label in listOf("One inspection", "5-pack — save 30%", "Pro · monthly", "Pro · yearly · best value")) {
            compose.onNodeWithText(label).assertExists()
        }
        Espresso.pressBack() // the sheet has its own window
        // Waits until the sheet's heading has left the tree.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("YOU'VE USED YOUR FREE INSPECTION").fetchSemanticsNodes().isEmpty() }
        newInspection()
        compose.waitForText("One inspection")
        // Billing answers unpaid, so choosing a product closes the sheet without opening VIN
        // entry, and Home stays on screen.
        compose.onNodeWithText("One inspection").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("One inspection").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Decode").assertDoesNotExist()
        compose.onNodeWithText("2003 HONDA Accord").assertIsDisplayed()
    }

    @Test
    fun paidPurchaseOpensVinScreen() {
        saveInspection()
        newInspection()
        compose.waitForText("Pro · monthly")
        // Billing is switched to paid only once the sheet is up, so the click is what leads to VIN
        // entry.
        PlayBilling.setPaidForTest(true)
        compose.onNodeWithText("Pro · monthly").performClick()
        compose.waitForText("Decode")
    }
}
