// Stand-in (stubs/) for iText's com.itextpdf.layout.borders.Border: only the members this project
// calls, handing the layout on to OpenPDF.
package com.itextpdf.layout.borders

abstract class Border {
    companion object {
        /** As in iText, "no border" is a null Border. */
        @JvmField
        val NO_BORDER: Border? = null
    }
}
