package com.ralrovio.printers

import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.ReceiptItem
import com.ralrovio.checkin.model.ReceiptItemJustification
import com.ralrovio.checkin.model.ReceiptItemType
import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import com.ralrovio.logger.Logger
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
import java.io.File

object Printers {

    internal val logger = Logger("Printers")

    /**
     * Builds a PDF receipt from a file of serialized receipt items and returns the page height used.
     */
    private fun createPdfReceipt(path: String, paperSize: PrinterPaperSize): Float {

        val receipt = File(path)
        // Always writes to the same file name in the temp folder, replacing any earlier receipt.
        val pdf = File("${Resources.temp}/Receipt.pdf")

        val w = when (paperSize) {
            // Page width in PDF points; 80 mm paper gets 258, every other size 215.
            PrinterPaperSize.TICKETS_80MM -> 258f
            else -> 215f
        }

        val defaultHeight = 762f
        /**
         * Page height used on Windows, grown for every item added
         */
        var height = 10f

        val columnWidth = floatArrayOf(w)
        val twoColumnWidth = floatArrayOf(w.percent(50f), w.percent(50f))

        val threeColumnCustomWidth = when (paperSize) {
            // Both paper sizes use the same 60/12/28 split of the width; on 80 mm that is about
            // 154.8, 31.0 and 72.2 points out of 258.
            PrinterPaperSize.TICKETS_80MM -> floatArrayOf(w.percent(60f), w.percent(12f), w.percent(28f))
            else -> floatArrayOf(w.percent(60f), w.percent(12f), w.percent(28f))
        }

        val threeColumnCustomWidthOther = when (paperSize) {
            // On 80 mm these add up to 102% of the width and on other sizes to 102% as well, for
            // example 59.3 + 118.7 + 85.1 = 263.1 against 258.
            PrinterPaperSize.TICKETS_80MM -> floatArrayOf(w.percent(23f), w.percent(46f), w.percent(33f))
            else -> floatArrayOf(w.percent(13f), w.percent(46f), w.percent(43f))
        }

        val elementsAdded = mutableListOf<Table>()

        receipt.useLines {
            // The file's lines are joined with ", " before deserializing, so the serialized form
            // must not depend on line breaks.
            ReceiptItem.deserialize(it.joinToString()).forEach { receiptItem: ReceiptItem ->

                val tableSingle = Table(columnWidth).setBorder(Border.NO_BORDER)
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

                        val p = Paragraph(receiptItem.content).setFontSize(11f).setTextAlignment(alignment)

                        if (receiptItem.bold)
                            p.setBold()

                        // Splits on runs of two or more whitespace characters or on "...", so
                        // "Total   12.50" gives ["Total", "12.50"] and "a...b...c" gives three
                        // parts; a single space never splits.
                        val splits = receiptItem.content.split("\\s{2,}|\\.\\.\\.".toRegex())
                        val col1 = splits.getOrNull(0)
                        val col2 = splits.getOrNull(1)
                        val col3 = splits.getOrNull(2)

                        // Every TEXT item adds to the Windows page height, 20 for a line with
                        // content and 5.4 for an empty one, whichever layout branch it takes
                        // below.
                        height += if (receiptItem.content.isNotEmpty())
                            20f
                        else
                            5.4f

                        // useAsText wins over any column split: the whole content goes into one
                        // cell with the item's own alignment and bold.
                        if (receiptItem.useAsText) {
                            logger.d("|${receiptItem.content}|")

                            val cellNoUseText = Cell()
                                .add(p)
                                .setBorder(Border.NO_BORDER)
                                .setBackgroundColor(ColorConstants.WHITE)

                            tableSingle.addCell(cellNoUseText)

                            elementsAdded.add(tableSingle)

                        } else if (splits.size > 1 && splits.size < 3) {

                            val p1 = Paragraph(col1).setFontSize(11f).setTextAlignment(TextAlignment.LEFT)
                            val p2 = Paragraph(col2).setFontSize(11f).setTextAlignment(TextAlignment.RIGHT)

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
                            logger.d("|$col1| |$col2 |$col3|")

                            val p1 = Paragraph(col1).setFontSize(11f).setTextAlignment(TextAlignment.LEFT)
                            val p2 = Paragraph(col2).setFontSize(11f).setTextAlignment(TextAlignment.RIGHT)
                            val p3 = Paragraph(col3).setFontSize(11f).setTextAlignment(TextAlignment.RIGHT)

                            //only first cell is empty
                            if (col1?.isEmpty() == true) {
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

                    ReceiptItemType.QR -> {
                        // Every QR item reads the same image file from the temp folder, so it must
                        // be written there before this runs and several QR items all show the same
                        // picture.
                        val qrPath = "${Resources.temp}/receipt-qr.png"
                        val data = ImageDataFactory.create(qrPath)
                        val alignment = when (receiptItem.justification) {
                            ReceiptItemJustification.LEFT -> HorizontalAlignment.LEFT
                            ReceiptItemJustification.CENTER -> HorizontalAlignment.CENTER
                            ReceiptItemJustification.RIGHT -> HorizontalAlignment.RIGHT
                        }

                        // When no image data is produced, the item adds nothing to the output or
                        // to the height.
                        if (data != null) {
                            val image = Image(data)
                            image.setWidth(100f)
                            image.setHeight(100f)
                            image.setHorizontalAlignment(alignment)

                            val cell = Cell()
                                .add(image)
                                .setBorder(Border.NO_BORDER)
                                .setBackgroundColor(ColorConstants.WHITE)

                            val table = tableSingle.addCell(cell)

                            elementsAdded.add(table)

                            // Matches the fixed 100 by 100 image size set above.
                            height += 100f
                        }

                    }
                }
            }
        }

        // Only Windows uses the height grown from the items; every other OS gets the fixed 762
        // page height, and the returned value is that final height.
        height = if (Environment.os == OS.WINDOWS) height else defaultHeight
        val pageSize = PageSize(w, height)

        // Elements are gathered first and added only after the height is known, since the page
        // size must be fixed before the document is created.
        val pdfDoc = PdfDocument(PdfWriter(pdf))
        val document = Document(pdfDoc, pageSize)
        document.topMargin = 5f
        document.bottomMargin = 5f
        document.leftMargin = 5f
        document.rightMargin = 5f

        elementsAdded.forEach {
            document.add(it)
        }

        // Closing the document flushes and writes the PDF file; it is incomplete on disk until
        // this runs.
        document.close()
        return height
    }

}
