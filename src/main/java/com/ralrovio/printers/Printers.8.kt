package com.ralrovio.printers

import com.ralrovio.logger.Logger
import com.ralrovio.objects.ObjectsParser
import com.ralrovio.plist.PlistParser
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.lastOrNull
import mobiletest.commandrunner.CommandRunner

@SuppressWarnings(
    SONARKOTLIN_EXCESSIVE_COMPLEXITY,
    SONARKOTLIN_TOO_GENERIC_EXCEPTION_CLASSES
)
object Printers {

    internal val logger: Logger = Logger("Printers")

    private suspend fun lookPrintersWindows(checkDriver: Boolean): MutableList<PrinterDevice> {
        val lookPrintersQueryCommand =
            "powershell.exe ConvertTo-xml -As \"String\" -InputObject (Get-PnpDevice -Class PrintQueue)"
        val printers = mutableListOf<PrinterDevice>()
        try {
            // Only the last emitted output of the command is parsed. Null output becomes the text
            // "null", which is then handed to ObjectsParser.parse.
            val printersInfo = CommandRunner.run(lookPrintersQueryCommand, false).lastOrNull()
            val printersInfoString = printersInfo.toString().trim()
            val printersInfoParsed =
                ObjectsParser.parse(printersInfoString) as? List<*>
                    ?: return printers
            // Entries for which isValidWindowsPrinter returns true are dropped, so only entries it
            // rejects become printers.
            printersInfoParsed.filter { !isValidWindowsPrinter(it) }.forEach { printerObject ->
                val printerInfo = printerObject as? Map<*, *>
                val printerName = printerInfo?.get("FriendlyName") as? String
                val printerManufacturer = printerInfo?.get("Manufacturer") as? String
                val printerStatus = printerInfo?.get("Status") as? String
                // The device id carries the printer UUID between braces
                val printerUUID =
                    (printerInfo?.get("DeviceID") as? String)
                        ?.substringAfter("{")
                        ?.substringBefore("}")
                val printerIcon = printerName?.takeIf { it.isNotEmpty() }
                    ?.let { extractPrinterIconBehavior(it) } ?: ""
                // A null driver result marks the printer as unsupported. An empty string, used
                // when the lookup is skipped, marks it as supported.
                val printerDriver: String? =
                    if (!printerName.isNullOrEmpty() && checkDriver) {
                        printerDriverFromWmic(
                            printerName
                        )
                    } else {
                        ""
                    }
                val printerStatusEnum = printerStatus?.let { PrinterStatus.fromString(it) }
                // Entries without a name, status or UUID are skipped. This check comes after the
                // icon and driver lookups, so those run even for entries that are then dropped.
                if (printerName.isNullOrEmpty() || printerStatus.isNullOrEmpty() || printerUUID.isNullOrEmpty()) {
                    return@forEach
                }
                val printer = PrinterDevice(
                    printerUUID,
                    printerName,
                    printerStatusEnum == PrinterStatus.ONLINE,
                    printerIcon,
                    printerManufacturer?.uppercase() ?: "UNKNOWN",
                    printerDriver?.let { !it.contains("POS", true) } ?: false,
                )
                printers.add(printer)
                logger.d {
                    "Printer Name : $printerName, Printer Status: $printerStatus, Printer UUID: $printerUUID, Printer Icon: $printerIcon, Printer Manufacturer: $printerManufacturer, Printer Driver: $printerDriver"
                }
            }
        } catch (exception: Throwable) {
            logger.w(exception)
        }
        return printers
    }

    private suspend fun lookPrintersMac(): MutableList<PrinterDevice> {
        val printers = mutableListOf<PrinterDevice>()
        try {
            val lookPrintersQueryCommand = "System_Profiler SPPrintersDataType -xml -detailLevel full"
            // Unlike the Windows path, only the first emitted output is parsed.
            val printersInfo = CommandRunner.run(lookPrintersQueryCommand, false).firstOrNull()
            val printersInfoString = printersInfo.toString().trim()
            val printersInfoParsed =
                PlistParser.parse(printersInfoString) as? List<*>
            val printersInfoParsedInfo = printersInfoParsed?.get(0) as? Map<*, *>
            val printersInfoArray = printersInfoParsedInfo?.get("_items") as? List<*>
            // As on Windows, entries that isValidMacPrinter accepts are skipped. A missing
            // "_items" list or a non-list parse result makes this a no-op and an empty list is
            // returned.
            printersInfoArray?.filter { !isValidMacPrinter(it) }?.forEach { printerObject ->
                val printerInfo = printerObject as? Map<*, *>
                val printerName = printerInfo?.get("_name") as? String
                val printerDriver = printerInfo?.get("ppd") as? String
                val printerStatus = printerInfo?.get("status") as? String
                val printerUri = printerInfo?.get("uri") as? String
                val printerUUID = printerUri?.substringAfter("=")
                val printerIcon = printerName?.takeIf { it.isNotEmpty() }
                    ?.let { extractPrinterIconCups(it) } ?: ""
                val printerManufacturer = printerName?.takeIf { it.isNotEmpty() }
                    ?.let { extractPrinterManufacturerCups(it) } ?: ""
                val printerStatusEnum = printerStatus?.let { PrinterStatus.fromString(it) }
                if (printerName.isNullOrEmpty() || printerStatus.isNullOrEmpty() || printerUUID.isNullOrEmpty()) {
                    return@forEach
                }
                val printer = PrinterDevice(
                    printerUUID,
                    printerName,
                    printerStatusEnum == PrinterStatus.ONLINE,
                    printerIcon,
                    printerManufacturer,
                    printerDriver != "Generic PostScript Printer"
                )
                printers.add(printer)
                logger.d {
                    "Printer Name : $printerName, Printer Status: $printerStatus, Printer UUID: $printerUUID, Printer Icon: $printerIcon, Printer Manufacturer: $printerManufacturer, Printer Driver: $printerDriver"
                }
            }
        } catch (exception: Throwable) {
            logger.w(exception)
        }
        return printers
    }

}
