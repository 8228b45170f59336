/*
 * Adds the headers from ApiHeaders.buildHeaders to every request that passes through this OkHttp
 * interceptor, using the context from AppContext and signing the request body.
 */
package com.quatetec.common.network

import com.quatetec.common.utils.AppContext
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 请求头拦截器
 * 通过拦截器为每个请求统一补充请求头
 */
class HeaderInterceptor : Interceptor {

    /**
     * 拦截请求并动态补充构建的请求头部参数
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        val requestBuilder: Request.Builder = originalRequest.newBuilder()

        // 构建所有请求头
        val context = AppContext.context
        val headers = ApiHeaders.buildHeaders(context, originalRequest.body)

        // 将组装好的 Header 注入请求
        val keys = headers.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = headers.optString(key)
            // addHeader appends, so a header of the same name already on the request stays next to
            // the new one; header order follows the JSONObject key iterator.
            requestBuilder.addHeader(key, value)
        }

        return chain.proceed(requestBuilder.build())
    }
}
