package com.calsafen.carverdict.data.api

/**
 * App-level model of a decoded VIN.
 */
data class DecodedVin(
    val vin: String,
    val year: Int?,
    val make: String?,
    val model: String?,
    val trim: String?,
    val bodyClass: String?,
    val engine: String?,
    val manufacturer: String?,
    val errorCode: String?,
    val errorText: String?,
) {
    /** True when the VIN decoded cleanly enough to look up recalls. */
    val isUsable: Boolean
        get() = (errorCode.isNullOrBlank() || errorCode == "0") && year != null && !make.isNullOrBlank() && !model.isNullOrBlank()
}
