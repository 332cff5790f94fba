package com.ralrovio.printers

import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.DeviceIdentifierModel
import com.ralrovio.checkin.model.PrintInfoModel
import com.ralrovio.checkin.model.PrintTicketInfo
import com.ralrovio.checkin.model.Printer
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.PrinterType
import com.ralrovio.checkin.model.ReceiptItem
import com.ralrovio.checkin.model.to1by72Inches
import com.ralrovio.logger.Logger
import com.ralrovio.pdf.Pdf
import com.ralrovio.receipts.Receipts
import com.github.anastaciocintra.escpos.EscPos
import com.github.anastaciocintra.output.PrinterOutputStream
import java.awt.print.Paper
import java.awt.print.PageFormat
import java.awt.print.PrinterException
import java.awt.print.PrinterJob
import java.io.File
import java.util.Locale
import javax.print.PrintService
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.PrintRequestAttributeSet
import javax.print.attribute.standard.Copies
import javax.print.attribute.standard.PrinterName
import kotlin.io.use
import kotlin.sequences.joinToString
import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPrintable
import org.apache.pdfbox.printing.Scaling

object Printers {

    private lateinit var logger: Logger

    /**
     * Method printPDFFile
     *
     * @param path - String - Path to the PDF file
     * @param printerName - String - Printer name to use for printing
     * @param paperSize - Model for paper size
     * @param copies - number of copies to print of labels
     */
    private fun printPDFFile(path: String, printerName: String, paperSize: PrinterPaperSize?, copies: Int, scaleToFit: Boolean = false) {
        val document = Loader.loadPDF(File(path))
        val printService = PrinterJob.lookupPrintServices().firstOrNull { service ->
            service.name.equals(printerName)
        }
        val printerJob = PrinterJob.getPrinterJob()
        // When no installed print service has exactly this name (case-sensitive equals), nothing
        // is printed and no error is raised, so callers still get their normal result.
        printService?.let {
            printerJob.printService = it
            val pf = printerJob.defaultPage()
            val paper = Paper()
            // Sizes are given in inches and converted to 1/72-inch units, the unit Paper expects;
            // 8.5 inches becomes 612 units.
            val widthA4 = 8.2.to1by72Inches()
            val heightA4 = 11.6.to1by72Inches()
            val widthLetter = 8.5.to1by72Inches()
            val heightLetter = 11.0.to1by72Inches()
            val attr: PrintRequestAttributeSet = HashPrintRequestAttributeSet()
            attr.add(Copies(copies))
            val labelSettings = getLabelSettings(paperSize)
            // A null size or any size not listed leaves the Paper at its defaults, and the page
            // format keeps the printer's default orientation.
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
                // Label sizes take their dimensions from getLabelSettings and print in landscape;
                // the imageable area can be smaller than the paper, unlike A4 and Letter, where
                // the full sheet is imageable.
                PrinterPaperSize.LABEL_59MM, PrinterPaperSize.LABEL_29MM, PrinterPaperSize.LABEL_19MM -> {
                    paper.setSize(labelSettings.width, labelSettings.height)
                    paper.setImageableArea(0.0, 0.0, labelSettings.widthImageArea, labelSettings.heightImageArea)
                    pf.orientation = PageFormat.LANDSCAPE
                }
                else -> {

                }
            }

            // Paper must be assigned after its size is set, because the setter takes a copy and
            // later changes to paper would not reach pf.
            pf.paper = paper
            val pPage = document.getPage(0)

            // The first page is repeated so the document holds one page per copy
            for (index in 0 until copies - 1) {
                document.addPage(pPage)
            }

            // scaleToFit overrides the scaling from the label settings; it is never passed as true
            // from this object, so labels use the settings' scale type.
            if (scaleToFit) {
                printerJob.setPrintable(PDFPrintable(document, Scaling.SCALE_TO_FIT), pf)
            } else {
                logger.d {
                    "printing with : width = ${pf.paper.width}, height = ${pf.paper.height}, imageableWidth = ${pf.paper.imageableWidth}, imageableHeight = ${pf.paper.imageableHeight}, scaling = ${labelSettings.scaleType.toScaling()}"
                }
                printerJob.setPrintable(PDFPrintable(document, labelSettings.scaleType.toScaling()), pf)
            }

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
        var success = true
        val filePath = Resources.getTemp()

        // Each branch makes the generator write its file into the temp folder and then builds the
        // matching path; the file name pattern must stay in step with what Pdf and Receipts write.
        // A NONE type gives null and skips printing.
        val path = when (printer.type) {
            PrinterType.NONE -> null
            PrinterType.LABEL -> {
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
            PrinterType.PDF -> filePath.also {
                Pdf.createCheckInReportPDF(data)
            }.plus("/Report-${data.id}.pdf")
            // Receipt options are set globally on Receipts before creating the file, so they must
            // be set again on every call to avoid keeping another printer's settings.
            PrinterType.TICKET -> if (isTradeIns) {
                filePath.also {
                    Receipts.setPdfSupport(printer.pdfSupport ?: false)
                    // With no paper size set, tickets default to 58 mm.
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

        // success stays true when path is null; only the PDF report path can give false, as label
        // and ticket printing report true whatever happens inside.
        path?.let {
            success = when (printer.type) {
                PrinterType.NONE -> true
                PrinterType.LABEL -> true.also {
                    printPDFFile(it, printer.name, printer.paperSize, printer.printNumber)
                }
                PrinterType.PDF -> printPDFFileReportDialog(
                    it,
                    printer.name,
                    printer.paperSize,
                    printer.printNumber
                )
                PrinterType.TICKET -> {
                    // Ticket copies are sent as separate jobs, one per printNumber; a printNumber
                    // of 0 prints nothing but still reports true.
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
        val filePath = Resources.getTemp()
        val path = filePath.let {
            "$it/Device-Identifier-${testReport.id}.txt"
        }
        // Only PrinterException and IllegalArgumentException become false; any other exception
        // reaches the caller.
        return try {
            Receipts.setPdfSupport(printer.pdfSupport ?: false)
            Receipts.setTicketPaperSize(printer.paperSize ?: PrinterPaperSize.TICKETS_58MM)
            Receipts.createDeviceIdentifierReceipt(
                testReport
            )
            if (printer.pdfSupport == true) {
                printPdfDeviceIdentifier(path, printer.name, printer.manufacturer, printer.paperSize)
            } else {
                // The print service is looked up by name, and the lookup can throw
                // IllegalArgumentException, which the catch below turns into false.
                val outputStream = PrinterOutputStream(PrinterOutputStream.getPrintServiceByName(printer.name))
                EscPos(outputStream).use { escPos ->
                    val file = File(path)
                    escPos.initializePrinter()
                    // Lines are joined with the default ", " separator before being deserialized,
                    // so the format read by ReceiptItem.deserialize must accept that joined form.
                    file.useLines { lines ->
                        ReceiptItem.deserialize(lines.joinToString())
                            .forEach {
                                escPos.writeLF(
                                    it.getTextStyle(),
                                    it.content
                                )
                            }
                        escPos.feed(1)
                        // A full cut follows one line feed so the last text line clears the
                        // cutter.
                        escPos.cut(EscPos.CutMode.FULL)
                        escPos.flush()
                        escPos.close()
                    }
                }
            }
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
     * Only the TICKET type prints; every other type, including NONE, returns true without creating
     * a file.
     */
    fun printTicketSettings(data: PrintTicketInfo, printer: Printer): Boolean {
        val filePath = Resources.getTemp()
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
     * Matching is case-insensitive on the PrinterName attribute; a service without that attribute
     * is never treated as Dymo.
     */
    private fun isDymoPrinter(printService: PrintService) : Boolean {
        val defaultPrinterIdentifier = "dymo"
        val printerIdentifier =
            if (printService.attributes.get(PrinterName::class.java) != null)
                printService.attributes.get(PrinterName::class.java).toString().lowercase(
                    Locale.ROOT)
            else
                ""

        return printerIdentifier.contains(defaultPrinterIdentifier, ignoreCase = true)
    }
}
