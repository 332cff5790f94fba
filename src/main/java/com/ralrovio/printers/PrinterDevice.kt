/*
 * Plain data for one discovered printer; only iconPath can be reassigned after discovery.
 */
package com.ralrovio.printers

data class PrinterDevice(
    val id: String,
    val name: String,
    val connected: Boolean,
    var iconPath: String,
    val manufacturer: String,
    val pdfSupport: Boolean
)
