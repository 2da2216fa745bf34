/*
 * Tests ElmProtocol against ScriptedTransport, an in-memory ObdTransport that records each command
 * and queues a scripted reply for later reads. Covered are the initialization sequence and its
 * error state, and adapter-type detection from the STI reply, then ATI. Also covered: how CAN
 * filters are set on adapters that accept STFAC versus those that answer ?, and monitor-mode frame
 * streaming until stopMonitoring or a buffer overflow ends it.
 */
package com.calsafen.obd2core

import com.calsafen.obd2core.protocol.AdapterType
import com.calsafen.obd2core.protocol.ElmProtocol
import com.calsafen.obd2core.transport.ObdTransport
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An adapter that answers each command from [reply] and records what it was sent. */
private class ScriptedTransport(private val reply: (String) -> String) : ObdTransport {
    /**
     * Commands are stored trimmed, so the trailing carriage return a caller sends is not recorded.
     */
    val commands = mutableListOf<String>()
    val incoming = LinkedBlockingQueue<Byte>()
    /**
     * When true, write throws before recording or replying, as a lost link would.
     */
    var failWrites = false
    override val isOpen = true

    override fun write(bytes: ByteArray) {
        if (failWrites) throw IOException("link lost")
        val cmd = String(bytes, Charsets.US_ASCII).trim()
        commands += cmd
        // The reply is queued at once, so the whole answer is already available when the protocol
        // reads.
        feed(reply(cmd))
    }

    fun feed(text: String) = text.toByteArray(Charsets.US_ASCII).forEach { incoming.put(it) }

    /**
     * Does not block: copies queued bytes until max is reached or the queue is empty, and returns
     * the count, 0 when nothing is queued.
     */
    override fun read(buffer: ByteArray, offset: Int, max: Int): Int {
        var n = 0
        while (n < max) buffer[offset + n++] = incoming.poll() ?: return n
        return n
    }

    override fun available() = incoming.size
    override fun close() {}
}

@RunWith(RobolectricTestRunner::class)
class ElmProtocolTest {
    @Test
    fun initializeSendsTheSequenceAndBecomesReady() = runBlocking {
        // Every command gets OK and a prompt, so each init step succeeds.
        val transport = ScriptedTransport { "OK\r\r>" }
        val proto = ElmProtocol(transport)
        val log = mutableListOf<String>()
        assertTrue(proto.initialize("6") { log += it })
        // ATZ comes first, and protocol "6" is sent as ATSP6.
        assertEquals(listOf("ATZ", "ATE0", "ATH1", "ATSP6", "ATCAF0", "ATL0", "ATS0"), transport.commands)
        // The log's first entry is ATE0 with its reply, so ATZ is not the first step logged.
        assertEquals("ATE0 -> OK", log.first())
        assertEquals(ElmProtocol.ProtocolState.Ready, proto.state.value)
    }

    @Test
    fun initializeFailureIsAnErrorState() = runBlocking {
        // Every write throws, yet initialize returns false and sets an Error state instead of
        // throwing.
        val proto = ElmProtocol(ScriptedTransport { ">" }.apply { failWrites = true })
        assertFalse(proto.initialize())
        assertTrue(proto.state.value is ElmProtocol.ProtocolState.Error)
    }

    @Test
    fun detectAdapterTypeReadsStiThenAti() = runBlocking {
        // Each detection gets a fresh protocol whose transport answers STI with sti and every
        // other command with ati.
        fun detect(sti: String, ati: String) = runBlocking {
            ElmProtocol(ScriptedTransport { if (it == "STI") "$sti\r>" else "$ati\r>" }).detectAdapterType()
        }
        // A recognised STI reply decides the type even when ATI names another chip. ATI decides
        // only when STI answers ?, and an unrecognised ATI gives AdapterType.UNKNOWN.
        assertEquals(AdapterType.STN, detect("STN1110 v4.2", "ELM327 v1.5"))
        assertEquals(AdapterType.OBDLINK, detect("OBDLink MX+", "ELM327 v1.5"))
        assertEquals(AdapterType.ELM327, detect("?", "ELM327 v1.5"))
        assertEquals(AdapterType.UNKNOWN, detect("?", "CLONE v9"))
    }

    @Test
    fun setFilterUsesStfapOnStnAndCfCmOnElm() = runBlocking {
        val stn = ScriptedTransport { "OK\r>" }
        // STFAC answered with OK leads to STFAP, giving each id its own pass filter with the full
        // mask 7FF.
        ElmProtocol(stn).setFilter(listOf(0x7E8, 0x7E9))
        assertEquals(listOf("STFAC", "STFAP 7E8,7FF", "STFAP 7E9,7FF"), stn.commands)

        // An adapter that answers ? to STFAC gets ATCF and ATCM instead; a single id gets mask
        // 7FF.
        val elmOne = ScriptedTransport { if (it == "STFAC") "?\r>" else "OK\r>" }
        ElmProtocol(elmOne).setFilter(listOf(0x7E8))
        assertEquals(listOf("STFAC", "ATCF 7E8", "ATCM 7FF"), elmOne.commands)

        val elmMany = ScriptedTransport { if (it == "STFAC") "?\r>" else "OK\r>" }
        // 7E8 xor 7E9 is 1 and 7E8 xor 7EA is 2, so bits 0 and 1 vary; 7FF with those bits cleared
        // is 7FC.
        ElmProtocol(elmMany).setFilter(listOf(0x7E8, 0x7E9, 0x7EA))
        // 7E8, 7E9 and 7EA differ in the two low bits: the mask ignores them.
        assertEquals(listOf("STFAC", "ATCF 7E8", "ATCM 7FC"), elmMany.commands)
    }

    @Test
    fun clearFilters() = runBlocking {
        val elm = ScriptedTransport { if (it == "STFAC") "?\r>" else "OK\r>" }
        // An empty id list resets both the filter and the mask to 000 on an adapter that takes
        // ATCF.
        ElmProtocol(elm).setFilter(emptyList())
        assertEquals(listOf("STFAC", "ATCF 000", "ATCM 000"), elm.commands)
        val stn = ScriptedTransport { "OK\r>" }
        // On an adapter that accepts STFAC, clearFilters sends only that command.
        ElmProtocol(stn).clearFilters()
        assertEquals(listOf("STFAC"), stn.commands)
    }

    @Test
    fun streamFramesParsesMonitorLinesUntilStoppedOrBufferFull() = runBlocking {
        // Replies are empty, so only the lines fed by hand reach the parser.
        val transport = ScriptedTransport { "" }
        val proto = ElmProtocol(transport)
        transport.feed("7E8 03 41 0C 1A\rCAN ERROR\r7E8 ZZ 41\r7E80341\r7E8034\r123 FF\r")
        val frames = async { proto.streamFrames().toList() }
        // Waits until the parser has taken every fed byte before stopping, so no line is cut off
        // by the stop.
        withTimeout(5_000) { while (transport.incoming.isNotEmpty()) delay(10) }
        proto.stopMonitoring()
        val got = withTimeout(5_000) { frames.await() }
        // ATMA starts monitoring. stopMonitoring then sends one write that is empty once trimmed.
        assertEquals(listOf("ATMA", ""), transport.commands)
        // Three of the six lines parse: the spaced frame with 4 bytes, 7E80341 read as id 7E8 with
        // 03 41, and 123 FF. CAN ERROR, the ZZ line and 7E8034 yield nothing.
        assertEquals(listOf(0x7E8, 0x7E8, 0x123), got.map { it.arbitrationId })
        assertArrayEquals(byteArrayOf(0x03, 0x41, 0x0C, 0x1A), got[0].data)
        assertEquals(listOf(4, 2, 1), got.map { it.dlc })

        // An adapter that overflows leaves monitor mode with its prompt, and the stream ends there.
        val full = ScriptedTransport { "" }
        // BUFFER FULL followed by the prompt ends the flow without stopMonitoring, and the frame
        // read before it is still emitted.
        full.feed("7E8 03 41 0C 1A\rBUFFER FULL\r>")
        assertEquals(1, withTimeout(5_000) { ElmProtocol(full).streamFrames().toList() }.size)
    }
}
