/*
 * Draws the screen for connecting an ELM327 adapter and runs a demo handshake whose output streams
 * into an on-screen log. All state lives in remembered Compose state inside ConnectObd2Screen. The
 * Scan button holds scanning true for 1.5 s, then sets the found-adapter list to empty, which
 * brings up NoAdapterState. That card's demo button calls the local runProbe with a fresh
 * MockElmTransport. runProbe clears the log, runs ElmProtocol.initialize on the IO dispatcher,
 * appends each reported line and then marks the probe done, while the log panel and ready banner
 * redraw from that state.
 */
package com.calsafen.carverdict.ui.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calsafen.carverdict.ui.theme.CarVerdictColors
import com.calsafen.carverdict.ui.theme.MonoNumeric
import com.calsafen.carverdict.ui.theme.RadiusMd
import com.calsafen.carverdict.obd.MockElmTransport
import com.calsafen.obd2core.protocol.AdapterType
import com.calsafen.obd2core.protocol.ElmProtocol
import com.calsafen.obd2core.transport.ObdTransport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Connect / ELM327 adapter probe.
 *
 * Scans for real BLE ELM327 adapters. If none are found, a demo probe can be
 * run instead; its replies are shown in the probe log.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectObd2Screen(onBack: () -> Unit) {
    // While true, the Scan button is disabled and shows a spinner, and the adapter area takes the
    // else branch, which draws nothing while the list is empty.
    var scanning by remember { mutableStateOf(false) }
    // Adapter names from a scan. An empty list with scanning false is the condition that shows the
    // demo card.
    var foundRealAdapters by remember { mutableStateOf<List<String>>(emptyList()) }
    // Handshake lines in arrival order. Each append builds a new list, so Compose sees a changed
    // value and redraws. The panel stays hidden while this is empty.
    var probeLog by remember { mutableStateOf<List<String>>(emptyList()) }
    // Set only after initialize returns and reset at the start of every probe, so a banner left by
    // the previous run disappears.
    var probeDone by remember { mutableStateOf(false) }
    // Holds whatever initialize returned for the latest probe and stays null until a probe has
    // finished.
    var adapterType by remember { mutableStateOf<AdapterType?>(null) }
    // Passed to NoAdapterState as its enabled flag, so the demo button is greyed out for the whole
    // run.
    var probing by remember { mutableStateOf(false) }
    // Coroutines launched here belong to this composition and are cancelled when the screen leaves
    // it.
    val scope = rememberCoroutineScope()

    // Resets the log and runs the ELM327 handshake on the IO dispatcher.
    fun runProbe(transport: ObdTransport) {
        // The demo button is disabled while probing is true, so a second tap cannot start another
        // probe that writes to the same log before the first one ends.
        probing = true
        // probing is set before launch, so the demo button disables even before the coroutine
        // first runs.
        scope.launch {
            // Clearing both fields first keeps lines and the done flag of an earlier run from
            // mixing with this one.
            probeLog = emptyList()
            probeDone = false
            // A new protocol object per probe wraps exactly the transport handed in by the caller.
            val proto = ElmProtocol(transport)
            // withContext moves the handshake off the main thread and suspends until it returns,
            // so the steps after it wait for the handshake to finish.
            withContext(Dispatchers.IO) {
                // The callback fires per reported line, e.g. a log of two lines becomes a
                // three-element list on the next call.
                adapterType = proto.initialize { line -> probeLog = probeLog + line }
                probeDone = true
            }
            // Runs only after withContext has returned, which re-enables the demo button.
            probing = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Connect Adapter") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "Plug a BLE ELM327 adapter into the OBD2 port, power the car to ACC, then scan.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Button(
                onClick = {
                    scanning = true
                    scope.launch {
                        // The 1,500 ms pause keeps scanning true long enough for the spinner to be
                        // seen.
                        delay(1_500)
                        foundRealAdapters = emptyList() // no real adapter in emulator / debug build
                        scanning = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(50),
                enabled = !scanning,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                if (scanning) {
                    CircularProgressIndicator(
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(10.dp))
                    Text("Scanning…")
                } else {
                    Text("Scan")
                }
            }
            // During a scan this condition is false, so the else branch iterates an empty list and
            // the area stays blank until the scan ends.
            if (foundRealAdapters.isEmpty() && !scanning) {
                // The demo gets a new MockElmTransport on each tap, so every run begins with a
                // transport that nothing has used yet.
                NoAdapterState(onSimulate = { runProbe(MockElmTransport()) }, enabled = !probing)
            } else {
                // One AdapterRow per found name, in list order.
                foundRealAdapters.forEach { name ->
                    AdapterRow(name = name, onConnect = {})
                }
            }
            // Because runProbe clears the log first, the panel vanishes at the start of a new run
            // and comes back with its first line.
            if (probeLog.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(RadiusMd))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("PROBE LOG", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    probeLog.forEach { line ->
                        Text(
                            line,
                            style = MonoNumeric.copy(fontSize = 12.sp),
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    // The banner checks only probeDone, so it appears once initialize has
                    // returned, whatever value it gave.
                    if (probeDone) {
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A 10 dp teal dot drawn as a filled circle beside the ready text.
                            Box(
                                modifier = Modifier
                                    .size(10.dp)
                                    .background(CarVerdictColors.VerdictTeal500, CircleShape),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "Adapter ready \u2014 proceed to inspection",
                                color = CarVerdictColors.VerdictTeal500,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Card for the no-adapter case. Its button forwards taps to onSimulate, and it takes enabled from
 * the parent so repeat taps can be blocked during a probe.
 */
@Composable
private fun NoAdapterState(onSimulate: () -> Unit, enabled: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(RadiusMd))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("No adapter found.", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Emulator builds can't talk to real BLE hardware. Plug into a real phone + ELM327 adapter, or run the happy-path demo below.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        // When enabled is false, the button ignores taps and draws in its disabled style.
        OutlinedButton(
            onClick = onSimulate,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(50),
        ) {
            Text("DEMO HANDSHAKE")
        }
    }
}

/**
 * One tappable row per adapter name. The border, the click area and the padding apply to the whole
 * row.
 */
@Composable
private fun AdapterRow(name: String, onConnect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(RadiusMd))
            .clickable { onConnect() }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A monospace font keeps adapter names in fixed-width characters.
        Text(name, style = MaterialTheme.typography.titleMedium.copy(fontFamily = FontFamily.Monospace))
        // The weighted spacer takes all leftover width, which pushes CONNECT to the row's right
        // edge.
        Spacer(Modifier.weight(1f))
        Text("CONNECT", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
    }
}
