/*
 * Checks a set of config codes against the update service and downloads those whose server version
 * differs from the local one. requestUpdateConfigs hands the work to Scheduler, which builds check
 * items from local versions and calls runCheckUpdate. runCheckUpdate skips codes already in
 * flight, sends the request and validates the response, then splits the returned items into valid
 * versions to download and stopped ones to clean up. downloadConfig runs a DownloadTask and then a
 * handler task chosen by type; each outcome ends in a true or false callback that updates the
 * product version, dirConfig.cachedVersion and retryPolicy. Problems reach stateListener.onError
 * with a negative code, statistics go to eventSink, and checkingCodes and networkRetryFlags are
 * shared by overlapping checks and downloads.
 */
package com.oplus.nearx.cloudconfig.datasource

import android.content.Context
import logging.Logger
import com.oplus.nearx.cloudconfig.api.AreaHost
import com.oplus.nearx.cloudconfig.api.FileService2
import com.oplus.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.oplus.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.oplus.nearx.cloudconfig.bean.UpdateConfigItem
import com.oplus.nearx.cloudconfig.datasource.task.DatabaseHandleCloudTask
import com.oplus.nearx.cloudconfig.datasource.task.DownloadTask
import com.oplus.nearx.cloudconfig.datasource.task.FileHandleCloudTask
import com.oplus.nearx.cloudconfig.datasource.task.PluginFileHandlerCloudTask
import com.oplus.nearx.cloudconfig.device.DeviceInfo
import com.oplus.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.cloudconfig.retry.RetryPolicy
import com.oplus.nearx.cloudconfig.stat.StatConstants
import com.oplus.nearx.cloudconfig.stat.TaskStat
import com.oplus.nearx.net.ICloudHttpClient
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 描述：配置项更新逻辑
 */
class ConfigsUpdateLogic(
    private val dirConfig: DirConfig,
    private val logger: Logger,
    private val stateListener: FileService2,
    private val httpClient: ICloudHttpClient,
    private val areaHost: AreaHost,
    private val retryPolicy: RetryPolicy,
    private val checkUpdateRequest: CheckUpdateRequest,
    private val signatureKey: String,
    private val eventSink: CloudEventSink,
) {

    /**
     * Used as the log tag by requestUpdateConfigs.
     */
    val logTag: String = ConfigsUpdateLogic::class.java.simpleName

    /**
     * Edited under lock by removeConfigId and emptied by clearPending.
     */
    private val configIds = CopyOnWriteArrayList<String>()

    /**
     * An empty array that serves only as the monitor object for removeConfigId.
     */
    private val lock = byteArrayOf()

    /** 正在检查更新的配置项的configCodes */
    private val checkingCodes = CopyOnWriteArraySet<String?>()

    /**
     * 日志
     */
    private fun log(msg: Any, tag: String) {
        logger.log(tag, msg.toString())
    }

    /** 配置项被删除的提示信息  */
    private fun reportDisabledConfig(updateConfigItem: UpdateConfigItem, currentDataVersion: Int) {
        // Used by processStoppedItems for an item the server marked as stopped, reported with code
        // -8; a null type becomes 0 and a null code an empty string.
        val msg =
            "后台已删除停用配置，配置项code [" + updateConfigItem.config_code + "]，配置项Version [" + currentDataVersion + "]，请检查对应配置项是否正确！！"
        stateListener.onError(
            updateConfigItem.type ?: 0,
            updateConfigItem.config_code ?: "",
            -8,
            IllegalArgumentException(msg)
        )
    }

    /** 无更新时候的提示信息  */
    private fun reportNoUpdate(updateConfigItem: UpdateConfigItem) {
        // Called by downloadUpdatedConfigs when the server version equals the local one; reported
        // with code -5 and no download happens.
        val typeInt = updateConfigItem.type ?: 0
        stateListener.onError(
            typeInt,
            updateConfigItem.config_code ?: "",
            -5,
            IllegalArgumentException("此配置项无更新!!")
        )
    }

    /** 请求更新检查服务出错，回调  */
    private fun reportCheckFailed(checkItems: List<CheckUpdateConfigItem>) {
        // Records the failure time with retryPolicy as a millisecond string, then reports every
        // requested code with error -101 and type 0, because a check item carries no type.
        retryPolicy.recordCheckTime(System.currentTimeMillis().toString())
        for (checkItem in checkItems) {
            stateListener.onError(
                0,
                checkItem.config_code ?: "",
                -101,
                IllegalStateException("配置项 ：${checkItem.config_code} 请求检查更新出错.....")
            )
        }
    }

    /** 后台发布配置项没有发布，回调   */
    private fun reportUnpublished(configCode: String, typeInt: Int?) {
        // Used both when the product max version is unusable and for stopped items with version
        // -2; logs a warning and reports code -2.
        val unPublished =
            "此配置项 [$configCode]，未发布。请检查配置后台对应配置项是否正确！！将使用业务自定义默认配置"
        logger.warn("DataSource", unPublished)
        stateListener.onError(
            typeInt ?: 0, configCode, -2,
            IllegalArgumentException(unPublished)
        )
    }

    /** 下载失败时记录的重试标识 */
    private val networkRetryFlags = CopyOnWriteArrayList<Int>()

    /** 下载失败的上传埋点数据处理  */
    private fun handleDownloadFailure(
        stat: TaskStat,
        updateConfigItem: UpdateConfigItem,
        context: Context,
        tag: String
    ): Boolean {
        // Called after every finished download or handler task, not only after failures: errors
        // are reported only when stat.isSuccess is false, statistics are sent in both cases, and
        // the returned value mirrors stat.isSuccess.
        var downloadResult = true
        if (stat.isSuccess.not()) {
            downloadResult = false
            stateListener.onError(
                updateConfigItem.type ?: 0,
                updateConfigItem.config_code ?: "",
                stat.errorCode,
                IllegalStateException(
                    "下载失败异常配置项：${updateConfigItem.config_code}, 错误信息 ：message-> ${stat.errorMessage}"
                )
            )
            val networkType = DeviceInfo.getNetworkType(context)
            log(
                "cloudConfig:[${updateConfigItem.config_code}].... 下载失败了,当前网络状态：$networkType",
                tag
            )
            // runCheckUpdate looks only for flag 1, so a 0 added here leads to cachedVersion 0
            // unless another item added a 1.
            if (networkType == "UNKNOWN") {
                networkRetryFlags.add(0)
            }
            // 当前为wifi且配置项仅允许wifi下载时，记录重试标识
            if (networkType == "WIFI") {
                if (updateConfigItem.download_under_wifi == 1) {
                    networkRetryFlags.add(1)
                }
            }
        }
        // Report params may be null, in which case no event is sent; the event ids are passed
        // through as given.
        val map = stat.getReportParams(context)
        if (map != null) {
            eventSink.report(context, "10010", "10011", map)
        }
        return downloadResult
    }

    /**
     * 验证返回的请求数据与请求的数据是否匹配
     *
     * @param checkItems      请求的配置项数据
     * @param respData 返回的配置项数据
     * @return true：是匹配的；false:不匹配
     */
    private fun isResponseMatching(
        checkItems: List<CheckUpdateConfigItem>,
        respData: CheckUpdateConfigResponse
    ): Boolean {
        // A null or empty item_list counts as a match, which leaves the error_code and empty-list
        // checks in runCheckUpdate to handle it.
        val respCodeList = CopyOnWriteArrayList<String>()
        respData.item_list?.run {
            when (isEmpty()) {
                true -> return true
                false -> {
                    forEach {
                        // Null response codes are stored as empty strings.
                        respCodeList.add(it.config_code ?: "")
                    }
                    // Only requested codes must appear in the response; extra response codes are
                    // ignored. Example: request [a, b], response [a] reports b with -11 and
                    // returns false at the first missing code, so later missing codes are not
                    // reported.
                    checkItems.forEach {
                        if (respCodeList.contains(it.config_code).not()) {
                            stateListener.onError(
                                0,
                                it.config_code ?: "",
                                -11,
                                IllegalStateException(
                                    "response config_code:$respCodeList no match request config_code:${it.config_code}" +
                                            ", response data:${respData.item_list}"
                                )
                            )
                            return false
                        }
                    }
                    return true
                }
            }
        }

        return true
    }


    /** 更新过滤后的 配置项   */
    private fun downloadUpdatedConfigs(
        context: Context,
        updateItems: List<UpdateConfigItem>,
        callback: (downloadResult: Boolean) -> Unit
    ) {
        // callback runs once per item, not once for the whole list, so the success and failure
        // handling in runCheckUpdate can run several times for one check.
        for (updateItem in updateItems) {
            // A null config code gives local version -1, which never equals a positive server
            // version, so such an item is downloaded. Example: local 3 and server 4 downloads;
            // server 3 reports no update and calls back with true.
            val currentVersion = updateItem.config_code?.run {
                getLocalVersion(this)
            } ?: -1
            if (updateItem.version == null || currentVersion != updateItem.version) {
                downloadConfig(context, updateItem) { downloadResult ->
                    if (downloadResult) {
                        // Outdated local data for the item is cleaned only when the download
                        // succeeded.
                        dirConfig.cleanOutdatedConfigs(updateItem)
                    }
                    callback.invoke(downloadResult)
                }
            } else {
                reportNoUpdate(updateItem)
                callback.invoke(true)
            }
        }
    }

    private fun getLocalVersion(configCode: String): Int = dirConfig.getConfigVersion(configCode)

    private fun runCheckUpdate(context: Context, checkItems: List<CheckUpdateConfigItem>) {
        try {
            // Under the checkingCodes monitor, only codes not already being checked are kept, so
            // overlapping calls do not request the same code at the same time; if none remain, the
            // call returns before any request is made.
            val checkingItems = mutableListOf<CheckUpdateConfigItem>()
            synchronized(checkingCodes) {
                checkItems.forEach {
                    if (!checkingCodes.contains(it.config_code)) {
                        checkingItems.add(it)
                    }
                }
                if (checkingItems.isEmpty()) {
                    return
                }
                val temp = mutableListOf<String?>()
                checkingItems.forEach {
                    temp.add(it.config_code)
                    // onChecking gets the code through toString, so a null code is passed as the
                    // text null.
                    stateListener.onChecking(it.config_code.toString())
                }
                checkingCodes.addAll(temp)
            }
            log("will checking $checkingItems", "Request")
            val checkUpdateConfigResponse = try {
                // Sends the remaining items with the current host and dirConfig.conditionsDimen.
                checkUpdateRequest.checkUpdate(areaHost.getHost(), checkingItems, dirConfig.conditionsDimen)
            } finally {
                // Codes are released as soon as the request returns or throws, before the response
                // is validated. A mismatched or failed response or request therefore does not block
                // the next check for those codes.
                synchronized(checkingCodes) {
                    val temp = mutableListOf<String?>()
                    checkingItems.forEach {
                        temp.add(it.config_code)
                    }
                    checkingCodes.removeAll(temp)
                }
            }
            // A mismatch has already been reported for the missing code, so the call just stops.
            when (isResponseMatching(checkingItems, checkUpdateConfigResponse)) {
                false -> return
                true -> {
                    // Any error_code other than 200, including null, marks the whole check as
                    // failed.
                    if (checkUpdateConfigResponse.error_code == null || checkUpdateConfigResponse.error_code != 200) {
                        log(
                            "request failed, errorCode is ${checkUpdateConfigResponse.error_code}" +
                                    ". please check network , request params or server response",
                            "Request"
                        )
                        reportCheckFailed(checkingItems)
                        return
                    }
                    val updateConfigItems = checkUpdateConfigResponse.item_list
                    // An empty list means there is nothing to update, yet it is still reported
                    // through reportCheckFailed; a positive product_max_version is saved all the
                    // same.
                    if (updateConfigItems.isNullOrEmpty()) {
                        log("config update list is empty, need not to pull new configs", "Request")
                        reportCheckFailed(checkingItems)
                        val maxVersion = checkUpdateConfigResponse.product_max_version
                        if (maxVersion != null && maxVersion > 0) {
                            dirConfig.setProductVersion(maxVersion)
                        }
                        return
                    }
                    // Processing continues only when product_max_version is present and not below
                    // the stored product version. Example: with stored 7, a response of 5 or null
                    // reports items with version 0 or less as unpublished and downloads nothing,
                    // while 7 or 8 proceeds.
                    if (checkUpdateConfigResponse.product_max_version == null || (checkUpdateConfigResponse.product_max_version
                            ?: -1) < dirConfig.getProductVersion()
                    ) {
                        log("unavailable checkUpdate Request, maxVersion is 0", "Request")
                        val unpublishedItems = mutableListOf<UpdateConfigItem>()
                        updateConfigItems.forEach {
                            if ((it.version ?: -1) <= 0) {
                                unpublishedItems.add(it)
                            }
                        }
                        unpublishedItems.forEach {
                            reportUnpublished(it.config_code ?: "", it.type)
                        }
                        return
                    }
                    //过滤发布的内容
                    val validUpdateItems = filterValidVersionItems(updateConfigItems)
                    //处理下架的配置项
                    processStoppedItems(updateConfigItems, validUpdateItems)
                    //更新有效的配置项
                    downloadUpdatedConfigs(context, validUpdateItems) { downloadResult ->
                        when (downloadResult) {
                            // Every successful item, including one that needed no update, saves
                            // product_max_version, sets cachedVersion to -1 and resets
                            // retryPolicy.
                            true -> {
                                //下载结果成功，保存最大版本号，重置重试策略
                                checkUpdateConfigResponse.product_max_version?.let {
                                    dirConfig.setProductVersion(it)
                                }
                                //进行重置
                                dirConfig.cachedVersion = -1
                                retryPolicy.reset()
                            }
                            // A failure sets cachedVersion to 1 if any item flagged a Wi-Fi
                            // requirement since the last clear, otherwise to 0; the flags are then
                            // cleared, so an item of the same check that fails later starts from
                            // an empty list.
                            false -> {
                                //下载结果失败，判断是否为网络问题
                                if (networkRetryFlags.contains(1)) {
                                    // 网络原因导致下载失败
                                    dirConfig.cachedVersion = 1
                                } else {
                                    // 其它原因导致下载失败，重试策略
                                    dirConfig.cachedVersion = 0
                                }
                                networkRetryFlags.clear()
                                // With cachedVersion 1 and dirConfig.isLogEnabled the check time
                                // is not recorded; every other failure records the current time
                                // with retryPolicy.
                                if (dirConfig.cachedVersion == 1 && dirConfig.isLogEnabled) {
                                    return@downloadUpdatedConfigs
                                }
                                retryPolicy.recordCheckTime(System.currentTimeMillis().toString())
                                return@downloadUpdatedConfigs
                            }
                        }

                    }

                }
            }
        } catch (e: Exception) {
            // Any exception from the request or the handling is logged and passed to eventSink. Codes
            // added to checkingCodes were already released when the request threw.
            log("checkUpdateRequest failed, reason is $e", "Request")
            eventSink.handle(e.message ?: "", e)
        }
    }


    /**
     * 下载配置项并按类型处理，结果通过callback回调
     *
     * @param context          上下文
     * @param updateConfigItem 当前的配置的更新数据
     * @param callback         true：更新下载成功；false：更新下载失败
     */
    private fun downloadConfig(
        context: Context, updateConfigItem: UpdateConfigItem,
        callback: (downloadResult: Boolean) -> Unit
    ) {
        // The network type is read once, before any download, and used for the Wi-Fi check below.
        val networkType = DeviceInfo.getNetworkType(context)
        var downloadResult = true
        // One stat per item; it is passed to the download and handler tasks and read afterwards by
        // handleDownloadFailure.
        val stat = eventSink.createStat(updateConfigItem)
        val tag = "Down[${updateConfigItem.config_code}]"
        log(
            "检查网络状态: 当前为「${
                if (updateConfigItem.download_under_wifi == 1)
                    "仅Wifi下载" else
                    "有网络均可下载"
            }」",
            tag
        )
        // An item with download_under_wifi 1 fails at once with -12 on any network type other than
        // WIFI, and its flag 1 makes runCheckUpdate choose cachedVersion 1.
        if (updateConfigItem.download_under_wifi == 1) {
            // 配置的更新只支持在wifi下更新
            if (updateConfigItem.download_under_wifi != 1 ||
                networkType != "WIFI"
            ) {
                // 网络类型不匹配，记录重试标识
                networkRetryFlags.add(1)
                downloadResult = false
                stat.errorCode = -12
                stateListener.onError(
                    updateConfigItem.type ?: 0,
                    updateConfigItem.config_code ?: "",
                    stat.errorCode,
                    IllegalStateException(
                        "当前设备网络类型 [$networkType] 与下载配置项：${updateConfigItem.config_code} " +
                                "设置网络类型 [WIFI] 不匹配 ,请检查当前设置网络..."
                    )
                )
                callback.invoke(downloadResult)
                return
            }
        }

        // retryPolicy.getRetryCount() is passed to DownloadTask as an Int.
        DownloadTask(
            dirConfig, httpClient, stat, updateConfigItem, signatureKey,
            retryPolicy.getRetryCount().toInt()
        ).start { downloadRet ->
            val item = downloadRet.getConfigItem()
            if (downloadRet.isSuccess()) {
                log("配置项 [${item?.getConfigCode()}]下载校验成功，文件目录为: ${downloadRet.getFilePath()}", tag)
                // Type 3 goes to the plugin handler, 1 to the database and 2 to the file
                // directory; each handler's completion checks stat through handleDownloadFailure
                // before invoking callback.
                when (updateConfigItem.type) {
                    3 -> {
                        log("解压配置项[${item?.getConfigCode()}] 存放至插件包目录", tag)
                        PluginFileHandlerCloudTask(dirConfig, downloadRet, stat).execute {
                            downloadResult = handleDownloadFailure(stat, updateConfigItem, context, tag)
                            callback.invoke(downloadResult)
                        }
                    }
                    1 -> {
                        log("解压配置项[${item?.getConfigCode()}] 并存放至 数据库", tag)
                        DatabaseHandleCloudTask(dirConfig, downloadRet, stat).execute {
                            downloadResult = handleDownloadFailure(stat, updateConfigItem, context, tag)
                            callback.invoke(downloadResult)
                        }
                    }
                    2 -> {
                        log("解压配置项[${item?.getConfigCode()}] 并存放至文件目录", tag)
                        FileHandleCloudTask(dirConfig, downloadRet, stat).execute {
                            downloadResult = handleDownloadFailure(stat, updateConfigItem, context, tag)
                            callback.invoke(downloadResult)
                        }
                    }
                    else -> {
                        // No handler task runs for other types, so the result depends only on the
                        // stat left by the download.
                        downloadResult = handleDownloadFailure(stat, updateConfigItem, context, tag)
                        callback.invoke(downloadResult)
                        log("未知的配置项${item?.getConfigCode()}]，解压失败", tag)
                    }
                }
            } else {
                // A failed download goes through the same reporting, and the callback value comes
                // from stat rather than from downloadRet.
                downloadResult = handleDownloadFailure(stat, updateConfigItem, context, tag)
                callback.invoke(downloadResult)
                log("配置项 [${item?.getConfigCode()}] 下载失败...", tag)
            }
        }
    }

    /** 更新符合条件的配置项数据 */
    private fun filterValidVersionItems(updateConfigItems: List<UpdateConfigItem>): List<UpdateConfigItem> {
        // Keeps items with a positive version; null counts as -1 and is dropped. Example: versions
        // [3, 0, -2, null] keep only the 3.
        val validUpdateItems = mutableListOf<UpdateConfigItem>()
        for (updateConfigItem in updateConfigItems) {
            if ((updateConfigItem.version ?: -1) > 0) {
                validUpdateItems.add(updateConfigItem)
            }
        }

        return validUpdateItems
    }

    /**
     * 处理后台已删除或未发布的配置项：清理本地数据并回调提示
     */
    private fun processStoppedItems(
        updateConfigItems: List<UpdateConfigItem>,
        validUpdateItems: List<UpdateConfigItem>?
    ) {
        // Works on a copy of all items; once the valid ones are removed, the remainder (version 0
        // or less, or null) is cleaned locally and then reported.
        val disableUpdateItems = updateConfigItems.toMutableList()
        if (validUpdateItems == null || validUpdateItems.isEmpty()) {
            dirConfig.cleanOutdatedConfigs(disableUpdateItems)
        } else {
            if (disableUpdateItems.removeAll(validUpdateItems)) {
                dirConfig.cleanOutdatedConfigs(disableUpdateItems)
            } else {
                log("删除停用配置项数据 : $disableUpdateItems 处理异常", "DataSource")
            }
        }
        // Version -2 is reported as unpublished with -2; every other stopped item, such as version
        // 0 or a null version shown as -1, is reported as disabled with -8.
        disableUpdateItems.forEach {
            if (-2 == it.version) {
                reportUnpublished(it.config_code ?: "", it.type ?: -1)
            } else {
                reportDisabledConfig(it, it.version ?: -1)
            }

        }
    }

    /**
     * 移除需要等待更新的配置
     */
    fun removeConfigId(configId: String, version: Int, statusCode: Int) {
        // Removal happens under lock; a configId that is not present is ignored.
        synchronized(lock) {
            if (configIds.contains(configId)) {
                configIds.remove(configId)
            }
        }
    }

    fun clearPending() {
        // Clears both collections without taking lock or the checkingCodes monitor, so codes of a
        // check still in progress can be requested again right away.
        configIds.clear()
        checkingCodes.clear()
    }

    fun requestUpdateConfigs(context: Context, keyList: List<String>): Boolean {
        // The work runs on Scheduler and the method returns true at once, so the return value says
        // nothing about how the check turned out.
        Scheduler.execute(Callable {
            val host = areaHost.getHost().apply {
                log("正在请求更新 方法：requestUpdateConfigs  请求Host ： $this   ", logTag)
            }
            // A host that does not match StatConstants.hostRegex ends the task without any
            // listener callback.
            if (!StatConstants.hostRegex().matches(host)) {
                return@Callable
            }
            // Empty keys are dropped, and each remaining key is sent with its current local
            // version.
            val checkItems = keyList.filter { !it.isNullOrEmpty() }.map {
                val version = getLocalVersion(it)
                CheckUpdateConfigItem(it, version)
            }
            runCheckUpdate(context, checkItems)
        })

        return true
    }
}
