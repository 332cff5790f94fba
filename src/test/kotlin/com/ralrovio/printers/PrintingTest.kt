/*
 * Exercises the Printers calls that print without a dialog against the stub print spooler, which
 * records every job as files under printsDir instead of printing it. Each test clears the target
 * printer's folder, prints, then reads back the raw ESC/POS bytes through byteJobs, the rendered
 * pages through pages, or the text of the PDF left in Resources.temp through pdfText. The
 * printers, the sample check-in and these helpers come from TestSupport. The printer list is read
 * from the stubs' printers file unless a test points stub.printers.file at another one.
 */
package com.ralrovio.printers

import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.DeviceIdentifierModel
import com.ralrovio.checkin.model.PrintTicketInfo
import com.ralrovio.checkin.model.Printer
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.PrinterType
import com.ralrovio.pdf.Pdf
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The jobs that print without a dialog, on the stand-in printers.
 */
class PrintingTest {
    /**
     * ESC/POS commands looked for in the byte jobs: GS V cuts the paper and GS v 0 prints a raster
     * bit image.
     */
    private val cut = "\u001dV"
    private val rasterImage = "\u001dv0"

    @Test
    fun labelPrintersAreTheDymosAcceptingJobs() {
        // The HP report printer from the same printers file is left out, so only the DYMO entry
        // counts as a label printer.
        assertEquals(listOf("DYMO LabelWriter 450"), Printers.getLabelPrinters())
        assertTrue(Printers.isDefaultLabelPrinterAvailable())
        // The label lands in Resources.temp as Label-7.pdf, 7 being checkIn.id, which is the path
        // printLabel is then given.
        Pdf.createCheckInLabel59mm(checkIn, labelPrinter)
        // Clearing after the PDF is built but before printing leaves only this job's pages for the
        // check below.
        clear(labelPrinter.name)
        assertTrue(Printers.printLabel(File(Resources.temp, "Label-7.pdf").path))
        // The macOS label paper, in landscape.
        assertEquals(listOf(360 to 154), pages(labelPrinter.name).map { it.width to it.height })
    }

    @Test
    fun noLabelPrinterWhenNoDymoAcceptsJobs() {
        // The third field of each line is the online flag, so this DYMO is listed but does not
        // accept jobs.
        val printers = File.createTempFile("printers", ".txt")
        printers.writeText("DYMO LabelWriter 4XL|DYMO|no|USB009|DYMO LabelWriter 4XL||no|0\nHP LaserJet Pro|HP|yes|USB008|HP||no|1\n")
        // The lookup reads this system property ahead of STUB_PRINTERS_FILE.
        System.setProperty("stub.printers.file", printers.path)
        try {
            assertEquals(listOf("DYMO LabelWriter 4XL"), Printers.getLabelPrinters())
            // The only DYMO listed is offline, so no default label printer is available even
            // though one is listed.
            assertFalse(Printers.isDefaultLabelPrinterAvailable())
            Pdf.createCheckInLabel59mm(checkIn, labelPrinter)
            // An offline label printer makes printLabel return false instead of throwing.
            assertFalse(Printers.printLabel(File(Resources.temp, "Label-7.pdf").path))
        } finally {
            // Cleared in finally so that later tests read the usual printers file even when an
            // assertion above fails.
            System.clearProperty("stub.printers.file")
        }
    }

    @Test
    fun testPrinterSendsTheSampleAsEscPosOrAsAPdf() {
        clear(escPosPrinter.name, pdfTicketPrinter.name)
        assertTrue(Printers.testPrinter(escPosPrinter))
        // With pdfSupport false the sample goes out as one byte job, and single() fails if there
        // is not exactly one.
        val bytes = byteJobs(escPosPrinter.name).single()
        assertTrue(bytes.contains("EXAMPLE DEVICE\n") && bytes.contains("+1 555-555-5555\n") && bytes.contains(cut), bytes)

        assertTrue(Printers.testPrinter(pdfTicketPrinter))
        // For the page size checked next, 3.28 in × 72 = 236.16 points, rounded up by the stub's
        // renderer to 237 pixels, and 9 in × 72 gives 648.
        assertTrue(pdfText("Device-Identifier.pdf").contains("EXAMPLE DEVICE"))
        // 80 mm paper, 3.28 inches wide, 9 inches long away from Windows.
        assertEquals(listOf(237 to 648), pages(pdfTicketPrinter.name).map { it.width to it.height })
    }

    @Test
    fun testPrinterGivesFalseForAnUnknownPrinter() {
        // "Nowhere" matches no service in the printers file, so the call returns false instead of
        // throwing.
        assertFalse(Printers.testPrinter(escPosPrinter.copy(name = "Nowhere")))
    }

    @Test
    fun printWithSettingsPrintsEachTicketCopyAsEscPosWithItsQrCode() {
        clear(escPosPrinter.name)
        // printNumber 2 produces two separate byte jobs, and byteJobs waits until both are
        // complete.
        assertTrue(Printers.printWithSettings(checkIn, escPosPrinter.copy(printNumber = 2)))
        val jobs = byteJobs(escPosPrinter.name, 2)
        assertEquals(2, jobs.size)
        // Each copy carries the check-in url as a raster image, GS v 0.
        jobs.forEach { assertTrue(it.contains("REPAIRS RECEIPT") && it.contains("Balance due") && it.contains(rasterImage) && it.contains(cut)) }
    }

    @Test
    fun printWithSettingsPrintsATicketOrTradeInsAsAPdf() {
        clear(pdfTicketPrinter.name)
        assertTrue(Printers.printWithSettings(checkIn, pdfTicketPrinter))
        val receipt = pdfText("Receipt.pdf")
        // 110.00 is the 100.0 repair plus checkIn's 10 % tax: 100 × 1.10.
        assertTrue(receipt.contains("Screen replacement") && receipt.contains("110.00"), receipt)

        // The trade-ins print writes to the same Receipt.pdf, so the text check below sees only
        // the second file.
        assertTrue(Printers.printWithSettings(checkIn, pdfTicketPrinter, isTradeIns = true))
        assertTrue(pdfText("Receipt.pdf").contains("TRADE-INS RECEIPT"))
        // One page for each of the two prints.
        assertEquals(2, pages(pdfTicketPrinter.name).size)
    }

    @Test
    fun printWithSettingsPrintsALabelWithItsLabelSettings() {
        clear(labelPrinter.name)
        // printNumber 2 gives two identical pages, one for each copy, both in the 29 mm label
        // size.
        assertTrue(Printers.printWithSettings(checkIn, labelPrinter.copy(paperSize = PrinterPaperSize.LABEL_29MM, printNumber = 2)))
        assertTrue(pdfText("Label-7.pdf").contains("Jane Sample"))
        assertEquals(listOf(360 to 76, 360 to 76), pages(labelPrinter.name).map { it.width to it.height })
        // A letter that Helvetica has no code for shows as "?".
        assertTrue(Printers.printWithSettings(checkIn.copy(customer = "Łukasz Nowak"), labelPrinter))
        // The Ł was replaced, the rest of the name kept.
        assertTrue(pdfText("Label-7.pdf").contains("?ukasz Nowak"))
    }

    @Test
    fun nothingIsPrintedForANonePrinterOrATicketOnAnotherType() {
        clear(escPosPrinter.name)
        // A NONE printer prints nothing, yet the call still reports success.
        assertTrue(Printers.printWithSettings(checkIn, escPosPrinter.copy(type = PrinterType.NONE)))
        val ticket = PrintTicketInfo("8", checkIn.date, checkIn.customer, checkIn.contact)
        // A ticket sent to a LABEL-type printer is likewise skipped with true.
        assertTrue(Printers.printTicketSettings(ticket, escPosPrinter.copy(type = PrinterType.LABEL)))
        // Byte jobs are written by the spooler's thread, so this waits for any late job before
        // checking that none arrived.
        Thread.sleep(500)
        // The missing folder shows that no job was even reserved for this printer.
        assertFalse(File(printsDir, escPosPrinter.name).exists())
    }

    @Test
    fun printTicketSettingsPrintsTheTicket() {
        clear(escPosPrinter.name)
        val ticket = PrintTicketInfo("8", checkIn.date, checkIn.customer, checkIn.contact, repairs = listOf("Battery" to 50.0))
        assertTrue(Printers.printTicketSettings(ticket, escPosPrinter))
        val bytes = byteJobs(escPosPrinter.name).single()
        // The ticket carries no raster image, unlike the check-in receipts printed above.
        assertTrue(bytes.contains("#8") && bytes.contains("Battery") && !bytes.contains(rasterImage), bytes)
    }

    @Test
    fun printDeviceIdentifierPrintsAsEscPosOrAsAPdf() {
        clear(escPosPrinter.name, pdfTicketPrinter.name)
        val device = DeviceIdentifierModel("9", "Pixel 8", "John Roe", "+1 555-555-0100")
        assertTrue(Printers.printDeviceIdentifier(device, escPosPrinter))
        val bytes = byteJobs(escPosPrinter.name).single()
        assertTrue(bytes.contains("Pixel 8\n") && bytes.contains("John Roe\n") && bytes.contains(cut), bytes)

        assertTrue(Printers.printDeviceIdentifier(device, pdfTicketPrinter))
        assertTrue(pdfText("Device-Identifier.pdf").contains("+1 555-555-0100"))
        // A single page, whatever the ticket printer's printNumber.
        assertEquals(1, pages(pdfTicketPrinter.name).size)
        // An unknown printer name also gives false on the PDF path.
        assertFalse(Printers.printDeviceIdentifier(device, pdfTicketPrinter.copy(name = "Nowhere")))
    }

    @Test
    fun printPdfTakesPaperAndCopiesFromThePrinter() {
        Pdf.createCheckInReportPDF(checkIn)
        val report = File(Resources.temp, "Report-7.pdf").path
        clear(reportPrinter.name)
        // reportPrinter's printNumber 2 and A4 paper come from the Printer, not from arguments.
        Printers.printPDF(report, reportPrinter)
        // A4 as 8.2 x 11.6 inches, one page a copy.
        assertEquals(listOf(591 to 836, 591 to 836), pages(reportPrinter.name).map { it.width to it.height })

        clear(reportPrinter.name)
        // This Printer keeps the default printNumber, and LETTER paper measures 8.5 × 11 in × 72 =
        // 612 × 792 points.
        Printers.printPDF(report, Printer(reportPrinter.name, PrinterType.PDF, PrinterPaperSize.LETTER), scaleToFit = true)
        assertEquals(listOf(612 to 792), pages(reportPrinter.name).map { it.width to it.height })

        // Every page of a two-page file, once a copy.
        val twoPages = File(Resources.temp, "Two-Pages.pdf")
        // PDFBox's blank PDPage defaults to US Letter.
        PDDocument().use { it.addPage(PDPage()); it.addPage(PDPage()); it.save(twoPages) }
        clear(reportPrinter.name)
        Printers.printPDF(twoPages.path, reportPrinter)
        // Two pages times the two copies.
        assertEquals(4, pages(reportPrinter.name).size)
    }
}
