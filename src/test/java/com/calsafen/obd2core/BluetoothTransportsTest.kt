/*
 * Tests the two Bluetooth transports and the BLE scanner against Robolectric's Bluetooth shadows,
 * using one remote device. BleObdTransport writes through a shadow GATT and buffers notification
 * chunks for read. RfcommTransport relays a shadow socket's streams. BleObdScanner is fed fake
 * scan results and must keep only names that ObdNames accepts. The shadows' recorded writes and
 * injected bytes are the only traffic.
 */
package com.calsafen.obd2core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.calsafen.obd2core.scanner.BleObdScanner
import com.calsafen.obd2core.scanner.ObdNames
import com.calsafen.obd2core.transport.BleObdTransport
import com.calsafen.obd2core.transport.RfcommTransport
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

@RunWith(RobolectricTestRunner::class)
class BluetoothTransportsTest {
    /**
     * The adapter comes from the system BluetoothManager, and !! fails at once if that service is
     * absent.
     */
    private val adapter: BluetoothAdapter = ApplicationProvider.getApplicationContext<Context>()
        .getSystemService(BluetoothManager::class.java)!!.adapter
    private val device = adapter.getRemoteDevice("00:11:22:33:44:55")

    @Test
    fun bleTransportWritesThroughGattAndSplitsChunks() {
        val gatt = ShadowBluetoothGatt.newInstance(device)
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {})
        val tx = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0)
        BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(tx)
        val rx = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        val transport = BleObdTransport(gatt, tx, rx)
        transport.write("ATZ\r".toByteArray())
        // A 4-byte command goes out as one write, so the last write the shadow recorded is the
        // whole command.
        assertArrayEquals("ATZ\r".toByteArray(), shadowOf(gatt).latestWrittenBytes)

        // Chunks of 20 and 1 bytes queue separately, and available sums them to 21.
        transport.onIncomingBytes(ByteArray(20) { it.toByte() })
        transport.onIncomingBytes(byteArrayOf(99))
        assertEquals(21, transport.available())
        val buf = ByteArray(8)
        // Two 8-byte reads take bytes 0 to 15 from the first chunk, so the second read leaves 15
        // at index 7.
        assertEquals(listOf(8, 8), listOf(transport.read(buf, 0, 8), transport.read(buf, 0, 8)))
        assertEquals(15.toByte(), buf[7])
        transport.close()
        assertFalse(transport.isOpen)
        // The chunk being read still drains after close; the queued one is dropped.
        assertEquals(4, transport.read(buf, 0, 8))
        // The 4 bytes that drained are 20 minus the 16 already read. With the queued chunk
        // dropped, the next read reports end of stream with -1.
        assertEquals(-1, transport.read(buf, 0, 8))
    }

    @Test
    fun rfcommTransportUsesTheSocketStreams() {
        val socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID())
        val transport = RfcommTransport(socket)
        transport.write("0100\r".toByteArray())
        val sent = ByteArray(5)
        // The shadow's sink yields what the transport wrote to the socket's output stream; 5 bytes
        // is the whole command.
        shadowOf(socket).outputStreamSink.read(sent)
        assertArrayEquals("0100\r".toByteArray(), sent)

        shadowOf(socket).inputStreamFeeder.write("41 00\r>".toByteArray())
        // Bytes fed into the socket's input count as available before any read.
        assertEquals(7, transport.available())
        val buf = ByteArray(16)
        // One read returns all 7 bytes up to the prompt, since the 16-byte buffer is larger.
        assertEquals("41 00\r>", String(buf, 0, transport.read(buf, 0, 16)))
        transport.close()
        // After close, available reports 0.
        assertEquals(0, transport.available())
        // A second close must not throw.
        transport.close()
    }

    @Test
    fun scannerEmitsOnlyObdNames() = runBlocking {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        val scanner = adapter.bluetoothLeScanner
        // The scan runs on Default so this thread can poll for the callback the scanner registers.
        // first() takes one hit and ends the flow.
        val hit = async(Dispatchers.Default) { BleObdScanner(adapter).scan().first() }
        while (shadowOf(scanner).scanCallbacks.isEmpty()) Thread.sleep(10)
        // single() asserts that the scanner registered exactly one callback.
        val callback = shadowOf(scanner).scanCallbacks.single()
        fun result(name: String, address: String) = ScanResult(
            ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }, null, -60, 0L,
        )
        // The non-OBD name is ignored, so the second result is the first one emitted, with its
        // name, address and RSSI passed through.
        callback.onScanResult(0, result("Pixel Buds", "AA:BB:CC:DD:EE:01"))
        callback.onScanResult(0, result("OBDII", "AA:BB:CC:DD:EE:02"))
        val found = hit.await()
        assertEquals("OBDII", found.name)
        assertEquals("AA:BB:CC:DD:EE:02", found.address)
        assertEquals(-60, found.rssi)
    }

    @Test
    fun scannerFailsWithoutAnEnabledAdapter() = runBlocking {
        shadowOf(adapter).setEnabled(false)
        // A null adapter and a disabled one must both make scan fail with the same
        // IllegalStateException message.
        for (missing in listOf(null, adapter)) {
            try {
                BleObdScanner(missing).scan().first()
                fail("scan should fail")
            } catch (e: IllegalStateException) {
                assertEquals("BLE scanner is not available", e.message)
            }
        }
    }

    @Test
    fun obdNamesMatchPrefixesIgnoringCase() {
        // Case is ignored, but OBD in the middle of a name, a blank name and a null name are all
        // rejected.
        assertTrue(ObdNames.looksLikeObd("obdlink MX+"))
        assertTrue(ObdNames.looksLikeObd("Veepeak BLE+"))
        assertFalse(ObdNames.looksLikeObd("My OBD"))
        assertFalse(ObdNames.looksLikeObd(" "))
        assertFalse(ObdNames.looksLikeObd(null))
    }
}
