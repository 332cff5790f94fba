package com.ralrovio.checkin.model

/**
 * A printer as the app configures it. paperSize is null when none was chosen.
 */
data class Printer(
    val name: String,
    val type: PrinterType,
    val paperSize: PrinterPaperSize? = null,
    val printNumber: Int = 1,
    val pdfSupport: Boolean? = null,
    val manufacturer: String = "",
)

enum class PrinterType {
    NONE,
    LABEL,
    PDF,
    TICKET,
}

/**
 * The LABEL_ names match WindowsPrinterLabelSettings' entries; MacOsPrinterLabelSettings has no
 * plain LABEL_19MM.
 */
enum class PrinterPaperSize {
    LABEL_19MM,
    LABEL_29MM,
    LABEL_59MM,
    TICKETS_58MM,
    TICKETS_80MM,
    A4,
    LETTER,
}
