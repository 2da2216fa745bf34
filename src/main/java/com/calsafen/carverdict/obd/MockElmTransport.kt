package com.calsafen.carverdict.obd

import com.calsafen.obd2core.transport.ObdTransport

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A fake ELM327 wire for development without hardware.
 *
 * This transport implements [ObdTransport] and speaks just enough ELM327 to accept
 * the `AT…` initialization handshake and to return plausible canned responses for
 * the health, DTC and VIN requests.
 */
class MockElmTransport : ObdTransport {
    /**
     * A new transport starts open, with no connect step.
     */
    private var open = true
    private val outQueue = LinkedBlockingQueue<Byte>()

    override val isOpen: Boolean get() = open

    override fun write(bytes: ByteArray) {
        // Trimming drops the trailing carriage return the caller sends, so commands compare
        // exactly.
        val cmd = String(bytes, Charsets.US_ASCII).trim()
        val response = responseFor(cmd)
        // The queue is unbounded, so put never blocks the writer.
        for (b in response.toByteArray(Charsets.US_ASCII)) outQueue.put(b)
    }

    override fun read(buffer: ByteArray, offset: Int, max: Int): Int {
        // After close the queue is cleared, so every later read returns -1; before close an empty
        // queue only yields 0 after the poll timeout.
        if (!open && outQueue.isEmpty()) return -1
        // Block briefly for the next byte, then drain what's immediately available.
        val first = outQueue.poll(500, TimeUnit.MILLISECONDS) ?: return 0
        var n = 0
        buffer[offset + n++] = first
        while (n < max) {
            val b = outQueue.poll() ?: break
            buffer[offset + n++] = b
        }
        return n
    }

    override fun available(): Int = outQueue.size

    override fun close() {
        open = false
        outQueue.clear()
    }

    /**
     * Prefix checks run in order, so ATSP is caught by the ATS branch; both answer OK.
     */
    private fun responseFor(command: String): String = when {
        command.equals("ATZ", true) -> "ELM327 v1.5\r\r>"
        command.startsWith("ATE", true) -> "OK\r\r>"
        command.startsWith("ATL", true) -> "OK\r\r>"
        command.startsWith("ATS", true) -> "OK\r\r>"
        command.startsWith("ATH", true) -> "OK\r\r>"
        command.startsWith("ATCAF", true) -> "OK\r\r>"
        command.startsWith("ATSP", true) -> "OK\r\r>"
        command.equals("ATI", true) -> "ELM327 v1.5\r\r>"
        command.equals("STI", true) -> "?\r\r>"
        // Mode 01 canned responses.
        command.equals("0100", true) -> "41 00 BE 3F B8 11\r\r>"   // supported PID bitmap
        command.equals("0101", true) -> "41 01 03 07 E8 00\r\r>"   // MIL off, 3 DTCs
        command.equals("03", true) -> "43 03 01 71 04 20 01 35\r\r>" // three DTCs: P0171, P0420, P0135
        // Mode 09 PID 02 (VIN), split over several frames.
        command.equals("0902", true) ->
            "49 02 01 00 00 00 31\r" +
                "49 02 02 48 47 43 4D\r" +
                "49 02 03 38 32 36 33\r" +
                "49 02 04 33 41 30 30\r" +
                "49 02 05 34 33 35 32\r\r>"
        else -> ">"
    }

    companion object { const val ADAPTER_LABEL = "Veepeak BLE+ (simulated)" }
}
