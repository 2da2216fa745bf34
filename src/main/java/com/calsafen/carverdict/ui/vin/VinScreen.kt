/*
 * Runs one VIN decode through VinViewModel and shows its result. The screen keeps no state of its
 * own: the field text, the Decode button's enabled flag, the spinner, the error and the decoded
 * vehicle are all read from the one vm.state. Typing goes through onVinChange and Decode calls
 * decode. Once a vehicle is decoded, Check recalls hands the whole DecodedVin to the caller, which
 * navigates on. The column scrolls so the decoded details still fit on short screens.
 */
package com.calsafen.carverdict.ui.vin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calsafen.carverdict.data.api.DecodedVin
import com.calsafen.carverdict.di.AppViewModelFactory
import com.calsafen.carverdict.ui.theme.MonoNumeric
import com.calsafen.carverdict.ui.theme.VinHero

/** New inspection: enter a VIN, decode it through NHTSA vPIC, then check its recalls. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VinScreen(
    onBack: () -> Unit,
    onCheckRecalls: (DecodedVin) -> Unit,
    vm: VinViewModel = viewModel(factory = AppViewModelFactory),
) {
    // The state is collected only while the screen is at least STARTED; each new state redraws the
    // whole column.
    val state by vm.state.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("New inspection") },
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
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The field shows state.vin, not what was typed, so each keystroke goes through
            // onVinChange and only what the view model stores appears.
            OutlinedTextField(
                value = state.vin,
                onValueChange = vm::onVinChange,
                label = { Text("VIN") },
                singleLine = true,
                textStyle = MonoNumeric,
                modifier = Modifier.fillMaxWidth(),
            )
            // Whether decoding is allowed is decided by canDecode in the view model; the screen
            // itself checks nothing.
            Button(
                onClick = vm::decode,
                enabled = state.canDecode,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(50),
            ) {
                Text("Decode")
            }
            // The spinner, the error and the result are each drawn from their own field, so if a
            // state sets more than one of them, they appear together.
            if (state.decoding) CircularProgressIndicator()
            state.errorMessage?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
            }
            state.decoded?.let { decoded ->
                Text(decoded.vin, style = VinHero)
                // Missing parts are dropped before joining, so year 2003, make "HONDA" and no
                // model give "2003 HONDA".
                Text(
                    listOfNotNull(decoded.year?.toString(), decoded.make, decoded.model).joinToString(" "),
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Each detail line is shown only when its value is present, always in this fixed
                // order.
                listOf(
                    "Trim" to decoded.trim,
                    "Engine" to decoded.engine,
                    "Body class" to decoded.bodyClass,
                    "Manufacturer" to decoded.manufacturer,
                ).forEach { (label, value) ->
                    value?.let {
                        Text(
                            "$label: $it",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The whole decoded vehicle is passed out; in the app this becomes the recalls
                // route.
                Button(
                    onClick = { onCheckRecalls(decoded) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(50),
                ) {
                    Text("Check recalls")
                }
            }
        }
    }
}
