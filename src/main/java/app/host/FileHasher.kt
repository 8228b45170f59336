/*
 * Streams a file through an 8 KiB direct buffer into MD5 and returns the lowercase hex digest, or
 * null if anything throws.
 */
package app.host

import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest

object FileHasher {
    private fun Byte.toHex() = "%02x".format(this)

    fun computeMd5(file: File): String? {
        try {
            val md5Digest = MessageDigest.getInstance("MD5")
            FileChannel.open(file.toPath()).use { channel ->
                val buffer = ByteBuffer.allocateDirect(8192)
                while (channel.read(buffer) != -1) {
                    // flip limits the update to the bytes just read, and clear readies the buffer
                    // for the next read.
                    buffer.flip()
                    md5Digest.update(buffer)
                    buffer.clear()
                }
            }
            return md5Digest.digest().joinToString("") { it.toHex() }
        } catch (exception: Exception) {
            return null
        }
    }
}
