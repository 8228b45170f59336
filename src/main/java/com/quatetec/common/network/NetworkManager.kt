/*
 * Sends HTTP requests through two lazily built OkHttp clients and passes each outcome to
 * caller-supplied success and failure callbacks instead of returning or throwing. JSON posts and
 * downloads use the general client, which also carries the event listener. Uploads build a
 * multipart form from a file plus string fields and run on either client, depending on the entry
 * point. Every URL goes through resolveUrl, so callers may pass an API path or a full URL.
 * Failures found before enqueueing become a plain Throwable through reportFailure; later ones
 * arrive through the OkHttp callbacks.
 */
package com.quatetec.common.network

import android.net.Uri
import com.quatetec.common.log.AppLog
import com.quatetec.common.utils.ApiConfig
import com.quatetec.common.utils.AppContext
import com.quatetec.common.utils.NetworkUtils
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

object NetworkManager {
    // 常规请求与普通上传（超时 30 秒）
    private val requestClient: OkHttpClient by lazy { buildRequestClient() }

    // 大文件上传专用（超时更长）
    private val uploadClient: OkHttpClient by lazy { buildUploadClient() }

    // ==================== public API ====================

    fun postJson(
        path: String,
        body: String? = null,
        onSuccess: (ResponseBody) -> Unit,
        onFailure: (Throwable) -> Unit,
    ) {
        // Every failure goes to onFailure instead of being thrown. Early failures call it on the
        // caller's thread; network results arrive later on OkHttp's thread.
        try {
            // When offline, no request is built or enqueued and onFailure runs right away.
            if (!NetworkUtils.hasInternet(AppContext.context)) {
                reportFailure(path, "Network is unavailable", onFailure)
                return
            }
            // With a null body no method is set, so OkHttp sends a GET to the resolved URL; a
            // non-null body becomes a UTF-8 JSON POST.
            val builder = Request.Builder().url(resolveUrl(path))
            if (body != null) {
                builder.post(body.toRequestBody("application/json;charset=utf-8".toMediaType()))
            }
            val request = builder.build()
            requestClient.newCall(request).enqueue(
                RequestCallback(onFailure, path, onSuccess)
            )
        } catch (e: Throwable) {
            reportFailure(path, e.message ?: "request unknown error", onFailure)
        }
    }

    /**
     * Returns the enqueued Call, which the caller can cancel, or null when doUploadFile reported a
     * failure before enqueueing.
     */
    fun uploadFile(
        url: String,
        filePath: String,
        formData: Map<String, String>,
        onSuccess: (ResponseBody) -> Unit,
        onFailure: (Throwable) -> Unit,
    ) = doUploadFile(url, filePath, formData, onSuccess, onFailure, requestClient)

    /**
     * Uses the same upload path as uploadFile but runs on uploadClient, whose longer timeouts
     * allow slow transfers; calls on this client produce no NetworkEventListener events.
     */
    fun uploadLargeFile(
        requestUrl: String,
        filePath: String,
        bodyMap: Map<String, String>,
        onSuccess: (ResponseBody) -> Unit,
        onFailure: (Throwable) -> Unit,
    ) = doUploadFile(requestUrl, filePath, bodyMap, onSuccess, onFailure, uploadClient)

    /**
     * GET [url] (an API path or a full URL); the body reaches [onSuccess], any failure [onError].
     */
    fun downloadFile(
        url: String,
        onSuccess: (ResponseBody) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        try {
            // Unlike postJson, this method does no connectivity check, so an offline device
            // surfaces later as an IOException through RequestCallback.onFailure.
            val request = Request.Builder().url(resolveUrl(url)).build()
            requestClient.newCall(request).enqueue(RequestCallback(onError, url, onSuccess))
        } catch (e: Throwable) {
            reportFailure(url, e.message ?: "download unknown error", onError)
        }
    }

    // ==================== build client ====================


    private fun buildRequestClient(): OkHttpClient {
        val interceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
        val builder = OkHttpClient
            .Builder()
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(interceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(10, 5, TimeUnit.MINUTES))
            .eventListener(NetworkEventListener())
        return builder.build()
    }

    private fun buildUploadClient(): OkHttpClient {
        val interceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
        return OkHttpClient
            .Builder()
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(interceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .callTimeout(6, TimeUnit.MINUTES)
            .connectionPool(ConnectionPool(2, 5, TimeUnit.MINUTES))
            .build()
    }

    // ==================== upload core ====================

    private fun doUploadFile(
        requestUrl: String,
        filePath: String,
        bodyMap: Map<String, String>,
        successFunc: (ResponseBody) -> Unit,
        failureFunc: (Throwable) -> Unit,
        client: OkHttpClient,
    ): Call? = try {
        if (!NetworkUtils.hasInternet(AppContext.context)) {
            reportFailure(requestUrl, "Network is unavailable", failureFunc)
            null
        } else {
            val file = File(filePath)
            AppLog.instance.debug("NetWorkManager", "uploadFileWithForm-file:${file.path}")
            if (file.exists()) {
                AppLog.instance.debug("NetWorkManager", "uploadFileWithForm:$requestUrl")
                // The file goes first as part "file" under its own name; each bodyMap entry then
                // follows as a text field, so {"type" to "img"} adds the field type=img.
                val fileType = "binary/octet-stream".toMediaType()
                val requestBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                requestBodyBuilder.addFormDataPart("file", file.name, file.asRequestBody(fileType))
                for ((key, value) in bodyMap) {
                    requestBodyBuilder.addFormDataPart(key, value)
                }
                val requestBody = requestBodyBuilder.build()
                val request = Request.Builder().url(resolveUrl(requestUrl)).post(requestBody).build()
                // The body streams from disk only when OkHttp writes it, so the file must stay in
                // place until the upload finishes.
                val call = client.newCall(request)
                call.enqueue(UploadCallback(failureFunc, requestUrl, successFunc))
                call
            } else {
                reportFailure(requestUrl, "File not found", failureFunc)
                null
            }
        }
    } catch (e: Throwable) {
        reportFailure(requestUrl, e.message ?: "uploadFile unknown error", failureFunc)
        null
    }

    /**
     * 若 requestUrl 能解析出 host，直接使用；
     * 否则按相对路径拼接当前配置的 API Host。
     */
    private fun resolveUrl(url: String): String {
        // Computed before parsing so the catch branch can fall back to it. For example,
        // "/user/info" has no host and becomes the API host followed by "/user/info", while a URL
        // with a scheme and host is returned unchanged.
        val merged = ApiConfig.getApiHost(AppContext.context) + url
        return try {
            if (Uri.parse(url).host != null) url else merged
        } catch (e: Throwable) {
            merged
        }
    }

    private fun reportFailure(
        requestUrl: String,
        message: String,
        failureFunc: (Throwable) -> Unit,
    ) {
        // Callers receive only this message, with no status code or cause, and the callback runs
        // before the error is logged.
        val throwable = Throwable(message)
        failureFunc(throwable)
        AppLog.instance.errorWithThrowable("NetWorkManager#$requestUrl", throwable)
    }

    // ==================== inner callbacks ====================

    private class RequestCallback(
        private val failureFunc: (Throwable) -> Unit,
        private val requestUrl: String,
        private val successFunc: (ResponseBody) -> Unit,
    ) : Callback {
        /**
         * isSuccessful covers codes 200 to 299; any other code closes the response and reports a
         * generic message, so a 404 arrives as "isSuccessful is false".
         */
        override fun onResponse(call: Call, response: Response) {
            if (!response.isSuccessful) {
                response.close()
                reportFailure(requestUrl, "isSuccessful is false", failureFunc)
                return
            }
            val body = response.body
            if (body == null) {
                reportFailure(requestUrl, "response.body is null", failureFunc)
                return
            }
            // use closes the body as soon as successFunc returns, so the body must be read inside
            // successFunc. An exception thrown there is logged and passed to failureFunc, so both
            // callbacks can run for one response.
            body.use { bodyResponse ->
                try {
                    successFunc(bodyResponse)
                } catch (e: Throwable) {
                    AppLog.instance.errorWithThrowable("NetWorkManager#$requestUrl", e)
                    failureFunc(e)
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            failureFunc(e)
            AppLog.instance.errorWithThrowable("NetWorkManager#$requestUrl", e)
        }
    }

    /**
     * Handles upload responses the same way RequestCallback handles other requests; both run on
     * OkHttp's dispatcher threads, not on the caller's thread.
     */
    private class UploadCallback(
        private val failureFunc: (Throwable) -> Unit,
        private val requestUrl: String,
        private val successFunc: (ResponseBody) -> Unit,
    ) : Callback {
        override fun onResponse(call: Call, response: Response) {
            if (!response.isSuccessful) {
                response.close()
                reportFailure(requestUrl, "isSuccessful is false", failureFunc)
                return
            }
            val body = response.body
            if (body == null) {
                reportFailure(requestUrl, "response.body is null", failureFunc)
                return
            }
            body.use { bodyResponse ->
                try {
                    successFunc(bodyResponse)
                } catch (e: Throwable) {
                    AppLog.instance.errorWithThrowable("NetWorkManager#$requestUrl", e)
                    failureFunc(e)
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            failureFunc(e)
            AppLog.instance.errorWithThrowable("NetWorkManager#$requestUrl", e)
        }
    }
}
