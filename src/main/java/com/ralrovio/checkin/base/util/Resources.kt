package com.ralrovio.checkin.base.util

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import org.jetbrains.skia.Image

/**
 * Every read of temp calls mkdirs again, so the folder comes back if it is deleted while the app
 * runs.
 */
object Resources {
    /**
     * The app's temp folder, made when missing.
     */
    val temp: String
        get() = File(System.getProperty("java.io.tmpdir"), "ralrovio-checkin").apply { mkdirs() }.path
}

/**
 * The picture file at path as a Compose ImageBitmap.
 */
fun loadImageBitmap(path: String): ImageBitmap = Image.makeFromEncoded(File(path).readBytes()).toComposeImageBitmap()
