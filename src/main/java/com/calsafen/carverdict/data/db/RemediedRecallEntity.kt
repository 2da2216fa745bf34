package com.calsafen.carverdict.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// A recall campaign the user has marked as already remedied.
@Entity(tableName = "remedied_recalls")
data class RemediedRecallEntity(
    @PrimaryKey val campaignNumber: String,
    val markedAt: Long = System.currentTimeMillis(),
    val note: String? = null,
)
