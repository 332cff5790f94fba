package com.ralrovio.printers

import androidx.compose.ui.graphics.toAwtImage

import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.base.util.loadImageBitmap
import com.ralrovio.checkin.model.Printer
import com.ralrovio.checkin.model.ReceiptItem
import com.ralrovio.checkin.model.ReceiptItemJustification
import com.ralrovio.checkin.model.ReceiptItemSize
import com.ralrovio.checkin.model.ReceiptItemType
import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import com.ralrovio.logger.Logger
import com.github.anastaciocintra.escpos.EscPos
import com.github.anastaciocintra.escpos.EscPosConst
import com.github.anastaciocintra.escpos.Style
import com.github.anastaciocintra.escpos.image.Bitonal
import com.github.anastaciocintra.escpos.image.BitonalThreshold
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl
import com.github.anastaciocintra.escpos.image.EscPosImage
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper
import com.github.anastaciocintra.output.PrinterOutputStream

import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.PrinterException
import java.awt.print.PrinterJob
import java.io.File

import javax.print.PrintService
import javax.print.attribute.standard.PrinterIsAcceptingJobs

import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPrintable

object Printers {
    private val isWindows = Environment.os == OS.WINDOWS
    private val logger = Logger(Printers::class.simpleName!!)
    private const val FONTSIZE = 11.0f
    private const val SHOWBACKGROUND = false

    /**
     * checkDriver only affects the Windows lookup, and every other OS goes through the Mac lookup.
     */
    suspend fun lookPrinters(checkDriver: Boolean = false): List<PrinterDevice> {
        return if (isWindows) {
            lookPrintersWindows(checkDriver)
        } else {
            lookPrintersMac()
        }
    }

    fun getLabelPrinters(): List<String> {
        // Get List of all installed printers
        val services = PrinterJob.lookupPrintServices()
        val printServices = services.toList()
        val printers = arrayListOf<String>()

        for (printService in printServices) {
            val printerName = printService.name
            // Check only for printer Dymo
            if (isDymoPrinter(printService)) {
                printers.add(printerName)
                logger.d("Label Printer Found -> Name: $printerName")
            }
        }
        return printers
    }

    fun isDefaultLabelPrinterAvailable(): Boolean {
        // Get List of all installed printers
        val services = PrinterJob.lookupPrintServices()
        val printServices = services.toList()

        for (printService in printServices) {
            if (isDymoPrinter(printService)) {
                val isAcceptingJobs = printService.attributes.get(PrinterIsAcceptingJobs::class.java)
                if (isAcceptingJobs == PrinterIsAcceptingJobs.ACCEPTING_JOBS) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Prints to the first Dymo printer that reports it is accepting jobs and then stops. Later
     * matches are never tried, and false means none qualified or printing threw a
     * PrinterException.
     */
    fun printLabel(path: String): Boolean {
        // Get Default Printer Job for Print label
        val printerJob = PrinterJob.getPrinterJob()
        val printService = PrinterJob.lookupPrintServices()

        // Get PageFormat for print label
        val pageFormat = printerJob.defaultPage()

        // Create Paper for custom size sheet
        val paper = Paper()

        // Set the Size of Paper
        val widthPaper = if (Environment.os == OS.WINDOWS) 167.24 else 153.36
        val heightPaper = if (Environment.os == OS.WINDOWS) 294.8 else 360.0
        paper.setSize(widthPaper, heightPaper)

        // Set the area considered imageable (printable)
        paper.setImageableArea(0.0, 0.0, widthPaper, heightPaper)

        // Set Paper for PageFormat and finally set PageFormat for use by print job.
        pageFormat.paper = paper

        // Set landscape orientation
        pageFormat.orientation = PageFormat.LANDSCAPE

        // Set printService on Job for print only to Dymo
        for (i in printService.indices) {
            // Check only for printer Dymo
            val isAcceptingJobs = printService[i].attributes.get(PrinterIsAcceptingJobs::class.java)
            // Both checks must pass. A Dymo that is installed but not accepting jobs is skipped
            // rather than queued.
            if (isDymoPrinter(printService[i]) && isAcceptingJobs == PrinterIsAcceptingJobs.ACCEPTING_JOBS) {
                try {
                    // Load pdf
                    Loader.loadPDF(File(path)).use { doc ->
                        printerJob.printService = printService[i]
                        // The document is printed while still open inside use. Returning from
                        // inside the block closes it only after print() has finished.
                        printerJob.setPrintable(PDFPrintable(doc), pageFormat)
                        // Start Dymo Print
                        printerJob.print()
                        return true
                    }
                } catch (e: PrinterException) {
                    logger.w(e)
                    // Only PrinterException is turned into false. Errors from loading the PDF file
                    // are not caught here and reach the caller.
                    return false
                }
            }
        }
        return false
    }

    fun testPrinter(printer: Printer): Boolean {
        try {
            var printServer: PrintService? = null
            printServer = PrinterOutputStream.getPrintServiceByName(printer.name)
            val content = listOf(
                ReceiptItem(
                    content = "EXAMPLE DEVICE",
                    bold = true,
                    justification = ReceiptItemJustification.CENTER,
                    size = ReceiptItemSize.NORMAL,
                ),
                ReceiptItem(
                    content = "Jane Sample",
                    bold = true,
                    justification = ReceiptItemJustification.CENTER,
                    size = ReceiptItemSize.NORMAL,
                ),
                ReceiptItem(
                    content = "+1 555-555-5555",
                    bold = true,
                    justification = ReceiptItemJustification.CENTER,
                    size = ReceiptItemSize.NORMAL,
                ),
            )
            // A printer with pdfSupport writes the sample receipt to a temp file in the serialized
            // receipt format and hands that file to the PDF path. Otherwise the same items go
            // straight out as ESC/POS.
            if (printer.pdfSupport == true) {
                // Print through the pdf driver
                val path = "${Resources.temp}/Device-Identifier-Example.txt"
                val file = File(path)
                file.writeText(ReceiptItem.serialize(content))
                printPdfDeviceIdentifier(
                    path = path,
                    printerName = printer.name,
                    printerManufacturer = printer.manufacturer,
                    paperSize = printer.paperSize,
                )
            } else {
                // Print directly with ESC/POS commands
                EscPos(PrinterOutputStream(printServer)).use { escpos ->
                    escpos.initializePrinter()
                    content.forEach { item ->
                        val style = getTextStyle(item)
                        escpos.writeLF(style, item.content)
                        // Flushing after each line sends it to the printer right away instead of
                        // holding it until the cut.
                        escpos.flush()
                    }
                    escpos.cut(EscPos.CutMode.FULL)
                    // The cut comes before the pin pulse, so the paper is cut first. Pin 2 is then
                    // pulsed with 250/250 timing values.
                    escpos.pulsePin(EscPos.PinConnector.Pin_2, 250, 250)
                    escpos.flush()
                    escpos.close()
                }
            }
            return true
        } catch (e: PrinterException) {
            logger.w(e)
            return false
        } catch (e: IllegalArgumentException) {
            logger.w(e)
            return false
        }
    }

    /**
     * Width and height get the same multiplier so text scales evenly. NORMAL is double size (_2),
     * and only SMALL prints at base size.
     */
    private fun getTextStyle(item: ReceiptItem): Style {
        val style = Style()
        if (item.bold) {
            style.setBold(true)
        }
        when (item.justification) {
            ReceiptItemJustification.LEFT -> style.setJustification(EscPosConst.Justification.Left_Default)
            ReceiptItemJustification.CENTER -> style.setJustification(EscPosConst.Justification.Center)
            ReceiptItemJustification.RIGHT -> style.setJustification(EscPosConst.Justification.Right)
        }
        when (item.size) {
            ReceiptItemSize.BIG -> style.setFontSize(Style.FontSize._4, Style.FontSize._4)
            ReceiptItemSize.MEDIUM -> style.setFontSize(Style.FontSize._3, Style.FontSize._3)
            ReceiptItemSize.NORMAL -> style.setFontSize(Style.FontSize._2, Style.FontSize._2)
            ReceiptItemSize.SMALL -> style.setFontSize(Style.FontSize._1, Style.FontSize._1)
        }
        return style
    }

    /**
     * Reads the whole receipt file, renders TEXT and QR items in file order, then cuts and pulses
     * the drawer pin once at the end.
     */
    private fun printReceipt(
        path: String,
        printerName: String,
    ): Boolean {
        try {
            var printServer: PrintService? = null
            printServer = PrinterOutputStream.getPrintServiceByName(printerName)
            EscPos(PrinterOutputStream(printServer)).use { escpos ->
                val file = File(path)
                escpos.initializePrinter()
                file.bufferedReader().use { reada ->
                    val content = ReceiptItem.deserialize(reada.lineSequence().joinToString())
                    content.forEach { item ->
                        when (item.type) {
                            ReceiptItemType.TEXT -> {
                                val style = getTextStyle(item)
                                escpos.writeLF(style, item.content)
                            }

                            ReceiptItemType.QR -> {
                                // Any buffered text is flushed before the image so the QR code
                                // lands after the lines above it.
                                escpos.flush()
                                // Threshold 127 splits the 0–255 brightness range roughly in half,
                                // turning each pixel into a black or white dot.
                                val algorithm: Bitonal = BitonalThreshold(127)
                                val imageWrapper = RasterBitImageWrapper()
                                // The picture always comes from this fixed temp file, not from
                                // item.content. The file must already exist when a QR item is
                                // reached.
                                val qrFile = "${Resources.temp}/receipt-qr.png"
                                val imageBitmap = loadImageBitmap(qrFile)
                                val githubImage = EscPosImage(
                                    CoffeeImageImpl(imageBitmap.toAwtImage()),
                                    algorithm,
                                )
                                when (item.justification) {
                                    ReceiptItemJustification.LEFT -> imageWrapper.setJustification(EscPosConst.Justification.Left_Default)
                                    ReceiptItemJustification.CENTER -> imageWrapper.setJustification(EscPosConst.Justification.Center)
                                    ReceiptItemJustification.RIGHT -> imageWrapper.setJustification(EscPosConst.Justification.Right)
                                }
                                // An empty content suppresses the QR code, although the image was
                                // already loaded above.
                                if (item.content.isNotEmpty()) {
                                    escpos.write(imageWrapper, githubImage)
                                }
                            }
                        }
                    }
                }
                // Cutting happens after all items, so an empty item list still produces a cut and
                // a pin pulse.
                escpos.cut(EscPos.CutMode.FULL)
                escpos.pulsePin(EscPos.PinConnector.Pin_2, 250, 250)
                escpos.flush()
            }
            return true
        } catch (e: PrinterException) {
            logger.w(e)
            return false
        } catch (e: IllegalArgumentException) {
            logger.w(e)
            return false
        }
    }
}
