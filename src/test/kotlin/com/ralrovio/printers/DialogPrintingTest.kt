/*
 * Drives the print paths that open the JDK dialog and checks what reaches each printer. Before
 * every test the label printer becomes the system default, fresh label and report PDFs are written
 * for checkIn, and the output of both printers is cleared. Each test arranges a button press on
 * the coming dialog, makes the print call, then counts the pages that landed. Some tests also
 * check that the default printer is back to the label printer afterwards.
 */
package com.ralrovio.printers

import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.pdf.Pdf
import java.io.File
import javax.print.PrintServiceLookup
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/**
 * The jobs that show the JDK's print dialog (under Xvfb); the tests press its buttons.
 */
@Timeout(60)
class DialogPrintingTest {
    /**
     * These paths follow Pdf's Label-<id>.pdf and Report-<id>.pdf names for checkIn's id 7.
     */
    private val labelFile = File(Resources.temp, "Label-7.pdf").path
    private val reportFile = File(Resources.temp, "Report-7.pdf").path

    @BeforeEach
    fun startWithTheLabelPrinterAsDefault() {
        runBlocking { Printers.changeDefaultSystemPrinterCommand(labelPrinter.name) }
        Pdf.createCheckInLabel59mm(checkIn, labelPrinter)
        Pdf.createCheckInReportPDF(checkIn)
        clear(labelPrinter.name, reportPrinter.name)
    }

    @Test
    fun printLabelDialogPrintsTheLabelWhenConfirmedAndNothingWhenCancelled() {
        pressDialogButton("Print")
        assertTrue(Printers.printLabelDialog(labelFile))
        // The printed page takes the macOS 59 mm label paper, 360 x 153.36 points rounded, not the
        // PDF's own 104 x 59 mm.
        assertEquals(listOf(360 to 154), pages(labelPrinter.name).map { it.width to it.height })

        pressDialogButton("Cancel")
        // A cancelled dialog still returns true, and no page is added to the one already printed.
        assertTrue(Printers.printLabelDialog(labelFile))
        assertEquals(1, pages(labelPrinter.name).size)
    }

    @Test
    fun printReportDialogPrintsTheReport() {
        pressDialogButton("Print")
        assertTrue(Printers.printReportDialog(reportFile))
        // The report dialog prints on the current default, which setup made the label printer.
        assertEquals(1, pages(labelPrinter.name).size)
    }

    @Test
    fun printWithSettingsPrintsAReportOnItsPrinterMadeDefaultMeanwhile() {
        var defaultDuringDialog: String? = null
        // The lambda records the default printer at the moment the dialog is answered.
        pressDialogButton("Print") { defaultDuringDialog = PrintServiceLookup.lookupDefaultPrintService()?.name }
        assertTrue(Printers.printWithSettings(checkIn, reportPrinter))
        assertEquals(reportPrinter.name, defaultDuringDialog)
        assertEquals(labelPrinter.name, PrintServiceLookup.lookupDefaultPrintService().name)
        assertTrue(pdfText("Report-7.pdf").contains("Balance due: 60.00"))
        // One page a copy: the report printer's printNumber is 2.
        assertEquals(2, pages(reportPrinter.name).size)
        // No dialog and false when no printer has the name; the default is restored.
        assertFalse(Printers.printWithSettings(checkIn, reportPrinter.copy(name = "Nowhere")))
        assertEquals(labelPrinter.name, PrintServiceLookup.lookupDefaultPrintService().name)
    }

    @Test
    fun printPdfWithTheDialogCancelledPrintsNothingAndRestoresTheDefault() {
        pressDialogButton("Cancel")
        Printers.printPDF(reportFile, reportPrinter, withDialog = true)
        assertEquals(0, pages(reportPrinter.name).size)
        assertEquals(labelPrinter.name, PrintServiceLookup.lookupDefaultPrintService().name)
    }
}
