/*
 * Wraps a connected Bluetooth RFCOMM socket as a transport. Reads and writes pass straight to the
 * socket's streams, which are fetched again on each call.
 */
package com.calsafen.obd2core.transport

import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class RfcommTransport(private val socket: BluetoothSocket) : ObdTransport {
    private val input: InputStream
        get() = socket.inputStream

    private val output: OutputStream
        get() = socket.outputStream

    override val isOpen: Boolean
        get() = socket.isConnected

    override fun write(bytes: ByteArray) {
        output.write(bytes)
        // Flushing after each write sends a command at once rather than leaving it in a buffer.
        output.flush()
    }

    override fun read(buffer: ByteArray, offset: Int, max: Int): Int =
        input.read(buffer, offset, max)

    override fun available(): Int = try {
        input.available()
    } catch (_: IOException) {
        0
    }

    override fun close() {
        try {
            // Errors on close are swallowed, so close never throws an IOException from the socket.
            socket.close()
        } catch (_: IOException) {
        }
    }
}
