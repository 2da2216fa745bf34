/*
 * Builds one ViewModelProvider.Factory that can create HomeViewModel, VinViewModel or
 * RecallsViewModel. Each initializer reaches the shared repository and database through the
 * CarVerdictApp instance stored in the CreationExtras.
 */
package com.calsafen.carverdict.di

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.calsafen.carverdict.CarVerdictApp
import com.calsafen.carverdict.ui.home.HomeViewModel
import com.calsafen.carverdict.ui.recalls.RecallsViewModel
import com.calsafen.carverdict.ui.vin.VinViewModel

/** Factory wiring ViewModels to the dependencies held by [CarVerdictApp]. */
val AppViewModelFactory: ViewModelProvider.Factory = viewModelFactory {
    initializer { HomeViewModel(app().inspections) }
    initializer { VinViewModel(app().inspections) }
    // RecallsViewModel also gets a SavedStateHandle, created from the same CreationExtras passed
    // to this initializer.
    initializer {
        RecallsViewModel(
            repo = app().inspections,
            remediedDao = app().database.remediedRecalls(),
            savedStateHandle = createSavedStateHandle(),
        )
    }
}

/**
 * Throws if the extras hold no application, or hold one that is not a CarVerdictApp.
 */
private fun CreationExtras.app(): CarVerdictApp =
    this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CarVerdictApp
