/*
 * Holds one BLE scan hit: device, name, address and optional rssi.
 */
package com.calsafen.obd2core.scanner

import android.bluetooth.BluetoothDevice

data class ObdScanResult(
  val device: BluetoothDevice,
  val name: String?,
  val address: String,
  val rssi: Int? = null,
)
