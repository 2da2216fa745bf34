/*
 * Single Activity that turns on edge-to-edge drawing before super.onCreate and then hosts the
 * Compose UI rooted at CarverDictApp.
 */
package com.calsafen.carverdict.ui

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { CarverDictApp() }
    }
}
