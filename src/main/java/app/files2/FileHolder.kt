package app.files2

import java.io.File

internal class FileHolder(var file: File? = null)
