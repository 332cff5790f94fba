/*
 * Lays check-in text out as one-page PDFs with PDFBox and saves them into Resources.temp. The
 * three label makers choose a label width in millimetres, a font size, and fewer lines the
 * narrower the label. The report adds a subtotal, tax and total. All of them hand their lines to
 * write, which draws them top-down on a single page. Each label width writes the same
 * Label-<id>.pdf, so a later label for the same id replaces an earlier one.
 */
package com.ralrovio.pdf

import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.PrintInfoModel
import com.ralrovio.checkin.model.Printer
import java.io.File
import java.util.Locale
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

/**
 * Writes the check-in PDFs into Resources.temp: a label (Label-<id>.pdf) or an A4 report
 * (Report-<id>.pdf). The first line of each is its bold title.
 */
object Pdf {
    /**
     * 72 points an inch over 25.4 mm an inch gives about 2.835 points a millimetre, so 59 mm is
     * about 167.2 points.
     */
    private const val POINTS_PER_MM = 72 / 25.4f

    /** A label page is landscape: the label's width is the page height, its length the width. */
    private const val LABEL_LENGTH_MM = 104f

    /**
     * The page is 104 x 59 mm, about 294.8 x 167.2 points. Only the first checked-in device is
     * listed.
     */
    fun createCheckInLabel59mm(data: PrintInfoModel, printer: Printer) = label(
        data, printer, 59f, 11f,
        listOf("#${data.id}", data.customer, data.contact, data.date) + data.checkins.take(1),
    )

    fun createCheckInLabel29mm(data: PrintInfoModel, printer: Printer) = label(
        data, printer, 29f, 9f,
        listOf("#${data.id}", data.customer) + data.checkins.take(1),
    )

    fun createCheckInLabel19mm(data: PrintInfoModel, printer: Printer) = label(
        data, printer, 19f, 8f,
        listOf("#${data.id}", data.customer),
    )

    /**
     * The subtotal is the sum of the repair prices, with tax taken as a percentage of it: repairs
     * of 100.00 at taxPercent 8.0 give tax 8.00 and a total of 108.00.
     */
    fun createCheckInReportPDF(data: PrintInfoModel) {
        val subtotal = data.repairs.sumOf { it.second }
        val tax = subtotal * data.taxPercent / 100
        val lines = listOf(
            "Check-in #${data.id}", data.store, "Date: ${data.date}", "Customer: ${data.customer}",
            "Contact: ${data.contact}", "", "Devices:",
        ) + data.checkins.map { "  $it" } + listOf("", "Repairs:") +
            data.repairs.map { (repair, price) -> "  $repair: ${amount(price)}" } + listOf(
            "",
            "Subtotal: ${amount(subtotal)}",
            "Tax (${amount(data.taxPercent)}%): ${amount(tax)}",
            "Total: ${amount(subtotal + tax)}",
            "Balance due: ${amount(data.balanceDue)}",
        )
        // An A4 page with 12-point text and a 36-point (half-inch) margin on the left and top.
        write(File(Resources.temp, "Report-${data.id}.pdf"), PDRectangle.A4, 12f, 36f, lines)
    }

    /**
     * The same label for every Dymo: the printer's label settings size it when it prints.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun label(data: PrintInfoModel, printer: Printer, widthMm: Float, fontSize: Float, lines: List<String>) = write(
        File(Resources.temp, "Label-${data.id}.pdf"),
        PDRectangle(LABEL_LENGTH_MM * POINTS_PER_MM, widthMm * POINTS_PER_MM),
        fontSize,
        4f,
        lines,
    )

    /**
     * Each line moves y down by 1.2 times its font size before its baseline is drawn, starting one
     * margin below the top. On a 59 mm label the bold title is 11 x 1.3 = 14.3 points, so its
     * baseline sits at 167.24 - 4 - 17.16 = 146.08.
     */
    private fun write(file: File, size: PDRectangle, fontSize: Float, margin: Float, lines: List<String>) {
        PDDocument().use { document ->
            val page = PDPage(size)
            document.addPage(page)
            val titleFont = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
            val textFont = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            PDPageContentStream(document, page).use { content ->
                var y = size.height - margin
                lines.forEachIndexed { index, line ->
                    val bold = index == 0
                    val font = if (bold) titleFont else textFont
                    val lineSize = if (bold) fontSize * 1.3f else fontSize
                    y -= lineSize * 1.2f
                    content.beginText()
                    content.setFont(font, lineSize)
                    content.newLineAtOffset(margin, y)
                    // Characters Helvetica cannot encode print as "?" rather than making showText
                    // throw.
                    content.showText(font.shown(line))
                    content.endText()
                }
            }
            // The save happens inside use, so the document is closed only after the file is
            // written.
            document.save(file)
        }
    }

    /** The line with "?" for each character the font has no code for (Helvetica holds WinAnsi only). */
    private fun PDType1Font.shown(line: String) = line.map { if (runCatching { encode("$it") }.isSuccess) it else '?' }.joinToString("")

    /**
     * Locale.US keeps the decimal separator a dot whatever the machine's locale: 8.0 gives "8.00".
     */
    private fun amount(value: Double) = String.format(Locale.US, "%.2f", value)
}
