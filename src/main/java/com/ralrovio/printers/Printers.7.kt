package com.ralrovio.printers

import com.ralrovio.checkin.model.Printer
import com.ralrovio.logger.Logger
import com.ralrovio.objects.ObjectsParser
import mobiletest.commandrunner.CommandRunner
import kotlinx.coroutines.flow.lastOrNull

object Printers {
    private val logger = Logger(Printers::class)

    /**
     * Queries PnP print queues through PowerShell and returns a device for each entry with a name,
     * status and braced ID; never throws, returning whatever was collected so far.
     */
    suspend fun updatePrintersWindows(printers: List<Printer>): List<PrinterDevice> {
        val devices: MutableList<PrinterDevice> = mutableListOf()

        suspend fun lookupPrinters(): String {
            val query = """powershell.exe ConvertTo-xml -As "String" -InputObject (Get-PnpDevice -Class PrintQueue)"""

            // Only the last emitted output line is kept; if nothing is emitted, lastOrNull gives
            // null and its string form is what gets parsed.
            val result = CommandRunner.run(query, false)
                .lastOrNull()
                .toString()
                .trim()

            return result
        }

        try {
            val literal = lookupPrinters()
            // A parse result that is not a list yields an empty result rather than an error.
            val parsedPrinters = ObjectsParser.parse(literal) as? List<*> ?: return devices
            val windowsPrinters = parsedPrinters.filter { !isValidWindowsPrinter(it) }

            for (item in windowsPrinters) {
                val dictionary = item as? Map<String, Any> ?: continue

                val name = dictionary["FriendlyName"] as? String
                val manufacturer = dictionary["Manufacturer"] as? String
                val status = dictionary["Status"] as? String
                val deviceID = dictionary["DeviceID"] as? String
                // Takes the text between the first "{" and the next "}", e.g. "SWD\\X\\{AB-12}"
                // gives "AB-12"; without a "{" the whole ID is kept.
                val uuid: String? = deviceID?.substringAfter("{")?.substringBefore("}")
                val icon = if (!name.isNullOrEmpty()) extractPrinterIconBehavior(name) else ""
                val printerStatus: PrinterStatus? = status?.let { PrinterStatus.fromString(it) }
                var printerStatusExtended: PrinterStatus? = null

                // Heavy operations are executed only when the specific printer is configured.
                if (name != null && printers.any { it.name == name }) {
                    val printerPort: PrinterPort? = printerPortFromWmic(name)

                    printerStatusExtended =
                        when (printerPort) {
                            PrinterPort.REGISTRY -> printerStatusFromRegistry(name)
                            PrinterPort.WMIC -> {
                                val ip: String? = printerLocationFromWmic(name)
                                // With no location found, the ping targets the placeholder address
                                // instead of skipping the check.
                                printerStatusFromPing(ip = ip ?: "0.0.0.0")
                            }

                            else -> PrinterStatus.OFFLINE
                        }
                }

                // Entries missing a name, status or ID are dropped, even when configured.
                if (!name.isNullOrEmpty() && !status.isNullOrEmpty() && !uuid.isNullOrEmpty()) {
                    // Both the reported status and the port-based status must be online
                    val isOnline = printerStatus == PrinterStatus.ONLINE && printerStatusExtended == PrinterStatus.ONLINE

                    devices.add(
                        PrinterDevice(
                            uuid,
                            name,
                            isOnline,
                            icon,
                            manufacturer?.uppercase() ?: "UNKNOWN",
                            printers.find { it.name == name }?.pdfSupport ?: false,
                        ),
                    )

                    logger.d {
                        "Printer Name : $name, Printer Status: $status, Printer UUID: $uuid, Printer Icon: $icon, Printer Manufacturer: $manufacturer"
                    }
                }
            }
        } catch (ex: Throwable) {
            // Any failure, including casts or command errors, is only logged.
            logger.w(
                t = ex,
            )
        }
        return devices
    }

}
