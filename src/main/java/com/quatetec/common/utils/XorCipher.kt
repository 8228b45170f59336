/*
 * XORs every byte of the string's encoding with one fixed key byte and decodes the result into a
 * new string.
 */
package com.quatetec.common.utils

import android.text.TextUtils
import kotlin.experimental.xor

object XorCipher {

    fun xorTransform(encryptedStr: String): String {
        // Empty input returns an empty string without encoding.
        if (TextUtils.isEmpty(encryptedStr)) return ""

        val keyByte = 0x08.toByte()
        val bStr = encryptedStr.toByteArray()
        val len = bStr.size

        for (i in 0 until len) {
            bStr[i] = (bStr[i] xor keyByte)
        }
        return String(bStr)
    }
}
