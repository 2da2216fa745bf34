package com.calsafen.obd2core.protocol

import android.util.Log
import com.calsafen.obd2core.transport.ObdTransport
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * ELM327 / compatible AT command protocol engine.
 *
 * Handles adapter initialization, ATMA monitoring mode with CAN frame
 * stream parsing, and CAN ID filtering via ATCF/ATCM (ELM327) or
 * STFAP/STFAC (STN).
 *
 * ## STN (OBDLink) commands
 * - `STFAP <id>,7FF` — pass one specific standard ID (11-bit)
 * - `STFAC` — clear all filters
 */
class ElmProtocol(private val transport: ObdTransport) {

    companion object {
        private const val TAG = "ElmProtocol"
        private const val READ_TIMEOUT_MS = 3000L
        private const val INIT_DELAY_MS = 500L
        private const val COMMAND_DELAY_MS = 100L

        // ELM327 response terminator
        private const val PROMPT = '>'
        private const val CR = '\r'

        // Common error responses
        private val ERROR_RESPONSES = setOf(
            "BUFFER FULL", "CAN ERROR", "NO DATA",
            "ERR", "BUS INIT", "BUS ERROR", "DATA ERROR",
            "?", "UNABLE TO CONNECT", "NO ACTIVITY", "ACT ALERT",
            "LP ALERT", "LV RESET", "STOPPED"
        )
    }

    /**
     * Sealed hierarchy for protocol state transitions.
     */
    sealed class ProtocolState {
        object Uninitialized : ProtocolState()
        object Initializing : ProtocolState()
        object Ready : ProtocolState()
        data class Error(val message: String) : ProtocolState()
    }

    private val _state = MutableStateFlow<ProtocolState>(ProtocolState.Uninitialized)
    val state: StateFlow<ProtocolState> = _state

    // Flag to signal stopMonitoring from outside the stream flow
    @Volatile
    private var monitoring = false

    /**
     * Initialize the ELM327 adapter with the standard command sequence.
     *
     * @param protocol  OBD protocol number (default "6" = ISO 15765-4 CAN 11/500)
     * @param log       receives each init command with the adapter's reply
     * @return          true if initialization succeeded
     */
    suspend fun initialize(protocol: String = "6", log: (String) -> Unit = {}): Boolean = withContext(Dispatchers.IO) {
        try {
            _state.value = ProtocolState.Initializing

            // Reset
            sendCommandRaw("ATZ")
            delay(INIT_DELAY_MS)
            drainInput()

            // Initialization sequence — each command must complete before the next
            val initCommands = listOf(
                "ATE0",           // Echo off — prevent command echo in stream
                "ATH1",           // Headers on — required for CAN header parsing
                "ATSP$protocol",  // Set protocol explicitly
                "ATCAF0",         // CAN Auto-Formatting off — raw frame control
                "ATL0",           // Linefeeds off — clean single-line responses
                "ATS0"            // Spaces off — compact hex output
            )

            for (cmd in initCommands) {
                val response = sendCommand(cmd)
                log("$cmd -> $response")
                // Init failures are only logged. A rejected command does not stop the sequence,
                // and the state still becomes Ready.
                if (response.contains("ERROR") || response.contains("?")) {
                    Log.w(TAG, "Init command '$cmd' returned: $response")
                }
                // The pause between commands gives the adapter time to settle before the next
                // write.
                delay(COMMAND_DELAY_MS)
            }

            _state.value = ProtocolState.Ready
            true
        } catch (e: IOException) {
            val msg = "Initialization failed: ${e.message}"
            Log.e(TAG, msg, e)
            _state.value = ProtocolState.Error(msg)
            false
        }
    }

    /**
     * Runs [initialize] with protocol "6", reporting each init command with the adapter's reply to
     * [log], then returns the adapter type that [detectAdapterType] reads.
     */
    suspend fun initialize(log: (String) -> Unit): AdapterType {
        initialize("6", log)
        return detectAdapterType()
    }

    /**
     * Detect the adapter type by reading the version/identification string.
     * Tries STN-specific command (STI) first, then falls back to ATI.
     */
    suspend fun detectAdapterType(): AdapterType = withContext(Dispatchers.IO) {
        try {
            drainInput()
            // Try STN-specific identification first
            val stnResponse = sendCommand("STI")
            // Some adapters answer STI with an STN identifier and others with OBDLink text. Either
            // answer skips the ATI query.
            if (stnResponse.contains("STN", ignoreCase = true)) return@withContext AdapterType.STN
            if (stnResponse.contains("OBDLink", ignoreCase = true)) return@withContext AdapterType.OBDLINK

            // Fall back to ATI
            val version = sendCommand("ATI")
            when {
                version.contains("ELM327", ignoreCase = true) -> AdapterType.ELM327
                version.contains("OBDLink", ignoreCase = true) -> AdapterType.OBDLINK
                else -> AdapterType.UNKNOWN
            }.also { type ->
                if (type == AdapterType.UNKNOWN) {
                    Log.w(TAG, "Unknown adapter. ATI='$version', STI='$stnResponse'")
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Adapter detection failed: ${e.message}")
            AdapterType.UNKNOWN
        }
    }

    /**
     * Start ATMA (Monitor All) mode and stream parsed CAN frames.
     *
     * Emits [RawCanFrame] instances for every valid hex response received.
     * The stream runs until the collector cancels it, [stopMonitoring]
     * / [close] ends monitoring from outside, or the adapter leaves monitor
     * mode on its own (its prompt, for example after BUFFER FULL).
     *
     * @return Flow of parsed CAN frames
     */
    fun streamFrames(): Flow<RawCanFrame> = flow {
        monitoring = true
        // Start monitor mode
        sendCommandRaw("ATMA")

        val lineBuffer = StringBuilder(32)
        val readBuf = ByteArray(1024)

        // The monitoring flag lets stopMonitoring or close end the loop from another thread. It is
        // checked once per pass, so a read already in progress finishes first.
        while (coroutineContext.isActive && monitoring) {
            val available = transport.available()
            // Polling available() avoids a blocking read that would ignore cancellation. The 1 ms
            // delay keeps the loop from spinning and is also a cancellation point.
            if (available <= 0) {
                // No data yet — yield briefly
                delay(1)
                continue
            }

            val n = transport.read(readBuf, 0, min(available, readBuf.size))
            if (n <= 0) continue

            for (i in 0 until n) {
                // Each byte maps directly to a char. This is correct for the ASCII hex the adapter
                // sends, but non-ASCII bytes become unrelated characters and are later rejected.
                val c = readBuf[i].toInt().toChar()

                when (c) {
                    // CR, LF and the prompt all end a line. While monitoring, the prompt shows up
                    // when the adapter leaves ATMA, for example on BUFFER FULL or after
                    // stopMonitoring's CR.
                    CR, '\n', PROMPT -> {
                        if (lineBuffer.isNotEmpty()) {
                            val line = lineBuffer.toString().trim()
                            lineBuffer.clear()
                            val frame = parseLine(line)
                            if (frame != null) {
                                emit(frame)
                            }
                        }
                        // The prompt means the adapter has left ATMA, so the stream ends with it.
                        if (c == PROMPT) monitoring = false
                    }
                    else -> lineBuffer.append(c)
                }
            }
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Set CAN ID filter — attempts hardware-level filtering first.
     *
     * ## STN (OBDLink) — STFAP
     *   `STFAP <id>,<mask>` — filter to one specific ID with mask
     *   `STFAC` — clear all filters
     *
     * ## ELM327 — AT CF/CM (CAN RX Filter/Mask)
     *   `ATCF <id>` — set CAN RX filter (normal mode)
     *   `ATCM <id>` — set CAN RX mask (normal mode)
     *   `ATCF000` + `ATCM000` — clear filters
     *
     * ## Strategy
     *   1. Try STFAC to clear STN filters
     *   2. If STN responds → use STFAP for each ID
     *   3. If STN not detected → fall back to ELM327 ATCF/ATCM (single ID, or computed bitmask for multiple IDs)
     */
    suspend fun setFilter(messageIds: List<Int>): Unit = withContext(Dispatchers.IO) {
        if (messageIds.isEmpty()) {
            clearFilters()
            return@withContext
        }

        // Try STN-specific commands first
        val stnResponse = sendCommand("STFAC")
        // An STN adapter accepts STFAC. Plain ELM327 firmware answers "?" or an ERROR string, and
        // that answer decides which filter command set is used.
        if (stnResponse.contains("?") || stnResponse.contains("ERROR")) {
            // Not an STN adapter — use ELM327 ATCF/ATCM
            if (messageIds.size == 1) {
                val hexId = "%03X".format(messageIds[0])
                sendCommand("ATCF $hexId")
                sendCommand("ATCM 7FF")
            } else {
                // Multiple IDs: compute bitmask that accepts all listed IDs
                var mask = 0x7FF
                val first = messageIds[0]
                for (id in messageIds) {
                    val diff = first xor id
                    mask = mask and diff.inv()
                }
                // The filter only keeps the bits the mask checks. Bits that differ between IDs are
                // zeroed, so they cannot disagree with any listed ID.
                val filterVal = first and mask
                val hexFilter = "%03X".format(filterVal)
                val hexMask = "%03X".format(mask and 0x7FF)
                sendCommand("ATCF $hexFilter")
                sendCommand("ATCM $hexMask")
            }
        } else {
            // STN adapter — use STFAP (pass-only filter)
            for (id in messageIds) {
                val hexId = "%03X".format(id)
                // Mask 7FF compares all 11 ID bits, so each STFAP passes exactly one standard ID.
                // Repeated calls add pass filters after the STFAC clear above.
                sendCommand("STFAP $hexId,7FF")
                delay(COMMAND_DELAY_MS)
            }
        }
    }

    /**
     * Clear all CAN ID filters on both ELM327 and STN adapters.
     */
    suspend fun clearFilters(): Unit = withContext(Dispatchers.IO) {
        val stnResponse = sendCommand("STFAC")
        if (stnResponse.contains("?") || stnResponse.contains("ERROR")) {
            // A mask of 000 compares no ID bits, so every frame passes the ELM327 receive filter.
            sendCommand("ATCF 000")
            sendCommand("ATCM 000")
        }
    }

    /**
     * Send a single AT command and return the response.
     * Use for adapter setup and configuration only.
     */
    suspend fun sendCommand(command: String): String = withContext(Dispatchers.IO) {
        sendCommandRaw(command)
        readUntilPrompt()
    }

    /**
     * Stop monitoring mode.
     * Sends a carriage return (0x0D) to exit ELM327 monitor mode.
     */
    suspend fun stopMonitoring() = withContext(Dispatchers.IO) {
        monitoring = false
        try {
            // Send carriage return to exit monitor mode
            transport.write(byteArrayOf(CR.code.toByte()))
            // The pause gives the adapter time to leave monitor mode and send its prompt before
            // drainInput discards the leftover output.
            delay(COMMAND_DELAY_MS)
            drainInput()
        } catch (e: IOException) {
            Log.w(TAG, "Error stopping monitor: ${e.message}")
        }
    }

    /**
     * Stop any active monitoring.
     */
    fun close() {
        // Only the flag is cleared here, with no CR sent, so the adapter may stay in ATMA until
        // stopMonitoring runs.
        monitoring = false
    }

    // ────────────────────────── Private helpers ──────────────────────────

    /**
     * Write a command string followed by CR to the transport.
     * Does not wait for a response.
     */
    private fun sendCommandRaw(command: String) {
        // The ELM327 runs a command when it receives CR. Without it, the bytes sit in the
        // adapter's input buffer.
        val bytes = "$command$CR".toByteArray(Charsets.US_ASCII)
        transport.write(bytes)
    }

    /**
     * Read from the transport until the ELM327 '>' prompt is received.
     * Returns the accumulated response text (trimmed).
     */
    private fun readUntilPrompt(): String {
        val response = StringBuilder(64)
        val buf = ByteArray(128)
        val deadline = System.currentTimeMillis() + READ_TIMEOUT_MS

        // The deadline caps the wait at READ_TIMEOUT_MS even if the prompt never arrives. In that
        // case the partial text is returned and callers cannot tell it from a complete reply.
        while (System.currentTimeMillis() < deadline) {
            val available = transport.available()
            if (available <= 0) {
                // Thread.sleep blocks the thread rather than suspending. Callers run this on
                // Dispatchers.IO through sendCommand.
                Thread.sleep(5)
                continue
            }

            val n = transport.read(buf, 0, min(available, buf.size))
            if (n <= 0) break

            for (i in 0 until n) {
                val c = buf[i].toInt().toChar()
                // Bytes after the prompt in the same read are not added to the response and are
                // not kept for the next command.
                if (c == PROMPT) {
                    return response.toString().trim()
                }
                response.append(c)
            }
        }

        // Timeout — return whatever we have
        return response.toString().trim()
    }

    /**
     * Drain any pending bytes from the transport.
     */
    private fun drainInput() {
        val buf = ByteArray(256)
        // This stops as soon as available() reports zero, so bytes arriving a moment later survive
        // into the next response.
        while (transport.available() > 0) {
            transport.read(buf, 0, buf.size)
        }
    }

    /**
     * Parse a single line from the ELM327 monitor stream into a [RawCanFrame].
     *
     * Expected format with headers on (AT H1): `XXX YYYYYYYYYYYYYYYY`
     *   - Valid frames only. All known error responses return null.
     */
    private fun parseLine(line: String): RawCanFrame? {
        if (line.isEmpty()) return null

        // Filter out all known error responses
        for (err in ERROR_RESPONSES) {
            // The match is a substring test, so any line containing "?" or "ERR" anywhere is
            // dropped. That includes "CAN ERROR" and "DATA ERROR" even before the hex check.
            if (line.contains(err, ignoreCase = true)) return null
        }

        // Only process pure hex strings
        val hex = line.replace(" ", "")
        // After removing spaces, a frame is 3 hex digits of 11-bit ID plus 2 to 16 data digits, so
        // 5 to 19 characters. Shorter or longer lines are never frames.
        if (hex.length !in 5..19) return null

        for (c in hex) {
            if (c !in '0'..'9' && c !in 'A'..'F' && c !in 'a'..'f') return null
        }
        // An even length cannot split into a 3-digit ID plus whole bytes. For example, "7E8" plus
        // "0441" is 7 characters, giving ID 0x7E8 and data bytes 04 41.
        if (hex.length % 2 == 0) return null // Frames have odd length (3 hex + 2n hex)

        return try {
            val canId = hex.substring(0, 3).toInt(16)
            val dataHex = hex.substring(3)
            val dataBytes = ByteArray(dataHex.length / 2)
            for (i in dataBytes.indices) {
                dataBytes[i] = dataHex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            }
            RawCanFrame(
                timestamp = System.nanoTime(),
                arbitrationId = canId,
                data = dataBytes,
                dlc = dataBytes.size
            )
        } catch (_: NumberFormatException) {
            null
        }
    }
}
