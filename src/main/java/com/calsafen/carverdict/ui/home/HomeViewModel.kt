/*
 * Exposes the repository's inspection stream to the UI as a StateFlow that starts as an empty
 * list.
 */
package com.calsafen.carverdict.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calsafen.carverdict.data.InspectionRepository
import com.calsafen.carverdict.data.db.InspectionEntity
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class HomeViewModel(repo: InspectionRepository) : ViewModel() {
    /**
     * Collection continues for five seconds after the last subscriber leaves, so a short gap such
     * as a rotation doesn't restart the upstream flow.
     */
    val inspections: StateFlow<List<InspectionEntity>> = repo.observeInspections()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}
