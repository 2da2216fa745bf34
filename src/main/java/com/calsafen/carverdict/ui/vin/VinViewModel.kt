/*
 * Keeps one VinUiState flow that text edits and decode requests both update. Edits normalise the
 * text and clear old outcomes. A decode checks the length and marks progress, then applies the
 * repository's answer only if the VIN is unchanged when it returns.
 */
package com.calsafen.carverdict.ui.vin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calsafen.carverdict.data.InspectionRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VinViewModel(private val repo: InspectionRepository) : ViewModel() {

    private val _state = MutableStateFlow(VinUiState())
    val state: StateFlow<VinUiState> = _state.asStateFlow()

    fun onVinChange(new: String) {
        // Example: "ab 12-c" becomes "AB12C". Anything past 17 characters is cut off.
        val sanitized = new.uppercase().filter { it.isLetterOrDigit() }.take(17)
        // Any edit invalidates the previous result and error. One that changes the VIN also ends a
        // decode still in flight, whose result decode() then drops.
        _state.update {
            // Decoding stays true only when the sanitized text equals the current VIN, such as a
            // typed character that the filter removes.
            it.copy(vin = sanitized, decoding = it.decoding && it.vin == sanitized, decoded = null, errorMessage = null)
        }
    }

    fun decode() {
        val vin = _state.value.vin
        // The length is checked again because decode() is public and can run while canDecode is
        // false. Here only an error is set.
        if (vin.length != 17) {
            _state.update { it.copy(errorMessage = "VIN must be 17 characters") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(decoding = true, errorMessage = null) }
            // If the VIN was edited while this call was pending, takeIf yields null and the result
            // is dropped entirely.
            repo.decodeVin(vin)
                .takeIf { _state.value.vin == vin }
                ?.onSuccess { d ->
                    if (d.isUsable) {
                        _state.update { it.copy(decoding = false, decoded = d, errorMessage = null) }
                    } else {
                        // The decoder couldn't read this VIN; show its own message when it has one.
                        val msg = d.errorText?.takeIf { it.isNotBlank() }
                            ?: "Couldn't decode that VIN — double-check the characters."
                        _state.update {
                            it.copy(decoding = false, decoded = null, errorMessage = msg)
                        }
                    }
                }
                ?.onFailure { e ->
                    _state.update {
                        // The fallback covers exceptions without a message. An earlier decoded
                        // value is left as it was.
                        it.copy(decoding = false, errorMessage = e.message ?: "Network error — check your connection.")
                    }
                }
        }
    }

    fun clearDecoded() { _state.update { it.copy(decoded = null) } }
}
