// Stand-in (stubs/) for iText's com.itextpdf.io.image classes: only the members this project
// calls, with the picture handed on to OpenPDF when the document is written.
package com.itextpdf.io.image

import java.io.File

/** The bytes of a picture file, read once; OpenPDF decodes them. */
class ImageData internal constructor(internal val bytes: ByteArray)

object ImageDataFactory {
    /**
     * Reads the picture at [path]. Returns null when the file does not exist (the callers guard
     * with a null check); a file OpenPDF cannot decode throws, as iText does.
     */
    fun create(path: String): ImageData? {
        val file = File(path)
        // Null for a missing file; iText throws.
        if (!file.isFile) return null
        val bytes = file.readBytes()
        com.lowagie.text.Image.getInstance(bytes) // fails early on an unreadable picture
        return ImageData(bytes)
    }
}
