// Stand-in (stubs/) for iText's com.itextpdf.layout.properties alignment enums: only the members
// this project calls, each carrying the matching OpenPDF alignment.
package com.itextpdf.layout.properties

import com.lowagie.text.Element

enum class HorizontalAlignment(internal val openPdf: Int) {
    LEFT(Element.ALIGN_LEFT),
    CENTER(Element.ALIGN_CENTER),
    RIGHT(Element.ALIGN_RIGHT),
}

enum class TextAlignment(internal val openPdf: Int) {
    LEFT(Element.ALIGN_LEFT),
    CENTER(Element.ALIGN_CENTER),
    RIGHT(Element.ALIGN_RIGHT),
}
