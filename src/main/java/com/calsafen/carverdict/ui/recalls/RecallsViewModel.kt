/*
 * Loads recalls for one vehicle whose identity arrives as saved-state arguments, and tracks which
 * recall campaigns the user has marked remedied. The arguments become a fixed header and, through
 * decoded(), a DecodedVin for the repository. load() publishes Loading, then either Ready (with
 * the recalls and the id from createInspection) or Error. The remedied set is a separate StateFlow
 * observed from the DAO, and toggleRemedied writes to the DAO based on that flow's current value.
 */
package com.calsafen.carverdict.ui.recalls

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calsafen.carverdict.data.InspectionRepository
import com.calsafen.carverdict.data.api.DecodedVin
import com.calsafen.carverdict.data.db.RemediedRecallDao
import com.calsafen.carverdict.data.db.RemediedRecallEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RecallsViewModel(
    private val repo: InspectionRepository,
    private val remediedDao: RemediedRecallDao,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /** Campaign numbers the user has marked remedied (persisted). */
    val remediedCampaigns: StateFlow<Set<String>> =
        remediedDao.observeAll().map { it.toSet() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    /**
     * Missing arguments default to 0 or an empty string, so the header is never null. decoded()
     * turns these defaults back into null: with no year argument, year is 0 here and null in the
     * DecodedVin.
     */
    private val header = RecallsUiState.Header(
        year = savedStateHandle.get<Int>(ARG_YEAR) ?: 0,
        make = savedStateHandle.get<String>(ARG_MAKE) ?: "",
        model = savedStateHandle.get<String>(ARG_MODEL) ?: "",
        vin = savedStateHandle.get<String>(ARG_VIN) ?: ""
    )

    /** Optional decoded facts carried in the arguments; built into a full [DecodedVin]. */
    private val trim: String? = savedStateHandle.get<String>(ARG_TRIM)?.ifBlank { null }
    private val bodyClass: String? = savedStateHandle.get<String>(ARG_BODY)?.ifBlank { null }
    private val engine: String? = savedStateHandle.get<String>(ARG_ENGINE)?.ifBlank { null }
    private val manufacturer: String? = savedStateHandle.get<String>(ARG_MANUFACTURER)?.ifBlank { null }

    /**
     * Starting as Loading with the header lets the screen show the vehicle before any fetch
     * finishes.
     */
    private val _state = MutableStateFlow<RecallsUiState>(RecallsUiState.Loading(header))
    val state: StateFlow<RecallsUiState> = _state.asStateFlow()

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * below header, the optional fields and _state, which load() reads.
     */
    init {
        load()
    }

    fun toggleRemedied(campaignNumber: String) {
        viewModelScope.launch {
            // A campaign already in the current set is cleared; any other campaign is marked.
            if (campaignNumber in remediedCampaigns.value) {
                remediedDao.clear(campaignNumber)
            } else {
                remediedDao.mark(RemediedRecallEntity(campaignNumber))
            }
        }
    }

    /** Rebuild a DecodedVin from the carried fields for the repo. */
    private fun decoded(): DecodedVin = DecodedVin(
        vin = header.vin,
        year = header.year.takeIf { it > 0 },
        make = header.make.takeIf { it.isNotBlank() },
        model = header.model.takeIf { it.isNotBlank() },
        trim = trim,
        bodyClass = bodyClass,
        engine = engine,
        manufacturer = manufacturer,
        errorCode = null,
        errorText = null
    )

    fun load() {
        // Resetting to Loading first means a repeat call, such as a retry, replaces a previous
        // Ready or Error.
        _state.value = RecallsUiState.Loading(header)
        viewModelScope.launch {
            val decoded = decoded()
            repo.fetchRecalls(decoded).fold(
                onSuccess = { recalls ->
                    // Persist this check and keep its row id in the ready state.
                    val inspectionId = repo.createInspection(decoded, recalls.size)
                    _state.update {
                        RecallsUiState.Ready(header, recalls, savedInspectionId = inspectionId)
                    }
                },
                onFailure = { e ->
                    _state.update {
                        // A failure whose message is null falls back to this fixed text.
                        RecallsUiState.Error(header, e.message ?: "Couldn't load recalls.")
                    }
                }
            )
        }
    }

    /**
     * These keys must match the ones used when the arguments are put into the SavedStateHandle. If
     * a key differs, its field keeps its default value.
     */
    companion object {
        const val ARG_YEAR = "year"
        const val ARG_MAKE = "make"
        const val ARG_MODEL = "model"
        const val ARG_VIN = "vin"
        const val ARG_TRIM = "trim"
        const val ARG_BODY = "body"
        const val ARG_ENGINE = "engine"
        const val ARG_MANUFACTURER = "manufacturer"
    }
}
