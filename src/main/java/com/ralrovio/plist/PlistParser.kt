package com.ralrovio.plist

import java.io.StringReader
import java.time.Instant
import java.util.Base64
import java.util.Date
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Reads an XML property list, as system_profiler -xml prints it.
 */
object PlistParser {

    /**
     * Gives the value of the plist's top element: array as List, dict as Map, string, integer as
     * Long, real as Double, true and false, date as Date and data as ByteArray.
     */
    fun parse(text: String): Any? {
        val factory = DocumentBuilderFactory.newInstance()
        // The DOCTYPE names Apple's DTD: it is not fetched.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val root = factory.newDocumentBuilder().parse(InputSource(StringReader(text))).documentElement
        // <plist> holds its one value as the first child element; an empty plist gives null.
        return root.elements().firstOrNull()?.let { value(it) }
    }

    private fun value(element: Element): Any? = when (element.tagName) {
        "array" -> element.elements().map { value(it) }
        "dict" -> element.elements().chunked(2).associate { (key, value) -> key.textContent to value(value) }
        "string" -> element.textContent
        "integer" -> element.textContent.trim().toLong()
        "real" -> element.textContent.trim().toDouble()
        "true" -> true
        "false" -> false
        "date" -> Date.from(Instant.parse(element.textContent.trim()))
        "data" -> Base64.getMimeDecoder().decode(element.textContent.trim())
        else -> throw IllegalArgumentException("Unknown plist element <${element.tagName}>")
    }

    private fun Element.elements(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
}
