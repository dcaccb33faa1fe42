/*
 * Holds a file's absolute path, name and byte length, taken from a File, and renders the length as
 * a readable size.
 */
package sh.sar.isodroid.data

import java.io.File

data class IsoFile(
    val path: String,
    val name: String,
    val size: Long
) {
    val formattedSize: String
        get() {
            val kb = size / 1024.0
            val mb = kb / 1024.0
            val gb = mb / 1024.0

            // The largest unit reaching 1 wins, in steps of 1024: 1536 bytes gives 1.50 KB.
            return when {
                gb >= 1 -> String.format("%.2f GB", gb)
                mb >= 1 -> String.format("%.2f MB", mb)
                kb >= 1 -> String.format("%.2f KB", kb)
                else -> "$size B"
            }
        }

    companion object {
        fun fromFile(file: File) = IsoFile(
            path = file.absolutePath,
            name = file.name,
            size = file.length()
        )
    }
}
