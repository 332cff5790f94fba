/*
 * Shared fixtures for the printing tests: the folder the stub spooler writes to, the sample
 * check-in, four printers whose names match entries of the stubs' printers file, and helpers that
 * read back what a printer received. printsDir is resolved from STUB_PRINTS_DIR exactly as
 * StubPrintServiceLookup does, so tests and stub agree on the folder. A test calls clear before
 * printing, then pages or byteJobs. pressDialogButton is started on a daemon thread before a test
 * opens the JDK print dialog.
 */
package com.ralrovio.printers

import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.PrintInfoModel
import com.ralrovio.checkin.model.Printer
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.PrinterType
import java.awt.Container
import java.awt.Dialog
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions.fail

// What the stand-in printers of stubs/printers.txt received, and the check-in the tests print.

val printsDir = File(System.getenv("STUB_PRINTS_DIR") ?: "target/prints")

/**
 * The 10 % tax on the 100.0 repair gives the 110.00 the receipt test looks for, and id 7 names
 * Label-7.pdf and Report-7.pdf.
 */
val checkIn = PrintInfoModel(
    id = "7",
    date = "2026-12-12",
    customer = "Jane Sample",
    contact = "+1 555-555-5555",
    checkins = listOf("iPhone 13 - cracked screen"),
    store = "Corner Repairs",
    repairs = listOf("Screen replacement" to 100.0),
    taxPercent = 10.0,
    url = "https://repairs.test/7",
    balanceDue = 60.0,
)

/**
 * Services are found by name, so these names must match lines of the printers file. For TICKET
 * printers, pdfSupport selects ESC/POS bytes or a PDF.
 */
val escPosPrinter = Printer("EPSON TM-T20II", PrinterType.TICKET, PrinterPaperSize.TICKETS_58MM, pdfSupport = false, manufacturer = "EPSON")
val pdfTicketPrinter = Printer("Star TSP143", PrinterType.TICKET, PrinterPaperSize.TICKETS_80MM, pdfSupport = true, manufacturer = "STAR")
val labelPrinter = Printer("DYMO LabelWriter 450", PrinterType.LABEL, PrinterPaperSize.LABEL_59MM)
val reportPrinter = Printer("HP LaserJet Pro", PrinterType.PDF, PrinterPaperSize.A4, printNumber = 2)

/** Empties what the printer received so far. */
fun clear(vararg printers: String) = printers.forEach { File(printsDir, it).deleteRecursively() }

/** The pages a printer received, in order. */
fun pages(printer: String): List<BufferedImage> =
    File(printsDir, printer).listFiles { file -> file.name.endsWith(".png") }.orEmpty().sortedBy { it.name }.map { ImageIO.read(it) }

/** The raw bytes of each byte job a printer received, once the spooler's thread wrote them all. */
fun byteJobs(printer: String, count: Int = 1): List<String> {
    // Polls up to 100 times at 100 ms, about 10 s, before failing.
    val folder = File(printsDir, printer)
    repeat(100) {
        val jobs = folder.listFiles { file -> file.name.endsWith(".bin") }.orEmpty()
        // The stub writes a byte job as .part and renames it to .bin once its stream ends, so a
        // leftover .part means a job is still being written.
        if (jobs.size >= count && folder.listFiles { file -> file.name.endsWith(".part") }.isNullOrEmpty()) {
            // ISO-8859-1 maps each byte to one char, which keeps control bytes such as GS intact
            // for the contains checks.
            return jobs.sortedBy { it.name }.map { String(it.readBytes(), Charsets.ISO_8859_1) }
        }
        Thread.sleep(100)
    }
    return fail("$printer received no $count byte jobs")
}

/**
 * Reads the PDF that the code under test left in Resources.temp, not the pages the printer
 * rendered.
 */
fun pdfText(name: String): String = Loader.loadPDF(File(Resources.temp, name)).use { PDFTextStripper().getText(it) }

/**
 * Waits for the JDK's print dialog, runs beforePress, then presses the dialog's button.
 */
fun pressDialogButton(button: String, beforePress: () -> Unit = {}) = thread(isDaemon = true) {
    // Gives up silently after about 30 s (300 × 100 ms) if no dialog shows.
    repeat(300) {
        Window.getWindows().filter { it is Dialog && it.isShowing }.firstNotNullOfOrNull { find(it, button) }?.let {
            beforePress()
            // The click is queued on the Swing event thread, since Swing components must be used
            // there.
            SwingUtilities.invokeLater { it.doClick() }
            return@thread
        }
        Thread.sleep(100)
    }
}

/**
 * Depth-first search through nested containers, and the first button with matching text wins.
 */
private fun find(container: Container, text: String): AbstractButton? = container.components.firstNotNullOfOrNull {
    if (it is AbstractButton && it.text == text) it else (it as? Container)?.let { child -> find(child, text) }
}
