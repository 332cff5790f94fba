package com.ralrovio.printers

import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import com.ralrovio.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withContext
import mobiletest.commandrunner.CommandRunner

object Printers {
    /**
     * Used to change the default printer of the system
     *
     * @param printerName: The name of the printer.
     */
    suspend fun changeDefaultSystemPrinter(printerName: String): List<String> = withContext(Dispatchers.IO) {
        if (Environment.os == OS.DARWIN) {
            val deviceName = printerName.replace(" ", "_").replace("-", "_").trim()
            val setDefaultSystemPrinterCommand = "lpoptions -d $deviceName"
            logger.d("Changing Default System Printer To : $deviceName")
            CommandRunner.run(setDefaultSystemPrinterCommand).toList()
        } else {
            val setDefaultSystemPrinterCommand =
                "wmic printer where name=\"${printerName}\" call setdefaultprinter"
            logger.d("Changing Default System Printer To : $printerName")
            CommandRunner.run(setDefaultSystemPrinterCommand).toList()
        }
    }

}
