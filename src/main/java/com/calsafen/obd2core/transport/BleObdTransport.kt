/*
 * Adapts a GATT connection to a byte-stream transport. Writes go straight to the TX
 * characteristic. Chunks pushed in through onIncomingBytes are queued and drained by read, with a
 * partly read chunk held in pending until it is used up. Closing drops queued chunks, but read
 * still returns what is left of a held chunk before it returns -1.
 */
package com.calsafen.obd2core.transport

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Build
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * GATT-backed BLE transport. Commands are written to the TX characteristic;
 * bytes arriving from the RX characteristic must be forwarded into
 * [onIncomingBytes] by the owner of the GATT callback.
 */
class BleObdTransport(
    private val gatt: BluetoothGatt,
    private val txCharacteristic: BluetoothGattCharacteristic,
    private val rxCharacteristic: BluetoothGattCharacteristic,
    private val writeType: Int = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
) : ObdTransport {

    /**
     * Hands chunks from the GATT callback thread to the reader, each chunk kept whole.
     */
    private val incoming = LinkedBlockingQueue<ByteArray>()
    @Volatile
    private var closed = false
    /**
     * pending is the chunk being drained and pendingOffset is its next unread index; only read
     * changes them.
     */
    private var pending: ByteArray? = null
    private var pendingOffset = 0

    override val isOpen: Boolean
        get() = !closed

    fun onIncomingBytes(bytes: ByteArray) {
        if (closed || bytes.isEmpty()) return
        // The copy keeps queued data unchanged if the caller later reuses its array.
        incoming.offer(bytes.copyOf())
    }

    override fun write(bytes: ByteArray) {
        if (closed) return
        // The API 33+ overload returns a status code, while the older call returns a Boolean.
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(txCharacteristic, bytes, writeType) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                // The older API takes the write type and value from the characteristic object, so
                // both are set before the write.
                txCharacteristic.writeType = writeType
                txCharacteristic.value = bytes
                gatt.writeCharacteristic(txCharacteristic)
            }
        }
        if (!ok) throw IOException("writeCharacteristic returned failure")
    }

    override fun read(buffer: ByteArray, offset: Int, max: Int): Int {
        if (closed && incoming.isEmpty() && pending == null) return -1
        if (pending == null) {
            // Waits up to one second, and a timeout returns 0 rather than -1, so callers must
            // treat 0 as "no data yet".
            val next = incoming.poll(1, TimeUnit.SECONDS) ?: return 0
            pending = next
            pendingOffset = 0
        }
        val source = pending!!
        val remaining = source.size - pendingOffset
        // Example: a 20-byte chunk read with max 8 yields 8, then 8, then 4, after which pending
        // is cleared.
        val n = minOf(remaining, max)
        System.arraycopy(source, pendingOffset, buffer, offset, n)
        pendingOffset += n
        if (pendingOffset >= source.size) {
            pending = null
            pendingOffset = 0
        }
        return n
    }

    override fun available(): Int {
        // Sums the rest of pending and all queued chunks, so it can be stale while the callback
        // keeps adding data.
        var total = pending?.size?.minus(pendingOffset) ?: 0
        for (chunk in incoming) total += chunk.size
        return total
    }

    override fun close() {
        closed = true
        incoming.clear()
    }
}
