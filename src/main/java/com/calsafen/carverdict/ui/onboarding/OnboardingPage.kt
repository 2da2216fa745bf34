/*
 * Shows a fixed sequence of four text pages, one at a time, and then calls onDone. A saveable
 * index picks the current page from the list. The button moves the index forward, and on the final
 * page it calls onDone instead. Each page is a pair of string resource IDs that are resolved
 * during composition.
 */
package com.calsafen.carverdict.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calsafen.carverdict.R

/**
 * Holds resource IDs rather than text, so the strings resolve for the current locale when the page
 * is composed.
 */
private data class OnboardingPage(val titleRes: Int, val bodyRes: Int)

/**
 * The order here is the display order. The counter and the last-page check both come from this
 * list's size, so adding or removing entries needs no other change.
 */
private val OnboardingPages = listOf(
    OnboardingPage(R.string.onboarding_vin_title, R.string.onboarding_vin_body),
    OnboardingPage(R.string.onboarding_obd_title, R.string.onboarding_obd_body),
    OnboardingPage(R.string.onboarding_walkaround_title, R.string.onboarding_walkaround_body),
    OnboardingPage(R.string.onboarding_verdict_title, R.string.onboarding_verdict_body),
)

/** The pages shown before Home; the last page's button opens Home. */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    /**
     * rememberSaveable keeps the position across configuration changes and saved-state
     * restoration, so rotating the screen mid-flow doesn't send the user back to page one.
     */
    var index by rememberSaveable { mutableIntStateOf(0) }
    val page = OnboardingPages[index]
    /**
     * With four pages, lastIndex is 3, so only index 3 switches the button to finish.
     */
    val last = index == OnboardingPages.lastIndex
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            Text(stringResource(page.titleRes), style = MaterialTheme.typography.headlineMedium)
            Text(
                stringResource(page.bodyRes),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The index is zero-based, so the first page reads "1 / 4".
            Text(
                "${index + 1} / ${OnboardingPages.size}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The index never passes lastIndex, because the final press calls onDone instead of
            // incrementing. The list lookup above relies on this.
            Button(
                onClick = { if (last) onDone() else index++ },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(50),
            ) {
                Text(stringResource(if (last) R.string.onboarding_start else R.string.onboarding_next))
            }
        }
    }
}
