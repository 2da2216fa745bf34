/*
 * Drives VerdictEngine.evaluate through one helper that fills VerdictInputs from a fixed decoded
 * car plus only the inputs a test varies. Whole VerdictResult values are compared, so both the
 * level and the exact ordered reason strings are pinned. The tests take the rules one at a time
 * for WALK, then CAUTION, then PASS. They finish by checking that persistString maps each level to
 * the constant InspectionEntity stores.
 */
package com.calsafen.carverdict.data.verdict

import com.calsafen.carverdict.data.api.DecodedVin
import com.calsafen.carverdict.data.api.RecallDto
import com.calsafen.carverdict.data.db.InspectionEntity
import com.calsafen.carverdict.ui.verdict.VerdictLevel
import org.junit.Assert.assertEquals
import org.junit.Test

class VerdictEngineTest {
    private val car = DecodedVin("1HGCM82633A004352", 2003, "HONDA", "Accord", null, null, null, null, "0", null)

    /**
     * The defaults describe a clean car: no recalls, no DTCs, monitors ready, no cluster reading
     * and zero rollback. Each test therefore changes just the inputs its rule looks at.
     */
    private fun evaluate(
        recalls: List<RecallDto> = emptyList(),
        dtcCodes: List<String> = emptyList(),
        readinessAllNotReady: Boolean = false,
        clusterOdoMiles: Int? = null,
        rolledBack: Int = 0,
    ) = VerdictEngine.evaluate(
        VerdictInputs(car, recalls, dtcCodes, readinessAllNotReady, clusterOdoMiles = clusterOdoMiles, mileageRolledBackMiles = rolledBack),
    )

    @Test
    fun eachWalkRuleAloneGivesWalkWithOnlyWalkReasons() {
        // The powertrain rule fires for both P0420 and P1456. A single recall with parkIt set is
        // enough for WALK.
        val cases = listOf(
            evaluate(dtcCodes = listOf("P0420")) to "Uncleared powertrain DTC: P0420",
            evaluate(dtcCodes = listOf("P1456")) to "Uncleared powertrain DTC: P1456",
            evaluate(readinessAllNotReady = true) to "All emissions monitors NOT READY (recent ECU reset / tampering signal)",
            evaluate(recalls = listOf(RecallDto(campaignNumber = "03V512000", parkIt = true))) to "1 critical NHTSA recall (do-not-drive)",
            evaluate(clusterOdoMiles = 10_000, rolledBack = 501) to "Odometer rollback: ECU reads 501 mi below cluster (5.0%)",
        )
        // Whole-result equality shows that one WALK rule on its own yields exactly one reason,
        // with no CAUTION or PASS text alongside it.
        for ((result, reason) in cases) assertEquals(VerdictResult(VerdictLevel.WALK, listOf(reason)), result)
    }

    @Test
    fun eachCautionRuleAloneGivesCaution() {
        // A recall flagged parkOutside but not parkIt counts as open, not critical.
        val recall = RecallDto(campaignNumber = "04V178000", parkOutside = true)
        assertEquals(VerdictResult(VerdictLevel.CAUTION, listOf("1 open NHTSA recall")), evaluate(recalls = listOf(recall)))
        // Two recalls plus a C code give three CAUTION reasons, in this order: the plural recall
        // count, the combination, then the stored code.
        assertEquals(
            listOf("2 open NHTSA recalls", "Recalls + stored DTC combined", "Stored DTC: C1234"),
            evaluate(recalls = listOf(recall, recall), dtcCodes = listOf("C1234")).reasons,
        )
        // These bracket the rollback thresholds. 501 of 10,000 miles is 5.01%, printed as 5.0% yet
        // WALK, while 500 is exactly 5.0% and only CAUTION. 200 (2.0%) is also CAUTION, and 190
        // (1.9%) is PASS.
        for ((rolledBack, pct) in listOf(200 to "2.0", 500 to "5.0")) {
            assertEquals(
                VerdictResult(VerdictLevel.CAUTION, listOf("Odometer mismatch $pct% between ECU and cluster")),
                evaluate(clusterOdoMiles = 10_000, rolledBack = rolledBack),
            )
        }
        // Lowercase p0300 is not taken as powertrain and stays a stored DTC, so that rule is
        // case-sensitive. Several codes are joined with a comma under the plural label.
        assertEquals(VerdictResult(VerdictLevel.CAUTION, listOf("Stored DTCs: B0001, p0300")), evaluate(dtcCodes = listOf("B0001", "p0300")))
    }

    @Test
    fun nothingGivesPass() {
        // A clean car still gets three positive reasons. The odometer reason is appended only when
        // a cluster reading is given.
        val reasons = listOf("No active NHTSA recalls", "Zero stored DTCs", "Emissions monitors ready")
        assertEquals(VerdictResult(VerdictLevel.PASS, reasons), evaluate())
        assertEquals(
            VerdictResult(VerdictLevel.PASS, reasons + "Odometer matches within 1.9%"),
            evaluate(clusterOdoMiles = 10_000, rolledBack = 190),
        )
        // With a cluster reading of 0, even 500 rolled-back miles are not held against the car and
        // the level stays PASS.
        assertEquals(VerdictLevel.PASS, evaluate(clusterOdoMiles = 0, rolledBack = 500).level)
    }

    @Test
    fun persistStringIsWhatInspectionEntityStores() {
        // The string written for each level must be the one InspectionEntity defines for it.
        assertEquals(InspectionEntity.VERDICT_PASS, VerdictEngine.persistString(VerdictLevel.PASS))
        assertEquals(InspectionEntity.VERDICT_CAUTION, VerdictEngine.persistString(VerdictLevel.CAUTION))
        assertEquals(InspectionEntity.VERDICT_WALK, VerdictEngine.persistString(VerdictLevel.WALK))
    }
}
