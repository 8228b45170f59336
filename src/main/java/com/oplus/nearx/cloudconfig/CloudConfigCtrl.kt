/*
 * Builds, caches and runs one cloud-config controller per device key and product id, and routes
 * both the proxy-based read API and the network update checks through it. Builder.build either
 * returns the live cached instance, after a conflict check, or creates one, registers its services
 * and calls init. init works on the Scheduler: it loads the local configs, then marks the instance
 * initialized and starts the first network update. Later updates go through innerForceUpdate,
 * which records the time of the last success; the 90 s and 120 s windows are measured from that
 * time. Data providers are cached per config id and receive trace state changes.
 */
package com.oplus.nearx.cloudconfig

import android.content.Context
import annotation.AnnotationParser
import com.oplus.common.LogLevel
import com.oplus.nearx.cloudconfig.api.AreaCode
import com.oplus.nearx.cloudconfig.api.OPlusStatisticHandler
import com.oplus.nearx.cloudconfig.api.CallAdapter
import com.oplus.nearx.cloudconfig.api.Converter
import com.oplus.nearx.cloudconfig.api.DataProvider
import com.oplus.nearx.cloudconfig.api.ExceptionHandler
import com.oplus.nearx.cloudconfig.api.ConfigUpdater
import com.oplus.nearx.cloudconfig.api.CloudConfigApi
import com.oplus.nearx.cloudconfig.api.FileService2
import com.oplus.nearx.cloudconfig.api.ConfigSource
import com.oplus.nearx.cloudconfig.api.StatisticHandler
import com.oplus.nearx.cloudconfig.api.AreaHost
import com.oplus.nearx.cloudconfig.api.ConfigParser
import com.oplus.nearx.cloudconfig.api.DefaultStatisticHandler
import com.oplus.nearx.cloudconfig.bean.ConfigRequest
import com.oplus.nearx.cloudconfig.bean.ConfigTrace
import com.oplus.nearx.cloudconfig.bean.ConfigInfo
import com.oplus.nearx.cloudconfig.bean.ConfigStates
import com.oplus.nearx.cloudconfig.datasource.DataSourceManager
import com.oplus.nearx.cloudconfig.datasource.DirConfig
import com.oplus.nearx.cloudconfig.device.DeviceInfo
import com.oplus.nearx.cloudconfig.device.DeviceParams
import com.oplus.nearx.cloudconfig.device.CloudKey
import com.oplus.nearx.cloudconfig.device.toDeviceInfo
import com.oplus.nearx.cloudconfig.impl.EntityDBProvider
import com.oplus.nearx.cloudconfig.impl.FileServiceImpl
import com.oplus.nearx.cloudconfig.impl.HostUrlAreaHost
import com.oplus.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.cloudconfig.proxy.ProxyManager
import com.oplus.nearx.cloudconfig.proxy.ParameterBinding
import com.oplus.nearx.cloudconfig.retry.DefaultRetryPolicy
import com.oplus.nearx.cloudconfig.retry.RetryPolicy
import com.oplus.nearx.cloudconfig.util.ClassUtil
import com.oplus.nearx.cloudconfig.util.LogUtil
import com.oplus.nearx.cloudconfig.host.DefaultAreaHost
import com.oplus.nearx.cloudconfig.impl.AdapterFactories
import com.oplus.nearx.cloudconfig.impl.ConverterFactories
import com.oplus.nearx.cloudconfig.impl.DataProviderMarker
import com.oplus.nearx.cloudconfig.impl.EntityProviderMarker
import com.oplus.nearx.cloudconfig.receiver.NetStateReceiver
import com.oplus.nearx.net.ICloudHttpClient
import com.oplus.nearx.net.NetworkCallback
import exception.ExceptionManagerProxy
import exception.TrackExceptionMangerProxy
import logging.Logger
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Type
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor is private, so instances come only from Builder.build. The fireUntilFetched
 * argument receives the builder's useDefault flag and listenNetState receives productWatch.
 */
class CloudConfigCtrl private constructor(
    val context: Context,
    private val env: Env,
    val logger: Logger,
    cloudType: Int,
    private val dataProviderFactory: DataProvider.Factory<*>,
    /** Configured factory for Entity conversions. */
    private val entityConverterFactory: Converter.EntityFactory,
    /** Configured factories for call adapter types. */
    private val callAdapterFactories: CopyOnWriteArrayList<CallAdapter.Factory>,
    private val configSources: MutableList<ConfigSource>,
    private val configClasses: List<Class<*>>,
    private val productId: String,
    dir: String,
    private val deviceInfo: DeviceInfo,
    private val fireUntilFetched: Boolean = false,
    private val listenNetState: Boolean = false) : CloudConfigApi, ConfigUpdater {

    /** Configured factories for entity types. */
    private val converterFactories: List<Converter.Factory> = listOf(ConverterFactories.converterFactory())
    /**
     * Receives this while the object is still being constructed, so ProxyManager must not call
     * back into fields declared below it during its own construction.
     */
    private val proxyManager: ProxyManager = ProxyManager(this)
    /**
     * Maps a service interface class to one registered instance; the getRegisteredService lookups
     * for the statistics, exception, network, retry and area-host services all read from here.
     */
    private val serviceRegistry = ServiceRegistry()

    /**
     * Keyed by config id (moduleId). newEntityProvider replaces the entry, and destroy clears it.
     */
    private val dataProviders = ConcurrentHashMap<String, DataProvider<*>>()
    /**
     * Declared before dataSourceManager on purpose: Kotlin initializes properties in declaration
     * order, and dataSourceManager receives dirConfig during its own creation.
     */
    private val dirConfig: DirConfig = DirConfig(context, env, productId, dir, deviceInfo.toString(), logger, listenNetState)
    private val dataSourceManager: DataSourceManager = DataSourceManager.create(this, productId, cloudType, dirConfig, deviceInfo)
    /**
     * Set to true by the initConfigs callback in init, either before or after the first network
     * update depending on fireUntilFetched. Until then checkConfigUpdate does nothing, and
     * newEntityProvider skips its update check.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Epoch milliseconds of the last successful innerForceUpdate. At 0 the gap to the current time
     * is huge, so the first check in either window always passes.
     */
    private var lastUpdateTime: Long = 0

    fun setAnnotationParser(annotationParser: AnnotationParser) {
        proxyManager.registerAnnotationParser(annotationParser)
    }

    val deviceId: String
        get() = deviceInfo.deviceId()

    val deviceInfoMap: Map<String, String>
        get() = deviceInfo.paramsMap()

    fun getConfigInfo(configCode: String): ConfigInfo {
        return ConfigInfo.create(this, configCode)
    }

    fun getConfigInfoMap(): Map<String, String> {
        return dataSourceManager.deviceInfo().configInfoMap()
    }

    override fun paramsMap(): Map<String, String> {
        return dataSourceManager.deviceInfo().paramsMap()
    }

    val isFireUntilFetched: Boolean
        get() = fireUntilFetched

    override val isDebug: Boolean
        get() = env.isDebug()

    /**
     * Synchronized with forceUpdate so that two pushes cannot run overlapping update checks.
     * Example: the local product version is 5; a push of 6 arriving 100 s after the last success
     * triggers an update, while a push of 5, or of 6 only 30 s after it, returns silently.
     */
    @Synchronized
    override fun notifyUpdate(version: Int) {
        logInfo("notify Update :productId $productId, new version $version")
        if (!isNetworkAvailable || !checkGatewayAllowed()) {
            return
        }
        if (version > dirConfig.productVersion()) {
            innerForceUpdate()
        }
    }

    fun <T> entityConverter(type: Type, annotations: Array<Annotation>): Converter<ConfigRequest, T>? {
        return entityConverterFactory.create(type, annotations, this)
    }

    override fun recordEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        // Does nothing when no StatisticHandler is registered. Builder.build always registers one,
        // so this only happens on instances set up some other way.
        this.getRegisteredService(StatisticHandler::class.java)?.recordCustomEvent(context, 20246,
                categoryId, eventId, map
        )
    }

    /**
     * Returns the cached provider unless createDB is true, and onConfigChecked passes true to
     * force a rebuild. The trace's config type is filled in only when it is still 0, so a type the
     * trace already knows is never overwritten. The update check runs only after init has marked
     * the instance initialized.
     */
    fun newEntityProvider(moduleId: String, type: Int, createDB: Boolean = false): DataProvider<*>? {
        if (!createDB && dataProviders.containsKey(moduleId)) {
            return dataProviders[moduleId]
        }
        val configTrace = getConfigTrace(moduleId)
        if (configTrace.configType() == 0) {
            configTrace.setConfigType(type)
        }
        if (initialized.get()
                && configTrace.shouldCheckUpdate()) {
            checkConfigUpdate(moduleId)
        }
        val dataProvider = dataProviderFactory.create(context, configTrace)
        // The listener forwards only the loaded and updated states, so other trace state changes
        // never reach the provider. It captures this particular provider, and a later rebuild
        // installs a new listener for the new one.
        configTrace.setStateListener { _ ->
            if (!ConfigStates.isLoaded(configTrace.state()) && !ConfigStates.isUpdated(configTrace.state())) {
                return@setStateListener
            }
            dataProvider.onConfigUpdated(configTrace.configId(), configTrace.configVersion(), configTrace.configPath())
        }
        // Registering with the file service comes before the cache write, so the file service
        // knows of a provider by the time other callers can read it from dataProviders.
        proxyManager.fileService().registerProvider(dataProvider)
        dataProviders[moduleId] = dataProvider
        return dataProvider
    }

    @Synchronized
    override fun forceUpdate(version: Int) {
        // The version is stored first so that the update which follows sees it. updateConfigsNow
        // still needs the network and the 120 s window, so the call can return after only storing
        // the version.
        dataSourceManager.updateVersion(version)
        updateConfigsNow()
    }

    override fun onConfigChecked(configType: Int, configId: String, checkVersion: Int) {
        logInfo("onConfigChecked: NetWork configType:" + configType + ", "
                + "configId:" + configId + ", "
                + "version:" + checkVersion, "ConfigState")
        // A provider is rebuilt when the cached one is not of the kind the network reports, and
        // also when none is cached, because null fails every `is` check. Example: configType 2
        // with an EntityDBProvider cached for configId creates a new provider of type 2.
        when (configType) {
            3 -> if (dataProviders[configId] !is EntityProviderMarker) {
                newEntityProvider(configId, 3, true)
            }
            2 -> if (dataProviders[configId] !is DataProviderMarker) {
                newEntityProvider(configId, 2, true)
            }
            1 -> if (dataProviders[configId] !is EntityDBProvider) {
                newEntityProvider(configId, 1, true)
            }
            else -> logInfo("NewWork excation configType：$configType,configId:$configId,version:$checkVersion",
                    "ConfigCheck")
        }
    }

    override fun getProductInfo(): Pair<String, Int> {
        // The version comes from dirConfig, the same value notifyUpdate compares pushed versions
        // against.
        return Pair(this.productId, dirConfig.productVersion())
    }

    @Deprecated(message = " use create(FileService::class.java)",
            replaceWith = ReplaceWith(" use create(FileService::class.java), this method will be remove on 2.4.0"))
    override val fileServiceImpl: FileServiceImpl
        get() = proxyManager.fileService()

    override fun logException(msg: String, throwable: Throwable) {
        this.getRegisteredService(ExceptionHandler::class.java)?.onUnexpectedException(msg, throwable)
    }

    fun <H> parseParameter(method: Method, pos: Int, type: Type, annotations: Array<Annotation>, annotation: Annotation): ParameterBinding<H>? {
        return proxyManager.parseParameter(method, pos, type, annotations, annotation)
    }

    override fun <T> registerService(clazz: Class<T>, value: T) {
        serviceRegistry.registerService(clazz, value)
    }

    fun registerConfigParsers(configParser: ConfigParser? = null, vararg clazz: Class<*>) {
        // A null parser or the default parser is skipped, so only custom parsers reach the proxy
        // manager.
        if (configParser == null || configParser == ConfigParser.defaultParser()) {
            return
        }
        this.proxyManager.registerConfigParser(configParser, this.env, this.logger, *clazz)
    }

    @Deprecated(" use registerConfigParser", replaceWith = ReplaceWith(" use registerConfigParser"))
    fun registerConfigParser(configParser: ConfigParser? = null, vararg clazz: Class<*>) {
        registerConfigParsers(configParser, *clazz)
    }

    override fun <T> getRegisteredService(clazz: Class<T>): T? {
        return serviceRegistry.getService(clazz)
    }

    /**
     * Create an implementation of the API defined by the `service` interface.
     */
    override fun <T> create(service: Class<T>): T {
        // Unchecked cast. The proxy manager is expected to return an object implementing service.
        return proxyManager.newProxy(service) as T
    }

    /**
     * With an empty configId a warning is logged and a proxy is still returned, but no config is
     * registered for it.
     */
    fun <T> create(service: Class<T>, configId: String, configType: Int = 0): T {
        if (configId.isNotEmpty()) {
            proxyManager.registerConfig(service, configId, configType)
        } else {
            logger.w("Create", "create方法中配置项config_code 参数没有设置，请检查设置...")
        }
        return proxyManager.newProxy(service, configId, configType)
    }

    /**
     * A factory already in the list is ignored. An index at or past the end appends, and a
     * negative index is clamped to 0. Example: with two factories, index 5 appends as third and
     * index -3 inserts at the front. Earlier positions win in getCallAdapterFrom.
     */
    fun addCallAdapterFactory(index: Int, entityAdapterFactory: CallAdapter.Factory) {
        if (callAdapterFactories.contains(entityAdapterFactory)) {
            return
        }
        if (index >= callAdapterFactories.size) {
            callAdapterFactories.add(entityAdapterFactory)
            return
        }
        callAdapterFactories.add(Math.max(0, index), entityAdapterFactory)
    }

    fun addConfigSource(configSource: ConfigSource): CloudConfigCtrl {
        // Returns this so that calls can be chained.
        configSources.add(configSource)
        return this
    }

    fun stateListener(): FileService2 {
        return dataSourceManager.stateListener
    }

    val isNetworkAvailable: Boolean
        get() {
            // Reports no network when no NetworkCallback is registered, which blocks every update
            // path that checks it.
            val networkCallback = this.getRegisteredService(NetworkCallback::class.java)
            return networkCallback != null && networkCallback.isNetworkAvailable()
        }

    fun getConfigTrace(configId: String): ConfigTrace {
        return dataSourceManager.stateListener.trace(configId)
    }

    fun checkConfigUpdate(configId: String) {
        // Requests made before initialization are dropped, not queued. init's own update covers
        // the configs known at that point.
        if (!initialized.get()) {
            return
        }
        dataSourceManager.requestConfigUpdate(
                context, configId,
                isNetworkAvailable)
    }

    override fun destroy() {
        // Dropping the cached reference makes the next build with the same key create a new one.
        ccMap.values.removeAll { it.get() === this }
        dataProviders.clear()
        proxyManager.clear()
        dataSourceManager.destroy()
    }

    override fun updateConfigsNow(): Boolean {
        // Passes throttle false, so the 120 s window applies.
        return updateConfigs(false)
    }

    fun updateConfigs(throttle: Boolean): Boolean {
        // The checks short-circuit in order: no network means the window is not even evaluated,
        // and innerForceUpdate runs only when both pass. The result is false whenever any step
        // fails.
        return isNetworkAvailable && checkUpdateAllowed(throttle) && innerForceUpdate()
    }

    private fun checkUpdateAllowed(throttle: Boolean): Boolean {
        // Blocks only when throttle is false. With throttle true the window is ignored. Example:
        // last success 60 s ago, 60000 <= 120000 and throttle false, so the call returns false; at
        // 121 s it returns true.
        if (System.currentTimeMillis() - lastUpdateTime <= CHECK_INTERVAL_120S && !throttle) {
            logVerbose("you has already requested in last 120 seconds [Gateway version checker] from CheckUpdate", "Update($productId)")
            return false
        }
        return true
    }

    private fun checkGatewayAllowed(): Boolean {
        // The gateway window is 90 s and measured from the same lastUpdateTime. A notify 91 s
        // after a success passes, while one at 90 s exactly does not, because the comparison is
        // strict.
        return if (System.currentTimeMillis() - lastUpdateTime > CHECK_INTERVAL_90S) {
            true
        } else {
            logVerbose("you has already requested in last 90 seconds [Gateway version checker] form Gateway", "Update($productId)")
            false
        }
    }

    /**
     * Called by Builder.build only after every service is registered, since the code below reads
     * AreaHost, RetryPolicy, NetworkCallback and StatisticHandler from the registry.
     */
    private fun init() {
        this.getRegisteredService(AreaHost::class.java)?.attach(this) //初始化区域host

        // Everything after the area-host attach runs on the Scheduler, so build returns before the
        // local configs load or any network check starts.
        Scheduler.execute(Callable<Unit> {
            if (listenNetState) {
                NetStateReceiver.register(context, this, dirConfig)
            }
            // The exception tracker is chosen by whether that class is present on the classpath at
            // runtime.
            if (ClassUtil.hasClass("com.oplus.nearx.cloudconfig.statistics.TrackExceptionState")) {
                TrackExceptionMangerProxy.init(context, "3.3.0")
            } else {
                ExceptionManagerProxy.init(context, "3.3.0")
            }

            this.getRegisteredService(RetryPolicy::class.java)?.init(this, context, deviceInfo.paramsMap())

            val ids = mutableListOf<String>()
            // Turns each config class into its config id through the proxy manager, so the data
            // source manager receives ids rather than classes.
            configClasses.forEach {
                ids.add(innerConfigInfo(it).first)
            }

            dataSourceManager.initConfigs(context, configSources, ids
            ) { _, stateListener ->
                if (!fireUntilFetched) {
                    initialized.set(true)
                }
                stateListener.invoke()
                if (isNetworkAvailable) {
                    val isSuccess = innerForceUpdate()
                    // compareAndSet only matters in fireUntilFetched mode; otherwise the flag is
                    // already true.
                    initialized.compareAndSet(false, true)
                    logInfo("on ConfigInstance initialized , net checkUpdating " + (if (isSuccess) "success" else "failed") + ", and fireUntilFetched[" + fireUntilFetched + "]" + "\n")
                    if (!isSuccess) {
                        // When the network update fails or the network is unavailable, the locally
                        // stored configs are checked as a fallback.
                        dataSourceManager.checkLocalConfigs()
                    }
                } else {
                    initialized.compareAndSet(false, true)
                    dataSourceManager.checkLocalConfigs()
                }
            }
        }
        )
    }

    @JvmName("innerConfigInfo")
    fun innerConfigInfo(service: Class<*>): Pair<String, Int> {
        return proxyManager.configInfo(service)
    }

    @Deprecated(message = "this api will not support anymore", replaceWith = ReplaceWith("this api will not support anymore"))
    fun isConfigReady(service: Class<*>): Boolean {
        val id = innerConfigInfo(service).first
        // Reports false when no provider has been created for the service's config id.
        return dataProviders[id]?.isReady() ?: false
    }

    private fun registerConfigSources(configSources: Array<out Class<*>>?) {
        // A null or empty array does nothing, so checkConflicts can pass its configClasses
        // unchecked.
        if (configSources.isNullOrEmpty()) {
            return
        }
        val ids = mutableListOf<String>()
        configSources.forEach {
            ids.add(innerConfigInfo(it).first)
        }
        dataSourceManager.registerConfigIds(ids)
        // Newly registered ids trigger an update, which the 120 s window can suppress.
        updateConfigsNow()
    }

    fun getCallAdapter(returnType: Type, annotations: Array<Annotation>): CallAdapter<*, *> {
        return getCallAdapterFrom(null, returnType, annotations)
    }

    /**
     * If skipPast is null or not in the list, indexOf gives -1 and the search starts at 0.
     * Example: factories [A, B, C] with skipPast B start at index 2, and if C returns null the
     * message lists A and B as skipped and C as tried. getCallAdapter always passes null.
     */
    private fun getCallAdapterFrom(skipPast: CallAdapter.Factory?, type: Type?, annotations: Array<Annotation>?): CallAdapter<*, *> {
        if (type == null) {
            throw IllegalArgumentException("returnType == null")
        }
        if (annotations == null) {
            throw IllegalArgumentException("annotations == null")
        }
        // CopyOnWriteArrayList reads are snapshot-safe, but size and indexed gets are separate
        // reads, so a concurrent insert can shift which factory an index points to.
        val start = if (skipPast == null) 0 else callAdapterFactories.indexOf(skipPast) + 1
        for (i in start until callAdapterFactories.size) {
            callAdapterFactories[i].get(type, annotations, this)?.let {
                return it
            }
        }
        val builder = java.lang.StringBuilder("Could not locate call adapter for ").append(type).append(".\n")
        if (skipPast != null) {
            builder.append("  Skipped:")
            var skipped = 0
            while (skipped < start) {
                builder.append("\n   * ").append(callAdapterFactories[skipped].javaClass.name)
                skipped++
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        var i = start
        val count = callAdapterFactories.size
        while (i < count) {
            builder.append("\n   * ").append(callAdapterFactories[i].javaClass.name)
            i++
        }
        throw IllegalArgumentException(builder.toString())
    }

    fun <In, Out> findConverter(inType: Type, outType: Type): Converter<In, Out>? {
        return getConverter(null, inType, outType)
    }

    /**
     * Returns a [Converter] for
     * `inType` to `outType` from the available [factories][Converter.Factory].
     */
    private fun <In, Out> getConverter(
            skipPast: Converter.Factory?,
            inType: Type?,
            outType: Type?
    ): Converter<In, Out> {
        // Same skip logic as getCallAdapterFrom. With the single built-in factory, the result is
        // either that factory's converter or an exception.
        val start = if (skipPast == null) 0 else converterFactories.indexOf(skipPast) + 1
        for (i in start until converterFactories.size) {
            // The cast is unchecked: a factory that returns a converter of the wrong types fails
            // only when the converter is used.
            val converter = converterFactories[i].get(this, inType, outType) as Converter<In, Out>?
            if (converter != null) {
                return converter
            }
        }
        val builder = StringBuilder("Could not locate converter from ")
        builder.append(inType)
        builder.append(" to ")
        builder.append(outType)
        builder.append(".\n")
        if (skipPast != null) {
            builder.append("  Skipped:")
            var skipped = 0
            while (skipped < start) {
                builder.append("\n   * ").append(converterFactories[skipped].javaClass.name)
                skipped++
            }
            builder.append('\n')
        }
        builder.append("  Tried:")
        var i = start
        val count = converterFactories.size
        while (i < count) {
            builder.append("\n   * ").append(converterFactories[i].javaClass.name)
            i++
        }
        throw IllegalArgumentException(builder.toString())
    }

    @JvmName("innerForceUpdate")
    private fun innerForceUpdate(gateways: List<String> = CopyOnWriteArrayList()): Boolean {
        val isSuccess = dataSourceManager.checkUpdate(context, gateways)
        if (isSuccess) {
            lastUpdateTime = System.currentTimeMillis()
        }
        return isSuccess
    }

    fun isInitialized(): Boolean {
        return initialized.get()
    }

    /**
     * Only build and checkConflicts read the stored settings. Setter order matters where one
     * setter changes another field, as env does with the log level.
     */
    class Builder {

        private var env: Env = Env.RELEASE
        private  var logLevel: LogLevel = LogLevel.LEVEL_ERROR
        private var hook: Logger.Hook? = null
        private var areaHost: AreaHost? = null
        private var areaCode: AreaCode? = null
        private var productId: String = ""
        private var dir: String = ""
        private var localConfigs: Array<out String>? = null
        private var configSources: MutableList<ConfigSource> = CopyOnWriteArrayList()
        private var configClasses: Array<out Class<*>>? = null
        private var exceptionHandler: ExceptionHandler? = null
        private var statisticHandler: StatisticHandler? = null
        /**
         * Capped to the range 1..100 by statisticHandler, then passed to the controller's
         * cloudType parameter.
         */
        private var maxCount = 100
        private var configParser: ConfigParser = ConfigParser.defaultParser()

        private var dataProviderFactory: DataProvider.Factory<*> = DataProvider.defaultFactory()
        private var entityConverterFactory: Converter.EntityFactory = ConverterFactories.entityConverterFactory()
        /**
         * Starts with the built-in adapter factory. Factories added through addCallAdapterFactory
         * come after it, so the built-in one is asked first.
         */
        private var callAdapterFactories = CopyOnWriteArrayList<CallAdapter.Factory>().apply {
            add(AdapterFactories.adapterFactory())
        }

        /**
         * parameters in SDK
         */
        private var deviceParams = DeviceParams()
        private var httpClient = ICloudHttpClient.defaultClient()
        private var networkCallback = NetworkCallback.defaultCallback()
        private var useDefault = false
        private var retryPolicy: RetryPolicy? = null
        /**
         * Passed to the controller as listenNetState, which makes init register NetStateReceiver.
         */
        private var productWatch = false

        /**
         * Runs when build finds a live instance. Differences in env, the HTTP client, handlers,
         * retry policy, network callback or factories are only logged, never applied. The hook, a
         * custom parser and the config classes are applied to the cached instance.
         */
        private fun checkConflicts(cloudConfigCtrl: CloudConfigCtrl) {
            // Compared by ordinal, so two Env values count as equal only if they are the same
            // constant.
            if (env.ordinal != cloudConfigCtrl.env.ordinal) {
                cloudConfigCtrl.logDebug("you have set different apiEnv with same cloudInstance[" + productId + "], current env is " + cloudConfigCtrl.env)
            }
            if (httpClient != cloudConfigCtrl.getRegisteredService(ICloudHttpClient::class.java)) {
                cloudConfigCtrl.logDebug("you have reset httpClient with cloudInstance[$productId]")
            }
            if (exceptionHandler != null && exceptionHandler != cloudConfigCtrl.getRegisteredService(ExceptionHandler::class.java)) {
                cloudConfigCtrl.logDebug("you have reset ExceptionHandler with cloudInstance[$productId]")
            }
            if (statisticHandler != null && statisticHandler != cloudConfigCtrl.getRegisteredService(StatisticHandler::class.java)) {
                cloudConfigCtrl.logDebug("you have reset StatisticHandler with cloudInstance[$productId]")
            }
            if (retryPolicy != null && retryPolicy != cloudConfigCtrl.getRegisteredService(RetryPolicy::class.java)) {
                cloudConfigCtrl.logDebug("you have reset IRetryPolicy with cloudInstance[$productId]")
            }
            if (networkCallback != cloudConfigCtrl.getRegisteredService(NetworkCallback::class.java)) {
                cloudConfigCtrl.logDebug("you have reset INetworkCallback with cloudInstance[$productId]")
            }
            if (dataProviderFactory != cloudConfigCtrl.dataProviderFactory) {
                cloudConfigCtrl.logDebug("you have set different dataProviderFactory with same cloudInstance[$productId]..")
            }
            if (entityConverterFactory != cloudConfigCtrl.entityConverterFactory) {
                cloudConfigCtrl.logDebug("you have set different entityConverterFactory with same cloudInstance[$productId]..")
            }
            // Compares list contents. The builder's list always holds the default adapter factory,
            // so the message shows only when the lists differ.
            if (callAdapterFactories != cloudConfigCtrl.callAdapterFactories) {
                cloudConfigCtrl.logDebug("you have set different entityAdaptFactories with same cloudInstance[$productId]..")
            }
            hook?.let {
                cloudConfigCtrl.logger.setHook(it)
            }
            if (configParser != ConfigParser.defaultParser() && !configClasses.isNullOrEmpty()) {
                cloudConfigCtrl.registerConfigParsers(configParser, *configClasses!!)
            }
            // Registers the builder's config classes on the cached instance and, when there are
            // any, starts an update request.
            cloudConfigCtrl.registerConfigSources(configClasses)
            cloudConfigCtrl.logger.d("CloudConfig", "use cached cloudConfig Instance...")
        }

        @JvmOverloads
        fun statisticHandler(statisticHandler: StatisticHandler, maxRecordNumber: Int = 100): Builder {
            this.statisticHandler = statisticHandler
            // Clamped to the range 1..100. Example: 0 becomes 1, 250 becomes 100, 40 stays 40.
            this.maxCount = Math.min(Math.max(1, maxRecordNumber), 100)
            return this
        }

        fun addCallAdapterFactory(factory: CallAdapter.Factory): Builder {
            callAdapterFactories.add(factory)
            return this
        }

        fun env(env: Env): Builder {
            this.env = env
            // A debug env raises the log level to verbose. A later logLevel call still overrides
            // it, while an earlier one is replaced.
            if (env.isDebug()) {
                logLevel(LogLevel.LEVEL_VERBOSE)
            }
            return this
        }

        fun areaCode(areaCode: AreaCode?): Builder {
            this.areaCode = areaCode
            return this
        }

        fun url(url: String): Builder {
            // Replaces the area host that build would otherwise pick, including the debug test
            // URL.
            areaHost = HostUrlAreaHost(url)
            return this
        }

        @Deprecated(message = "3.3.0版本该方法废弃使用!", replaceWith = ReplaceWith(" use areaHost"))
        fun areaHost(areaHost: AreaHost): Builder {
            return this
        }

        /** Supports productId. It is to isolate the data of each product.  */
        fun productId(productId: String): Builder {
            this.productId = productId
            return this
        }

        /**
         * Uses a custom fileDir in this Builder to isolate the data of each product.
         */
        fun productDir(dir: String): Builder {
            this.dir = dir
            return this
        }

        fun configs(vararg configs: ConfigSource): Builder {
            this.configSources.addAll(configs)
            return this
        }

        fun localConfigs(vararg localConfigs: String): Builder {
            this.localConfigs = localConfigs
            return this
        }

        fun configParser(configParser: ConfigParser? = null, vararg clazz: Class<*>): Builder {
            // The classes are replaced even when configParser is null, in which case the previous
            // parser is kept.
            this.configClasses = clazz
            configParser?.let { this.configParser = configParser }
            return this
        }

        fun configClasses(vararg clazz: Class<*>): Builder {
            this.configClasses = clazz
            return this
        }

        /**
         * Add a converter factory for serialization and deserialization of objects.
         */
        fun converterFactory(factory: Converter.EntityFactory): Builder {
            entityConverterFactory = factory
            return this
        }

        /**
         * Add register provider for save entity data and create entity data.
         */
        fun dataProviderFactory(factory: DataProvider.Factory<*>): Builder {
            dataProviderFactory = factory
            return this
        }

        fun executorService(executorService: ExecutorService): Builder {
            return this
        }

        fun exceptionHandler(exceptionHandler: ExceptionHandler): Builder {
            this.exceptionHandler = exceptionHandler
            return this
        }

        fun useDefault(): Builder {
            useDefault = true
            return this
        }

        fun build(context: Context): CloudConfigCtrl {
            // A blank product id fails here, before any logger or cache work.
            require(!productId.isBlank()) { "ensure you have set correct product id before use configs!" }
            //初始化日志输出器
            val logger = Logger(logLevel, "NearX.CloudConfig($productId).${if (env.isDebug()) "D" else "R"}")
            this.hook?.let { logger.setHook(it) }
            LogUtil.setLogger(logger)
            //设置默认的区域服务器获取方式
            if (areaHost == null) {
                // Only used when neither url nor an earlier value set the host. Debug envs use the
                // env's test URL; other envs use the area code's host, or DefaultAreaHost when no
                // area code is set.
                areaHost = if (env.isDebug()) {
                    HostUrlAreaHost(env.testUpdateUrl())
                } else {
                    areaCode?.areaHost() ?: DefaultAreaHost()
                }
            }

            //如果设置了本地配置，则将其添加到配置源中
            localConfigs?.map { name ->
                configSources.add(object : ConfigSource {
                    // The asset is opened again on every call to configBytes, so the bytes are
                    // read when the source is used, not during build.
                    override fun configBytes(): ByteArray {
                        val stream = context.applicationContext.assets.open(name)
                        val bytes = stream.readBytes()
                        stream.close()
                        return bytes
                    }
                })
            }

            // The cache key comes from the device params and the product id, so the same product
            // with different device params gets a separate instance.
            val cloudKey = deviceParams.cloudKey(productId)

            val cachedRef = ccMap[cloudKey]

            // A cleared weak reference or a missing entry both give null here, and then a new
            // instance is built.
            var result = cachedRef?.get()
            if (result != null) {
                checkConflicts(result)
                return result
            }

            // Construction alone starts no work. The services are registered below, and init is
            // called last.
            result = CloudConfigCtrl(
                    context.applicationContext,
                    env,
                    logger,
                    maxCount,
                    dataProviderFactory,
                    entityConverterFactory,
                    callAdapterFactories,
                    configSources,
                    configClasses?.toList() ?: CopyOnWriteArrayList(),
                    productId,
                    dir,
                    deviceParams.toDeviceInfo(context, logger),
                    useDefault,
                    productWatch)

            // Held weakly: once the instance is collected or destroyed, the next build with the
            // same key creates and initializes a new one.
            ccMap[cloudKey] = WeakReference(result)
            //初始化统计模块
            var statisticHandler: StatisticHandler? = if (ClassUtil.hasClass("com.oplus.nearx.cloudconfig.statistics" +
                            ".StatisticHandler")) {
                // The statistics handler is chosen by whether that class is present on the
                // classpath at runtime. An explicit handler from the builder replaces either
                // choice.
                OPlusStatisticHandler(context.applicationContext, logger)
            } else {
                DefaultStatisticHandler(context.applicationContext, logger)
            }
            if (this.statisticHandler != null) {
                statisticHandler = this.statisticHandler
            }
            statisticHandler?.let { result.registerService(StatisticHandler::class.java, it) }

            exceptionHandler?.let { result.registerService(ExceptionHandler::class.java, it) }
            result.registerService(ICloudHttpClient::class.java, httpClient)
            areaHost?.let{ result.registerService(AreaHost::class.java, it) }
            // 初始化失败重试模块
            result.registerService(RetryPolicy::class.java, retryPolicy ?: DefaultRetryPolicy())
            result.registerService(NetworkCallback::class.java, networkCallback)

            // registerConfigParsers drops the default parser itself, so only a custom parser is
            // actually registered here.
            if (!configClasses.isNullOrEmpty()) {
                result.registerConfigParsers(configParser, *configClasses!!)
            }
            // Runs after the instance is already in ccMap, so a concurrent build with the same key
            // can receive it before its background initialization finishes.
            result.init()
            return result
        }

        fun hook(hook: Logger.Hook): Builder {
            this.hook = hook
            return this
        }

        fun logLevel(logLevel: LogLevel): Builder {
            this.logLevel = logLevel
            return this
        }

        /**
         * Add a network state callback to callback execution.
         */
        fun networkCallback(networkCallback: NetworkCallback): Builder {
            this.networkCallback = networkCallback
            return this
        }

        fun deviceParams(params: DeviceParams): Builder {
            this.deviceParams = params
            return this
        }

        fun httpClient(client: ICloudHttpClient): Builder {
            this.httpClient = client
            return this
        }

        fun productWatch(): Builder {
            this.productWatch = true
            return this
        }

        fun retryPolicy(retryPolicy: RetryPolicy): Builder {
            this.retryPolicy = retryPolicy
            return this
        }
    }

    companion object {

        /**
         * Holds only weak references, so an unused instance can be collected and its entry then
         * yields null from get. Created lazily on first access.
         */
        val ccMap: ConcurrentHashMap<CloudKey, WeakReference<CloudConfigCtrl>> by lazy { ConcurrentHashMap<CloudKey, WeakReference<CloudConfigCtrl>>() }

        //this interval use for notifyUpdate
        const val CHECK_INTERVAL_90S = 1000 * 90

        /**
         * Both intervals are in milliseconds: 90000 for pushed notifications and 120000 for direct
         * update requests.
         */
        const val CHECK_INTERVAL_120S = 1000 * 120
    }

    private fun logVerbose(msg: Any, tag: String = "CloudConfig") {
        logger.v(tag, msg.toString())
    }

    private fun logInfo(msg: Any, tag: String = "CloudConfig") {
        logger.i(tag, msg.toString())
    }

    private fun logDebug(msg: String) {
        // Logs at verbose level under the fixed CloudConfig tag.
        logger.v("CloudConfig", msg)
    }
}
