/*
 * Grades a vehicle from the signals in VerdictInputs into one of three levels and returns the
 * readable reasons behind the grade. evaluate checks the walk-away conditions first and returns as
 * soon as any of them fires. Caution checks run only on inputs that passed every walk check, and
 * pass reasons are built only when neither tier found a problem. mileagePct supplies the odometer
 * percentage used by all three tiers, and persistString maps a level to the stored string
 * constants.
 */
package com.calsafen.carverdict.data.verdict

import com.calsafen.carverdict.data.api.RecallSeverity
import com.calsafen.carverdict.data.api.severity
import com.calsafen.carverdict.data.db.InspectionEntity
import com.calsafen.carverdict.ui.verdict.VerdictLevel

/**
 * Decision tree:
 *
 *   WALK  — any P0/P1 DTC, all readiness monitors NOT READY,
 *           any CRITICAL recall severity, OR odometer rollback > 5% (mi)
 *   CAUTION — any open NHTSA recall, recalls + stored DTCs combined,
 *             odometer mismatch 2–5%, OR any stored DTC
 *   PASS  — 0 recalls, 0 DTCs, readiness OK
 */
object VerdictEngine {

    fun evaluate(inputs: VerdictInputs): VerdictResult {
        val walkReasons = mutableListOf<String>()
        val cautionReasons = mutableListOf<String>()
        val passReasons = mutableListOf<String>()

        // The prefix match is case-sensitive, so a lowercase "p0" code skips this check and lands
        // in the stored-DTC caution check instead.
        val p0p1Dtcs = inputs.dtcCodes.filter { it.startsWith("P0") || it.startsWith("P1") }
        if (p0p1Dtcs.isNotEmpty()) {
            walkReasons.add("Uncleared powertrain DTC${if (p0p1Dtcs.size > 1) "s" else ""}: ${p0p1Dtcs.joinToString(", ")}")
        }
        if (inputs.readinessAllNotReady) {
            walkReasons.add("All emissions monitors NOT READY (recent ECU reset / tampering signal)")
        }
        val criticalRecalls = inputs.recalls.filter { it.severity() == RecallSeverity.CRITICAL }
        if (criticalRecalls.isNotEmpty()) {
            walkReasons.add("${criticalRecalls.size} critical NHTSA recall${if (criticalRecalls.size > 1) "s" else ""} (do-not-drive)")
        }
        // This is null when there is no cluster reading or the reading is zero or below, and then
        // every odometer check is skipped.
        val mileagePct = mileagePct(inputs)
        // For example, 6,000 mi rolled back on a 100,000 mi cluster gives 6.0% and a WALK. Exactly
        // 5.0% falls to the inclusive caution range.
        if (mileagePct != null && mileagePct > 5.0) {
            walkReasons.add("Odometer rollback: ECU reads ${inputs.mileageRolledBackMiles} mi below cluster (${"%.1f".format(mileagePct)}%)")
        }
        if (walkReasons.isNotEmpty()) return VerdictResult(VerdictLevel.WALK, walkReasons)

        // Every recall counted here is non-critical, because a critical one has already returned
        // WALK.
        val openRecallCount = inputs.recalls.size
        if (openRecallCount > 0) {
            cautionReasons.add("$openRecallCount open NHTSA recall${if (openRecallCount > 1) "s" else ""}")
        }
        // This reason is added alongside the recall-count and stored-DTC reasons, so a car with
        // both gets three caution reasons.
        if (inputs.dtcCodes.isNotEmpty() && openRecallCount > 0) {
            cautionReasons.add("Recalls + stored DTC${if (inputs.dtcCodes.size > 1) "s" else ""} combined")
        }
        if (mileagePct != null && mileagePct in 2.0..5.0) {
            cautionReasons.add("Odometer mismatch ${"%.1f".format(mileagePct)}% between ECU and cluster")
        }
        if (inputs.dtcCodes.isNotEmpty() && walkReasons.isEmpty()) {
            cautionReasons.add("Stored DTC${if (inputs.dtcCodes.size > 1) "s" else ""}: ${inputs.dtcCodes.joinToString(", ")}")
        }

        if (cautionReasons.isNotEmpty()) return VerdictResult(VerdictLevel.CAUTION, cautionReasons)

        // Reaching this point means the recall and DTC lists are both empty.
        passReasons.add("No active NHTSA recalls")
        passReasons.add("Zero stored DTCs")
        if (!inputs.readinessAllNotReady) passReasons.add("Emissions monitors ready")
        // Only values below 2.0% get here. For example, 1,500 mi on a 100,000 mi cluster prints
        // 1.5%.
        if (mileagePct != null) {
            passReasons.add("Odometer matches within ${"%.1f".format(mileagePct)}%")
        }
        return VerdictResult(VerdictLevel.PASS, passReasons)
    }

    private fun mileagePct(inputs: VerdictInputs): Double? {
        val cluster = inputs.clusterOdoMiles ?: return null
        if (cluster <= 0) return null
        // A negative rollback counts as no difference rather than giving a negative percentage.
        val delta = inputs.mileageRolledBackMiles.coerceAtLeast(0)
        return (delta.toDouble() / cluster.toDouble()) * 100.0
    }

    /**
     * This `when` has no else branch, so a new VerdictLevel will not compile until it is mapped
     * here.
     */
    fun persistString(level: VerdictLevel): String = when (level) {
        VerdictLevel.PASS    -> InspectionEntity.VERDICT_PASS
        VerdictLevel.CAUTION -> InspectionEntity.VERDICT_CAUTION
        VerdictLevel.WALK    -> InspectionEntity.VERDICT_WALK
    }
}
