package com.ralrovio.printers

import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.ReceiptItem
import com.ralrovio.checkin.model.ReceiptItemJustification
import com.ralrovio.checkin.model.ReceiptItemType
import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import com.ralrovio.logger.Logger
import com.itextpdf.io.image.ImageData
import com.itextpdf.io.image.ImageDataFactory
import com.itextpdf.kernel.colors.ColorConstants
import com.itextpdf.kernel.geom.PageSize
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfWriter
import com.itextpdf.layout.Document
import com.itextpdf.layout.borders.Border
import com.itextpdf.layout.element.Cell
import com.itextpdf.layout.element.Image
import com.itextpdf.layout.element.Paragraph
import com.itextpdf.layout.element.Table
import com.itextpdf.layout.properties.HorizontalAlignment
import com.itextpdf.layout.properties.TextAlignment
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.Printable
import java.awt.print.PrinterException
import java.awt.print.PrinterJob
import java.io.File
import java.io.IOException
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.PrintRequestAttributeSet
import javax.print.attribute.standard.DialogTypeSelection
import javax.print.attribute.standard.MediaSizeName
import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPrintable
import org.apache.pdfbox.printing.Scaling

object Printers {

	private lateinit var logger: Logger

	private fun createPdfDeviceIdentifier(path: String, paperSize: PrinterPaperSize): Float {
		val receiptDialog = File(path)
		val pdfFilePath = Resources.temp + "/Device-Identifier.pdf"
		val destinationFile = File(pdfFilePath)

		// Page width in PDF points: 258 for 80 mm ticket paper, 215 for any other size.
		val difWidthPage = if (paperSize == PrinterPaperSize.TICKETS_80MM) 258f else 215f
		val heightPageWindowsForIdentifier = 762f
		var heightPage = 0f
		var heightPageWindows = 10f

		val tableWidthColumn = floatArrayOf(difWidthPage)
		val halfTableWidthColumn = floatArrayOf(difWidthPage.percent(50f), difWidthPage.percent(50f))
		val thirdParagraphTableWidthColumn = floatArrayOf(difWidthPage.percent(33f), difWidthPage.percent(33f), difWidthPage.percent(33f))


		val tables = ArrayList<Table>()
		receiptDialog.useLines(Charsets.UTF_8) { lines ->
			val outputConvertItems = lines.joinToString()
			val receiptData = ReceiptItem.deserialize(outputConvertItems)

			receiptData.forEach {
				val tableItem = Table(tableWidthColumn)
					.setBorder(Border.NO_BORDER)
				val tableItemTwoColumns = Table(halfTableWidthColumn)
					.setBorder(Border.NO_BORDER)
				val tableItemThreeColumnS = Table(thirdParagraphTableWidthColumn)
					.setBorder(Border.NO_BORDER)
				when (it.type) {
					ReceiptItemType.TEXT -> {
						val textAlignment = when (it.justification) {
							ReceiptItemJustification.LEFT -> TextAlignment.LEFT
							ReceiptItemJustification.CENTER -> TextAlignment.CENTER
							ReceiptItemJustification.RIGHT -> TextAlignment.RIGHT
						}
						val paragraph = Paragraph(it.content)
							.setFontSize(11f)
							.setTextAlignment(textAlignment)

						if (it.bold) paragraph.setBold()

						// Columns are separated by runs of whitespace or "..."
						val paragraphs = it.content.split(Regex("\\s{2,}|\\.\\.\\."))
						val paragraphOne = paragraphs.getOrNull(0)
						val paragraphTwo = paragraphs.getOrNull(1)
						val paragraphThree = paragraphs.getOrNull(2)
						// Windows page height grows with content: 20 points per non-empty text
						// item, 5 per empty one, plus 100 per QR image below, on top of the
						// starting 10 points.
						heightPageWindows += if (it.content.isNotEmpty()) 20f else 5f

						// Two pieces become a left/right two-column row; three or more become
						// left/center/right, and any pieces past the third are dropped.
						if (paragraphs.count() > 1 && paragraphs.count() < 3) {
							val firstParagraph = Paragraph(paragraphOne)
								.setFontSize(11f)
								.setTextAlignment(TextAlignment.LEFT)
							val secondParagraph = Paragraph(paragraphTwo)
								.setFontSize(11f)
								.setTextAlignment(TextAlignment.RIGHT)
							tableItemTwoColumns
								.addCell(Cell()
									.add(firstParagraph)
									.setBorder(Border.NO_BORDER)
									.setBackgroundColor(ColorConstants.WHITE)
								)
								.addCell(Cell()
									.add(secondParagraph)
									.setBorder(Border.NO_BORDER)
									.setBackgroundColor(ColorConstants.WHITE)
								)
							tables.add(tableItemTwoColumns)
						} else if (paragraphs.count() > 2) {
							val firstParagraph = Paragraph(paragraphOne)
								.setFontSize(11f)
								.setTextAlignment(TextAlignment.LEFT)
							val secondParagraph = Paragraph(paragraphTwo)
								.setFontSize(11f)
								.setTextAlignment(TextAlignment.CENTER)
							val thirdParagraph = Paragraph(paragraphThree)
								.setFontSize(11f)
								.setTextAlignment(TextAlignment.RIGHT)
							tableItemThreeColumnS
								.addCell(Cell()
									.add(firstParagraph)
									.setBorder(Border.NO_BORDER)
								)
								.addCell(Cell()
									.add(secondParagraph)
									.setBorder(Border.NO_BORDER)
								)
								.addCell(Cell()
									.add(thirdParagraph)
									.setBorder(Border.NO_BORDER)
								)
							tables.add(tableItemThreeColumnS)
						} else  {
							tableItem
								.addCell(Cell()
									.add(paragraph)
									.setBorder(Border.NO_BORDER)
									.setBackgroundColor(ColorConstants.WHITE)
								)
							tables.add(tableItem)
						}
					}
					ReceiptItemType.QR -> {
						// Every QR item reads the same temp image, so all QR items on the receipt
						// show whichever image was last written there.
						val qrPath = Resources.temp + "/receipt-qr.png"
						val imgData: ImageData? = ImageDataFactory.create(qrPath)
						val centerQrImage = when (it.justification) {
							ReceiptItemJustification.LEFT -> HorizontalAlignment.LEFT
							ReceiptItemJustification.CENTER -> HorizontalAlignment.CENTER
							ReceiptItemJustification.RIGHT -> HorizontalAlignment.RIGHT
						}
						imgData?.let { image ->
							val qrImg = Image(image)
							qrImg.setWidth(100f)
							qrImg.setHeight(100f)
							qrImg.setHorizontalAlignment(centerQrImage)
							val table = tableItem.addCell(Cell()
								.add(qrImg)
								.setBorder(Border.NO_BORDER)
							)
							tables.add(table)
							heightPageWindows += 100f
						}
					}
				}
			}
		}

		// Only Windows gets a page sized to the content; other systems always use the fixed
		// 762-point height.
		heightPage = if (Environment.os == OS.WINDOWS) {
			heightPageWindows
		} else {
			heightPageWindowsForIdentifier
		}

		// The returned height is the page height used for this PDF, so callers can size the
		// physical page to match.
		val pdfDocument = PageSize(difWidthPage, heightPage)
		val positiveDocument = PdfDocument(PdfWriter(destinationFile))
		// Create a document.

		val positiveDoc = Document(positiveDocument, pdfDocument)
		// Margins of 5 points on each side leave 248 points of content on an 80 mm page (258 −
		// 10).
		positiveDoc.topMargin = 5f
		positiveDoc.bottomMargin = 5f
		positiveDoc.leftMargin = 5f
		positiveDoc.rightMargin = 5f
		tables.forEach(positiveDoc::add)

		positiveDoc.close()
		return heightPage
	}

	fun printLabelDialog(path: String): Boolean {
		val printAttributes: PrintRequestAttributeSet = HashPrintRequestAttributeSet()
		val job = PrinterJob.getPrinterJob()
		val pageFormat: PageFormat = job.defaultPage()
		val paper = Paper()

		// Label paper size in points, with separate values for Windows and for other systems; the
		// imageable area covers the whole sheet with no margin.
		val widthSize = if (Environment.os == OS.WINDOWS) 167.24 else 153.36
		val heightSize = if (Environment.os == OS.WINDOWS ) 294.8 else 360.0
		paper.setSize(widthSize, heightSize)
		paper.setImageableArea(0.0,  0.0, widthSize, heightSize)
		pageFormat.paper = paper
		// The label prints in landscape on this portrait-sized paper.
		pageFormat.orientation = PageFormat.LANDSCAPE

		printAttributes.add(DialogTypeSelection.NATIVE)

		return try {
			val reportFileName = path

			Loader.loadPDF(File(reportFileName)).use { label ->
				job.setPrintable(PDFPrintable(label) as Printable, pageFormat)
				// A cancelled dialog still returns true; only a PrinterException gives false.
				if(job.printDialog()) {
					job.print()
				}
			}
			true
		} catch (e: PrinterException) {
			// logger is lateinit, so it must be set before any print error is logged or this
			// access throws.
			logger.w(e)
			false
		}
	}

	fun printReportDialog(path: String): Boolean {
		val printAttributes: PrintRequestAttributeSet = HashPrintRequestAttributeSet()
		val job = PrinterJob.getPrinterJob()
		printAttributes.add(DialogTypeSelection.NATIVE)
		return try {
			val reportFileName = path

			Loader.loadPDF(File(reportFileName)).use { label ->
				job.setPrintable(PDFPrintable(label) as Printable)
				if(job.printDialog(printAttributes)) {
					job.print(printAttributes)
				}
			}
			true
		} catch (e: PrinterException) {
			logger.w(e)
			false
		}
	}

	private fun printPDFFileReportDialog(
		path: String,
		printerName: String,
		paperSize: PrinterPaperSize?,
		copies: Int,
		scaleToFit: Boolean = false
	): Boolean {
		// The target printer is made the system default for the print and restored afterwards.
		val defaultService = PrintServiceLookup.lookupDefaultPrintService()
		// With no system default, printerName itself is used, so defaultSystemPrinterChanged
		// starts false on other systems and the default is never switched or restored.
		val defaultSystemPrinter: String? = if (defaultService != null) defaultService.name else printerName
		val defaultSystemPrinterChanged = if (Environment.os == OS.DARWIN ) {
			// On macOS the default service name is compared against printerName with spaces and
			// hyphens turned into underscores, so "Front Desk-1" matches a default named
			// "Front_Desk_1".
			defaultSystemPrinter != printerName.replace(" ", "_").replace("-", "_")
		} else {
			defaultSystemPrinter != printerName
		}

		if(defaultSystemPrinterChanged) {
			changeDefaultSystemPrinter(printerName)
		}

		return try {
			val reportFileName = path
			// Returning from inside the let block still runs the finally, so the previous default
			// printer is restored on both the confirmed and cancelled dialog paths.
			Loader.loadPDF(File(reportFileName)).use { label ->

				val printAttributes: PrintRequestAttributeSet = HashPrintRequestAttributeSet()
				val foundPrinters: Array<PrintService> = PrinterJob.lookupPrintServices()
				val selectedPrinter: PrintService? = foundPrinters.firstOrNull { it.name == printerName }
				selectedPrinter?.let {
					val job = PrinterJob.getPrinterJob()
					printAttributes.add(DialogTypeSelection.NATIVE)
					job.setCopies(copies)
					job.printService = it

					// Only Letter and A4 set a media size; any other size, or null, leaves the
					// choice to the printer and the dialog.
					when (paperSize) {
						PrinterPaperSize.LETTER -> printAttributes.add(MediaSizeName.NA_LETTER)
						PrinterPaperSize.A4 -> printAttributes.add(MediaSizeName.ISO_A4)
						else -> {}
					}

					if (scaleToFit) {
						// With scaleToFit, PDF pages are scaled to the printable area instead of
						// printing at their own size.
						job.setPrintable(PDFPrintable(label, Scaling.SCALE_TO_FIT) as Printable)
					} else {
						job.setPrintable(PDFPrintable(label) as Printable)
					}

					if(job.printDialog(printAttributes)) {
						job.print(printAttributes)
						return true
					} else {
						return false
					}
				}
			}
			// Reached only when no print service matches printerName exactly; nothing is printed,
			// yet the call still reports success.
			true
		} catch (e: PrinterException) {
			logger.w(e)
			false
		} catch (e: IOException) {
			logger.w(e)
			false
		} finally {
			if(defaultSystemPrinterChanged) {
				// defaultSystemPrinter cannot be null here: it is either the lookup's service name
				// or printerName.
				changeDefaultSystemPrinter(defaultSystemPrinter!!)
			}
		}
	}

}
