package com.ralrovio.checkin.model

/**
 * A sheet in points (1/72 inch); the imageable area starts at 0,0 and covers the whole sheet
 * unless given. The defaults are java.awt.print.Paper's Letter sheet.
 */
data class PaperSettings(
    val width: Double = 612.0,
    val height: Double = 792.0,
    val widthImageArea: Double = width,
    val heightImageArea: Double = height,
    val scaleType: ScaleType = ScaleType.SHRINK_TO_FIT,
)

enum class ScaleType {
    ACTUAL_SIZE,
    SCALE_TO_FIT,
    SHRINK_TO_FIT,
    STRETCH_TO_FIT,
}

/**
 * Dymo label paper on Windows: the 59 mm label is 167.24 x 294.8 points, and the narrower labels
 * keep its length.
 */
enum class WindowsPrinterLabelSettings(val paperSettings: PaperSettings) {
    /**
     * Each width is the label's mm times 72/25.4 (59 mm gives 167.24). The 294.8-point length is
     * 104 mm, the same as Pdf's label length.
     */
    LABEL_19MM(PaperSettings(width = 53.86, height = 294.8)),
    LABEL_29MM(PaperSettings(width = 82.2, height = 294.8)),
    LABEL_59MM(PaperSettings(width = 167.24, height = 294.8)),
}

/**
 * Dymo label paper on macOS: the 59 mm label is 153.36 x 360 points, and the narrower labels keep
 * its length. The FIX variants (Catalina and Monterey, and Sequoia its own) scale the label to
 * fit the paper.
 */
enum class MacOsPrinterLabelSettings(val paperSettings: PaperSettings) {
    /**
     * Each width is 0.917 of its Windows width (167.24 × 0.917 = 153.36). 360 points are 5 inches.
     */
    LABEL_59MM(PaperSettings(width = 153.36, height = 360.0)),
    LABEL_29MM(PaperSettings(width = 75.38, height = 360.0)),
    /**
     * The two 29 mm FIX entries hold equal settings, as do the two 19 mm ones; only the constant
     * tells them apart.
     */
    LABEL_29MM_FIX(PaperSettings(width = 75.38, height = 360.0, scaleType = ScaleType.SCALE_TO_FIT)),
    LABEL_29MM_FIX_SEQUOIA(PaperSettings(width = 75.38, height = 360.0, scaleType = ScaleType.SCALE_TO_FIT)),
    LABEL_19MM_FIX(PaperSettings(width = 49.39, height = 360.0, scaleType = ScaleType.SCALE_TO_FIT)),
    LABEL_19MM_FIX_SEQUOIA(PaperSettings(width = 49.39, height = 360.0, scaleType = ScaleType.SCALE_TO_FIT)),
}

/**
 * Inches to points (1/72 inch): 8.5 gives 612.0.
 */
fun Double.to1by72Inches(): Double = this * 72
