/*
 * Lists the entries of one directory whose names match a glob.
 */
package app.files

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

open class PathListingKt : FileListingBase() {
    companion object {
        /**
         * The default glob "*" matches every entry; use closes the stream after collecting.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun listGlob(
            path: Path,
            glob: String = "*"
        ): List<Path> = Files
            .newDirectoryStream(path, glob)
            .use { it.toList() }
    }
}
