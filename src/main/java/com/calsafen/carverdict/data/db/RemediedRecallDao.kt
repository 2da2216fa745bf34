package com.calsafen.carverdict.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RemediedRecallDao {

    // Emits the campaign numbers of all recalls marked as remedied.
    @Query("SELECT campaignNumber FROM remedied_recalls")
    fun observeAll(): Flow<List<String>>

    // REPLACE so re-marking a recall refreshes its row instead of failing on the
    // duplicate key.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun mark(entity: RemediedRecallEntity)

    /**
     * Clearing a campaign that was never marked has no effect.
     */
    @Query("DELETE FROM remedied_recalls WHERE campaignNumber = :campaign")
    suspend fun clear(campaign: String)

    /**
     * EXISTS returns 0 or 1, which Room maps to a Boolean, so a missing campaign yields false
     * instead of null.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM remedied_recalls WHERE campaignNumber = :campaign)")
    suspend fun isRemedied(campaign: String): Boolean
}
