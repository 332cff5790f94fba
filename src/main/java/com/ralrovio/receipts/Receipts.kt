package com.ralrovio.receipts

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.DeviceIdentifierModel
import com.ralrovio.checkin.model.PrintInfoModel
import com.ralrovio.checkin.model.PrintTicketInfo
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.ReceiptItem
import com.ralrovio.checkin.model.ReceiptItemJustification
import com.ralrovio.checkin.model.ReceiptItemSize
import com.ralrovio.checkin.model.ReceiptItemType
import java.awt.image.BufferedImage
import java.io.File
import java.util.Locale
import javax.imageio.ImageIO

/**
 * Writes receipts into Resources.temp as ReceiptItem.serialize'd files, which Printers prints as
 * ESC/POS or turns into a PDF.
 */
object Receipts {
    /**
     * These settings apply to every later receipt until changed. By default, rows are padded for a
     * 58 mm roll.
     */
    private var pdfSupport = false
    private var ticketPaperSize = PrinterPaperSize.TICKETS_58MM

    /**
     * Characters a line at the base font size: 48 on an 80 mm roll, 32 on 58 mm.
     */
    private val lineWidth
        get() = if (ticketPaperSize == PrinterPaperSize.TICKETS_80MM) 48 else 32

    /**
     * With PDF support the PDF lays a row's two columns out itself, so its parts stand two spaces
     * apart; ESC/POS prints a row as it is, so the amount is padded to the end of the line.
     */
    fun setPdfSupport(pdfSupport: Boolean) {
        // Only row() reads this, when a receipt is built; files written earlier keep their layout.
        this.pdfSupport = pdfSupport
    }

    fun setTicketPaperSize(paperSize: PrinterPaperSize) {
        ticketPaperSize = paperSize
    }

    /**
     * Writes Repairs-Receipt-<uuid>.txt, with a QR code of the ticket's url when it has one.
     */
    fun createTicketReceipt(info: PrintTicketInfo) {
        val subtotal = info.repairs.sumOf { it.second }
        val tax = subtotal * info.taxPercent / 100
        // lines("Repairs", emptyList()) gives just the blank line and the heading; the repair rows
        // follow it.
        val items = header(info.store, "REPAIRS RECEIPT", info.uuid, info.date, info.customer, info.contact) +
            lines("Devices", info.checkins) +
            lines("Repairs", emptyList()) +
            info.repairs.map { (repair, price) -> row(repair, price) } +
            row("Subtotal", subtotal) +
            row("Tax (${amount(info.taxPercent)}%)", tax) +
            row("Total", subtotal + tax, bold = true) +
            row("Balance due", info.balanceDue, bold = true) +
            qr(info.url)
        // A second receipt with the same uuid overwrites the file.
        write("Repairs-Receipt-${info.uuid}.txt", items)
    }

    /**
     * Writes TradeIns-Receipt-<id>.txt: the devices traded in and the balance due.
     */
    fun createTradeInsReceipt(data: PrintInfoModel) {
        val items = header(data.store, "TRADE-INS RECEIPT", data.id, data.date, data.customer, data.contact) +
            lines("Trade-ins", data.checkins) +
            row("Balance due", data.balanceDue, bold = true)
        write("TradeIns-Receipt-${data.id}.txt", items)
    }

    /**
     * Writes Device-Identifier-<id>.txt: the device, its owner and the phone number, centred.
     */
    fun createDeviceIdentifierReceipt(model: DeviceIdentifierModel) {
        val items = listOf(model.device, model.customer, model.phone).map {
            ReceiptItem(it, bold = true, justification = ReceiptItemJustification.CENTER, size = ReceiptItemSize.NORMAL)
        }
        write("Device-Identifier-${model.id}.txt", items)
    }

    private fun header(store: String, title: String, id: String, date: String, customer: String, contact: String) = listOf(
        ReceiptItem(store, bold = true, justification = ReceiptItemJustification.CENTER, size = ReceiptItemSize.NORMAL, useAsText = true),
        ReceiptItem(title, bold = true, justification = ReceiptItemJustification.CENTER, size = ReceiptItemSize.SMALL),
        text("#$id"),
        text("Date: $date"),
        text("Customer: $customer"),
        text("Contact: $contact"),
    )

    /**
     * A blank line, a bold heading, then one line an entry, each printed as written.
     */
    private fun lines(heading: String, entries: List<String>) =
        listOf(text(""), text(heading, bold = true)) + entries.map { text(it).copy(useAsText = true) }

    private fun row(label: String, value: Double, bold: Boolean = false): ReceiptItem {
        val amount = amount(value)
        // The gap is at least two spaces. On 58 mm, "Balance due" (11) and "60.00" (5) get 32 - 11
        // - 5 = 16 spaces; a row longer than the line keeps two and runs past it.
        val gap = if (pdfSupport) 2 else maxOf(2, lineWidth - label.length - amount.length)
        return text(label + " ".repeat(gap) + amount, bold)
    }

    private fun text(content: String, bold: Boolean = false) =
        ReceiptItem(content, bold = bold, justification = ReceiptItemJustification.LEFT, size = ReceiptItemSize.SMALL)

    private fun amount(value: Double) = String.format(Locale.US, "%.2f", value)

    /**
     * Writes the url's QR code to receipt-qr.png, where the printers read it, and gives its item.
     */
    private fun qr(url: String?): List<ReceiptItem> {
        // A null or empty url gives no QR item and writes no image, so a receipt-qr.png from
        // before stays.
        if (url.isNullOrEmpty()) return emptyList()
        // The matrix comes out larger than 200 when the code needs more modules, so the image
        // takes its size from the matrix.
        val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 200, 200)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
            }
        }
        // The file name is fixed: each ticket with a url replaces the image, so it belongs to the
        // latest receipt only.
        ImageIO.write(image, "png", File(Resources.temp, "receipt-qr.png"))
        return listOf(
            ReceiptItem(url, bold = false, justification = ReceiptItemJustification.CENTER, size = ReceiptItemSize.SMALL, type = ReceiptItemType.QR),
        )
    }

    private fun write(name: String, items: List<ReceiptItem>) {
        File(Resources.temp, name).writeText(ReceiptItem.serialize(items))
    }
}
