/*
 * encrypt and decrypt share cipher, which builds AES-GCM with a 128-bit tag from the raw UTF-8
 * bytes of "key"; any failure becomes a rejection carrying the exception message. signHeaders
 * wraps "body" as a JSON request body for ApiHeaders.
 */
package com.quatetec.platform.rn.jsi

import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import com.quatetec.common.network.ApiHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The NetWork calls: AES-GCM encrypt/decrypt of a text with the caller's key (16, 24 or 32 bytes;
 * the result is Base64 of the 12-byte IV followed by the sealed text), and the signed API headers
 * for a request body.
 */
class CryptoJsi(private val activity: AppCompatActivity) {
    private fun cipher(request: JsiRequest, mode: Int, iv: ByteArray): Cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
        // The key string's bytes are used as is: 16 ASCII characters give AES-128, 20 fail at
        // init.
        init(mode, SecretKeySpec(request.params.optString("key").toByteArray(), "AES"), GCMParameterSpec(128, iv))
    }

    fun encrypt(request: JsiRequest) {
        runCatching {
            // A fresh random IV per call, so the same text encrypts differently each time.
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val sealed = cipher(request, Cipher.ENCRYPT_MODE, iv).doFinal(request.params.getString("data").toByteArray())
            request.resolve(JSONObject().put("data", Base64.encodeToString(iv + sealed, Base64.NO_WRAP)))
        }.onFailure { request.reject("encrypt failed: ${it.message}") }
    }

    fun decrypt(request: JsiRequest) {
        runCatching {
            val bytes = Base64.decode(request.params.getString("data"), Base64.NO_WRAP)
            // The first 12 decoded bytes are the IV, the rest text plus tag, e.g. 40 bytes carry
            // 12 bytes of text and the 16-byte tag.
            val plain = cipher(request, Cipher.DECRYPT_MODE, bytes.copyOf(12)).doFinal(bytes, 12, bytes.size - 12)
            request.resolve(JSONObject().put("data", String(plain)))
        }.onFailure { request.reject("decrypt failed: ${it.message}") }
    }

    fun signHeaders(request: JsiRequest) {
        val body = request.params.optString("body").toRequestBody("application/json; charset=utf-8".toMediaType())
        request.resolve(ApiHeaders.buildHeaders(activity, body))
    }
}
