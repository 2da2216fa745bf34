/*
 * Shows the recall check for one decoded vehicle from RecallsViewModel. The list starts with the
 * vehicle header, then by load state shows a spinner, an error with Retry, a no-recalls message or
 * one card per recall, and ends with a Done button. Two flows are collected: the load state, and
 * the campaign numbers marked as remedied. Each card reads its checkbox from the second flow and
 * reports taps back through toggleRemedied, so the view model owns that flag. A card's colour and
 * label come from recall.severity(), and its link comes from detailUrl().
 */
package com.calsafen.carverdict.ui.recalls

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calsafen.carverdict.data.api.RecallDto
import com.calsafen.carverdict.data.api.RecallSeverity
import com.calsafen.carverdict.data.api.detailUrl
import com.calsafen.carverdict.data.api.severity
import com.calsafen.carverdict.di.AppViewModelFactory
import com.calsafen.carverdict.ui.theme.CarVerdictColors
import com.calsafen.carverdict.ui.theme.MonoNumeric
import com.calsafen.carverdict.ui.theme.RadiusMd

/** NHTSA recalls of the decoded vehicle; the check is saved to the garage when it loads. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecallsScreen(
    onDone: () -> Unit,
    vm: RecallsViewModel = viewModel(factory = AppViewModelFactory),
) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and resumes
    // with the latest value.
    val state by vm.state.collectAsStateWithLifecycle()
    val remedied by vm.remediedCampaigns.collectAsStateWithLifecycle()
    // All three states carry the header, so the vehicle line stays visible while loading and after
    // an error; the when is exhaustive, so a new state will not compile here or at the second when
    // below.
    val header = when (val s = state) {
        is RecallsUiState.Loading -> s.header
        is RecallsUiState.Ready -> s.header
        is RecallsUiState.Error -> s.header
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Recalls") },
                navigationIcon = {
                    IconButton(onClick = onDone) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header is always the first item, whatever the state.
            item {
                Text("${header.year} ${header.make} ${header.model}", style = MaterialTheme.typography.headlineSmall)
                Text(header.vin, style = MonoNumeric, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            when (val s = state) {
                is RecallsUiState.Loading -> item { CircularProgressIndicator() }
                is RecallsUiState.Error -> item {
                    Text(s.message, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.error)
                    // Retry calls load on the same view model, which is expected to move the state
                    // back through Loading.
                    Button(onClick = vm::load) { Text("Retry") }
                }
                is RecallsUiState.Ready ->
                    if (s.recalls.isEmpty()) {
                        // An empty list from a successful load is shown as "No open recalls"
                        // rather than as an empty space.
                        item { Text("No open recalls", style = MaterialTheme.typography.titleLarge) }
                    } else {
                        // No key is given, so rows are identified by position in s.recalls.
                        items(s.recalls) { recall ->
                            RecallCard(recall, recall.campaignNumber in remedied, vm::toggleRemedied)
                        }
                    }
            }
            // Done sits at the end of the list and scrolls with it; it calls the same onDone as
            // the back arrow.
            item {
                Button(
                    onClick = onDone,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(50),
                ) { Text("Done") }
            }
        }
    }
}

/**
 * Draws one recall as a bordered card; the campaign line, link and Remedied toggle appear only
 * when the recall has a campaign number, since remedied is tracked by that number.
 */
@Composable
private fun RecallCard(recall: RecallDto, remedied: Boolean, onToggleRemedied: (String) -> Unit) {
    val severity = recall.severity()
    // For example, a recall with both parkIt and parkOutside set rates CRITICAL and is drawn in
    // crimson, parkOutside alone rates HIGH in amber, and neither rates STANDARD in teal.
    val color = when (severity) {
        RecallSeverity.CRITICAL -> CarVerdictColors.VerdictCrimson
        RecallSeverity.HIGH -> CarVerdictColors.VerdictAmber
        RecallSeverity.STANDARD -> CarVerdictColors.VerdictTeal500
    }
    // Read here during composition, because a CompositionLocal cannot be read inside the
    // non-composable clickable lambda that uses it.
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(RadiusMd))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The label is the enum constant's name as written, such as "HIGH".
        Text(severity.name, style = MaterialTheme.typography.labelLarge, color = color)
        recall.component?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
        // Texts that are absent are skipped, and the rest keep the order summary, consequence,
        // remedy.
        listOfNotNull(recall.summary, recall.consequence, recall.remedy).forEach {
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }
        recall.campaignNumber?.let { campaign ->
            Text("Campaign $campaign", style = MonoNumeric.copy(color = MaterialTheme.colorScheme.onSurfaceVariant))
            // detailUrl gives null when it cannot build a link, and in that case the "View on
            // NHTSA" text is left out.
            recall.detailUrl()?.let { url ->
                Text(
                    "View on NHTSA",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clickable { uriHandler.openUri(url) },
                )
            }
            // toggleable makes the whole row a single tap target with the checkbox role; the new
            // value it offers is ignored and only the campaign is passed on, so the view model
            // decides the result.
            Row(
                modifier = Modifier.toggleable(
                    value = remedied,
                    role = Role.Checkbox,
                    onValueChange = { onToggleRemedied(campaign) },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null onCheckedChange keeps the checkbox from being its own clickable, so one
                // tap on the row toggles once, not twice.
                Checkbox(checked = remedied, onCheckedChange = null)
                Text("Remedied", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
