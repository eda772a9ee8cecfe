/*
 * Writes and reads zip archives with java.util.zip. createZip takes a map from source path to
 * entry name and streams each file into its entry in blocks. extractFileFromZip copies one named
 * entry out to a destination path, overwriting any file already there.
 */
package com.ixvaza.firehousescheduler.common

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

class FileCompressor {

    companion object {

        @Throws(IOException::class)
        fun createZip(destinationFile: String, sourceFiles: HashMap<String, String>) {
            val fileOutputStream = FileOutputStream(destinationFile)
            val zipOut = ZipOutputStream(BufferedOutputStream(fileOutputStream))

            for (sourceFileTuple in sourceFiles) {
                val sourceFilePath = sourceFileTuple.key
                val sourceFileEntryName = sourceFileTuple.value

                val fileToZip = File(sourceFilePath)
                // If two paths map to the same entry name, putNextEntry throws a duplicate-entry
                // ZipException.
                zipOut.putNextEntry(ZipEntry(sourceFileEntryName))
                fileToZip.forEachBlock(action = { buffer, bytesRead -> zipOut.write(buffer, 0, bytesRead) })
            }

            // Closing writes the archive's central directory and closes the file stream beneath
            // it.
            zipOut.close()
        }

        fun extractFileFromZip(zipFilePath: String, sourceFilename: String, destinationFilePath: String) {

            val zipFile = ZipFile(zipFilePath)

            val sourceFileEntry = zipFile.getEntry(sourceFilename)

            // A missing entry throws a plain Exception before the destination file is created.
            if (sourceFileEntry == null) {
                throw Exception("Input file not found")
            }

            zipFile.getInputStream(sourceFileEntry).use {

                val outputStream = FileOutputStream(destinationFilePath)

                it.copyTo(outputStream)

                outputStream.close()
            }
        }
    }
}
