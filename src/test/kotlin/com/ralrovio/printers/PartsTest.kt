/*
 * Checks the pieces the print jobs rest on. ObjectsParser and PlistParser turn command-output XML
 * into Lists and Maps. ReceiptItem serializes receipt lines, and Receipts writes them to files.
 * Each test feeds fixed input and compares the whole result, so a change of shape fails, for
 * example a List in place of a Map or an Int in place of a Long.
 */
package com.ralrovio.printers

import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.ReceiptItem
import com.ralrovio.checkin.model.ReceiptItemJustification
import com.ralrovio.checkin.model.ReceiptItemSize
import com.ralrovio.checkin.model.ReceiptItemType
import com.ralrovio.objects.ObjectsParser
import com.ralrovio.plist.PlistParser
import com.ralrovio.receipts.Receipts
import java.io.File
import java.util.Date
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.xml.sax.SAXException

/**
 * The parts the jobs rest on: the readers of the OS commands' output and the receipt files.
 */
class PartsTest {

    @Test
    fun objectsParserReadsPropertiesArraysAndPlainObjects() {
        // The "&amp;" checks entity decoding. HardwareID's Properties have no Name, so they become
        // a List. The second Object has no Property at all and gives its text.
        val xml = """<?xml version="1.0" encoding="utf-8"?>
            <Objects>
              <Object Type="CimInstance">
                <Property Name="FriendlyName" Type="System.String">Front &amp; Back</Property>
                <Property Name="HardwareID" Type="System.String[]">
                  <Property Type="System.String">one</Property>
                  <Property Type="System.String">two</Property>
                </Property>
              </Object>
              <Object Type="System.String">plain</Object>
            </Objects>"""
        assertEquals(listOf(mapOf("FriendlyName" to "Front & Back", "HardwareID" to listOf("one", "two")), "plain"), ObjectsParser.parse(xml))
        // "null" is not XML, so the DOM parser throws before any Object is read.
        assertThrows<SAXException> { ObjectsParser.parse("null") }
    }

    @Test
    fun plistParserReadsEveryValueTypeWithoutFetchingTheDtd() {
        // The DOCTYPE names a remote DTD, and parsing must succeed without loading it.
        val plist = """<?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0"><array><dict>
              <key>name</key><string>Front</string>
              <key>count</key><integer>2</integer>
              <key>ratio</key><real>0.5</real>
              <key>on</key><true/>
              <key>off</key><false/>
              <key>when</key><date>2026-01-15T09:30:00Z</date>
              <key>items</key><array><string>a</string></array>
              <key>bytes</key><data>AQID</data>
            </dict></array></plist>"""
        val dict = (PlistParser.parse(plist) as List<*>).single() as Map<*, *>
        // An integer compares only as the Long 2L, and the nested array as a List.
        assertEquals(
            mapOf("name" to "Front", "count" to 2L, "ratio" to 0.5, "on" to true, "off" to false, "when" to Date(1768469400000), "items" to listOf("a")),
            dict - "bytes",
        )
        // The bytes are checked apart from the Map, since a ByteArray equals only itself, not
        // another array with the same contents.
        assertArrayEquals(byteArrayOf(1, 2, 3), dict["bytes"] as ByteArray)
        // <set> matches no branch of PlistParser.value, which throws IllegalArgumentException.
        assertThrows<IllegalArgumentException> { PlistParser.parse("<plist><set/></plist>") }
    }

    @Test
    fun receiptItemsSurviveSerializingAndTheReadersJoiningLines() {
        // The content holds ";", "|", ",", "%" and a line break, which would break the record
        // format unless URL-encoded.
        val items = listOf(
            ReceiptItem("Total, tax; 10% | due...  5.00\nnext", true, ReceiptItemJustification.RIGHT, ReceiptItemSize.BIG, useAsText = true),
            ReceiptItem("https://repairs.test/7", false, ReceiptItemJustification.CENTER, ReceiptItemSize.SMALL, ReceiptItemType.QR),
        )
        val text = ReceiptItem.serialize(items)
        assertFalse(text.contains("\n"))
        // Joining lines with ", " copies what a reader of the file may do, and deserialize trims
        // spaces and commas around each record.
        assertEquals(items, ReceiptItem.deserialize(text.lineSequence().joinToString()))
    }

    @Test
    fun receiptRowsFillTheRollForEscPosAndLeaveThePdfToAlignThem() {
        // Receipts is an object whose PDF flag and paper size persist between calls, so each case
        // sets both before writing the receipt.
        fun balanceRow(pdfSupport: Boolean, paperSize: PrinterPaperSize): String {
            Receipts.setPdfSupport(pdfSupport)
            Receipts.setTicketPaperSize(paperSize)
            Receipts.createTradeInsReceipt(checkIn)
            return ReceiptItem.deserialize(File(Resources.temp, "TradeIns-Receipt-7.txt").readText()).last().content
        }
        // On 58 mm paper the line is 32 characters: 32 - 11 for "Balance due" - 5 for "60.00"
        // leaves 16 spaces.
        assertEquals("Balance due" + " ".repeat(16) + "60.00", balanceRow(false, PrinterPaperSize.TICKETS_58MM))
        assertEquals(48, balanceRow(false, PrinterPaperSize.TICKETS_80MM).length)
        // With PDF support the gap is a fixed two spaces on any paper.
        assertEquals("Balance due  60.00", balanceRow(true, PrinterPaperSize.TICKETS_80MM))
    }
}
