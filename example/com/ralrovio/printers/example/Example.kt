// The README's short example: lists the printers, then prints a ticket and a label on them (here
// the stand-ins in stubs/) and says where the output landed.
package com.ralrovio.printers.example

import com.ralrovio.checkin.model.PrintInfoModel
import com.ralrovio.checkin.model.Printer
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.PrinterType
import com.ralrovio.printers.Printers
import java.io.File
import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
    // Prints one line a printer: its name, whether it is connected, and its PDF support.
    Printers.lookPrinters().forEach {
        println("${it.name}: ${if (it.connected) "connected" else "not connected"}, PDF ${it.pdfSupport}")
    }
    // balanceDue is the 129.00 repair plus 8% tax of 10.32, which gives 139.32.
    val checkIn = PrintInfoModel(
        id = "1001",
        date = "2026-12-12",
        customer = "Jane Sample",
        contact = "+1 555-555-5555",
        checkins = listOf("iPhone 13 - cracked screen"),
        store = "Ralrovio Repairs",
        repairs = listOf("Screen replacement" to 129.0),
        taxPercent = 8.0,
        url = "https://example.com/tickets/1001",
        balanceDue = 139.32,
    )
    val ticketPrinter = Printer("EPSON TM-T20II", PrinterType.TICKET, PrinterPaperSize.TICKETS_80MM, manufacturer = "EPSON")
    // The label printer gives no manufacturer, so Printer's empty default applies.
    val labelPrinter = Printer("DYMO LabelWriter 450", PrinterType.LABEL, PrinterPaperSize.LABEL_59MM)
    println("Ticket printed: ${Printers.printWithSettings(checkIn, ticketPrinter)}")
    println("Label printed: ${Printers.printWithSettings(checkIn, labelPrinter)}")
    // STUB_PRINTS_DIR picks the output folder. Without it the folder is target/prints, resolved
    // against the working directory.
    val output = File(System.getenv("STUB_PRINTS_DIR") ?: "target/prints").absoluteFile
    println("Output landed in $output: ESC/POS bytes in ${ticketPrinter.name}/, label pages in ${labelPrinter.name}/")
}
