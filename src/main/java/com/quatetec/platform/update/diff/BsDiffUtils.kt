package com.quatetec.platform.update.diff

import io.sigpipe.jbsdiff.Patch
import java.io.File

/**
 * bspatch: writes [newPath] from [basePath] and the bsdiff patch at [patchPath].
 */
object BsDiffUtils {
    fun patch(basePath: String, patchPath: String, newPath: String, onFailure: (String?) -> Unit): Boolean = try {
        File(newPath).outputStream().use { out ->
            Patch.patch(File(basePath).readBytes(), File(patchPath).readBytes(), out)
        }
        true
    } catch (e: Exception) {
        onFailure(e.message ?: e.javaClass.simpleName)
        false
    }
}
