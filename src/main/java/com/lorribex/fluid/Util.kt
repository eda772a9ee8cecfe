/*
 * Renders an exception's full printed stack trace into a String through a StringWriter.
 */
package com.lorribex.fluid

import java.io.PrintWriter
import java.io.StringWriter

object Util {
    fun getStackTraceFromException(exception: Exception): String {
        val writer = StringWriter()
        exception.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
