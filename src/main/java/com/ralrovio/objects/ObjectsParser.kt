package com.ralrovio.objects

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Reads the XML that PowerShell's ConvertTo-Xml prints: an <Objects> document.
 */
object ObjectsParser {

    /**
     * Gives a List with one value per <Object>: a Map of property name to value, or the object's
     * text when it has no properties. A property that holds unnamed properties (an array) gives a
     * List of their values.
     */
    fun parse(text: String): Any? {
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(InputSource(StringReader(text))).documentElement
        // The root's tag is not checked; only its direct <Object> children are read.
        return root.children("Object").map { value(it) }
    }

    private fun value(element: Element): Any? {
        val properties = element.children("Property")
        return when {
            properties.isEmpty() -> element.textContent
            // This gives a Map only when every property is named. One unnamed property turns the
            // whole level into a List and drops the names.
            properties.all { it.hasAttribute("Name") } -> properties.associate { it.getAttribute("Name") to value(it) }
            else -> properties.map { value(it) }
        }
    }

    /**
     * Direct children only, unlike getElementsByTagName, so nested properties stay out of their
     * parent's level.
     */
    private fun Element.children(tag: String): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }
}
