package com.ralrovio.checkin.model

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * One line (or QR code) of a receipt.
 */
data class ReceiptItem(
    val content: String,
    val bold: Boolean,
    val justification: ReceiptItemJustification,
    val size: ReceiptItemSize,
    val type: ReceiptItemType = ReceiptItemType.TEXT,
    val useAsText: Boolean = false,
) {
    companion object {
        /**
         * One item a record, records separated by ";" and fields by "|", the content URL-encoded:
         * the text holds no line break, and readers may join a file's lines with ", ".
         */
        fun serialize(items: List<ReceiptItem>): String = items.joinToString(";") {
            // The fields go in the order deserialize reads by index. URLEncoder escapes ";", "|",
            // ",", spaces and line breaks, so no record holds a separator.
            listOf(it.type, it.justification, it.size, it.bold, it.useAsText, URLEncoder.encode(it.content, Charsets.UTF_8))
                .joinToString("|")
        }

        /**
         * Trimming spaces and commas undoes a reader's ", " joins. Empty records are dropped, so
         * "" reads as an empty list.
         */
        fun deserialize(text: String): List<ReceiptItem> = text.split(";")
            .map { it.trim(' ', ',') }
            .filter { it.isNotEmpty() }
            .map { record ->
                val fields = record.split("|")
                // A short record throws IndexOutOfBoundsException, and an unknown enum name throws
                // IllegalArgumentException. Any flag text but "true" (any case) reads as false.
                ReceiptItem(
                    content = URLDecoder.decode(fields[5], Charsets.UTF_8),
                    bold = fields[3].toBoolean(),
                    justification = ReceiptItemJustification.valueOf(fields[1]),
                    size = ReceiptItemSize.valueOf(fields[2]),
                    type = ReceiptItemType.valueOf(fields[0]),
                    useAsText = fields[4].toBoolean(),
                )
            }
    }
}

enum class ReceiptItemJustification {
    LEFT,
    CENTER,
    RIGHT,
}

enum class ReceiptItemSize {
    BIG,
    MEDIUM,
    NORMAL,
    SMALL,
}

enum class ReceiptItemType {
    TEXT,
    QR,
}
