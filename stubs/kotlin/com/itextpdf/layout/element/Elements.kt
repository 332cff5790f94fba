// Stand-in (stubs/) for iText's com.itextpdf.layout.element classes (Paragraph, Image, Cell,
// Table): only the members this project calls, handing the layout on to OpenPDF (PdfPTable).
package com.itextpdf.layout.element

import com.itextpdf.io.image.ImageData
import com.itextpdf.kernel.colors.Color
import com.itextpdf.layout.borders.Border
import com.itextpdf.layout.properties.HorizontalAlignment
import com.itextpdf.layout.properties.TextAlignment
import com.lowagie.text.Element
import com.lowagie.text.Font
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable

/** Text in Helvetica, its lines 1.2 times the font size apart; a null text is shown as empty. */
class Paragraph(private val text: String?) {
    private var fontSize = 12f
    private var alignment = TextAlignment.LEFT
    private var bold = false

    fun setFontSize(fontSize: Float): Paragraph = apply { this.fontSize = fontSize }
    fun setTextAlignment(alignment: TextAlignment): Paragraph = apply { this.alignment = alignment }
    fun setBold(): Paragraph = apply { bold = true }

    internal fun toOpenPdf(): Element {
        val font = Font(Font.HELVETICA, fontSize, if (bold) Font.BOLD else Font.NORMAL)
        return com.lowagie.text.Paragraph(fontSize * 1.2f, text ?: "", font).also { it.alignment = alignment.openPdf }
    }
}

/** A picture, scaled to the width and height set (either one alone keeps the proportions). */
class Image(private val data: ImageData) {
    private var width: Float? = null
    private var height: Float? = null
    private var alignment = HorizontalAlignment.LEFT

    fun setWidth(width: Float): Image = apply { this.width = width }
    fun setHeight(height: Float): Image = apply { this.height = height }
    fun setHorizontalAlignment(alignment: HorizontalAlignment): Image = apply { this.alignment = alignment }

    internal fun toOpenPdf(): Element {
        val image = com.lowagie.text.Image.getInstance(data.bytes)
        val w = width
        val h = height
        when {
            w != null && h != null -> image.scaleAbsolute(w, h)
            w != null -> image.scaleAbsolute(w, image.height * w / image.width)
            h != null -> image.scaleAbsolute(image.width * h / image.height, h)
        }
        image.alignment = alignment.openPdf
        return image
    }
}

/** A table cell holding paragraphs and pictures, in the order added. */
class Cell {
    private val content = mutableListOf<() -> Element>()
    private var noBorder = false
    private var background: Color? = null

    fun add(paragraph: Paragraph): Cell = apply { content += paragraph::toOpenPdf }
    fun add(image: Image): Cell = apply { content += image::toOpenPdf }

    /** Only [Border.NO_BORDER] (null) exists here; without it the cell keeps OpenPDF's thin box. */
    fun setBorder(border: Border?): Cell = apply { noBorder = border == null }
    fun setBackgroundColor(color: Color): Cell = apply { background = color }

    internal fun toOpenPdf(): PdfPCell {
        val cell = PdfPCell()
        content.forEach { cell.addElement(it()) }
        if (noBorder) cell.border = Rectangle.NO_BORDER
        background?.let { cell.backgroundColor = it.awt }
        return cell
    }
}

/** A table whose column widths are relative, spread over the full content width. */
class Table(private val columnWidths: FloatArray) {
    private val cells = mutableListOf<Cell>()

    /** The table itself has no outer border; only [Border.NO_BORDER] exists here. */
    fun setBorder(border: Border?): Table = this
    fun addCell(cell: Cell): Table = apply { cells += cell }

    internal fun toOpenPdf(): PdfPTable {
        // Widths count as shares of the full width here; iText's Table(float[]) takes them as
        // points.
        val table = PdfPTable(columnWidths)
        table.widthPercentage = 100f
        cells.forEach { table.addCell(it.toOpenPdf()) }
        table.defaultCell.border = Rectangle.NO_BORDER // an unfilled last row is padded with blank cells
        table.completeRow()
        return table
    }
}
