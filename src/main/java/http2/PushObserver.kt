/*
 * Defines the callbacks that tell a receiver about each server-pushed HTTP/2 stream: the promised
 * request headers, the response headers, the data bytes and a reset. onRequest, onHeaders and
 * onData each return a Boolean saying whether the rest of that stream is wanted. DEFAULT is a
 * shared observer that returns true everywhere and drains any data it is given.
 */
package http2

import java.io.IOException
import okio.BufferedSource

/**
 * 服务器端推送的回调通知，允许应用程序对推送的各个阶段进行交互控制。
 */
interface PushObserver {
    /**
     * 描述被承诺的推送请求。表示服务器正在推流一个新的资源到流[streamId]上。
     * [requestHeaders]包含模拟HTTP / 2流头块和相关的伪头)即“：method”,”:path”。这些请求标头描述为服务器承诺的假想客户端请求。
     *
     * @return 如果处理程序不想再接收此“可推送”对应的流的元素，则为true。
     * 如果处理它意味着该流的所有元素都被完全忽略，则为false
     */
    fun onRequest(streamId:Int,requestHeaders:List<Header>):Boolean

    /**
     * 当流的[streamId]和[responseHeaders]时接收到头块。
     * 这些请求标头描述为服务器承诺的假想客户端请求响应。
     *
     * @return 如果处理程序不想再接收此“可推送”对应的流的元素，则为true。
     * 如果处理它意味着该流的所有元素都被完全忽略，则为false
     */
    fun onHeaders(streamId:Int,responseHeaders:List<Header>,last:Boolean):Boolean

    /**
     * 当接收到流[streamId]和[byteCount]的字节数时调用，
     * 实现应调用[BufferedSource.skip]或[BufferedSource.read]消费这些字节。
     *
     * @return 如果处理程序不想再接收此“可推送”对应的流的元素，则为true。
     * 如果处理它意味着该流的所有元素都被完全忽略，则为false
     */
    @Throws(IOException::class)
    fun onData(streamId:Int,source:BufferedSource,byteCount:Int,last:Boolean):Boolean

    /**
     * 当服务器重置流ID为[streamId]和[errorCode]原因时调用。
     */
    fun onReset(streamId: Int, errorCode: ErrorCode)

    companion object {
        // Exposed as a static field for Java callers; one instance can be shared because the
        // observer keeps no state.
        @JvmField val DEFAULT:PushObserver=NoOpPushObserver()//默认无操作预定对象

        /**
         * 对所有推送返回 true，数据直接跳过。
         */
        private class NoOpPushObserver : PushObserver {
            override fun onRequest(streamId: Int, requestHeaders: List<Header>): Boolean = true

            override fun onHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean = true

            override fun onReset(streamId: Int, errorCode: ErrorCode) {
            }

            @Throws(IOException::class)
            override fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean {
                // The bytes are skipped so the source moves past this frame's payload, even though
                // nothing reads them.
                source.skip(byteCount.toLong())
                return true
            }
        }
    }
}
