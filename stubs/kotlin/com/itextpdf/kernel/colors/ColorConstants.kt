// Stand-in (stubs/) for iText's com.itextpdf.kernel.colors classes: only the members this project
// calls, with the colour handed on to OpenPDF when the document is written.
package com.itextpdf.kernel.colors

/** A colour, kept as the java.awt.Color that OpenPDF takes. */
open class Color internal constructor(internal val awt: java.awt.Color)

object ColorConstants {
    @JvmField
    val WHITE: Color = Color(java.awt.Color.WHITE)
}
