package com.calsafen.carverdict.data.api

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit interface for the NHTSA recall lookup endpoint.
 */
interface RecallsApi {
  /**
   * The path is relative, so the Retrofit base URL must supply the host and end with a slash.
   */
  @GET("recalls/recallsByVehicle")
  suspend fun recallsByVehicle(
    @Query("make") make: String,
    @Query("model") model: String,
    @Query("modelYear") modelYear: Int,
  ): RecallsResponse
}
