/*
 * Prints each log line to standard error as level, tag and message; the d and w helpers fix the
 * level letter, and w also prints the throwable's stack trace after the line.
 */
package com.ralrovio.logger

/**
 * Writes tagged log lines to standard error.
 */
class Logger(val tag: String) {
    fun log(level: Char, message: String?, t: Throwable? = null) {
        System.err.println("$level/$tag: ${message ?: t?.toString().orEmpty()}")
        t?.printStackTrace()
    }
}

fun Logger.d(message: String) = log('D', message)

fun Logger.d(message: () -> String) = log('D', message())

fun Logger.w(t: Throwable, message: () -> String? = { null }) = log('W', message(), t)
