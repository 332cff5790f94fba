// Stand-in (stubs/) for one printer of the print spooler: see StubPrintServiceLookup.
package stubs.printing

import java.awt.Color
import java.awt.image.BufferedImage
import java.awt.print.Pageable
import java.awt.print.Printable
import java.io.File
import java.io.InputStream
import javax.imageio.ImageIO
import javax.print.Doc
import javax.print.DocFlavor
import javax.print.DocPrintJob
import javax.print.PrintException
import javax.print.PrintService
import javax.print.ServiceUIFactory
import javax.print.attribute.Attribute
import javax.print.attribute.AttributeSet
import javax.print.attribute.HashPrintJobAttributeSet
import javax.print.attribute.HashPrintServiceAttributeSet
import javax.print.attribute.PrintJobAttributeSet
import javax.print.attribute.PrintRequestAttributeSet
import javax.print.attribute.PrintServiceAttribute
import javax.print.attribute.PrintServiceAttributeSet
import javax.print.attribute.standard.Copies
import javax.print.attribute.standard.CopiesSupported
import javax.print.attribute.standard.Media
import javax.print.attribute.standard.MediaSizeName
import javax.print.attribute.standard.OrientationRequested
import javax.print.attribute.standard.PageRanges
import javax.print.attribute.standard.PrinterIsAcceptingJobs
import javax.print.attribute.standard.PrinterName
import javax.print.event.PrintJobAttributeListener
import javax.print.event.PrintJobListener
import javax.print.event.PrintServiceAttributeListener

/**
 * Stands in for one spooler printer, named and marked online or not from the printers file:
 * instead of printing, each job is saved under printsDir in a folder named after the printer, with
 * Pageable jobs rendered to PNG pages once per copy and stream jobs kept as raw bytes.
 */
class StubPrintService(private val printerName: String, private val online: Boolean) : PrintService {
    private val flavors = arrayOf<DocFlavor>(
        DocFlavor.SERVICE_FORMATTED.PAGEABLE,
        DocFlavor.SERVICE_FORMATTED.PRINTABLE,
        DocFlavor.INPUT_STREAM.AUTOSENSE,
    )
    private val categories = arrayOf<Class<*>>(
        Copies::class.java, Media::class.java, OrientationRequested::class.java, PageRanges::class.java,
    )

    override fun getName(): String = printerName

    override fun createPrintJob(): DocPrintJob = Job()

    override fun getAttributes(): PrintServiceAttributeSet = HashPrintServiceAttributeSet().apply {
        add(PrinterName(printerName, null))
        add(if (online) PrinterIsAcceptingJobs.ACCEPTING_JOBS else PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS)
    }

    override fun <T : PrintServiceAttribute?> getAttribute(category: Class<T>): T? = category.cast(getAttributes().get(category as Class<*>))

    override fun getSupportedDocFlavors(): Array<DocFlavor> = flavors.clone()

    override fun isDocFlavorSupported(flavor: DocFlavor?): Boolean = flavor in flavors

    override fun getSupportedAttributeCategories(): Array<Class<*>> = categories.clone()

    override fun isAttributeCategorySupported(category: Class<out Attribute>?): Boolean = categories.any { it == category }

    override fun getDefaultAttributeValue(category: Class<out Attribute>?): Any? = when (category) {
        Copies::class.java -> Copies(1)
        Media::class.java -> MediaSizeName.ISO_A4
        OrientationRequested::class.java -> OrientationRequested.PORTRAIT
        PageRanges::class.java -> PageRanges(1, Int.MAX_VALUE)
        else -> null
    }

    override fun getSupportedAttributeValues(category: Class<out Attribute>?, flavor: DocFlavor?, attributes: AttributeSet?): Any? =
        when (category) {
            Copies::class.java -> CopiesSupported(1, 999)
            Media::class.java -> arrayOf(MediaSizeName.ISO_A4, MediaSizeName.NA_LETTER)
            OrientationRequested::class.java -> arrayOf(OrientationRequested.PORTRAIT, OrientationRequested.LANDSCAPE)
            PageRanges::class.java -> arrayOf(PageRanges(1, Int.MAX_VALUE))
            else -> null
        }

    override fun isAttributeValueSupported(attrval: Attribute?, flavor: DocFlavor?, attributes: AttributeSet?): Boolean =
        attrval != null && isAttributeCategorySupported(attrval.category)

    override fun getUnsupportedAttributes(flavor: DocFlavor?, attributes: AttributeSet?): AttributeSet? = null

    override fun getServiceUIFactory(): ServiceUIFactory? = null

    override fun addPrintServiceAttributeListener(listener: PrintServiceAttributeListener?) = Unit

    override fun removePrintServiceAttributeListener(listener: PrintServiceAttributeListener?) = Unit

    override fun equals(other: Any?): Boolean = other is StubPrintService && other.name == name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name

    /**
     * Prints into STUB_PRINTS_DIR/<printer>: job-N-page-M.png for each page of each copy of a 2D job, at 72
     * pixels an inch, and job-N.bin for a byte job (written as job-N.part until its stream ends).
     */
    private inner class Job : DocPrintJob {
        /** Pages written so far, over all copies. */
        private var printed = 0

        override fun getPrintService(): PrintService = this@StubPrintService

        override fun getAttributes(): PrintJobAttributeSet = HashPrintJobAttributeSet()

        /**
         * Listeners are dropped, so no job events are ever sent.
         */
        override fun addPrintJobListener(listener: PrintJobListener?) = Unit

        override fun removePrintJobListener(listener: PrintJobListener?) = Unit

        override fun addPrintJobAttributeListener(listener: PrintJobAttributeListener?, attributes: PrintJobAttributeSet?) = Unit

        override fun removePrintJobAttributeListener(listener: PrintJobAttributeListener?) = Unit

        override fun print(doc: Doc, attributes: PrintRequestAttributeSet?) {
            val part = reserve()
            // Copies is honoured only for Pageable, a stream job is stored once, and a Printable,
            // though listed as supported, throws.
            when (val data = doc.printData) {
                is Pageable -> repeat((attributes?.get(Copies::class.java) as? Copies)?.value ?: 1) { render(data, part.nameWithoutExtension) }
                    .also { part.delete() }
                is InputStream -> {
                    data.use { part.writeBytes(it.readBytes()) }
                    part.renameTo(File(part.parentFile, "${part.nameWithoutExtension}.bin"))
                }
                else -> throw PrintException("Unsupported document flavor ${doc.docFlavor}")
            }
        }

        private fun reserve(): File = synchronized(StubPrintService::class.java) {
            val folder = File(StubPrintServiceLookup.printsDir, printerName).apply { mkdirs() }
            val last = folder.list().orEmpty().mapNotNull { Regex("^job-(\\d+)").find(it)?.groupValues?.get(1)?.toInt() }.maxOrNull() ?: 0
            File(folder, "job-${last + 1}.part").apply { createNewFile() }
        }

        private fun render(pageable: Pageable, job: String) {
            var page = 0
            while (pageable.numberOfPages == Pageable.UNKNOWN_NUMBER_OF_PAGES || page < pageable.numberOfPages) {
                val format = pageable.getPageFormat(page)
                val image = BufferedImage(Math.ceil(format.width).toInt(), Math.ceil(format.height).toInt(), BufferedImage.TYPE_INT_RGB)
                val graphics = image.createGraphics()
                graphics.color = Color.WHITE
                graphics.fillRect(0, 0, image.width, image.height)
                graphics.color = Color.BLACK
                val result = pageable.getPrintable(page).print(graphics, format, page)
                graphics.dispose()
                if (result != Printable.PAGE_EXISTS) break
                page++
                ImageIO.write(image, "png", File(StubPrintServiceLookup.printsDir, "$printerName/$job-page-${++printed}.png"))
            }
        }
    }
}
