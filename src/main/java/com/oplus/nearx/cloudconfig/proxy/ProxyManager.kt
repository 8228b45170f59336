/*
 * Creates dynamic proxies for config service interfaces and resolves each service class to a pair
 * of config code and version. A call on a proxy goes through its invoke, which answers Object
 * methods itself; any other method gets a cached MethodHandler, called with the proxy's configId.
 * Config info comes first from registerService, then from the class's registered parser or the
 * default parser, and is cached in configInfos. Annotation parsers are kept in insertion order
 * without duplicates. clear empties handlers, annotation parsers and config parsers but keeps
 * configInfos.
 */
package com.oplus.nearx.cloudconfig.proxy

import com.oplus.nearx.cloudconfig.CloudConfigCtrl
import com.oplus.nearx.cloudconfig.Env
import com.oplus.nearx.cloudconfig.api.ConfigInfoProvider
import com.oplus.nearx.cloudconfig.api.ConfigParser
import com.oplus.nearx.cloudconfig.api.FileService
import com.oplus.nearx.cloudconfig.impl.FileServiceImpl
import com.oplus.nearx.cloudconfig.util.ClassUtil
import logging.Logger
import parser.AnnotationParser
import java.lang.annotation.Annotation
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

internal class ProxyManager constructor(private val cloudConfigCtrl: CloudConfigCtrl) : ConfigInfoProvider, com.oplus.nearx.cloudconfig.api.ConfigParser {
    /**
     * Filled by registerService or by the first getConfigInfo lookup; clear does not empty it, so
     * resolved pairs outlive a clear.
     */
    private val configInfos: ConcurrentHashMap<Class<*>, Pair<String, Int>> = ConcurrentHashMap()
    private val configParsers: ConcurrentHashMap<Class<*>, com.oplus.nearx.cloudconfig.api.ConfigParser> = ConcurrentHashMap()
    private val annotationParsers: CopyOnWriteArrayList<AnnotationParser> = CopyOnWriteArrayList()
    private val methodHandlers: ConcurrentHashMap<Method, MethodHandler<Any?>> = ConcurrentHashMap()
    /**
     * Built on first access and returned in place of a proxy for any service assignable to
     * FileService.
     */
    val fileService: FileServiceImpl by lazy { FileServiceImpl(cloudConfigCtrl, cloudConfigCtrl.logger) }

    /**
     * With a custom parser, a class whose config code is null or empty only produces a warning and
     * is still registered.
     */
    override fun registerConfigParsers(configParser: com.oplus.nearx.cloudconfig.api.ConfigParser?, apiEnv: Env, logger: Logger, vararg clazz: Class<*>) {
        if (configParser != null) {
            clazz.forEach {
                val id = configParser.getConfigInfo(it).first
                if (id.isNullOrEmpty()) {
                    ClassUtil.warn("custom configParser ${it.name} configCode must not be null or empty !!!", apiEnv, logger)
                }
            }
        }
        // A class that already has a parser keeps it, so the first registration wins; a null
        // configParser registers the default parser.
        clazz.filterNot {
            configParsers.containsKey(it)
        }.forEach {
            configParsers[it] = configParser ?: com.oplus.nearx.cloudconfig.api.ConfigParser.Companion.defaultParser()
        }
    }

    override fun getConfigInfo(service: Class<*>): Pair<String, Int> {
        // Once a pair is cached it wins over any parser registered later for the same class.
        val configInfo = if (configInfos.containsKey(service)) {
            configInfos[service]
        } else {
            (configParsers[service] ?: com.oplus.nearx.cloudconfig.api.ConfigParser.Companion.defaultParser())
                .getConfigInfo(service).also {
                    this.configInfos[service] = it
                }
        }
        return configInfo as Pair<String, Int>
    }

    fun clear() {
        this.methodHandlers.clear()
        this.annotationParsers.clear()
        this.configParsers.clear()
    }

    /**
     * Synchronized so that concurrent first calls for one Method create a single handler, which
     * every proxy then shares.
     */
    @Synchronized private fun loadMethodHandler(method: Method): MethodHandler<Any?> {

        var serviceMethod: MethodHandler<Any?>? = methodHandlers[method]

        if (serviceMethod == null) {

            serviceMethod = MethodHandler.create(this.cloudConfigCtrl, method)
            methodHandlers[method] = serviceMethod
        }
        return serviceMethod
    }

    fun <T> createServiceProxy(service: Class<T>, configId: String? = null, configVersion: Int = 1): T {

        ClassUtil.checkService(service)

        if (FileService::class.java.isAssignableFrom(service))
            return fileService as T

        return Proxy.newProxyInstance(service.classLoader, arrayOf<Class<*>>(service), object : InvocationHandler {
                private val emptyArgs = arrayOf<Any?>()

                override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? {

                    // methods declared by Object are answered by the handler itself
                    if (method.declaringClass == Any::class.java) {
                        // Invoking on the handler object makes equals, hashCode and toString
                        // describe the handler rather than go to a MethodHandler.
                        return method.invoke(this, *(args ?: emptyArgs))
                    }

                    val serviceMethod = loadMethodHandler(method)

                    // args is null for methods without parameters, so an empty array is passed
                    // instead.
                    return serviceMethod.call(configId, args ?: emptyArgs)
                }
            }) as T
    }

    fun <H> parseParameter(method: Method, parameterIndex: Int, type: Type, annotations: Array<Annotation>, annotation: Annotation)
            = annotationParsers.find { it.matches(annotation) }?.parse<H>(this.cloudConfigCtrl, method, parameterIndex, type, annotations, annotation)

    fun addAnnotationParser(annotationParser: AnnotationParser) {
        if (!this.annotationParsers.contains(annotationParser)) {
            this.annotationParsers.add(annotationParser)
        }
    }

    /**
     * First registration wins: registerService(A, "x", 1) followed by registerService(A, "y", 2)
     * keeps ("x", 1) and only logs. A pair cached earlier by getConfigInfo also blocks it.
     */
    fun registerService(service: Class<*>, configId: String, configVersion: Int = 0) {
        if (!this.configInfos.containsKey(service)) {
            val configInfo = configId to configVersion
            this.configInfos[service] = configInfo
            return
        }
        this.cloudConfigCtrl.logger.log("ProxyManager", "you have already registered $service, ${this.configInfos[service]}")
    }

}
