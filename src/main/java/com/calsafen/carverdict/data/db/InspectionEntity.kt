package com.calsafen.carverdict.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "inspections")
data class InspectionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val vin: String,
    val year: Int?,
    val make: String?,
    val model: String?,
    val trim: String?,
    val bodyClass: String?,
    val engine: String?,
    val manufacturer: String?,
    val verdict: String = VERDICT_PENDING,
    val verdictReasonsJson: String? = null,
    val recallCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * verdict holds one of these strings and starts as VERDICT_PENDING.
     */
    companion object {
        const val VERDICT_PENDING = "pending"
        const val VERDICT_PASS = "pass"
        const val VERDICT_CAUTION = "caution"
        const val VERDICT_WALK = "walk"
    }
}
