/*
 * Holds one mutable, nullable File reference that callers can share and reassign.
 */
package app.files

import java.io.File

internal class FileHolder(var file: File? = null)
