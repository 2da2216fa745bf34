/*
 * Retrofit endpoint that puts the VIN into the URL path and asks for JSON by default.
 */
package com.calsafen.carverdict.data.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

public interface VinApi {
  @GET("vehicles/decodevin/{vin}")
  public suspend fun decodeVin(
    @Path("vin") vin: String,
    @Query("format") format: String = "json",
  ): VinDecodeResponse
}
