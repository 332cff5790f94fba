// Stand-in (stubs/) for iText's com.itextpdf.kernel.pdf.PdfWriter and PdfDocument: only the
// members this project calls; the file is written by OpenPDF when the layout Document closes.
package com.itextpdf.kernel.pdf

import java.io.File

/** The file the PDF goes to. */
class PdfWriter(internal val file: File)

/** A PDF to be written through [writer]. */
class PdfDocument(internal val writer: PdfWriter)
