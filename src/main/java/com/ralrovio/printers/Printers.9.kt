package com.ralrovio.printers

import com.ralrovio.logger.Logger
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.toList
import mobiletest.commandrunner.CommandRunner

object Printers {

	private val logger = Logger(tag = "Printers")

	private fun extractPrinterManufacturerCups(printerName: String): String {
		// Every character outside A-Z, a-z and 0-9 becomes an underscore, so "HP LaserJet-1" looks
		// for HP_LaserJet_1.ppd.
		val printerNameUnderscore = printerName.replace("[^A-Za-z0-9]".toRegex(), "_")
		val cupsBaseDir = "/private/etc/cups/ppd"
		val cupsFile = File("$cupsBaseDir/$printerNameUnderscore.ppd")
		return if (cupsFile.exists()) {
			// Only the first line containing "Manufacturer" is used, and its value is the text
			// between the first pair of double quotes; a missing line or an unreadable quote pair
			// yields an empty string.
			cupsFile.useLines { lines -> lines.find { "Manufacturer" in it }?.substringAfter("\"")?.substringBefore("\"") }
				?: ""
		} else {
			""
		}
	}

	private fun extractPrinterIconCups(printerName: String): String {
		val printerNameUnderscore = printerName.replace("[^A-Za-z0-9]".toRegex(), "_")
		val cupsBaseDir = "/private/etc/cups/ppd"
		val cupsFile = File("$cupsBaseDir/$printerNameUnderscore.ppd")
		return if (cupsFile.exists()) {
			val appPrinterIconPathLine = cupsFile.useLines { lines ->
				lines.find { "APPrinterIconPath" in it }
			}
			appPrinterIconPathLine?.substringAfter("\"")?.substringBefore("\"") ?: ""
		} else {
			""
		}
	}

	private fun extractPrinterIconBehavior(printerName: String): String {
		val deviceMetaDataPath = "C:\\ProgramData\\Microsoft\\Windows\\DeviceMetadataCache\\dmrccache"
		val language = Locale.getDefault().toString().replace("_", "-")
		val printersAndIcons = mutableMapOf<String, String>()

		// Only the folder for the current locale is searched, with "_" turned into "-", so en_US
		// reads the en-US cache.
		File("$deviceMetaDataPath\\$language").also { printer ->
			if (printer.exists() && printer.isDirectory) {
				printer.list()?.forEach { guid ->
					var printerNameFromDeviceInfo: String? = null
					var iconName: String? = null
					var fullIconPath: String

					val behaviorBasePath =
						"$deviceMetaDataPath\\$language\\$guid\\DeviceStage\\device" // Caminho base para os dispositivos
					val behavior = File("$behaviorBasePath\\Behavior.xml")
					val deviceInfoPath = "$deviceMetaDataPath\\$language\\$guid\\DeviceInformation"
					val deviceInfo = File("$deviceInfoPath\\DeviceInfo.xml")

					// Reading the DeviceInfo.xml file to get the printer's name
					if (deviceInfo.exists()) {
						printerNameFromDeviceInfo = deviceInfo.useLines { lines ->
							lines.find { "ModelName" in it }?.substringAfter(">")?.substringBefore("<")
						}
					}

					// Reading the Behavior.xml file to get the icon location.
					if (behavior.exists()) {
						iconName = behavior.useLines { lines ->
							lines.find { "modelInfo" in it }?.substringAfter("\"")?.substringBefore("\"")
						}
					}

					fullIconPath = if (!iconName.isNullOrEmpty()) "$behaviorBasePath\\$iconName" else ""

					// Adds the printer name and find the path of the icon.
					if (!printerNameFromDeviceInfo.isNullOrEmpty()) {
						// The match runs both ways, so "HP LaserJet" also matches a queue named
						// "HP LaserJet (Office)"; when several folders match, the last one read
						// wins.
						if (printerName.contains(printerNameFromDeviceInfo) || printerNameFromDeviceInfo.contains(
								printerName
							)
						) {
							printersAndIcons[printerName] = fullIconPath
						}
					}
				}
			}
		}

		return printersAndIcons[printerName] ?: ""
	}


	private fun isValidMacPrinter(item: Any?): Boolean {
		val itemInfo = item as? Map<*, *>
		val itemName = itemInfo?.get("_name") as? String
		val itemFaxSupport = itemInfo?.get("Fax Support") as? String
		// A missing name or fax field counts as true, so a non-map item returns true.
		val hasFaxName = itemName?.contains("Fax", ignoreCase = true) ?: true
		val hasFaxCapability = itemFaxSupport?.contains("yes", ignoreCase = true) ?: true
		return hasFaxName.and(hasFaxCapability)
	}

	private fun isValidWindowsPrinter(item: Any?): Boolean {
		val excludedPrinters = listOf(
			"Root Print Queue",
		)
		val itemInfo = item as? Map<*, *>
		val itemName = itemInfo?.get("FriendlyName") as? String
		// Returns true only for excluded names, the opposite of what the function name suggests to
		// callers.
		return excludedPrinters.contains(itemName)
	}

	private suspend fun printerLocationFromWmic(printerName: String): String? {
		return try {
			val printerLocationQueryCommand = """wmic printer where "name='$printerName'" get location"""
			val lines = CommandRunner.run(printerLocationQueryCommand).toList()
			val lineWithLocation = lines.firstOrNull { it.contains("http", ignoreCase = true) }
			val regex = lineWithLocation?.substringAfter("http://")?.substringBeforeLast(":")

			logger.d("Printer Location: $regex")
			regex
		} catch (t: Throwable) {
			logger.w(t)
			null
		}
	}
}
