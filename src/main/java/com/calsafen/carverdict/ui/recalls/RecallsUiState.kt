/*
 * Models the recalls screen as loading, ready or error, and each state carries the vehicle Header
 * so it can be shown throughout.
 */
package com.calsafen.carverdict.ui.recalls

import com.calsafen.carverdict.data.api.RecallDto

sealed interface RecallsUiState {
    /**
     * Header is not a state itself; all three states share it.
     */
    data class Header(val year: Int, val make: String, val model: String, val vin: String)
    data class Loading(val header: Header) : RecallsUiState
    data class Ready(
        val header: Header,
        val recalls: List<RecallDto>,
        val savedInspectionId: Long? = null
    ) : RecallsUiState
    data class Error(val header: Header, val message: String) : RecallsUiState
}
