/*
 * Maps a port-name string to a port kind by an exact, case-sensitive match against each entry's
 * name list. Any text that matches no list gives null, so callers must handle a missing port.
 */
package com.ralrovio.printers

enum class PrinterPort(val stringValue: Array<String>) {
    USB(arrayOf("USB")),
    WIFI(arrayOf("WSD")),
    UNKNOWN(arrayOf(""));

    companion object {
        fun fromString(stringValue: String): PrinterPort? {
            return entries.find { stringValue in it.stringValue }
        }
    }
}
