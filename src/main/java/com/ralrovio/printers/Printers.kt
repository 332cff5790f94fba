/*
 * Finds installed printers and prints labels, reports and receipts. Discovery runs shell commands:
 * on Windows a PowerShell PnP query, then wmic, the registry and ping for configured printers; on
 * other systems a system_profiler plist plus CUPS ppd files. printWithSettings,
 * printTicketSettings and printDeviceIdentifier first let Pdf or Receipts write a file under
 * Resources.temp. They then send that file as raw ESC/POS commands or as a PDF through a PDFBox
 * printable on a java.awt PrinterJob. Ticket PDFs are rebuilt with iText into fixed temp files and
 * read back at once, and dialog printing swaps the system default printer, restoring it
 * afterwards.
 */
package com.ralrovio.printers

import androidx.compose.ui.graphics.toAwtImage
import com.github.anastaciocintra.escpos.EscPos
import com.github.anastaciocintra.escpos.EscPosConst
import com.github.anastaciocintra.escpos.Style
import com.github.anastaciocintra.escpos.image.Bitonal
import com.github.anastaciocintra.escpos.image.BitonalThreshold
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl
import com.github.anastaciocintra.escpos.image.EscPosImage
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper
import com.github.anastaciocintra.output.PrinterOutputStream
import com.itextpdf.io.image.ImageData
import com.itextpdf.io.image.ImageDataFactory
import com.itextpdf.kernel.colors.ColorConstants
import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.itextpdf.layout.borders.Border
import com.itextpdf.layout.element.Cell
import com.itextpdf.layout.element.Image
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.element.Table
import com.itextpdf.layout.properties.HorizontalAlignment
import com.itextpdf.layout.properties.TextAlignment
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.base.util.loadImageBitmap
import com.ralrovio.checkin.model.DeviceIdentifierModel
import com.ralrovio.checkin.model.MacOsPrinterLabelSettings
import com.ralrovio.checkin.model.PaperSettings
import com.ralrovio.checkin.model.PrintInfoModel
import com.ralrovio.checkin.model.PrintTicketInfo
import com.ralrovio.checkin.model.Printer
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.PrinterType
import com.ralrovio.checkin.model.ReceiptItem
import com.ralrovio.checkin.model.ReceiptItemJustification
import com.ralrovio.checkin.model.ReceiptItemSize
import com.ralrovio.checkin.model.ReceiptItemType
import com.ralrovio.checkin.model.ScaleType
import com.ralrovio.checkin.model.WindowsPrinterLabelSettings
import com.ralrovio.checkin.model.to1by72Inches
import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import com.ralrovio.environment.OsVersion
import com.ralrovio.logger.Logger
import com.ralrovio.logger.d
import com.ralrovio.logger.w
import com.ralrovio.objects.ObjectsParser
import com.ralrovio.pdf.Pdf
import com.ralrovio.plist.PlistParser
import com.ralrovio.receipts.Receipts
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.PrinterException
import java.awt.print.PrinterJob
import java.io.File
import java.io.IOException
import java.util.Locale
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.PrintRequestAttributeSet
import javax.print.attribute.standard.DialogTypeSelection
import javax.print.attribute.standard.MediaSizeName
import javax.print.attribute.standard.PrinterIsAcceptingJobs
import javax.print.attribute.standard.PrinterName
import kotlin.io.use
import kotlin.sequences.joinToString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import mobiletest.commandrunner.CommandRunner
import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPrintable
import org.apache.pdfbox.printing.Scaling

private const val SONARKOTLIN_EXCESSIVE_COMPLEXITY = "kotlin:S3776"
private const val SONARKOTLIN_TOO_GENERIC_EXCEPTION_CLASSES = "kotlin:S2221"

@SuppressWarnings(
    SONARKOTLIN_EXCESSIVE_COMPLEXITY,
    SONARKOTLIN_TOO_GENERIC_EXCEPTION_CLASSES
)
/**
 * The only state is the OS flag, the logger and constants, so every method can be called directly
 * without any setup call first.
 */
object Printers {
    /**
     * Used to change the default printer of the system
     *
     * @param printerName: The name of the printer.
     */
    suspend fun changeDefaultSystemPrinterCommand(printerName: String): List<String> = withContext(Dispatchers.IO) {
        // On macOS, spaces and hyphens become underscores before lpoptions -d is run; for example
        // "Front Desk-2" becomes "Front_Desk_2". Any OS other than DARWIN takes the wmic branch,
        // not only Windows.
        if (Environment.os == OS.DARWIN) {
            val deviceName = printerName.replace(" ", "_").replace("-", "_").trim()
            val setDefaultSystemPrinterCommand = "lpoptions -d $deviceName"
            logger.d("Changing Default System Printer To : $deviceName")
            // toList collects the command's output flow, so the call suspends until the flow
            // completes; the lines are returned unparsed and are not checked for errors.
            CommandRunner.run(setDefaultSystemPrinterCommand).toList()
        } else {
            // wmic selects the printer by its exact name, without the underscore rewriting used on
            // macOS.
            val setDefaultSystemPrinterCommand =
                "wmic printer where name=\"${printerName}\" call setdefaultprinter"
            logger.d("Changing Default System Printer To : $printerName")
            CommandRunner.run(setDefaultSystemPrinterCommand).toList()
        }
    }

    /**
     * Evaluated once, when the object is first used; the label, PDF and dialog methods below test
     * Environment.os directly instead.
     */
    private val isWindows = Environment.os == OS.WINDOWS
    private val logger = Logger(Printers::class.simpleName!!)
    /**
     * Point size given to every iText paragraph in both ticket PDF builders.
     */
    private const val FONTSIZE = 11.0f
    private const val SHOWBACKGROUND = false

    /**
     * checkDriver only affects the Windows lookup; every non-Windows OS uses the system_profiler
     * path.
     */
    suspend fun lookPrinters(checkDriver: Boolean = false): List<PrinterDevice> {
        return if (isWindows) {
            lookPrintersWindows(checkDriver)
        } else {
            lookPrintersMac()
        }
    }

    /**
     * Returns the names of all services whose PrinterName attribute contains "dymo" in any case,
     * in lookup order, whether or not they accept jobs; the list is empty when none match.
     */
    fun getLabelPrinters(): List<String> {
        // Get List of all installed printers
        val services = PrinterJob.lookupPrintServices()
        val printServices = services.toList()
        val printers = arrayListOf<String>()

        // printService.name is what is returned, although the match itself is made on the
        // PrinterName attribute.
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

    /**
     * True as soon as one Dymo service reports ACCEPTING_JOBS. A service without that attribute
     * gives null from get and counts as not accepting.
     */
    fun isDefaultLabelPrinterAvailable(): Boolean {
        // Get List of all installed printers
        val services = PrinterJob.lookupPrintServices()
        val printServices = services.toList()

        for (printService in printServices) {
            if (isDymoPrinter(printService)) {
                // attributes.get returns null when the service does not report the attribute,
                // which fails the equality check below.
                val isAcceptingJobs = printService.attributes.get(PrinterIsAcceptingJobs::class.java)
                if (isAcceptingJobs == PrinterIsAcceptingJobs.ACCEPTING_JOBS) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Prints a PDF label on the first Dymo service that accepts jobs, with no dialog. It returns
     * false when no such service exists or printing throws a PrinterException.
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
        // Paper sizes are in 1/72 inch; 167.24 x 294.8 is about 2.32 x 4.09 inches and 153.36 x
        // 360.0 about 2.13 x 5.0 inches. The imageable area below spans the whole sheet, so no
        // margin is reserved.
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
            // Only the first qualifying service is used, because the method returns from inside
            // this loop.
            if (isDymoPrinter(printService[i]) && isAcceptingJobs == PrinterIsAcceptingJobs.ACCEPTING_JOBS) {
                try {
                    // Load pdf
                    Loader.loadPDF(File(path)).use { doc ->
                        printerJob.printService = printService[i]
                        // The page format must be passed with the printable; otherwise PrinterJob
                        // would use its default page instead of the custom label paper.
                        printerJob.setPrintable(PDFPrintable(doc), pageFormat)
                        // Start Dymo Print
                        printerJob.print()
                        // Returning from inside use still closes the loaded PDF document before
                        // the method exits.
                        return true
                    }
                } catch (e: PrinterException) {
                    // Only PrinterException is caught here; an IOException from loadPDF, for a
                    // missing or unreadable file, reaches the caller.
                    logger.w(e)
                    return false
                }
            }
        }
        // Reached when no Dymo service is accepting jobs.
        return false
    }

    /**
     * Prints three fixed sample lines, through the PDF builder when the printer supports PDF and
     * as ESC/POS commands otherwise.
     */
    fun testPrinter(printer: Printer): Boolean {
        try {
            // Looked up before the branch, so it also runs for the PDF path, although only the
            // ESC/POS path uses it.
            val printServer = PrinterOutputStream.getPrintServiceByName(printer.name)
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
            // pdfSupport is a nullable Boolean, so null takes the ESC/POS branch.
            if (printer.pdfSupport == true) {
                // Print through the pdf driver
                val path = "${Resources.temp}/Device-Identifier-Example.txt"
                val file = File(path)
                file.writeText(ReceiptItem.serialize(content))
                // The Boolean this call returns is not used.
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
                    // Flushing after each line sends it to the printer before the next one is
                    // styled.
                    content.forEach { item ->
                        val style = getTextStyle(item)
                        escpos.writeLF(style, item.content)
                        escpos.flush()
                    }
                    // The cut comes after all lines, then connector pin 2 is pulsed with both
                    // timings at 250.
                    escpos.cut(EscPos.CutMode.FULL)
                    escpos.pulsePin(EscPos.PinConnector.Pin_2, 250, 250)
                    escpos.flush()
                    escpos.close()
                }
            }
            // True here only means no PrinterException or IllegalArgumentException escaped either
            // branch.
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
     * Builds an ESC/POS style from one item. Width and height use the same factor, for example BIG
     * gives _4 by _4 and SMALL gives _1 by _1. Bold is only ever switched on, so a false flag
     * leaves the Style default.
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
        // The when is exhaustive over the enum, so adding a size to ReceiptItemSize forces a
        // branch here.
        when (item.size) {
            ReceiptItemSize.BIG -> style.setFontSize(Style.FontSize._4, Style.FontSize._4)
            ReceiptItemSize.MEDIUM -> style.setFontSize(Style.FontSize._3, Style.FontSize._3)
            ReceiptItemSize.NORMAL -> style.setFontSize(Style.FontSize._2, Style.FontSize._2)
            ReceiptItemSize.SMALL -> style.setFontSize(Style.FontSize._1, Style.FontSize._1)
        }
        return style
    }

    /**
     * Sends a serialized receipt file to a printer as raw ESC/POS. It returns false on
     * PrinterException or IllegalArgumentException; other exceptions, such as file errors,
     * propagate.
     */
    private fun printReceipt(
        path: String,
        printerName: String,
    ): Boolean {
        try {
            val printServer = PrinterOutputStream.getPrintServiceByName(printerName)
            EscPos(PrinterOutputStream(printServer)).use { escpos ->
                val file = File(path)
                escpos.initializePrinter()
                file.bufferedReader().use { reader ->
                    val content = ReceiptItem.deserialize(reader.lineSequence().joinToString())
                    content.forEach { item ->
                        when (item.type) {
                            ReceiptItemType.TEXT -> {
                                val style = getTextStyle(item)
                                escpos.writeLF(style, item.content)
                            }

                            // Text already written is flushed before the image is built and
                            // written, so it leaves the printer first.
                            ReceiptItemType.QR -> {
                                escpos.flush()
                                // The image is reduced to black and white against a fixed
                                // threshold of 127.
                                val algorithm: Bitonal = BitonalThreshold(127)
                                val imageWrapper = RasterBitImageWrapper()
                                // The image always comes from this fixed temp file; item.content
                                // is never drawn, it only decides below whether the image is
                                // written.
                                val qrFile = "${Resources.temp}/receipt-qr.png"
                                val imageBitmap = loadImageBitmap(qrFile)
                                val escPosImage = EscPosImage(
                                    CoffeeImageImpl(imageBitmap.toAwtImage()),
                                    algorithm,
                                )
                                when (item.justification) {
                                    ReceiptItemJustification.LEFT -> imageWrapper.setJustification(EscPosConst.Justification.Left_Default)
                                    ReceiptItemJustification.CENTER -> imageWrapper.setJustification(EscPosConst.Justification.Center)
                                    ReceiptItemJustification.RIGHT -> imageWrapper.setJustification(EscPosConst.Justification.Right)
                                }
                                // The bitmap is loaded before this check, so the QR file must be
                                // readable even for an item whose content is empty.
                                if (item.content.isNotEmpty()) {
                                    escpos.write(imageWrapper, escPosImage)
                                }
                            }
                        }
                    }
                }
                // After all items the paper is cut fully and pin 2 pulsed, then the final flush
                // sends these commands.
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

    /**
     * Renders a receipt file to Receipt.pdf, sizes a portrait page to the ticket width and printer
     * make, and prints it on the service whose name equals printerName exactly. It returns true
     * only when such a service exists; only PrinterException is caught.
     */
    private fun printPdfReceipt(
        path: String,
        printerName: String,
        printerManufacturer: String,
        paperSize: PrinterPaperSize?
    ): Boolean {
        try {
            // The PDF is written before the service lookup, so it is regenerated even when no
            // service matches.
            val totalHeight = createPdfReceipt(
                path = path,
                paperSize = paperSize
            )
            // Must read the same fixed path that createPdfReceipt writes.
            val file = File("${Resources.temp}/Receipt.pdf")
            val document = Loader.loadPDF(file)
            // first print service whose name matches
            val selectPrint = PrinterJob.lookupPrintServices().firstOrNull { p ->
                p.name == printerName
            }
            val job = PrinterJob.getPrinterJob()
            val pageFormat = job.defaultPage()
            val paper = Paper()
            // Page width in inches before conversion: 3.28 for 80 mm tickets, 2.508 for any other
            // or null size.
            val printableWidth = if (paperSize == PrinterPaperSize.TICKETS_80MM) {
                3.28.to1by72Inches()
            } else {
                2.508.to1by72Inches()
            }

            // The make is compared exactly, so "Star" or "Epson" falls to the default 90.0. For
            // example, EPSON with 80 mm paper uses 12.0, and any other paper size uses 5.0.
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
            // On Windows the PDF height in points is divided by the base, then converted: a 240 pt
            // STAR receipt on 58 mm paper gives 240 / 120 = 2.0. Every other OS uses a fixed 9.0.
            val printableHeight = if (Environment.os == OS.WINDOWS) {
                totalHeight / baseHeight
            } else {
                9.0
            }.to1by72Inches()
            logger.d { "Final Height for $printerManufacturer Paper Base -> ${baseHeight}f" }
            logger.d { "Final Height for Receipt Pdf -> ${totalHeight}f" }
            logger.d { "Final Height for Paper Receipt Pdf -> ${printableHeight}f" }

            // Paper is in 1/72 inch and the imageable area is the full page, so no margins are
            // kept.
            paper.setSize(printableWidth, printableHeight)
            paper.setImageableArea(0.0, 0.0, printableWidth, printableHeight)
            pageFormat.orientation = PageFormat.PORTRAIT
            pageFormat.paper = paper

            // If no print service has this exact name, nothing is printed and the method returns
            // false.
            selectPrint?.let { printService ->
                job.printService = printService
                job.setPrintable(PDFPrintable(document), pageFormat)
                job.print()
            }

            // Runs after the print attempt whether or not a matching service was found.
            if (printerManufacturer == "EPSON") {
                // EPSON
                try {
                    val printServiceEpson = PrinterOutputStream.getPrintServiceByName(
                        printerName
                    )
                    EscPos(PrinterOutputStream(printServiceEpson)).use { escPos ->
                        escPos.initializePrinter()
                        escPos.pulsePin(EscPos.PinConnector.Pin_2, 250, 250)
                        escPos.flush()
                        escPos.close()
                    }
                } catch (e: Throwable) {
                    // Any failure of the pin pulse is only printed, so it cannot change the
                    // returned result.
                    e.printStackTrace()
                }
            }

            // A found service counts as success even though print() itself returns nothing to
            // check.
            return selectPrint != null
        } catch (ex: PrinterException) {
            // Logs and falls through to return false.
            logger.w(ex) { null }
        }

        return false
    }

    /**
     * Same flow as printPdfReceipt, but it builds and loads Device-Identifier.pdf, uses 2.28 in
     * instead of 2.508 in for paper other than 80 mm, and sends no ESC/POS pin pulse afterwards.
     */
    private fun printPdfDeviceIdentifier(
        path: String,
        printerName: String,
        printerManufacturer: String,
        paperSize: PrinterPaperSize?
    ): Boolean {
        try {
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
            // 3.28 in for 80 mm tickets, otherwise 2.28 in before conversion to 1/72 inch.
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

            // True only when a service with exactly printerName was found and given the job.
            return selectPrint != null
        } catch (ex: PrinterException) {
            logger.w(ex) { null }
        }

        return false
    }

    /**
     * Builds a PDF receipt from a file of serialized receipt items and returns the page height used.
     */
    private fun createPdfReceipt(path: String, paperSize: PrinterPaperSize?): Float {

        // Reads serialized ReceiptItems from path and writes one table per item into the fixed
        // Receipt.pdf, then returns the page height used, in points.
        val receipt = File(path)
        val pdf = File("${Resources.temp}/Receipt.pdf")

        // Page width in PDF points: 258 for 80 mm tickets, 215 for any other or null size.
        val w = when (paperSize) {
            PrinterPaperSize.TICKETS_80MM -> 258f
            else -> 215f
        }

        // Used as the page height on every OS except Windows, whatever the content.
        val defaultHeight = 762f
        /**
         * Page height used on Windows, grown for every item added
         */
        var height = 10f

        val columnWidth = floatArrayOf(w)
        // Two equal halves; for 258 pt each column is 129 pt.
        val twoColumnWidth = floatArrayOf(w.percent(50f), w.percent(50f))

        // Item, quantity and price layout: for 215 pt this gives 129, 25.8 and 60.2 pt.
        val threeColumnCustomWidth = when (paperSize) {
            PrinterPaperSize.TICKETS_80MM -> floatArrayOf(w.percent(60f), w.percent(12f), w.percent(28f))
            else -> floatArrayOf(w.percent(60f), w.percent(12f), w.percent(28f))
        }

        // Layout used when the first column is empty; for 258 pt this gives 59.34, 118.68 and
        // 85.14 pt, for 215 pt 27.95, 98.9 and 92.45 pt.
        val threeColumnCustomWidthOther = when (paperSize) {
            PrinterPaperSize.TICKETS_80MM -> floatArrayOf(w.percent(23f), w.percent(46f), w.percent(33f))
            else -> floatArrayOf(w.percent(13f), w.percent(46f), w.percent(43f))
        }

        // Tables are collected first because the page size has to be fixed when the Document is
        // created, and the height is known only after every item has been measured.
        val elementsAdded = mutableListOf<Table>()

        // As in printReceipt, joinToString joins the lines with ", " before deserializing.
        receipt.useLines {
            ReceiptItem.deserialize(it.joinToString()).forEach { receiptItem: ReceiptItem ->

                val tableSingle = Table(columnWidth).setBorder(Border.NO_BORDER)
                // Four empty tables are created for each item; only the one the branch below fills
                // is kept.
                val tableTwoCol = Table(twoColumnWidth).setBorder(Border.NO_BORDER)
                val tableThreeColCustomWidth = Table(threeColumnCustomWidth).setBorder(Border.NO_BORDER)
                val tableThreeColCustomWidthOther = Table(threeColumnCustomWidthOther).setBorder(Border.NO_BORDER)

                when (receiptItem.type) {

                    ReceiptItemType.TEXT -> {

                        val alignment = when (receiptItem.justification) {
                            ReceiptItemJustification.LEFT -> TextAlignment.LEFT
                            ReceiptItemJustification.CENTER -> TextAlignment.CENTER
                            ReceiptItemJustification.RIGHT -> TextAlignment.RIGHT
                        }

                        // This full-line paragraph is used by the useAsText and fallback branches;
                        // the column branches build their own paragraphs.
                        val p = Paragraph(receiptItem.content).setFontSize(FONTSIZE).setTextAlignment(alignment)

                        if (receiptItem.bold)
                            p.setBold()

                        // Columns are split at runs of two or more whitespace characters or at
                        // "...". For example, "Screen    $120.00" gives two parts, and "   2
                        // $10.00" gives "", "2", "$10.00". Kotlin keeps trailing empty parts, so
                        // "Total  " gives "Total" and "".
                        val splits = receiptItem.content.split("\\s{2,}|\\.\\.\\.".toRegex())
                        val col1 = splits.getOrNull(0)
                        val col2 = splits.getOrNull(1)
                        val col3 = splits.getOrNull(2)

                        // Every TEXT item adds height, even when a branch below adds nothing
                        // visible. For example, 10 non-empty lines and 2 blank ones give 10 + 200
                        // + 10.8 = 220.8 pt.
                        height += if (receiptItem.content.isNotEmpty())
                            20f
                        else
                            5.4f

                        // useAsText prints the whole line in one cell, ignoring the column split.
                        if (receiptItem.useAsText) {
                            logger.d("|${receiptItem.content}|")

                            val cellUseAsText = Cell()
                                .add(p)
                                .setBorder(Border.NO_BORDER)
                                .setBackgroundColor(ColorConstants.WHITE)

                            tableSingle.addCell(cellUseAsText)

                            elementsAdded.add(tableSingle)

                        } else if (splits.size > 1 && splits.size < 3) {

                            // Exactly two parts: left text and right-aligned value.
                            val p1 = Paragraph(col1).setFontSize(FONTSIZE).setTextAlignment(TextAlignment.LEFT)
                            val p2 = Paragraph(col2).setFontSize(FONTSIZE).setTextAlignment(TextAlignment.RIGHT)

                            // An empty second part, as in "Total  ", falls back to one
                            // left-aligned column.
                            if (!col2.isNullOrEmpty()) {
                                logger.d("|$col1| |$col2|")

                                val cell = Cell()
                                    .add(p1)
                                    .setBorder(Border.NO_BORDER)
                                    .setBackgroundColor(ColorConstants.WHITE)

                                tableTwoCol.addCell(cell)

                                val cell2 = Cell()
                                    .add(p2)
                                    .setBorder(Border.NO_BORDER)
                                    .setBackgroundColor(ColorConstants.WHITE)

                                tableTwoCol.addCell(cell2)

                                elementsAdded.add(tableTwoCol)
                            } else {
                                logger.d("|$col1|")

                                val cell = Cell()
                                    .add(p1)
                                    .setBorder(Border.NO_BORDER)
                                    .setBackgroundColor(ColorConstants.WHITE)

                                tableSingle.addCell(cell)

                                elementsAdded.add(tableSingle)
                            }

                        } else if (splits.size > 2) {
                            // Three or more parts: only the first three are kept, so a fourth part
                            // is dropped.
                            logger.d("|$col1| |$col2 |$col3|")

                            val p1 = Paragraph(col1).setFontSize(FONTSIZE).setTextAlignment(TextAlignment.LEFT)
                            val p2 = Paragraph(col2).setFontSize(FONTSIZE).setTextAlignment(TextAlignment.RIGHT)
                            val p3 = Paragraph(col3).setFontSize(FONTSIZE).setTextAlignment(TextAlignment.RIGHT)

                            //only first cell is empty
                            if (col1?.isEmpty() == true) {
                                // This branch uses the layout with a narrow first column, as for "
                                // 2   $10.00", where the split leaves the first part empty.
                                val cell1 = Cell()
                                    .add(p1)
                                    .setBorder(Border.NO_BORDER)
                                    .setBackgroundColor(ColorConstants.WHITE)

                                tableThreeColCustomWidthOther.addCell(cell1)

                                val cell2 = Cell()
                                    .add(p2)
                                    .setBorder(Border.NO_BORDER)
                                    .setBackgroundColor(ColorConstants.WHITE)

                                tableThreeColCustomWidthOther.addCell(cell2)

                                val cell3 = Cell()
                                    .add(p3)
                                    .setBorder(Border.NO_BORDER)
                                    .setBackgroundColor(ColorConstants.WHITE)

                                tableThreeColCustomWidthOther.addCell(cell3)

                                elementsAdded.add(tableThreeColCustomWidthOther)
                            } else {

                                // Normal three-part line laid out as item, quantity and price.
                                val cell1 = Cell()
                                    .add(p1)
                                    .setBorder(Border.NO_BORDER)
                                    .setBackgroundColor(ColorConstants.WHITE)

                                tableThreeColCustomWidth.addCell(cell1)

                                val cell2 = Cell()
                                    .add(p2)
                                    .setBorder(Border.NO_BORDER)
                                    .setBackgroundColor(ColorConstants.WHITE)

                                tableThreeColCustomWidth.addCell(cell2)

                                val cell3 = Cell()
                                    .add(p3)
                                    .setBorder(Border.NO_BORDER)
                                    .setBackgroundColor(ColorConstants.WHITE)

                                tableThreeColCustomWidth.addCell(cell3)

                                elementsAdded.add(tableThreeColCustomWidth)

                            }

                        } else {
                            logger.d("|${receiptItem.content}|")

                            val cell = Cell()
                                .add(p)
                                .setBorder(Border.NO_BORDER)
                                .setBackgroundColor(ColorConstants.WHITE)

                            tableSingle.addCell(cell)

                            elementsAdded.add(tableSingle)
                        }

                    }

                    // QR items always use the fixed receipt-qr.png from the temp folder; the
                    // item's content is not read here.
                    ReceiptItemType.QR -> {
                        val qrPath = "${Resources.temp}/receipt-qr.png"
                        // This is only checked for null below; any exception thrown while loading
                        // the image propagates from createPdfReceipt.
                        val data = ImageDataFactory.create(qrPath)
                        val alignment = when (receiptItem.justification) {
                            ReceiptItemJustification.LEFT -> HorizontalAlignment.LEFT
                            ReceiptItemJustification.CENTER -> HorizontalAlignment.CENTER
                            ReceiptItemJustification.RIGHT -> HorizontalAlignment.RIGHT
                        }

                        // A null image adds neither a table nor height.
                        if (data != null) {
                            val image = Image(data)
                            image.setWidth(100f)
                            image.setHeight(100f)
                            image.setHorizontalAlignment(alignment)

                            val cell = Cell()
                                .add(image)
                                .setBorder(Border.NO_BORDER)
                                .setBackgroundColor(ColorConstants.WHITE)

                            // addCell returns the same table, so table is tableSingle.
                            val table = tableSingle.addCell(cell)

                            elementsAdded.add(table)

                            // Matches the 100 pt image height set above.
                            height += 100f
                        }

                    }
                }
            }
        }

        // Windows pages shrink or grow to the measured height; elsewhere the 762 pt default is
        // kept.
        height = if (Environment.os == OS.WINDOWS) height else defaultHeight
        val pageSize = PageSize(w, height)

        // PdfWriter writes over any earlier Receipt.pdf, which printPdfReceipt loads immediately
        // after this method returns.
        val pdfDoc = PdfDocument(PdfWriter(pdf))
        val document = Document(pdfDoc, pageSize)
        // 5 pt margins on every side leave w - 10 pt of width for the tables.
        document.topMargin = 5f
        document.bottomMargin = 5f
        document.leftMargin = 5f
        document.rightMargin = 5f

        elementsAdded.forEach {
            document.add(it)
        }

        // Closing writes the file out; it must happen before the caller loads the PDF.
        document.close()
        // The height is in points; printPdfReceipt divides it by a per-make base to get the paper
        // height.
        return height
    }

	/**
	 * Same table-per-item build as createPdfReceipt, written to Device-Identifier.pdf, with three
	 * differences. It has no useAsText or empty-first-column layout. Its three columns are equal
	 * thirds with a centered middle and no white background. Blank lines add 5 pt instead of 5.4.
	 */
	private fun createPdfDeviceIdentifier(path: String, paperSize: PrinterPaperSize?): Float {
		val receipt = File(path)
		val pdfFilePath = Resources.temp + "/Device-Identifier.pdf"
		val destinationFile = File(pdfFilePath)

		// 258 pt for 80 mm, otherwise 215 pt; the page height is chosen after all items are read.
		val difWidthPage = if (paperSize == PrinterPaperSize.TICKETS_80MM) 258f else 215f
		val defaultHeightPage = 762f
		var heightPageWindows = 10f

		val tableWidthColumn = floatArrayOf(difWidthPage)
		val halfTableWidthColumn = floatArrayOf(difWidthPage.percent(50f), difWidthPage.percent(50f))
		// Each third is 33 percent, for example 70.95 pt of a 215 pt page.
		val thirdParagraphTableWidthColumn = floatArrayOf(difWidthPage.percent(33f), difWidthPage.percent(33f), difWidthPage.percent(33f))


		val tables = ArrayList<Table>()
		// Lines are joined with ", " by joinToString before deserializing, as in the other
		// readers.
		receipt.useLines(Charsets.UTF_8) { lines ->
			val outputConvertItems = lines.joinToString()
			val receiptData = ReceiptItem.deserialize(outputConvertItems)

			receiptData.forEach {
				val tableItem = Table(tableWidthColumn)
					.setBorder(Border.NO_BORDER)
				val tableItemTwoColumns = Table(halfTableWidthColumn)
					.setBorder(Border.NO_BORDER)
				val tableItemThreeColumns = Table(thirdParagraphTableWidthColumn)
					.setBorder(Border.NO_BORDER)
				when (it.type) {
					ReceiptItemType.TEXT -> {
						val textAlignment = when (it.justification) {
							ReceiptItemJustification.LEFT -> TextAlignment.LEFT
							ReceiptItemJustification.CENTER -> TextAlignment.CENTER
							ReceiptItemJustification.RIGHT -> TextAlignment.RIGHT
						}
						val paragraph = Paragraph(it.content)
							.setFontSize(FONTSIZE)
							.setTextAlignment(textAlignment)

						if (it.bold) paragraph.setBold()

						// Columns are separated by runs of whitespace or "..."
						val paragraphs = it.content.split(Regex("\\s{2,}|\\.\\.\\."))
						val paragraphOne = paragraphs.getOrNull(0)
						val paragraphTwo = paragraphs.getOrNull(1)
						val paragraphThree = paragraphs.getOrNull(2)
						// For example, 4 non-empty lines and 1 blank one give 10 + 80 + 5 = 95 pt.
						heightPageWindows += if (it.content.isNotEmpty()) 20f else 5f

						// Two parts always get two cells here, even when the second part is empty.
						if (paragraphs.count() > 1 && paragraphs.count() < 3) {
							val firstParagraph = Paragraph(paragraphOne)
								.setFontSize(FONTSIZE)
								.setTextAlignment(TextAlignment.LEFT)
							val secondParagraph = Paragraph(paragraphTwo)
								.setFontSize(FONTSIZE)
								.setTextAlignment(TextAlignment.RIGHT)
							tableItemTwoColumns
								.addCell(Cell()
									.add(firstParagraph)
									.setBorder(Border.NO_BORDER)
									.setBackgroundColor(ColorConstants.WHITE)
								)
								.addCell(Cell()
									.add(secondParagraph)
									.setBorder(Border.NO_BORDER)
									.setBackgroundColor(ColorConstants.WHITE)
								)
							tables.add(tableItemTwoColumns)
						} else if (paragraphs.count() > 2) {
							// Parts after the third are dropped.
							val firstParagraph = Paragraph(paragraphOne)
								.setFontSize(FONTSIZE)
								.setTextAlignment(TextAlignment.LEFT)
							val secondParagraph = Paragraph(paragraphTwo)
								.setFontSize(FONTSIZE)
								.setTextAlignment(TextAlignment.CENTER)
							val thirdParagraph = Paragraph(paragraphThree)
								.setFontSize(FONTSIZE)
								.setTextAlignment(TextAlignment.RIGHT)
							// These three cells keep the default background; the other branches
							// set it to white.
							tableItemThreeColumns
								.addCell(Cell()
									.add(firstParagraph)
									.setBorder(Border.NO_BORDER)
								)
								.addCell(Cell()
									.add(secondParagraph)
									.setBorder(Border.NO_BORDER)
								)
								.addCell(Cell()
									.add(thirdParagraph)
									.setBorder(Border.NO_BORDER)
								)
							tables.add(tableItemThreeColumns)
						} else  {
							tableItem
								.addCell(Cell()
									.add(paragraph)
									.setBorder(Border.NO_BORDER)
									.setBackgroundColor(ColorConstants.WHITE)
								)
							tables.add(tableItem)
						}
					}
					ReceiptItemType.QR -> {
						val qrPath = Resources.temp + "/receipt-qr.png"
						val imgData: ImageData? = ImageDataFactory.create(qrPath)
						val qrAlignment = when (it.justification) {
							ReceiptItemJustification.LEFT -> HorizontalAlignment.LEFT
							ReceiptItemJustification.CENTER -> HorizontalAlignment.CENTER
							ReceiptItemJustification.RIGHT -> HorizontalAlignment.RIGHT
						}
						// A null image skips both the QR table and its 100 pt of height.
						imgData?.let { image ->
							val qrImg = Image(image)
							qrImg.setWidth(100f)
							qrImg.setHeight(100f)
							qrImg.setHorizontalAlignment(qrAlignment)
							val table = tableItem.addCell(Cell()
								.add(qrImg)
								.setBorder(Border.NO_BORDER)
							)
							tables.add(table)
							heightPageWindows += 100f
						}
					}
				}
			}
		}

		// The Windows measured height or the fixed 762 pt default, as in createPdfReceipt.
		val heightPage = if (Environment.os == OS.WINDOWS) {
			heightPageWindows
		} else {
			defaultHeightPage
		}

		val pageSize = PageSize(difWidthPage, heightPage)
		val pdfDocument = PdfDocument(PdfWriter(destinationFile))
		// Create a document.

		val document = Document(pdfDocument, pageSize)
		document.topMargin = 5f
		document.bottomMargin = 5f
		document.leftMargin = 5f
		document.rightMargin = 5f
		// Tables are added in item order, which is the order they print.
		tables.forEach(document::add)

		document.close()
		return heightPage
	}

	/**
	 * Prints a label PDF through the print dialog, on the same label paper and landscape
	 * orientation as printLabel. It returns true unless a PrinterException is thrown, so a
	 * cancelled dialog also gives true.
	 */
	fun printLabelDialog(path: String): Boolean {
		val printAttributes: PrintRequestAttributeSet = HashPrintRequestAttributeSet()
		val job = PrinterJob.getPrinterJob()
		val pageFormat: PageFormat = job.defaultPage()
		val paper = Paper()

		// Same label sizes as printLabel, in 1/72 inch.
		val widthSize = if (Environment.os == OS.WINDOWS) 167.24 else 153.36
		val heightSize = if (Environment.os == OS.WINDOWS ) 294.8 else 360.0
		paper.setSize(widthSize, heightSize)
		paper.setImageableArea(0.0,  0.0, widthSize, heightSize)
		pageFormat.paper = paper
		pageFormat.orientation = PageFormat.LANDSCAPE

		printAttributes.add(DialogTypeSelection.NATIVE)

		// Only PrinterException is caught; an IOException from loadPDF propagates.
		return try {
			Loader.loadPDF(File(path)).use { label ->
				job.setPrintable(PDFPrintable(label), pageFormat)
				// print runs only when the dialog is confirmed.
				if(job.printDialog()) {
					job.print()
				}
			}
			true
		} catch (e: PrinterException) {
			logger.w(e)
			false
		}
	}

	/**
	 * Prints a PDF through the print dialog with PDFBox's default scaling and no custom page
	 * format.
	 */
	fun printReportDialog(path: String): Boolean {
		val printAttributes: PrintRequestAttributeSet = HashPrintRequestAttributeSet()
		val job = PrinterJob.getPrinterJob()
		// The same attribute set goes to the dialog and to print, so the choices made in the
		// dialog are applied to the job.
		printAttributes.add(DialogTypeSelection.NATIVE)
		return try {
			Loader.loadPDF(File(path)).use { label ->
				job.setPrintable(PDFPrintable(label))
				// A cancelled dialog prints nothing but still returns true.
				if(job.printDialog(printAttributes)) {
					job.print(printAttributes)
				}
			}
			true
		} catch (e: PrinterException) {
			logger.w(e)
			false
		}
	}

	/**
	 * Prints a PDF through a dialog after making printerName the system default printer, then
	 * restores the previous default. It returns true only when a service named exactly printerName
	 * is found and the dialog is confirmed.
	 */
	private fun printPDFFileReportDialog(
		path: String,
		printerName: String,
		paperSize: PrinterPaperSize?,
		copies: Int,
		scaleToFit: Boolean = false
	): Boolean {
		// The target printer is made the system default for the print and restored afterwards.
		val defaultService = PrintServiceLookup.lookupDefaultPrintService()
		// With no default service, the target name is used, so on Windows no switch happens.
		val defaultSystemPrinter = defaultService?.name ?: printerName
		// On macOS the default is compared with the underscored name; for example, default
		// "Front_Desk" and target "Front Desk" count as equal, so no switch happens.
		val defaultSystemPrinterChanged = if (Environment.os == OS.DARWIN ) {
			defaultSystemPrinter != printerName.replace(" ", "_").replace("-", "_")
		} else {
			defaultSystemPrinter != printerName
		}

		// changeDefaultSystemPrinter blocks this thread until the shell command has finished.
		if(defaultSystemPrinterChanged) {
			changeDefaultSystemPrinter(printerName)
		}

		return try {
			Loader.loadPDF(File(path)).use { label ->

				val printAttributes: PrintRequestAttributeSet = HashPrintRequestAttributeSet()
				val foundPrinters: Array<PrintService> = PrinterJob.lookupPrintServices()
				// The service is matched on the exact, non-underscored name on every OS.
				val selectedPrinter: PrintService? = foundPrinters.firstOrNull { it.name == printerName }
				selectedPrinter?.let {
					val job = PrinterJob.getPrinterJob()
					printAttributes.add(DialogTypeSelection.NATIVE)
					// The copies are set on the job; the attribute set passed below does not
					// contain a copy count.
					job.setCopies(copies)
					job.printService = it

					// Only Letter and A4 request a media size; any other size leaves the printer
					// default.
					when (paperSize) {
						PrinterPaperSize.LETTER -> printAttributes.add(MediaSizeName.NA_LETTER)
						PrinterPaperSize.A4 -> printAttributes.add(MediaSizeName.ISO_A4)
						else -> {}
					}

					if (scaleToFit) {
						job.setPrintable(PDFPrintable(label, Scaling.SCALE_TO_FIT))
					} else {
						job.setPrintable(PDFPrintable(label))
					}

					// Returning from inside use and let still runs the finally block below, so the
					// PDF is closed and the default printer restored.
					if(job.printDialog(printAttributes)) {
						job.print(printAttributes)
						return true
					} else {
						return false
					}
				}
			}
			// Reached only when no print service matches printerName exactly; nothing is printed.
			false
		} catch (e: PrinterException) {
			// Printing and loading errors are logged and reported as false; the default printer is
			// still restored.
			logger.w(e)
			false
		} catch (e: IOException) {
			logger.w(e)
			false
		} finally {
			// Runs on every exit path, including exceptions, putting back the default captured
			// before the switch.
			if(defaultSystemPrinterChanged) {
				changeDefaultSystemPrinter(defaultSystemPrinter)
			}
		}
	}

    /**
     * Method printPDFFile
     *
     * @param path - String - Path to the PDF file
     * @param printerName - String - Printer name to use for printing
     * @param paperSize - Model for paper size
     * @param copies - number of copies to print of labels
     */
    private fun printPDFFile(path: String, printerName: String, paperSize: PrinterPaperSize?, copies: Int, scaleToFit: Boolean = false) {
        // Exceptions are not caught here, so loading or printing errors reach the caller.
        val document = Loader.loadPDF(File(path))
        val printService = PrinterJob.lookupPrintServices().firstOrNull { service ->
            service.name.equals(printerName)
        }
        val printerJob = PrinterJob.getPrinterJob()
        // When no service named exactly printerName exists, nothing is printed and nothing reports
        // it.
        printService?.let {
            printerJob.printService = it
            val pf = printerJob.defaultPage()
            val paper = Paper()
            // Sizes are in inches before conversion: 8.2 x 11.6 for A4 and 8.5 x 11.0 for Letter.
            val widthA4 = 8.2.to1by72Inches()
            val heightA4 = 11.6.to1by72Inches()
            val widthLetter = 8.5.to1by72Inches()
            val heightLetter = 11.0.to1by72Inches()
            // Computed for every paper size because the non-scaled branch below logs and uses its
            // scaleType.
            val labelSettings = getLabelSettings(paperSize)
            when (paperSize) {
                PrinterPaperSize.A4 -> {
                    paper.setSize(widthA4, heightA4)
                    paper.setImageableArea(0.0, 0.0, widthA4, heightA4)
                    pf.orientation = PageFormat.PORTRAIT
                }
                PrinterPaperSize.LETTER -> {
                    paper.setSize(widthLetter, heightLetter)
                    paper.setImageableArea(0.0, 0.0, widthLetter, heightLetter)
                    pf.orientation = PageFormat.PORTRAIT
                }
                // Label sizes take both the paper size and the imageable area from the per-OS
                // settings and print landscape.
                PrinterPaperSize.LABEL_59MM, PrinterPaperSize.LABEL_29MM, PrinterPaperSize.LABEL_19MM -> {
                    paper.setSize(labelSettings.width, labelSettings.height)
                    paper.setImageableArea(0.0, 0.0, labelSettings.widthImageArea, labelSettings.heightImageArea)
                    pf.orientation = PageFormat.LANDSCAPE
                }
                else -> {

                }
            }

            // For sizes not handled above, this is a new Paper, which Java sets to US Letter with
            // one-inch margins.
            pf.paper = paper
            // The page list is copied first, so pages added in the loop are not copied again.
            val pages = document.pages.toList()

            // The pages are repeated so the document holds all its pages once per copy
            for (index in 0 until copies - 1) {
                // For example, 3 copies of a 2-page file loop twice and give 6 pages in the order
                // 1, 2, 1, 2, 1, 2. A copy count of 1 or less adds nothing.
                pages.forEach { document.addPage(it) }
            }

            // scaleToFit overrides the scaling in the label settings.
            if (scaleToFit) {
                printerJob.setPrintable(PDFPrintable(document, Scaling.SCALE_TO_FIT), pf)
            } else {
                logger.d {
                    "printing with : width = ${pf.paper.width}, height = ${pf.paper.height}, imageableWidth = ${pf.paper.imageableWidth}, imageableHeight = ${pf.paper.imageableHeight}, scaling = ${labelSettings.scaleType.toScaling()}"
                }
                printerJob.setPrintable(PDFPrintable(document, labelSettings.scaleType.toScaling()), pf)
            }

            // The job prints every page in the expanded document, so copies are made here and not
            // by the printer.
            printerJob.print()
        }
    }

    /**
     * Method printing
     *
     * @param data PrintInfoModel - Data required for printing
     * @param printer Printer - Printer data for printing, path, name, etc
     */
    @Suppress("unused")
    fun printWithSettings(
        data: PrintInfoModel,
        printer: Printer,
        isTradeIns: Boolean = false
    ): Boolean {
        // Stays true for NONE, for an unmatched path and for every LABEL and TICKET print; only
        // the PDF dialog can set it to false.
        var success = true
        val filePath = Resources.temp

        // Each branch runs its generator inside also only for its side effect. The temp folder
        // string passes through unchanged and then gets the file name appended, so each generator
        // must write exactly that name; for example, id 42 gives "<temp>/Label-42.pdf".
        val path = when (printer.type) {
            PrinterType.NONE -> null
            PrinterType.LABEL -> {
                // Label sizes other than the three listed create no file, but the path is still
                // built and printed from.
                when (printer.paperSize) {
                    PrinterPaperSize.LABEL_59MM -> filePath.also {
                        Pdf.createCheckInLabel59mm(data, printer)
                    }
                    PrinterPaperSize.LABEL_29MM -> filePath.also {
                        Pdf.createCheckInLabel29mm(data, printer)
                    }
                    PrinterPaperSize.LABEL_19MM -> filePath.also {
                        Pdf.createCheckInLabel19mm(data, printer)
                    }
                    else -> filePath
                }.plus("/Label-${data.id}.pdf")
            }
            // The report goes to the dialog path below with the printer's name, paper size and
            // copy count.
            PrinterType.PDF -> filePath.also {
                Pdf.createCheckInReportPDF(data)
            }.plus("/Report-${data.id}.pdf")
            // Receipts is set up with the PDF flag and paper size before each receipt is created;
            // a null paper size falls back to 58 mm tickets.
            PrinterType.TICKET -> if (isTradeIns) {
                filePath.also {
                    Receipts.setPdfSupport(printer.pdfSupport ?: false)
                    Receipts.setTicketPaperSize(printer.paperSize ?: PrinterPaperSize.TICKETS_58MM)
                    Receipts.createTradeInsReceipt(data)
                }.plus("/TradeIns-Receipt-${data.id}.txt")
            } else {
                filePath.also {
                    Receipts.setPdfSupport(printer.pdfSupport ?: false)
                    Receipts.setTicketPaperSize(printer.paperSize ?: PrinterPaperSize.TICKETS_58MM)
                    Receipts.createTicketReceipt(
                        PrintTicketInfo(
                            data.id, data.date, data.customer,
                            data.contact,
                            checkins = data.checkins,
                            store = data.store,
                            repairs = data.repairs,
                            taxPercent = data.taxPercent,
                            url = data.url,
                            balanceDue = data.balanceDue
                        )
                    )
                }.plus("/Repairs-Receipt-${data.id}.txt")
            }
        }

        // NONE gives a null path, so nothing is printed and success stays true.
        path?.let {
            success = when (printer.type) {
                PrinterType.NONE -> true
                // Always true; printPDFFile returns nothing and any exception it throws leaves
                // this method.
                PrinterType.LABEL -> true.also { _ ->
                    printPDFFile(it, printer.name, printer.paperSize, printer.printNumber)
                }
                // The only branch whose result comes from the printing call.
                PrinterType.PDF -> printPDFFileReportDialog(
                    it,
                    printer.name,
                    printer.paperSize,
                    printer.printNumber
                )
                // Each copy repeats the whole print, so the PDF path rebuilds Receipt.pdf every
                // time; the per-copy results are ignored and a count of 0 prints nothing but still
                // gives true.
                PrinterType.TICKET -> {
                    for (index in 0 until printer.printNumber) {
                        if (printer.pdfSupport == true) {
                            logger.d { "Printing As PDF" }
                            printPdfReceipt(
                                it,
                                printer.name,
                                printer.manufacturer,
                                printer.paperSize
                            )
                        } else {
                            logger.d { "Printing As ESC-POS" }
                            printReceipt(it, printer.name)
                        }
                    }
                    true
                }
            }
        }
        return success
    }

    /**
     * Method printing device identifier info
     *
     * @param testReport DeviceIdentifierModel - Data required for printing
     * @param printer Printer - Printer data for printing, path, name, etc
     */
    fun printDeviceIdentifier(
        testReport: DeviceIdentifierModel,
        printer: Printer
    ): Boolean {
        // Must name the file that Receipts.createDeviceIdentifierReceipt writes, since both
        // branches below read it from here.
        val filePath = Resources.temp
        val path = filePath.let {
            "$it/Device-Identifier-${testReport.id}.txt"
        }
        // PrinterException and IllegalArgumentException give false; other exceptions propagate.
        return try {
            Receipts.setPdfSupport(printer.pdfSupport ?: false)
            Receipts.setTicketPaperSize(printer.paperSize ?: PrinterPaperSize.TICKETS_58MM)
            // The receipt file is written before the branch, so both the PDF and ESC/POS paths
            // read the same file.
            Receipts.createDeviceIdentifierReceipt(
                testReport
            )
            // The PDF path returns its own result: false when no service with that exact name
            // exists.
            if (printer.pdfSupport == true) {
                return printPdfDeviceIdentifier(path, printer.name, printer.manufacturer, printer.paperSize)
            } else {
                // The service is looked up by exact name; a failed lookup is expected to surface
                // as one of the caught exceptions.
                val outputStream = PrinterOutputStream(PrinterOutputStream.getPrintServiceByName(printer.name))
                EscPos(outputStream).use { escPos ->
                    val file = File(path)
                    escPos.initializePrinter()
                    // Lines are joined with ", " before deserializing, as in printReceipt.
                    file.useLines { lines ->
                        ReceiptItem.deserialize(lines.joinToString())
                            .forEach {
                                escPos.writeLF(
                                    getTextStyle(it),
                                    it.content
                                )
                            }
                        // One line is fed before a full cut, and no pin is pulsed on this path.
                        escPos.feed(1)
                        escPos.cut(EscPos.CutMode.FULL)
                        escPos.flush()
                        escPos.close()
                    }
                }
            }
            // Reached only by the ESC/POS path.
            true
        } catch (e: PrinterException) {
            logger.w(e)
            false
        } catch (e: IllegalArgumentException) {
            logger.w(e)
            false
        }
    }

    /**
     * Prints a ticket only for TICKET printers. Every other type, including NONE, returns true
     * without printing.
     */
    fun printTicketSettings(data: PrintTicketInfo, printer: Printer): Boolean {
        val filePath = Resources.temp
        // The file is created only for TICKET; other types produce a null path.
        val path = when (printer.type) {
            PrinterType.NONE -> null
            PrinterType.TICKET -> {
                filePath.also {
                    Receipts.setPdfSupport(printer.pdfSupport ?: false)
                    Receipts.setTicketPaperSize(printer.paperSize ?: PrinterPaperSize.TICKETS_58MM)
                    Receipts.createTicketReceipt(data)
                }.plus("/Repairs-Receipt-${data.uuid}.txt")
            }
            else -> null
        }
        // The per-copy results are ignored, so a TICKET printer always gives true once no
        // exception escapes.
        return path?.let {
            when (printer.type) {
                PrinterType.TICKET -> {
                    for (index in 0 until printer.printNumber) {
                        if (printer.pdfSupport == true) {
                            logger.d { "Printing As PDF" }
                            printPdfReceipt(
                                it,
                                printer.name,
                                printer.manufacturer,
                                printer.paperSize
                            )
                        } else {
                            logger.d { "Printing As ESC-POS" }
                            printReceipt(it, printer.name)
                        }
                    }
                    true
                }
                else -> true
            }
        } ?: true
    }

    /**
     * True when the PrinterName attribute contains "dymo" in any case; a service without that
     * attribute gives "" and counts as not Dymo.
     */
    private fun isDymoPrinter(printService: PrintService) : Boolean {
        val defaultPrinterIdentifier = "dymo"
        // The attribute is read twice: once for the null check and once for its text.
        val printerIdentifier =
            if (printService.attributes.get(PrinterName::class.java) != null)
                printService.attributes.get(PrinterName::class.java).toString().lowercase(
                    Locale.ROOT)
            else
                ""

        return printerIdentifier.contains(defaultPrinterIdentifier, ignoreCase = true)
    }

    /**
     * Rebuilds the Windows device list and checks the port status for printers named in the
     * configured list. A device not in that list keeps a null extended status, so it is always
     * reported as not connected.
     */
    suspend fun updatePrintersWindows(printers: List<Printer>): List<PrinterDevice> {
        val devices: MutableList<PrinterDevice> = mutableListOf()

        suspend fun lookupPrinters(): String {
            val query = """powershell.exe ConvertTo-xml -As "String" -InputObject (Get-PnpDevice -Class PrintQueue)"""

            // Only the last line the command emits is parsed; a null line becomes the text "null",
            // which is expected to fail the list cast below and give an empty result.
            val result = CommandRunner.run(query, false)
                .lastOrNull()
                .toString()
                .trim()

            return result
        }

        try {
            val literal = lookupPrinters()
            // Any parse result that is not a list returns the empty device list.
            val parsedPrinters = ObjectsParser.parse(literal) as? List<*> ?: return devices
            val windowsPrinters = parsedPrinters.filter { !isExcludedWindowsPrinter(it) }

            for (item in windowsPrinters) {
                // Entries that are not maps are skipped; the cast to a String key map is
                // unchecked.
                val dictionary = item as? Map<String, Any> ?: continue

                val name = dictionary["FriendlyName"] as? String
                val manufacturer = dictionary["Manufacturer"] as? String
                val status = dictionary["Status"] as? String
                val deviceID = dictionary["DeviceID"] as? String
                // The text between braces, for example "SWD\PRINTENUM\{1A2B-3C4D}" gives
                // "1A2B-3C4D". An ID with no braces is kept whole.
                val uuid: String? = deviceID?.substringAfter("{")?.substringBefore("}")
                // The icon lookup scans the metadata folder for every printer, configured or not.
                val icon = if (!name.isNullOrEmpty()) extractPrinterIconBehavior(name) else ""
                val printerStatus: PrinterStatus? = status?.let { PrinterStatus.fromString(it) }
                var printerStatusExtended: PrinterStatus? = null

                // Heavy operations are executed only when the specific printer is configured.
                if (name != null && printers.any { it.name == name }) {
                    // USB ports use the registry flag and WSD ports a ping of the printer's
                    // location host; a port that cannot be resolved counts as OFFLINE.
                    val printerPort: PrinterPort? = printerPortFromWmic(name)

                    printerStatusExtended =
                        when (printerPort) {
                            PrinterPort.USB -> printerStatusFromRegistry(name)
                            PrinterPort.WIFI -> {
                                val ip: String? = printerLocationFromWmic(name)
                                // A printer with no location found is pinged at the fallback
                                // address 0.0.0.0.
                                printerStatusFromPing(ip = ip ?: "0.0.0.0")
                            }

                            else -> PrinterStatus.OFFLINE
                        }
                }

                // Entries missing a name, status or UUID are dropped without a log entry.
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
            // Any error, including one from the per-printer commands, ends the loop and returns
            // the devices collected so far.
            logger.w(
                t = ex,
            )
        }
        // May be empty when the query or the parse fails.
        return devices
    }

    /**
     * Lists Windows print queues from one PowerShell PnP query. Connection state comes only from
     * the reported status, with no port check, and PDF support comes from the driver name.
     */
    private suspend fun lookPrintersWindows(checkDriver: Boolean): MutableList<PrinterDevice> {
        val lookPrintersQueryCommand =
            "powershell.exe ConvertTo-xml -As \"String\" -InputObject (Get-PnpDevice -Class PrintQueue)"
        val printers = mutableListOf<PrinterDevice>()
        try {
            // As in updatePrintersWindows, only the last output line is parsed.
            val printersInfo = CommandRunner.run(lookPrintersQueryCommand, false).lastOrNull()
            val printersInfoString = printersInfo.toString().trim()
            val printersInfoParsed =
                ObjectsParser.parse(printersInfoString) as? List<*>
                    ?: return printers
            // Entries for which isExcludedWindowsPrinter returns true are dropped, so only entries it
            // rejects become printers.
            printersInfoParsed.filter { !isExcludedWindowsPrinter(it) }.forEach { printerObject ->
                val printerInfo = printerObject as? Map<*, *>
                // A non-map entry gives a null map, so every field is null and the entry is
                // skipped below.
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
                // Without checkDriver, or when wmic fails, the driver is "". That does not contain
                // "POS", so the printer is marked as supporting PDF. A null driver, meaning no
                // usable wmic line, marks it as not supporting PDF.
                val printerDriver: String? =
                    if (!printerName.isNullOrEmpty() && checkDriver) {
                        printerDriverFromWmic(
                            printerName
                        )
                    } else {
                        ""
                    }
                val printerStatusEnum = printerStatus?.let { PrinterStatus.fromString(it) }
                // Entries missing a name, status or UUID are skipped; the driver query above has
                // already run for them.
                if (printerName.isNullOrEmpty() || printerStatus.isNullOrEmpty() || printerUUID.isNullOrEmpty()) {
                    return@forEach
                }
                // A driver name containing "POS" in any case, such as "Generic POS Driver", gives
                // pdfSupport false.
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

    /**
     * Lists printers from the system_profiler plist, taking the icon and manufacturer from each
     * printer's CUPS ppd file.
     */
    private suspend fun lookPrintersMac(): MutableList<PrinterDevice> {
        val printers = mutableListOf<PrinterDevice>()
        try {
            val lookPrintersQueryCommand = "System_Profiler SPPrintersDataType -xml -detailLevel full"
            // Unlike on Windows, only the first emitted line is parsed.
            val printersInfo = CommandRunner.run(lookPrintersQueryCommand, false).firstOrNull()
            val printersInfoString = printersInfo.toString().trim()
            val printersInfoParsed =
                PlistParser.parse(printersInfoString) as? List<*>
            // The printers sit under "_items" in the first element of the parsed list.
            val printersInfoParsedInfo = printersInfoParsed?.get(0) as? Map<*, *>
            val printersInfoArray = printersInfoParsedInfo?.get("_items") as? List<*>
            // As on Windows, entries that isExcludedMacPrinter accepts are skipped. A missing
            // "_items" list or a non-list parse result makes this a no-op and an empty list is
            // returned.
            printersInfoArray?.filter { !isExcludedMacPrinter(it) }?.forEach { printerObject ->
                val printerInfo = printerObject as? Map<*, *>
                val printerName = printerInfo?.get("_name") as? String
                val printerDriver = printerInfo?.get("ppd") as? String
                val printerStatus = printerInfo?.get("status") as? String
                val printerUri = printerInfo?.get("uri") as? String
                // The UUID is the text after the first "=" in the URI, for example
                // "...?uuid=ab12-cd34" gives "ab12-cd34". A URI without "=" is kept whole.
                val printerUUID = printerUri?.substringAfter("=")
                val printerIcon = printerName?.takeIf { it.isNotEmpty() }
                    ?.let { extractPrinterIconCups(it) } ?: ""
                val printerManufacturer = printerName?.takeIf { it.isNotEmpty() }
                    ?.let { extractPrinterManufacturerCups(it) } ?: ""
                val printerStatusEnum = printerStatus?.let { PrinterStatus.fromString(it) }
                if (printerName.isNullOrEmpty() || printerStatus.isNullOrEmpty() || printerUUID.isNullOrEmpty()) {
                    return@forEach
                }
                // pdfSupport is true unless the ppd is exactly "Generic PostScript Printer"; a
                // missing ppd also gives true.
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

	/**
	 * Reads the manufacturer from the printer's ppd file; a missing file or line gives "".
	 */
	private fun extractPrinterManufacturerCups(printerName: String): String {
		// Every non-alphanumeric character becomes "_" to match the ppd file name, for example
		// "Front Desk-2" becomes "Front_Desk_2".
		val printerNameUnderscore = printerName.replace("[^A-Za-z0-9]".toRegex(), "_")
		val cupsBaseDir = "/private/etc/cups/ppd"
		val cupsFile = File("$cupsBaseDir/$printerNameUnderscore.ppd")
		return if (cupsFile.exists()) {
			// Takes the first line containing "Manufacturer" and returns the text between its
			// first two quotes; for example, *Manufacturer: "Acme" gives Acme.
			cupsFile.useLines { lines -> lines.find { "Manufacturer" in it }?.substringAfter("\"")?.substringBefore("\"") }
				?: ""
		} else {
			""
		}
	}

	/**
	 * Same ppd lookup as extractPrinterManufacturerCups, but for the APPrinterIconPath value.
	 */
	private fun extractPrinterIconCups(printerName: String): String {
		val printerNameUnderscore = printerName.replace("[^A-Za-z0-9]".toRegex(), "_")
		val cupsBaseDir = "/private/etc/cups/ppd"
		val cupsFile = File("$cupsBaseDir/$printerNameUnderscore.ppd")
		return if (cupsFile.exists()) {
			val appPrinterIconPathLine = cupsFile.useLines { lines ->
				lines.find { "APPrinterIconPath" in it }
			}
			// A line without quotes is returned whole, because substringAfter and substringBefore
			// keep the input when the delimiter is missing.
			appPrinterIconPathLine?.substringAfter("\"")?.substringBefore("\"") ?: ""
		} else {
			""
		}
	}

	/**
	 * Looks for the icon in the Windows device metadata cache for the current locale. A folder
	 * matches when its ModelName and printerName contain one another, and a later matching folder
	 * overwrites an earlier one; no match gives "".
	 */
	private fun extractPrinterIconBehavior(printerName: String): String {
		val deviceMetaDataPath = "C:\\ProgramData\\Microsoft\\Windows\\DeviceMetadataCache\\dmrccache"
		// The locale is written with a hyphen, for example en_US becomes en-US, to name the cache
		// subfolder.
		val language = Locale.getDefault().toString().replace("_", "-")
		val printersAndIcons = mutableMapOf<String, String>()

		File("$deviceMetaDataPath\\$language").also { printer ->
			if (printer.exists() && printer.isDirectory) {
				// Each subfolder holds one device package with DeviceInformation and DeviceStage
				// parts.
				printer.list()?.forEach { guid ->
					var printerNameFromDeviceInfo: String? = null
					var iconName: String? = null
					var fullIconPath: String

					val behaviorBasePath =
						"$deviceMetaDataPath\\$language\\$guid\\DeviceStage\\device" // Caminho base para os dispositivos
					val behavior = File("$behaviorBasePath\\Behavior.xml")
					val deviceInfoPath = "$deviceMetaDataPath\\$language\\$guid\\DeviceInformation"
					val deviceInfo = File("$deviceInfoPath\\DeviceInfo.xml")

					// Reading the DeviceInfo.xml file to get the printer's name
					if (deviceInfo.exists()) {
						// Only a ModelName opened and closed on the same line is read correctly.
						printerNameFromDeviceInfo = deviceInfo.useLines { lines ->
							lines.find { "ModelName" in it }?.substringAfter(">")?.substringBefore("<")
						}
					}

					// Reading the Behavior.xml file to get the icon location.
					if (behavior.exists()) {
						// The icon file name is the first quoted value on the first line
						// containing "modelInfo".
						iconName = behavior.useLines { lines ->
							lines.find { "modelInfo" in it }?.substringAfter("\"")?.substringBefore("\"")
						}
					}

					// The icon path is relative to the device folder of the same package.
					fullIconPath = if (!iconName.isNullOrEmpty()) "$behaviorBasePath\\$iconName" else ""

					// Adds the printer name and find the path of the icon.
					if (!printerNameFromDeviceInfo.isNullOrEmpty()) {
						// Containment is case-sensitive, in either direction: for example, "Office
						// Laser 200 series" matches the ModelName "Office Laser 200".
						if (printerName.contains(printerNameFromDeviceInfo) || printerNameFromDeviceInfo.contains(
								printerName
							)
						) {
							printersAndIcons[printerName] = fullIconPath
						}
					}
				}
			}
		}

		// Only the entry for printerName is ever stored, so the map holds at most one value.
		return printersAndIcons[printerName] ?: ""
	}


	/**
	 * Excludes an entry only when its name contains "Fax" and its Fax Support value contains
	 * "yes". A missing field counts as a match, so a non-map entry is excluded and a plain "Office
	 * Fax" without Fax Support is excluded too.
	 */
	private fun isExcludedMacPrinter(item: Any?): Boolean {
		val itemInfo = item as? Map<*, *>
		val itemName = itemInfo?.get("_name") as? String
		val itemFaxSupport = itemInfo?.get("Fax Support") as? String
		// For example, "Office" with Fax Support "Yes" is kept, because its name fails this test.
		val hasFaxName = itemName?.contains("Fax", ignoreCase = true) ?: true
		val hasFaxCapability = itemFaxSupport?.contains("yes", ignoreCase = true) ?: true
		// and is the Boolean conjunction; both values are already computed, so nothing is skipped.
		return hasFaxName.and(hasFaxCapability)
	}

	/**
	 * Excludes only the exact FriendlyName "Root Print Queue". A missing name is not excluded
	 * here; it is dropped later by the missing-name check.
	 */
	private fun isExcludedWindowsPrinter(item: Any?): Boolean {
		val excludedPrinters = listOf(
			"Root Print Queue",
		)
		val itemInfo = item as? Map<*, *>
		val itemName = itemInfo?.get("FriendlyName") as? String
		// contains with a null name simply gives false.
		return excludedPrinters.contains(itemName)
	}

	private suspend fun printerLocationFromWmic(printerName: String): String? {
		return try {
			val printerLocationQueryCommand = """wmic printer where "name='$printerName'" get location"""
			val lines = CommandRunner.run(printerLocationQueryCommand).toList()
			val lineWithLocation = lines.firstOrNull { it.contains("http", ignoreCase = true) }
			val location = lineWithLocation?.substringAfter("http://")?.substringBeforeLast(":")

			logger.d("Printer Location: $location")
			location
		} catch (t: Throwable) {
			logger.w(t)
			null
		}
	}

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
        "WSD" to PrinterPort.WIFI
    )

    private const val DEFAULT_PRINTER = "DEFAULT_PRINTER"

    /**
     * Finds the port kind from wmic's port name: a match gives USB or WIFI, no usable line gives
     * null, and an exception gives UNKNOWN. The caller treats both null and UNKNOWN as OFFLINE.
     */
    private suspend fun printerPortFromWmic(printerName: String): PrinterPort? {
        val printerPortQueryCommand = """wmic printer where "name='$printerName'" get portname"""
        return try {
            val portName = CommandRunner.run(printerPortQueryCommand)
                .toList()
                .firstOrNull {
                    // The header line "PortName" contains neither string, so only value lines
                    // pass. For example, "USB001" is reduced to "USB" and maps to PrinterPort.USB.
                    it.contains("USB", true) || it.contains("WSD", true)
                }
                // keep only the letters that make up the USB / WSD port names
                ?.replace(Regex("[^USBWD]"), "")
                ?.trim()
            logger.d { "Printer Port Name: $portName" }
            // fromString matches exactly, so a value where extra U, S, B, W or D letters survive
            // the filter, such as "WSDDB", gives null.
            portName?.let { PrinterPort.fromString(it) }
        } catch (throwable: Throwable) {
            logger.w(throwable)
            // UNKNOWN is returned only when the command throws.
            PrinterPort.UNKNOWN
        }
    }

    /**
     * Returns the first non-empty wmic line that is not the header, trimmed. It gives null when
     * there is none and "" on error, and lookPrintersWindows treats those two results differently.
     */
    private suspend fun printerDriverFromWmic(printerName: String): String? {
        val printerDriverQueryCommand =
            """wmic printer where "name='$printerName'" get drivername"""
        return try {
            // Lines with the header word in any case are skipped.
            val driverName = CommandRunner.run(printerDriverQueryCommand)
                .toList()
                .firstOrNull { it.isNotEmpty() && !it.contains("DRIVERNAME", true) }
                ?.trim()
            logger.d { "Printer Driver Name: $driverName" }
            driverName
        } catch (throwable: Throwable) {
            // An error is logged and reported as "" instead of null.
            logger.w(throwable)
            ""
        }
    }

    /**
     * Reads the PrinterOnLine registry value under the current config key and maps it to a status;
     * no matching line gives null, and an error gives OFFLINE.
     */
    private suspend fun printerStatusFromRegistry(printerName: String): PrinterStatus? {
        val printerOnlineRegistryQueryCommand =
            """Reg Query "HKCC\System\CurrentControlSet\Control\Print\Printers\$printerName" /s"""
        return try {
            // For example, "    PrinterOnLine    REG_DWORD    0x1" splits into "",
            // "PrinterOnLine", "REG_DWORD" and "0x1". The last part maps to ONLINE, and "0x0" maps
            // to OFFLINE.
            val printerOnline = CommandRunner.run(printerOnlineRegistryQueryCommand)
                .toList()
                .firstOrNull { it.contains("PrinterOnLine", true) }
                // the value is the last whitespace-separated column of the registry line
                ?.split(Regex("\\s+"), limit = 5)?.lastOrNull()?.trim()
            logger.d { "Printer Online Value: $printerOnline" }
            // Any other value gives null, which the caller treats as not online.
            printerOnline?.let { PrinterStatus.fromString(it) }
        } catch (throwable: Throwable) {
            logger.w(throwable)
            PrinterStatus.OFFLINE
        }
    }

    /**
     * Pings the host once with the OS default options and collects all of its output.
     */
    private suspend fun printerStatusFromPing(ip: String): PrinterStatus {
        val printerPingCommand = "ping $ip"
        return try {
            // Only output containing "Request timed out." in any case marks the printer OFFLINE;
            // every other output counts as ONLINE.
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

    /**
     * Blocking wrapper for the non-suspending dialog printer; the caller's thread waits until the
     * shell command finishes.
     */
    private fun changeDefaultSystemPrinter(printerName: String) {
        runBlocking {
            changeDefaultSystemPrinterCommand(printerName)
        }
    }

    /**
     * Every OS other than Windows uses the macOS table.
     */
    private fun getLabelSettings(paperSize: PrinterPaperSize?) =
        if (Environment.os == OS.WINDOWS) getLabelSettingsForWindows(paperSize) else getLabelSettingsForMacOs(paperSize)

    /**
     * Sizes other than the three label sizes get a default PaperSettings.
     */
    private fun getLabelSettingsForWindows(paperSize: PrinterPaperSize?): PaperSettings {
        val paperSettings = when (paperSize) {
            PrinterPaperSize.LABEL_19MM -> WindowsPrinterLabelSettings.LABEL_19MM.paperSettings
            PrinterPaperSize.LABEL_29MM -> WindowsPrinterLabelSettings.LABEL_29MM.paperSettings
            PrinterPaperSize.LABEL_59MM -> WindowsPrinterLabelSettings.LABEL_59MM.paperSettings
            else -> PaperSettings()
        }
        return paperSettings
    }

    /**
     * The 59 mm label uses one setting on every macOS version; the 29 mm and 19 mm labels pick a
     * setting per version.
     */
    private fun getLabelSettingsForMacOs(paperSize: PrinterPaperSize?): PaperSettings {
        val labelSettings59mm = MacOsPrinterLabelSettings.LABEL_59MM.paperSettings
        // The 29mm and 19mm label settings depend on the macOS version
        val labelSettings29mm = when (Environment.osVersion) {
            OsVersion.CATALINA, OsVersion.MONTEREY -> MacOsPrinterLabelSettings.LABEL_29MM_FIX.paperSettings
            OsVersion.SEQUOIA -> MacOsPrinterLabelSettings.LABEL_29MM_FIX_SEQUOIA.paperSettings
            else -> MacOsPrinterLabelSettings.LABEL_29MM.paperSettings
        }
        // Unlike the 29 mm case, versions not listed also use the FIX setting for 19 mm.
        val labelSettings19mm = when (Environment.osVersion) {
            OsVersion.CATALINA, OsVersion.MONTEREY -> MacOsPrinterLabelSettings.LABEL_19MM_FIX.paperSettings
            OsVersion.SEQUOIA -> MacOsPrinterLabelSettings.LABEL_19MM_FIX_SEQUOIA.paperSettings
            else -> MacOsPrinterLabelSettings.LABEL_19MM_FIX.paperSettings
        }
        val labelSettings = when (paperSize) {
            PrinterPaperSize.LABEL_19MM -> labelSettings19mm
            PrinterPaperSize.LABEL_29MM -> labelSettings29mm
            PrinterPaperSize.LABEL_59MM -> labelSettings59mm
            else -> PaperSettings()
        }
        return labelSettings
    }

    /**
     * A null ScaleType, or any value not listed, gives null, which is passed on to PDFPrintable
     * unchanged.
     */
    private fun ScaleType?.toScaling(): Scaling? = when (this) {
        ScaleType.ACTUAL_SIZE -> Scaling.ACTUAL_SIZE
        ScaleType.SCALE_TO_FIT -> Scaling.SCALE_TO_FIT
        ScaleType.SHRINK_TO_FIT -> Scaling.SHRINK_TO_FIT
        ScaleType.STRETCH_TO_FIT -> Scaling.STRETCH_TO_FIT
        else -> null
    }

    /**
     * Returns the given percentage of this value; for example, 258 percent 50 gives 129.
     */
    private infix fun Float.percent(percent: Float) = this * percent / 100

    /**
     * Public entry point for printing an existing PDF on a configured printer, with or without the
     * print dialog; neither path's result is returned.
     */
    fun printPDF(
        path: String,
        printer: Printer,
        scaleToFit: Boolean = false,
        withDialog: Boolean = false
    ) {
        // The dialog path temporarily changes the system default printer; the direct path does
        // not.
        if (withDialog) {
            printPDFFileReportDialog(
                path,
                printer.name,
                printer.paperSize,
                printer.printNumber,
                scaleToFit
            )
        } else {
            printPDFFile(path, printer.name, printer.paperSize, printer.printNumber, scaleToFit)
        }
    }
}
