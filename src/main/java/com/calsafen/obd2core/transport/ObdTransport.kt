/*
 * Byte-stream contract shared by the BLE and RFCOMM transports, closable when done.
 */
package com.calsafen.obd2core.transport

import java.io.Closeable

interface ObdTransport : Closeable {
    val isOpen: Boolean

    fun write(bytes: ByteArray)

    fun read(buffer: ByteArray, offset: Int, max: Int): Int

    fun available(): Int
}
