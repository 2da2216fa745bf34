/*
 * Builds the database and inspection repository lazily, once per Application instance, for the
 * rest of the app to share.
 */
package com.calsafen.carverdict

import android.app.Application
import com.calsafen.carverdict.data.InspectionRepository
import com.calsafen.carverdict.data.db.CarVerdictDatabase

/**
 * Tiny manual service locator.
 */
class CarVerdictApp : Application() {
    val database: CarVerdictDatabase by lazy { CarVerdictDatabase.get(this) }
    /**
     * First access here also opens the database.
     */
    val inspections: InspectionRepository by lazy { InspectionRepository(database.inspections()) }
}
