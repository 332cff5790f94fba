// Stand-in (stubs/) for iText's com.itextpdf.layout.Document: only the members this project calls,
// handing the layout on to OpenPDF, which builds and writes the whole PDF at close().
package com.itextpdf.layout

import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.layout.element.Table
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.PdfWriter

/** Gathers tables and, at [close], writes them on pages of [pageSize] within the margins. */
class Document(private val pdfDoc: PdfDocument, private val pageSize: PageSize) {
    // iText's default margins.
    var topMargin = 36f
    var bottomMargin = 36f
    var leftMargin = 36f
    var rightMargin = 36f

    private val tables = mutableListOf<Table>()

    fun add(table: Table): Document = apply { tables += table }

    /** Writes the PDF file; with no tables it holds one blank page. */
    fun close() {
        val document = com.lowagie.text.Document(
            Rectangle(pageSize.width, pageSize.height), leftMargin, rightMargin, topMargin, bottomMargin
        )
        pdfDoc.writer.file.outputStream().use { out ->
            val writer = PdfWriter.getInstance(document, out)
            document.open()
            tables.forEach { document.add(it.toOpenPdf()) }
            if (tables.isEmpty()) writer.isPageEmpty = false
            document.close()
        }
    }
}
