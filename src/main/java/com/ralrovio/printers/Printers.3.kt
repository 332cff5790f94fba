package com.ralrovio.printers

import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.to1by72Inches
import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import com.ralrovio.logger.Logger
import com.ralrovio.logger.d
import com.ralrovio.logger.w
import com.github.anastaciocintra.escpos.EscPos
import com.github.anastaciocintra.output.PrinterOutputStream
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.PrinterException
import java.awt.print.PrinterJob
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPrintable

// Excerpt of the object Printers: this part holds the two private helpers that print a PDF
// receipt and a PDF device identifier on a named printer, with the paper size and height
// computed per manufacturer. The other members of the object are declared elsewhere.
// Members used here, declared in other parts:
//   private fun createPdfReceipt(path: String, paperSize: PrinterPaperSize): Float
//   private fun createPdfDeviceIdentifier(path: String, paperSize: PrinterPaperSize): Float
// The logger is assigned in other parts.
object Printers {
    private val logger: Logger

    private fun printPdfReceipt(
        path: String,
        printerName: String,
        printerManufacturer: String,
        paperSize: PrinterPaperSize
    ): Boolean {
        try {
            // The PDF is then loaded from a fixed temp file, Receipt.pdf, not from path, so it has
            // to be written there before loading.
            val totalHeight = createPdfReceipt(
                path = path,
                paperSize = paperSize
            )
            val file = File("${Resources.temp}/Receipt.pdf")
            val document = Loader.loadPDF(file)
            // first print service whose name matches
            val selectPrint = PrinterJob.lookupPrintServices().firstOrNull { p ->
                p.name == printerName
            }
            val job = PrinterJob.getPrinterJob()
            val pageFormat = job.defaultPage()
            val paper = Paper()
            val printableWidth = if (paperSize == PrinterPaperSize.TICKETS_80MM) {
                3.28.to1by72Inches()
            } else {
                2.508.to1by72Inches()
            }

            // Manufacturer names are matched exactly and case-sensitively; any other value,
            // including an empty string, uses the base of 90.0.
            val baseHeight = when (printerManufacturer) {
                "STAR" -> if (paperSize == PrinterPaperSize.TICKETS_80MM) {
                    90.0
                } else {
                    120.0
                }
                "EPSON" -> if (paperSize == PrinterPaperSize.TICKETS_80MM) {
                    12.0
                } else {
                    5.0
                }
                else -> 90.0
            }
            // On Windows the page height follows the PDF: totalHeight divided by a
            // per-manufacturer base, e.g. 1080 / 90 = 12.0 before conversion. Elsewhere the height
            // is a fixed 9.0 whatever the PDF height.
            val printableHeight = if (Environment.os == OS.WINDOWS) {
                totalHeight / baseHeight
            } else {
                9.0
            }.to1by72Inches()
            logger.d { "Final Height for $printerManufacturer Paper Base -> ${baseHeight}f" }
            logger.d { "Final Height for Receipt Pdf -> ${totalHeight}f" }
            logger.d { "Final Height for Paper Receipt Pdf -> ${printableHeight}f" }

            // The imageable area covers the whole sheet with no margins, so PDFPrintable can lay
            // the page out edge to edge on the roll.
            paper.setSize(printableWidth, printableHeight)
            paper.setImageableArea(0.0, 0.0, printableWidth, printableHeight)
            pageFormat.orientation = PageFormat.PORTRAIT
            pageFormat.paper = paper

            // If no print service has this exact name, nothing is printed, yet the method still
            // returns true.
            selectPrint?.let { printService ->
                job.printService = printService
                job.setPrintable(PDFPrintable(document), pageFormat)
                job.print()
            }

            // The EPSON pulse is sent even when no matching service was found for the PDF job, and
            // its failures are only printed, so they never change the returned result.
            if (printerManufacturer == "EPSON") {
                // EPSON
                try {
                    val printServiceEpson = PrinterOutputStream.getPrintServiceByName(
                        printerName
                    )
                    EscPos(PrinterOutputStream(printServiceEpson)).use { escPos ->
                        escPos.initializePrinter()
                        // Sends a pulse on connector pin 2 with 250 for both timing arguments.
                        escPos.pulsePin(EscPos.PinConnector.Pin_2, 250, 250)
                        escPos.flush()
                        escPos.close()
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            return true
        } catch (ex: PrinterException) {
            logger.w(ex) { null }
        }

        return false
    }

    private fun printPdfDeviceIdentifier(
        path: String,
        printerName: String,
        printerManufacturer: String,
        paperSize: PrinterPaperSize
    ): Boolean {
        try {
            // The PDF is then loaded from a fixed temp file, Device-Identifier.pdf, not from path,
            // so it has to be written there before loading.
            val totalHeight = createPdfDeviceIdentifier(
                path = path,
                paperSize = paperSize
            )
            val file = File("${Resources.temp}/Device-Identifier.pdf")
            val document = Loader.loadPDF(file)
            // first print service whose name matches
            val selectPrint = PrinterJob.lookupPrintServices().firstOrNull { p ->
                p.name == printerName
            }
            val job = PrinterJob.getPrinterJob()
            val pageFormat = job.defaultPage()
            val paper = Paper()
            // Narrow paper is 2.28 here, while the receipt uses 2.508.
            val printableWidth = if (paperSize == PrinterPaperSize.TICKETS_80MM) {
                3.28.to1by72Inches()
            } else {
                2.28.to1by72Inches()
            }

            val baseHeight = when (printerManufacturer) {
                "STAR" -> if (paperSize == PrinterPaperSize.TICKETS_80MM) {
                    90.0
                } else {
                    120.0
                }
                "EPSON" -> if (paperSize == PrinterPaperSize.TICKETS_80MM) {
                    12.0
                } else {
                    5.0
                }
                else -> 90.0
            }
            val printableHeight = if (Environment.os == OS.WINDOWS) {
                totalHeight / baseHeight
            } else {
                9.0
            }.to1by72Inches()
            logger.d { "Final Height for $printerManufacturer Paper Base -> ${baseHeight}f" }
            // These log labels match the receipt's ones, so device identifier output can't be told
            // apart by its label.
            logger.d { "Final Height for Receipt Pdf -> ${totalHeight}f" }
            logger.d { "Final Height for Paper Receipt Pdf -> ${printableHeight}f" }

            paper.setSize(printableWidth, printableHeight)
            paper.setImageableArea(0.0, 0.0, printableWidth, printableHeight)
            pageFormat.orientation = PageFormat.PORTRAIT
            pageFormat.paper = paper

            selectPrint?.let { printService ->
                job.printService = printService
                job.setPrintable(PDFPrintable(document), pageFormat)
                job.print()
            }

            return true
        } catch (ex: PrinterException) {
            logger.w(ex) { null }
        }

        return false
    }
}
