/*
 * Coordinates one product's cloud configs across bundled sources, the local config directory and
 * remote update checks. Bundled ConfigSource bytes are unpacked by LocalSourceCloudTask and stored
 * by a handler task chosen by config type. The config directory is then listed and handed to a
 * caller callback, together with a deferred step that loads that list into ConfigCache. Remote
 * checks run through a lazily built ConfigsUpdateLogic, which exists only when the controller
 * supplies an AreaHost. The manager is also the result callback and event sink for that logic and
 * for ConfigCache, and it forwards results, stats, events and errors to the controller.
 */
package com.oplus.nearx.cloudconfig.datasource

import android.content.Context
import com.oplus.nearx.cloudconfig.CloudConfigCtrl
import com.oplus.nearx.cloudconfig.api.AreaHost
import com.oplus.nearx.cloudconfig.api.ConfigResultCallback
import com.oplus.nearx.cloudconfig.api.ConfigSource
import com.oplus.nearx.cloudconfig.bean.ConfigItem
import com.oplus.nearx.cloudconfig.bean.UpdateConfigItem
import com.oplus.nearx.cloudconfig.datasource.task.DatabaseHandleCloudTask
import com.oplus.nearx.cloudconfig.datasource.task.FileHandleCloudTask
import com.oplus.nearx.cloudconfig.datasource.task.LocalSourceCloudTask
import com.oplus.nearx.cloudconfig.datasource.task.PluginFileHandlerCloudTask
import com.oplus.nearx.cloudconfig.device.DeviceInfo2
import com.oplus.nearx.cloudconfig.impl.ConfigCache
import com.oplus.nearx.cloudconfig.retry.DefaultRetryPolicy
import com.oplus.nearx.cloudconfig.retry.RetryPolicy
import com.oplus.nearx.cloudconfig.stat.TaskStat
import com.oplus.nearx.cloudconfig.util.ClassUtil
import com.oplus.nearx.net.ICloudHttpClient
import signature.SignatureKeyHelper
import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArrayList

class DataSourceManager private constructor(
        // 控制器
        private val controller: CloudConfigCtrl,
        private val productId: String,
        private val cloudType: Int = 0,
        // 文件结构
        private val dirConfig: DirConfig,
        // 需要进行过滤的条件
        private val matchConditions: DeviceInfo2
) : ConfigResultCallback<ConfigItem> , CloudEventSink {

    /**
     * Built on first access. It is null when no AreaHost component is registered, so every
     * configsLogic?. call below does nothing and checkUpdateKeys returns false. A missing HTTP
     * client or retry policy falls back to a default instead.
     */
    private val configsLogic: ConfigsUpdateLogic? by lazy {
        val httpClient = controller.getComponent(ICloudHttpClient::class.java)
                ?: ICloudHttpClient.defaultClient()
        val areaHost = controller.getComponent(AreaHost::class.java)
        val retryPolicy = controller.getComponent(RetryPolicy::class.java) ?: DefaultRetryPolicy()
        areaHost?.let {
            ConfigsUpdateLogic(
                    dirConfig,
                    controller.logger,
                    cacheManager,
                    httpClient,
                    areaHost,
                    retryPolicy,
                    CheckUpdateRequest(httpClient, controller.logger, productId, matchConditions),
                    signatureKey(),
                    this
            )
        }
    }
    // 本地配置缓存
    val cacheManager = ConfigCache(this,dirConfig, controller.logger)
    /**
     * Mirrors the directory's conditions dimension so that setState can skip writes that would not
     * change it.
     */
    private var state = dirConfig.conditionsDimen

    private fun log(msg: Any, tag: String) = controller.logger.log(tag, msg.toString())

    private fun signatureKey(): String = SignatureKeyHelper.signatureKey(controller)

    /**
     * Passed as a function reference into LocalSourceCloudTask so that unpacking can record trace
     * data in the cache.
     */
    private fun trace(configId: String) = cacheManager.trace(configId)

    /**
     * 读取配置目录内的本地配置列表，读取失败时返回空列表
     */
    private fun readLocalConfigs(): List<ConfigItem> {
        log("start checkout local configFiles and do merge when duplicated.", "DataSource")
        // If listing fails, the error is logged and reported, and an empty list is returned
        // instead of the exception being thrown.
        val newConfigList = try {
            dirConfig.listCachedConfigs()
        } catch (e: Exception) {
            log("checkUpdateRequest failed, reason is $e", "Request")
            controller.logError(e.message ?: "", e)
            CopyOnWriteArrayList<ConfigItem>()
        }
        log("refresh local configs and newConfigList is $newConfigList", "DataSource")
        return newConfigList
    }
    /**
     * 将内部配置文件复制到私有目录内
     * 根据配置文件的类型进行复制，并回调已复制成功的配置
     */
    private fun copyAssetsConfigs(context: Context, list: List<ConfigSource>, callback: (configs: CopyOnWriteArrayList<ConfigItem>) -> Unit) {
        // Collects configs across all sources. The callback runs after each handler task finishes
        // and once more after the loop, each time with the list collected so far. The caller's
        // work can therefore repeat with a growing list.
        val successConfigs = CopyOnWriteArrayList<ConfigItem>()
        for (config in list) {
            try {
                val inputStream = ByteArrayInputStream(config.sourceBytes())
                LocalSourceCloudTask(
                            dirConfig,
                            inputStream,
                            signatureKey(),
                            ::trace
                    ).execute { result ->
                        if (result.isSuccess) {
                            // Type 1 goes to the database directory, 2 to the file directory and 3
                            // to the plugin zip directory. Any other type is neither added nor
                            // reported from this branch.
                            when (result.configItem?.type) {
                                1 -> {
                                    log("Local unzip ConfigItem[${result.configItem?.configId}] and copy to database dir: $result", "Asset")
                                    DatabaseHandleCloudTask(dirConfig, result, null).execute {
                                        result.configItem?.let(successConfigs::add)
                                        callback(successConfigs)
                                        log("local unZip DataBase Task down","DataSource")
                                    }
                                }
                                2 -> {
                                    log("Local unzip ConfigItem[${result.configItem?.configId}] and copy to file dir: $result", "Asset")
                                    FileHandleCloudTask(dirConfig, result, null).execute {
                                        result.configItem?.let(successConfigs::add)
                                        callback(successConfigs)
                                        log("local unZip File Task down","DataSource")
                                    }
                                }
                                3 -> {
                                    log("Local unzip ConfigItem[${result.configItem?.configId}] and copy to ZipFile dir: $result", "Asset")
                                    PluginFileHandlerCloudTask(dirConfig, result, null).execute {
                                        result.configItem?.let(successConfigs::add)
                                        callback(successConfigs)
                                        log("local unZip Plugin Task down","DataSource")
                                    }
                                }
                            }

                        } else {
                            log("Local ConfigItem[${result.configItem?.configId}] ," +
                                    "$result taskName:LocalSourceCloudTask checkFileFailed", "Asset")
                        }
                    }
            } catch (e: Exception) {
                log("copy default assetConfigs failed: $e", "Asset")
                controller.logError(e.message ?: "copy default assetConfigs failed: ", e)
            }
        }
        // Runs even when the list is empty, so the caller always gets at least one callback.
        callback(successConfigs)
    }
    /**
     * When a config finishes loading, its id, type and version are removed from the update logic.
     * The expression yields Unit when no update logic exists.
     */
    override fun onResult(result: ConfigItem) = configsLogic?.removeConfigId(result.configId, result.type, result.version)?: Unit

    override fun onLoadFailure(t: Throwable) {
        log("on config Data loaded failure: $t", "DataSource")
    }

    /**
     * Fills missing fields with defaults: an empty code, type 0 and version -1.
     */
    override fun newStat(configItem: UpdateConfigItem): TaskStat = TaskStat.create(
            cloudType, productId,
            configItem.config_code ?: "",
            configItem.type ?: 0,
            configItem.version ?: -1,
            matchConditions.packageName,
            matchConditions.appVersion,
            controller,
            cacheManager
    ) { log(it, "TASK") }

    override fun recordEvent(context: Context, categoryId: String, eventId: String, map: MutableMap<String, String>) {
        controller.recordEvent(context,categoryId, eventId, map)
    }

    override fun logError(msg: String, throwable: Throwable) {
        controller.logError(msg, throwable)
    }
     /**
      * Acts only when the directory holds no usable version for configId (version at or below 0);
      * a config already stored is left alone. With forceCheck false, the cache is told that the
      * load failed with code -4 and no request is made.
      */
     fun checkUpdate(context: Context,configId:String,forceCheck: Boolean = true){
        val dbVersion = dirConfig.configVersion(configId)
        if (dbVersion <= 0) {
            if(!forceCheck){
                cacheManager.onConfigLoadFailed(
                            0, configId, -4,
                            IllegalStateException("request configs failed [timeInterval or network Useless] when checking update..")
                    )
            }else{
                configsLogic?.requestUpdateConfigs(context,listOf(configId))
            }
        }
    }
    /**
     * Synchronized on this manager. It marks every pending config id as failed with code -4 rather
     * than requesting it again.
     */
    @Synchronized
    fun retryFailedConfigs() {
        cacheManager.pendingConfigIds().forEach { configId ->
            cacheManager.onConfigLoadFailed(
                    0, configId, -4,
                    IllegalStateException("request configs failed [timeInterval or network Useless] when checking update..")
            )
        }
    }
    /**
     * Forwards the check result straight to the controller.
     */
    fun reportConfigState(configId: String, version: Int, state: Int) {
        controller.onConfigChecked(version, configId, state)
    }
    /**
     * Steps run in order: seed default ids, copy the bundled sources, validate what was copied,
     * and then read the whole directory. The cache is updated with that list only when the caller
     * invokes the supplied lambda.
     */
    fun validateLocalConfigs(context: Context, localConfigs: List<ConfigSource>, defaultConfigs: List<String>, callback: (List<ConfigItem>, () -> Unit) -> Unit) {
        // 初始化默认配置
        cacheManager.initDefaultConfigs(defaultConfigs)
        //拷贝内置assets文件到私有文件夹,并读取,汇总回调
        copyAssetsConfigs(context,localConfigs) { configs ->
            cacheManager.validateConfigs(configs)
            //读取本地配置文件
            val list = readLocalConfigs()
            callback(list) {
                cacheManager.updateConfigs(list)
            }
        }
    }
    /**
     * For example, with state 0, setState(1) writes the new dimension to the directory, and a
     * second setState(1) does nothing.
     */
    fun setState(newState: Int) {
        if (state != newState) {
            state = newState
            dirConfig.setConditionsDimen(newState)
        }

    }

    /**
     * Skips ids that are already pending. For example, keys [a, b] with [b] pending request only
     * [a]. Returns false when nothing remains, the network is unavailable or there is no update
     * logic.
     */
    fun checkUpdateKeys(context: Context, keyList: List<String>): Boolean {
        val filter = keyList.minus(cacheManager.pendingConfigIds())
        val network = ClassUtil.isNetworkAvailable(context)
        log("正在请求更新 方法：checkUpdate  网路状态 ： $network   ", "DataSource")
        return if (filter.isNotEmpty() && network) {
            configsLogic?.requestUpdateConfigs(context,filter.toList())?: false
        } else false
    }

    /**
     * Clears the update logic's pending set so that later checks are not filtered by earlier
     * requests.
     */
    fun refreshConfigs() {
        configsLogic?.clearPending()
    }

    fun matchConditions(): DeviceInfo2 = matchConditions

    /**
     * Adds default config ids to the cache in the same way as the first step of
     * validateLocalConfigs.
     */
    fun addDefaultConfigs(configList: List<String>)= cacheManager.initDefaultConfigs(configList)


    companion object {
        // The only way to build a manager, since the constructor is private. cloudType defaults to
        // 0 here as well.
        fun create(controller: CloudConfigCtrl,
                   productId: String,
                   cloudType: Int = 0,
                   dirConfig: DirConfig,
                   matchConditions: DeviceInfo2): DataSourceManager = DataSourceManager(controller, productId, cloudType, dirConfig, matchConditions)
    }
}
