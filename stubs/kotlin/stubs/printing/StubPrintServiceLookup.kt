// Stand-in (stubs/) for the printers and the print spooler, which these machines don't have: a
// javax.print lookup, registered in META-INF/services, serving the printers listed in the stubs'
// printers file. A 2D job is rendered page by page to PNG files and a byte job (ESC/POS) kept as
// its raw bytes, in the output folder STUB_PRINTS_DIR, one folder a printer.
package stubs.printing

import java.io.File
import javax.print.DocFlavor
import javax.print.MultiDocPrintService
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.attribute.AttributeSet

class StubPrintServiceLookup : PrintServiceLookup() {

    override fun getPrintServices(flavor: DocFlavor?, attributes: AttributeSet?): Array<PrintService> =
        services().filter { service ->
            (flavor == null || service.isDocFlavorSupported(flavor)) &&
                attributes?.toArray().orEmpty().all { service.attributes.get(it.category) == it }
        }.toTypedArray()

    override fun getPrintServices(): Array<PrintService> = services().toTypedArray()

    override fun getMultiDocPrintServices(flavors: Array<out DocFlavor>?, attributes: AttributeSet?): Array<MultiDocPrintService> =
        emptyArray()

    /**
     * The printer that the stand-in default-printer commands (lpoptions -d, wmic ... setdefaultprinter)
     * last named, by its name or by its name with spaces and hyphens turned into underscores.
     */
    override fun getDefaultPrintService(): PrintService? {
        // Read from a file in the output folder, not the system's default printer; without that
        // file there is no default.
        val default = File(printsDir, "default-printer").takeIf { it.exists() }?.readText()?.trim() ?: return null
        return services().firstOrNull { it.name == default || it.name.replace(" ", "_").replace("-", "_") == default }
    }

    companion object {
        /** The printers file: the system property stub.printers.file, else STUB_PRINTERS_FILE. */
        private val printersFile
            get() = System.getProperty("stub.printers.file") ?: System.getenv("STUB_PRINTERS_FILE") ?: "stubs/printers.txt"

        val printsDir
            get() = File(System.getenv("STUB_PRINTS_DIR") ?: "target/prints")

        /** One service a line name|manufacturer|online|...; online is yes or no. */
        private fun services(): List<StubPrintService> = File(printersFile).readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map { line -> line.split("|").let { StubPrintService(it[0], it[2] == "yes") } }
    }
}
