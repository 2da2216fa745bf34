package com.calsafen.obd2core.scanner

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Cold [Flow] of BLE scan hits. Collecting starts a scan; cancelling the collector stops it.
 * Reports only devices whose advertised name looks like an ELM/STN adapter — see [ObdNames].
 * Requires BLUETOOTH_SCAN (API 31+) or legacy BLUETOOTH + BLUETOOTH_ADMIN + location (≤30);
 * callers must hold this before collecting.
 */
class BleObdScanner(private val adapter: BluetoothAdapter?) {
  @SuppressLint("MissingPermission")
  fun scan(
    scanMode: Int = ScanSettings.SCAN_MODE_LOW_LATENCY,
    extraFilters: List<ScanFilter> = emptyList(),
  ): Flow<ObdScanResult> = callbackFlow {
    // A disabled adapter yields no usable scanner, so it is treated the same as a missing one.
    val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
    if (scanner == null) {
      // The flow fails at once instead of hanging with no scan running.
      close(IllegalStateException("BLE scanner is not available"))
      return@callbackFlow
    }
    val callback =
      object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
          // Cached device name first, then the name from the advertising record when the device
          // has none yet.
          val name = result.device.name ?: result.scanRecord?.deviceName
          if (!ObdNames.looksLikeObd(name)) return
          // trySend never suspends the binder callback; a hit is dropped if the channel cannot
          // take it.
          trySend(ObdScanResult(device = result.device, name = name, address = result.device.address, rssi = result.rssi))
        }

        override fun onScanFailed(errorCode: Int) {
          // Ends the flow with the error code so collectors see why scanning stopped.
          close(IllegalStateException("BLE scan failed with code $errorCode"))
        }
      }
    val settings = ScanSettings.Builder().setScanMode(scanMode).build()
    // An empty filter list becomes null, which scans for all devices; name filtering happens in
    // the callback.
    scanner.startScan(extraFilters.ifEmpty { null }, settings, callback)
    // Runs on cancellation or close, so the scan is always stopped when collection ends.
    awaitClose {
      try {
        scanner.stopScan(callback)
      } catch (_: SecurityException) {
        // Ignored: the permission may have been revoked.
      }
    }
  }
}
