package com.calsafen.carverdict.data

import com.calsafen.carverdict.data.api.DecodedVin
import com.calsafen.carverdict.data.api.NhtsaClient
import com.calsafen.carverdict.data.api.RecallDto
import com.calsafen.carverdict.data.api.toDecodedVin
import com.calsafen.carverdict.data.db.InspectionDao
import com.calsafen.carverdict.data.db.InspectionEntity
import kotlinx.coroutines.flow.Flow

/**
 * Single source of truth for inspection data.
 *
 * It mediates between Room (local persistence) and NHTSA (remote recall/VIN
 * data), returning Kotlin Results so failures are reported as values instead
 * of thrown exceptions.
 */
class InspectionRepository(private val dao: InspectionDao) {

    /**
     * Emits again whenever the table changes, so collectors see new inspections without
     * re-querying.
     */
    fun observeInspections(): Flow<List<InspectionEntity>> = dao.observeAll()

    /**
     * Returns null when no row has this id.
     */
    suspend fun getInspection(id: Long): InspectionEntity? = dao.getById(id)

    /** Decodes a VIN after upper-casing and trimming it. */
    suspend fun decodeVin(vin: String): Result<DecodedVin> = runCatching {
        // Trimming after upper-casing means surrounding whitespace never reaches the request path,
        // and the same cleaned string is stored as the VIN.
        val cleaned = vin.uppercase().trim()
        NhtsaClient.vin.decodeVin(cleaned).toDecodedVin(cleaned)
    }

    /** Looks up recalls for the decoded vehicle profile. */
    suspend fun fetchRecalls(decoded: DecodedVin): Result<List<RecallDto>> = runCatching {
        // These checks throw inside runCatching, so a missing year, make or model becomes a failed
        // Result rather than a network call with empty parameters.
        val year = requireNotNull(decoded.year) { "Model year is required to look up recalls" }
        val make = decoded.make?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Make is required to look up recalls")
        // A blank model is treated like null, because an empty path or query value would not
        // identify a vehicle.
        val model = decoded.model?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("Model is required to look up recalls")
        // Only the results list is returned; the caller receives no other fields of the response.
        NhtsaClient.recalls.recallsByVehicle(make = make, model = model, modelYear = year).results
    }

    /** Persists a new inspection and returns its row id. */
    suspend fun createInspection(decoded: DecodedVin, recallCount: Int): Long =
        dao.insert(
            InspectionEntity(
                vin = decoded.vin,
                year = decoded.year,
                make = decoded.make,
                model = decoded.model,
                trim = decoded.trim,
                bodyClass = decoded.bodyClass,
                engine = decoded.engine,
                manufacturer = decoded.manufacturer,
                verdict = InspectionEntity.VERDICT_PENDING,
                recallCount = recallCount,
            ),
        )
}
