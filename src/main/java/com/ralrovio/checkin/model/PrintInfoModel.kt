package com.ralrovio.checkin.model

/**
 * A check-in: the devices checked in, the repairs with their prices, and what is still due.
 */
data class PrintInfoModel(
    val id: String,
    val date: String,
    val customer: String,
    val contact: String,
    val checkins: List<String> = emptyList(),
    val store: String = "",
    val repairs: List<Pair<String, Double>> = emptyList(),
    val taxPercent: Double = 0.0,
    val url: String? = null,
    val balanceDue: Double = 0.0,
)

/**
 * What a repairs ticket shows; uuid names its file.
 */
data class PrintTicketInfo(
    val uuid: String,
    val date: String,
    val customer: String,
    val contact: String,
    val checkins: List<String> = emptyList(),
    val store: String = "",
    val repairs: List<Pair<String, Double>> = emptyList(),
    val taxPercent: Double = 0.0,
    val url: String? = null,
    val balanceDue: Double = 0.0,
)

/**
 * What a device identifier receipt shows: the device, its owner and a phone number.
 */
data class DeviceIdentifierModel(
    val id: String,
    val device: String,
    val customer: String,
    val phone: String,
)
