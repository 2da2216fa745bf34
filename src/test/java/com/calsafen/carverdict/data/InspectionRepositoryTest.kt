/*
 * Tests InspectionRepository against an in-memory Room database that is built for each test
 * instance and closed after each test. One test saves an inspection and reads it back, then checks
 * that an id never inserted gives null. The other checks that fetchRecalls rejects a vehicle with
 * no year, make or model through its own argument check, before any request is made.
 */
package com.calsafen.carverdict.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.calsafen.carverdict.data.api.DecodedVin
import com.calsafen.carverdict.data.db.CarVerdictDatabase
import com.calsafen.carverdict.data.db.InspectionEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InspectionRepositoryTest {
    /**
     * Main-thread queries are allowed because runBlocking runs the repository calls on the test
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), CarVerdictDatabase::class.java)
        .allowMainThreadQueries().build()
    private val repo = InspectionRepository(db.inspections())
    private val accord = DecodedVin("1HGCM82633A004352", 2003, "HONDA", "Accord", "EX", "Sedan/Saloon", "3.0 L", "AMERICAN HONDA", "0", null)

    @After
    fun closeDb() = db.close()

    @Test
    fun getInspectionReturnsTheSavedRowOrNull() = runBlocking {
        // The id returned by createInspection is the key that getInspection looks up.
        val id = repo.createInspection(accord, recallCount = 2)
        val row = repo.getInspection(id)!!
        // createdAt is copied from the row itself because it is set at insert time and cannot be
        // predicted.
        assertEquals(
            InspectionEntity(id, accord.vin, 2003, "HONDA", "Accord", "EX", "Sedan/Saloon", "3.0 L", "AMERICAN HONDA", recallCount = 2, createdAt = row.createdAt),
            row,
        )
        // A new inspection starts with the pending verdict.
        assertEquals(InspectionEntity.VERDICT_PENDING, row.verdict)
        // The database is fresh, so id + 1 has never been inserted.
        assertNull(repo.getInspection(id + 1))
    }

    @Test
    fun fetchRecallsFailsBeforeAnyCallWithoutYearMakeOrModel() = runBlocking {
        // No NHTSA address is set up here: these fail on their own check, before any request.
        for ((decoded, message) in listOf(
            accord.copy(year = null) to "Model year is required to look up recalls",
            accord.copy(make = " ") to "Make is required to look up recalls",
            accord.copy(model = null) to "Model is required to look up recalls",
        )) {
            // fetchRecalls reports failure through a Result; the !! makes the test fail if the
            // call succeeds.
            val failure = repo.fetchRecalls(decoded).exceptionOrNull()!!
            // The exact class is compared, so a subclass of IllegalArgumentException would not
            // pass.
            assertEquals(IllegalArgumentException::class.java, failure.javaClass)
            assertEquals(message, failure.message)
        }
    }
}
