/*
 * Maps the status strings from the printer queries to online or offline by an exact,
 * case-sensitive match. Any other string, such as "Idle" with a capital letter, gives null and is
 * not treated as ONLINE.
 */
package com.ralrovio.printers

enum class PrinterStatus(val stringValue: Array<String>) {
    ONLINE(arrayOf("OK", "idle", "processing", "0x1")),
    OFFLINE(arrayOf("offline", "Unknown", "0x0"));

    companion object {
        fun fromString(stringValue: String): PrinterStatus? {
            return entries.find { stringValue in it.stringValue }
        }
    }
}
