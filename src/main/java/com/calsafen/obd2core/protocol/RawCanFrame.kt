package com.calsafen.obd2core.protocol

/** A single raw CAN frame with its timestamp. */
data class RawCanFrame(val timestamp: Long, val arbitrationId: Int, val data: ByteArray, val dlc: Int) {
  // Payload is compared by content, not by array identity.
  override fun equals(other: Any?): Boolean {
    // Two frames with identical bytes in distinct arrays compare equal; an identity check would
    // make copies unequal.
    if (this === other) return true
    if (other !is RawCanFrame) return false
    return timestamp == other.timestamp &&
      arbitrationId == other.arbitrationId &&
      dlc == other.dlc &&
      data.contentEquals(other.data)
  }

  /**
   * Must hash by payload content so frames equal under equals land in the same bucket.
   */
  override fun hashCode(): Int {
    var result = timestamp.hashCode()
    result = result * 31 + arbitrationId
    result = result * 31 + data.contentHashCode()
    result = result * 31 + dlc
    return result
  }
}
