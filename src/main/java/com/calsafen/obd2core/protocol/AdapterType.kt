package com.calsafen.obd2core.protocol

/** The chipset family of an ELM-style adapter. */
enum class AdapterType { ELM327, OBDLINK, STN, UNKNOWN }
