package com.ralrovio.printers

import com.ralrovio.checkin.model.PaperSettings
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import mobiletest.commandrunner.CommandRunner

object Printers {

    private val PAGE_73_WIDTH_THERMAL_PAPER
        get() = PaperSettings(
            width = 124.0,
            height = 154.0,
        )

    private val PAGE_106_WIDTH_THERMAL_PAPER
        get() = PaperSettings(
            width = 153.0,
            height = 154.0,
        )

    private val PAGE_76_76_MM
        get() = PaperSettings(
            width = 76.0,
            height = 76.0,
        )

    private val PAGE_76_127_MM
        get() = PaperSettings(
            width = 76.0,
            height = 127.0,
        )

    private val PAGE_60_80_MM
        get() = PaperSettings(
            width = 60.0,
            height = 80.0,
        )

    private val PAGE_60_40_MM
        get() = PaperSettings(
            width = 60.0,
            height = 40.0,
        )

    private val PAGE_102_152_MM
        get() = PaperSettings(
            width = 102.0,
            height = 152.0,
        )

    private val DEFAULT_A4_PAGE_SETTINGS
        get() = PaperSettings(
            width = 210.0,
            height = 297.0,
        )

    private val PORTS_MAP = mapOf(
        "USB" to PrinterPort.USB,
        "WSD" to PrinterPort.WSD
    )

    private const val DEFAULT_PRINTER = "DEFAULT_PRINTER"

    private suspend fun printerPortFromWmic(printerName: String): PrinterPort? {
        val printerPortQueryCommand = """wmic printer where "name='$printerName'" get portname"""
        return try {
            val portName = CommandRunner.run(printerPortQueryCommand)
                .toList()
                .firstOrNull {
                    it.contains("USB", true) || it.contains("WSD", true)
                }
                // keep only the letters that make up the USB / WSD port names
                ?.replace(Regex("[^USBWD]"), "")
                ?.trim()
            logger.d { "Printer Port Name: $portName" }
            portName?.let { PrinterPort.fromString(it) }
        } catch (throwable: Throwable) {
            logger.w(throwable)
            PrinterPort.UNKNOWN
        }
    }

    private suspend fun printerDriverFromWmic(printerName: String): String? {
        val printerDriverQueryCommand =
            """wmic printer where "name='$printerName'" get drivername"""
        return try {
            val driverName = CommandRunner.run(printerDriverQueryCommand)
                .toList()
                .firstOrNull { it.isNotEmpty() && !it.contains("DRIVERNAME", true) }
                ?.trim()
            logger.d { "Printer Driver Name: $driverName" }
            driverName
        } catch (throwable: Throwable) {
            logger.w(throwable)
            ""
        }
    }

    private suspend fun printerStatusFromRegistry(printerName: String): PrinterStatus? {
        val printerOnlineRegistryQueryCommand =
            """Reg Query "HKCC\System\CurrentControlSet\Control\Print\Printers\$printerName" /s"""
        return try {
            val printerOnline = CommandRunner.run(printerOnlineRegistryQueryCommand)
                .toList()
                .firstOrNull { it.contains("PrinterOnLine", true) }
                // the value is the last whitespace-separated column of the registry line
                ?.split(Regex("\\s+"), limit = 5)?.lastOrNull()?.trim()
            logger.d { "Printer Online Value: $printerOnline" }
            printerOnline?.let { PrinterStatus.fromString(it) }
        } catch (throwable: Throwable) {
            logger.w(throwable)
            PrinterStatus.OFFLINE
        }
    }

    private suspend fun printerStatusFromPing(ip: String): PrinterStatus {
        val printerPingCommand = "ping $ip"
        return try {
            val printerPingReceived = if (CommandRunner.run(printerPingCommand)
                    .toList()
                    .any { it.contains("Request timed out.", true) }
            ) {
                PrinterStatus.OFFLINE
            } else
                PrinterStatus.ONLINE
            logger.d { "Printer Ping Result: $printerPingReceived" }
            printerPingReceived
        } catch (throwable: Throwable) {
            logger.w(throwable)
            PrinterStatus.OFFLINE
        }
    }

    private fun changeDefaultSystemPrinter(printerName: String) {
        runBlocking {
            changeDefaultSystemPrinterCommand(printerName)
        }
    }

    private fun getLabelSettings(paperSize: PrinterPaperSize) =
        if (Environment.os == OS.WINDOWS) getLabelSettingsForWindows(paperSize) else getLabelSettingsForMacOs(paperSize)
}
