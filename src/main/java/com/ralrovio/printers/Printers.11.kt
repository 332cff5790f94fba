package com.ralrovio.printers

import com.ralrovio.checkin.model.MacOsPrinterLabelSettings
import com.ralrovio.checkin.model.PaperSettings
import com.ralrovio.checkin.model.Printer
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.ScaleType
import com.ralrovio.checkin.model.WindowsPrinterLabelSettings
import com.ralrovio.environment.Environment
import com.ralrovio.environment.OsVersion
import org.apache.pdfbox.printing.Scaling

class Printers {

    /**
     * A null or unrecognised paper size falls back to a default PaperSettings instead of failing.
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

    private fun getLabelSettingsForMacOs(paperSize: PrinterPaperSize?): PaperSettings {
        val labelSettings59mm = MacOsPrinterLabelSettings.LABEL_59MM.paperSettings
        // The 29mm and 19mm label settings depend on the macOS version
        val labelSettings29mm = when (Environment.osVersion) {
            OsVersion.CATALINA, OsVersion.MONTEREY -> MacOsPrinterLabelSettings.LABEL_29MM_FIX.paperSettings
            OsVersion.SEQUOIA -> MacOsPrinterLabelSettings.LABEL_29MM_FIX_SEQUOIA.paperSettings
            else -> MacOsPrinterLabelSettings.LABEL_29MM.paperSettings
        }
        // Unlike the 29mm case, versions other than Catalina, Monterey and Sequoia still get the
        // FIX settings for 19mm labels; only Sequoia has its own variant.
        val labelSettings19mm = when (Environment.osVersion) {
            OsVersion.CATALINA, OsVersion.MONTEREY -> MacOsPrinterLabelSettings.LABEL_19MM_FIX.paperSettings
            OsVersion.SEQUOIA -> MacOsPrinterLabelSettings.LABEL_19MM_FIX_SEQUOIA.paperSettings
            else -> MacOsPrinterLabelSettings.LABEL_19MM_FIX.paperSettings
        }
        // A null or unrecognised paper size yields a default PaperSettings; the version-specific
        // values above are computed either way.
        val labelSettings = when (paperSize) {
            PrinterPaperSize.LABEL_19MM -> labelSettings19mm
            PrinterPaperSize.LABEL_29MM -> labelSettings29mm
            PrinterPaperSize.LABEL_59MM -> labelSettings59mm
            else -> PaperSettings()
        }
        return labelSettings
    }

    /**
     * A null or unmapped ScaleType maps to null rather than a PDFBox default.
     */
    private fun ScaleType?.toScaling(): Scaling? = when (this) {
        ScaleType.ACTUAL_SIZE -> Scaling.ACTUAL_SIZE
        ScaleType.SCALE_TO_FIT -> Scaling.SCALE_TO_FIT
        ScaleType.SHRINK_TO_FIT -> Scaling.SHRINK_TO_FIT
        ScaleType.STRETCH_TO_FIT -> Scaling.STRETCH_TO_FIT
        else -> null
    }

    /**
     * Returns the given percentage of this value, e.g. 200f percent 15f gives 30f.
     */
    private infix fun Float.percent(percent: Float) = this * percent / 100

    fun printPDF(
        path: String,
        printer: Printer,
        scaleToFit: Boolean = false,
        withDialog: Boolean = false
    ) {
        // Both paths receive the printer's name, paper size and print number, so a printer without
        // a paper size reaches them as null.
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
