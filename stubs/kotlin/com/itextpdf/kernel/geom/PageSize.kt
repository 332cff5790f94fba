// Stand-in (stubs/) for iText's com.itextpdf.kernel.geom.PageSize: only the members this project
// calls, with the page size handed on to OpenPDF when the document is written.
package com.itextpdf.kernel.geom

/** A page of [width] by [height] PDF points. */
class PageSize(internal val width: Float, internal val height: Float)
