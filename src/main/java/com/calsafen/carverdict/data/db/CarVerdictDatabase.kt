package com.calsafen.carverdict.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [InspectionEntity::class, RemediedRecallEntity::class],
    version = 2,
    exportSchema = false,
)
/**
 * There is one Room database with two tables, and it is shared across the app through get().
 */
abstract class CarVerdictDatabase : RoomDatabase() {

    abstract fun inspections(): InspectionDao

    // Recalls the user has marked as remedied, kept in their own table.
    abstract fun remediedRecalls(): RemediedRecallDao

    companion object {
        /**
         * Volatile lets another thread see a finished instance without taking the lock.
         */
        @Volatile
        private var INSTANCE: CarVerdictDatabase? = null

        // Falls back to a destructive migration, so a schema change wipes stored data.
        fun get(context: Context): CarVerdictDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads from each building a
                // database.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    CarVerdictDatabase::class.java,
                    "carverdict.db",
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
