package com.ralrovio.printers

import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.Printer
import com.ralrovio.checkin.model.PrinterType
import java.awt.GraphicsEnvironment
import java.io.File
import javax.print.PrintServiceLookup
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Jobs 1 and 3 the macOS way, which every OS but Windows takes.
 */
class LookupTest {

    @Test
    fun lookPrintersReadsSystemProfilerAndLeavesTheFaxOut() = runBlocking {
        // associateBy keeps the order the printers were read in; a repeated name keeps only its
        // last entry.
        val printers = Printers.lookPrinters().associateBy { it.name }
        assertEquals(
            listOf("DYMO LabelWriter 450", "EPSON TM-T20II", "Star TSP143", "HP LaserJet Pro", "Backroom Printer", "Warehouse Printer", "Front Desk"),
            printers.keys.toList(),
        )
        assertEquals("3f2a8c41-6d0e-4b7a-9c15-2e8f04a1b7d3", printers.getValue("DYMO LabelWriter 450").id)
        // In the order above, Backroom Printer and Warehouse Printer are offline.
        assertEquals(listOf(true, true, true, true, false, false, true), printers.values.map { it.connected })
        // A Generic PostScript driver prints no PDF.
        assertEquals(listOf(true, true, true, true, true, true, false), printers.values.map { it.pdfSupport })
    }

    @Test
    fun changeDefaultSystemPrinterCommandRunsLpoptionsWithUnderscores() = runBlocking {
        val output = Printers.changeDefaultSystemPrinterCommand("HP LaserJet Pro")
        // lpoptions answers with one line, naming the printer by its display name.
        assertTrue(output.single().contains("printer-info='HP LaserJet Pro'"), output.toString())
        // default-printer records the queue lpoptions was given: the name with spaces as
        // underscores.
        assertEquals("HP_LaserJet_Pro", File(printsDir, "default-printer").readText().trim())
        // The JDK's default lookup then gives the display name again.
        assertEquals("HP LaserJet Pro", PrintServiceLookup.lookupDefaultPrintService().name)
    }
}

/**
 * Jobs 1, 2, 3 and a PDF ticket (job 10) the Windows way, in a JVM of their own that reads os.name as Windows.
 */
class WindowsLookupTest {
    companion object {
        init {
            // The JDK picks its process launcher and font libraries by os.name: let them load as the real OS first.
            ProcessBuilder("true").start().waitFor()
            GraphicsEnvironment.getLocalGraphicsEnvironment()
            // This is set after those loads but before Environment is first used, since
            // Environment reads os.name only once.
            System.setProperty("os.name", "Windows 11")
        }
    }

    @Test
    fun lookPrintersReadsGetPnpDeviceAndLeavesTheRootPrintQueueOut() = runBlocking {
        val printers = Printers.lookPrinters(checkDriver = true).associateBy { it.name }
        assertEquals(
            listOf("DYMO LabelWriter 450", "EPSON TM-T20II", "Star TSP143", "HP LaserJet Pro", "Office Fax", "Backroom Printer", "Warehouse Printer", "Front Desk"),
            printers.keys.toList(),
        )
        val epson = printers.getValue("EPSON TM-T20II")
        assertEquals("a71e5b09-3c4d-4f28-8e6a-91d0c2b4f5e7", epson.id)
        // On Windows the fax queue is listed, unlike on macOS, with its manufacturer in capitals.
        assertEquals("MICROSOFT", printers.getValue("Office Fax").manufacturer)
        assertEquals(listOf("Backroom Printer", "Warehouse Printer"), printers.values.filter { !it.connected }.map { it.name })
        // A driver with "pos" in its name (POS, PostScript) says no PDF, and only when it is checked.
        assertEquals(listOf("EPSON TM-T20II", "Front Desk"), printers.values.filter { !it.pdfSupport }.map { it.name })
        // Without the check, every printer is taken as able to print PDF.
        assertTrue(Printers.lookPrinters(checkDriver = false).all { it.pdfSupport })
    }

    @Test
    fun updatePrintersWindowsAsksEachConfiguredPrintersPort() = runBlocking {
        val configured = listOf("DYMO LabelWriter 450", "Backroom Printer", "HP LaserJet Pro", "Warehouse Printer", "Office Fax")
            .map { Printer(it, PrinterType.LABEL, pdfSupport = it == "HP LaserJet Pro") }
        val devices = Printers.updatePrintersWindows(configured).associateBy { it.name }
        // USB: the registry; WSD: the location, then a ping; any other port, or none asked: offline.
        assertEquals(
            mapOf(
                "DYMO LabelWriter 450" to true, "EPSON TM-T20II" to false, "Star TSP143" to false, "HP LaserJet Pro" to true,
                "Office Fax" to false, "Backroom Printer" to false, "Warehouse Printer" to false, "Front Desk" to false,
            ),
            devices.mapValues { it.value.connected },
        )
        // pdfSupport comes from the configured list, not the driver; printers that were not
        // configured come back false.
        assertEquals(listOf("HP LaserJet Pro"), devices.values.filter { it.pdfSupport }.map { it.name })
    }

    @Test
    fun printWithSettingsSizesAPdfTicketsPageToItsContent() {
        clear(pdfTicketPrinter.name)
        assertTrue(Printers.printWithSettings(checkIn, pdfTicketPrinter))
        // 10 points, 20 for each of its 14 text lines, 5.4 for each of its 2 empty ones and 100 for the QR code.
        val height = Loader.loadPDF(File(Resources.temp, "Receipt.pdf")).use { it.pages.single().mediaBox.height }
        // 10 + 280 + 10.8 + 100 = 400.8.
        assertEquals(400.8f, height, 0.01f)
        // One page: 80 mm paper, 3.28 inches wide; a STAR's page is height / 90 inches long.
        assertEquals(listOf(237 to 321), pages(pdfTicketPrinter.name).map { it.width to it.height })
    }

    @Test
    fun changeDefaultSystemPrinterCommandRunsWmic() = runBlocking {
        val output = Printers.changeDefaultSystemPrinterCommand("HP LaserJet Pro")
        // wmic's reply includes this line among others.
        assertTrue(output.contains("Method execution successful."), output.toString())
        assertEquals("HP LaserJet Pro", PrintServiceLookup.lookupDefaultPrintService().name)
    }
}
