/*
 * Holds the VIN screen's input, decode progress, result and error; decoding starts only for 17
 * idle characters.
 */
package com.calsafen.carverdict.ui.vin

import com.calsafen.carverdict.data.api.DecodedVin

data class VinUiState(
    val vin: String = "",
    val decoding: Boolean = false,
    val decoded: DecodedVin? = null,
    val errorMessage: String? = null,
) {
    val canDecode: Boolean get() = vin.length == 17 && !decoding
}
