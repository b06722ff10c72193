/*
 * Extracts every entry of a zip file into a target directory, creating folders as needed. Each
 * entry's resolved path is checked against the target, and the first entry that would land outside
 * it stops the whole extraction with an IOException.
 */
package sfw

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

fun File.unzip(destDirectory: String) {
    val destDir = File(destDirectory)
    if (!destDir.exists()) {
        destDir.mkdirs()
    }
    // Entries extracted before a rejected one stay on disk.
    ZipFile(absolutePath).use { zip ->
        zip.entries().asSequence().forEach { entry ->
            zip.getInputStream(entry).use { input ->
                val filePath = destDirectory + File.separator + entry.name
                // Refuse entries whose names lead outside the target directory
                val destCanonical = destDir.canonicalPath
                val entryCanonical = File(filePath).canonicalPath
                // An entry that resolves to the target itself, such as "./", is allowed; "../x"
                // resolves outside and is rejected.
                if (entryCanonical != destCanonical && !entryCanonical.startsWith(destCanonical + File.separator)) {
                    throw IOException("Zip entry is outside of the target directory: ${entry.name}")
                }
                if (!entry.isDirectory) {
                    // An archive need not hold an entry for each folder, so the parents are made here
                    File(filePath).parentFile?.mkdirs()
                    // An existing file with the same name is overwritten.
                    BufferedOutputStream(FileOutputStream(filePath)).use { bos ->
                        val buffer = ByteArray(4096)
                        // Copies in 4 KiB chunks until read returns -1.
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) {
                                break
                            }
                            bos.write(buffer, 0, read)
                        }
                    }
                } else {
                    File(filePath).mkdirs()
                }
            }
        }
    }
}
