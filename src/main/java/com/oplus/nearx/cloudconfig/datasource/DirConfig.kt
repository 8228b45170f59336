/*
 * Keeps cloud configuration data on disk and in SharedPreferences, scoped by product, app name,
 * environment and a normalized conditions string. The key strings built in init feed lazily
 * created directories (product root, then conditions dir, then files and temp dirs), database
 * names and the preferences file name; the lazies first read those keys only when accessed, after
 * init has set them. getConfigFilePath and parseNameAndVersion share the name scheme prefix +
 * "{configId}@{version}". listCachedConfigs collects one entry per config id and deletes older
 * sources as it goes. cleanOutdatedConfigs compares what is on disk against fresh update info and
 * removes other conditions' data and mismatched versions.
 */
package com.oplus.nearx.cloudconfig.datasource

import android.content.Context
import logging.Logger
import com.oplus.nearx.cloudconfig.Env
import com.oplus.nearx.cloudconfig.api.CloudPaths
import com.oplus.nearx.cloudconfig.bean.ConfigItem
import com.oplus.nearx.cloudconfig.bean.UpdateConfigItem
import com.oplus.nearx.cloudconfig.util.AppInfoUtil
import com.oplus.nearx.cloudconfig.util.ClassUtil
import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 配置类型：1 数据库，2 文件，3 目录
 */
internal class DirConfig(
        private val context: Context,
        env: Env = Env.TEST,
        productId: String,
        configRootDir: String,
        conditions: String,
        private val logger: Logger? = null,
        private val logEnabled: Boolean
) : CloudPaths {

    companion object {
        private const val FILES_DIR_NAME = "files"
        private const val DATABASE_DIR_NAME = "database"
        private const val TEMP_DIR_NAME = "temp"
        private const val NEARX_PREFIX = "Nearx"
        private const val TAG_PREFIX = "CloudConfig@${NEARX_PREFIX}"
        private const val PRODUCT_VERSION_KEY = "ProductVersion"
        private const val CONDITIONS_DIMEN_KEY = "ConditionsDimen"
        private const val SHARED_PREFS_DIR_NAME = "shared_prefs"

        /**
         * Accepts names such as "Nearx_foo-1@3": "Nearx_", then letters, digits, underscores or
         * hyphens, then "@" and digits. CacheFileFilter uses it to pick cached sources in
         * fileConfigDir.
         */
        private val CONFIG_NAME_REGEX = "^Nearx_[A-Za-z0-9_-]+@\\d+\$".toRegex()
    }

    /**
     * One store per product and conditions pair. It holds the product version, conditions dimen,
     * per-config versions and per-version loaded flags.
     */
    private val sharedPreferencesLazy = lazy { context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE) }
    private val sharedPreferences by sharedPreferencesLazy
    /**
     * The cleanup in cleanOutdatedConfigs scans this directory for preference XML files that
     * belong to other conditions.
     */
    private val sharedPreferenceDirLazy = lazy<File?> { File(context.dataDir, SHARED_PREFS_DIR_NAME) }
    private val sharedPreferenceDir by sharedPreferenceDirLazy
    /**
     * If configRootDir is given, the root is configRootDir/productKey, used when it exists or can
     * be created. Otherwise, or when creation fails, the root is the app-private dir from
     * Context.getDir named productKey.
     */
    private val configDirLazy = lazy {
        if (configRootDir.isNotEmpty()) {
            val rootDir = File("$configRootDir${File.separator}$productKey")
            if (rootDir.exists() || rootDir.mkdirs()) {
                rootDir
            } else {
                logDebug("create Dir[$rootDir] failed.., use Default Dir")
                context.getDir(productKey, Context.MODE_PRIVATE)
            }
        } else {
            context.getDir(
                productKey,
                Context.MODE_PRIVATE
            )
        }
    }
    private val configDir by configDirLazy
    /**
     * mkdir (not mkdirs) is enough here, because reading configDir first ensures the parent
     * exists.
     */
    private val conditionDirLazy =
        lazy {
            File("$configDir${File.separator}$conditionsKey").also {
                if (!it.exists()) {
                    it.mkdir()
                }
            }
        }

    private val conditionDir by conditionDirLazy

    /**
     * Holds type 2 (file) and type 3 (directory) sources, named Nearx_{configId}@{version}.
     */
    private val fileConfigDirLazy =
        lazy {
            File("$conditionDir${File.separator}$FILES_DIR_NAME").also {
                if (!it.exists()) {
                    it.mkdir()
                }
            }
        }
    private val fileConfigDir by fileConfigDirLazy
    private val tempConfigDirLazy =
        lazy {
            File("$conditionDir${File.separator}$TEMP_DIR_NAME").also {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
        }
    private val tempConfigDir by tempConfigDirLazy
    private val conditionsKey: String
    private val productKey: String
    private val filePrefix: String
    private val sharedPrefsName: String
    /**
     * Reads 0 until a value has been written. The setter uses apply, so the disk write is
     * asynchronous while reads see the new value at once.
     */
    var productVersion: Int
        get() = sharedPreferences.getInt(PRODUCT_VERSION_KEY, 0)
        set(value) {
            sharedPreferences.edit().putInt(PRODUCT_VERSION_KEY, value).apply()
            logDebug("update product version. {${PRODUCT_VERSION_KEY} -> $value}", "DataSource")
        }

    var conditionsDimen: Int
        get() = sharedPreferences.getInt(CONDITIONS_DIMEN_KEY, 0)
        set(value) {
            sharedPreferences.edit().putInt(CONDITIONS_DIMEN_KEY, value).apply()
        }

    /**
     * Kept only in memory on this instance and not persisted; it starts at -2.
     */
    var cachedVersion = -2

    fun isLogEnabled(): Boolean = this.logEnabled

    init {
        // Example: productId "p1", app name "demo" and a debug env give productKey "p1_demo_test".
        // A null app name falls back to "app".
        conditionsKey = "Nearx${ClassUtil.normalize(conditions)}"
        val appName = AppInfoUtil.instance.appName(context) ?: "app"
        productKey = "${productId}_${appName}${if (env.isDebug()) "_test" else ""}"
        // Database names are filePrefix + "{configId}@{version}". parseNameAndVersion strips
        // filePrefix from database names that carry it.
        filePrefix = "Nearx_${productKey}_${conditionsKey}_"
        // The shared-preferences cleanup matches sibling files by the same prefix, up to and
        // including the normalized productKey, and spares only this exact name plus ".xml".
        sharedPrefsName = "${TAG_PREFIX}_${ClassUtil.normalize(productKey)}_$conditionsKey"
    }

    private fun logDebug(message: String, tag: String = "DirData") {
        logger?.debug(tag, message)
    }

    fun logError(
        message: String,
        tag: String,
        throwable: Throwable? = null
    ) {
        logger?.error(tag, message, throwable)
    }

    /**
     * 该配置[configId]是否已加载过数据
     */
    fun isConfigLoaded(configId: String, configVersion: Int): Boolean {
        // The key "{configId}_{version}" gives each version its own flag, so a newly arrived
        // version reads false until markConfigLoaded is called.
        return sharedPreferences.getBoolean("${configId}_${configVersion}", false)
    }

    /**
     * 标记配置[configId]的数据已加载
     */
    fun markConfigLoaded(configId: String, configVersion: Int) {
        sharedPreferences.edit().putBoolean("${configId}_${configVersion}", true).apply()
    }

    fun putConfigVersion(configId: String, version: Int) {
        // Stored under the bare configId key in the same preferences. deleteConfigFiles removes
        // this key.
        sharedPreferences.edit().putInt(configId, version).apply()
    }

    fun getConfigVersion(configId: String, defaultValue: Int = 0): Int {
        return sharedPreferences.getInt(configId, defaultValue)
    }

    /**
     * 将缓存目录[fileConfigDir]中的配置和以[filePrefix]开头的数据库的配置汇总返回
     */
    fun listCachedConfigs(): List<ConfigItem> {
        // addCachedConfig both searches and inserts into this list. Files are added first and
        // databases second, so a database entry for an id already found competes with it by
        // version.
        val configItems = CopyOnWriteArrayList<ConfigItem>()
        val files = fileConfigDir.listFiles(CacheFileFilter)
        files?.forEach {
            logDebug(">> local cached fileConfig is $it")
            if (it.isFile) {
                //file
                addCachedConfig(2, configItems, nameAndVersionFile = it)
            } else {
                //dir
                addCachedConfig(3, configItems, nameAndVersionFile = it)
            }
        }
        // Only databases whose name starts with this conditions' filePrefix are listed. Other
        // conditions and products are skipped here.
        context.databaseList()
            .filter { it.matches("^$filePrefix\\S+@\\d+$".toRegex()) }
            .forEach {
                logDebug(">> find local config database is [$it]")
                addCachedConfig(1, configItems, nameAndVersionFile = File(it))
            }
        // 按配置名去除重复数据并返回
        return configItems.distinctBy { it.config_code }
    }

    /**
     * @param type 当前配置的类型：1 数据库，2 文件，3 目录
     * @param nameAndVersionFile 按配置名和版本号的命名规则（例如：Nearx_cloudconfig-test@1）去解析的数据源对象：
     * 如果[type]为数据库，则为以数据库名构造的[java.io.File]
     * 如果[type]为文件或目录，则为[fileConfigDir]下的文件
     */
    private fun addCachedConfig(type: Int, configItems: MutableList<ConfigItem>, nameAndVersionFile: File) {
        // Example: the file "Nearx_foo@3" as type 2 parses to ("foo", 3).
        val (configId, version) = parseNameAndVersion(type, nameAndVersionFile)
        val configItem = configItems.firstOrNull { it.config_code == configId }
        // A new id is appended. A higher version deletes the recorded source using that source's
        // own type and path. An equal or lower version deletes the incoming source instead.
        if (configItem == null) {
            configItems.add(ConfigItem(configId, type, version))
        } else if (configItem.version < version) {
            // This is the path of the previously recorded version, built with its own type.
            val oldFile = File(getConfigFilePath(configId, configItem.version, configItem.type))
            deleteSource(configItem.type, oldFile)
            logDebug("delete old data source(${configItem.type}): $oldFile")
            // The older entry stays in the list. Because the newer one goes to index 0, distinctBy
            // in listCachedConfigs keeps the newer one.
            configItems.add(0, ConfigItem(configId, type, version))
        } else {
            logDebug("delete old data source($type): $configItem")
            // Equal versions also land here. For example, a database "…foo@3" found after the file
            // "Nearx_foo@3" is deleted.
            deleteSource(type, nameAndVersionFile)
        }
    }

    /**
     * suffix is used only by the temp branch. The random UUID gives every temp path its own name.
     */
    override fun getConfigFilePath(configId: String, version: Int, type: Int, suffix: String): String {
        // Example: "foo" and 3 give "foo@3". Type 1 resolves to the database path of filePrefix +
        // "foo@3", and type 2 to fileConfigDir/Nearx_foo@3. Any other type resolves under tempDir
        // with a UUID and the suffix.
        val nameVersion = "${configId}@${version}"
        return when (type) {
            1 -> {
                context.getDatabasePath(filePrefix + nameVersion).absolutePath
            }
            2 -> {
                "${fileConfigDir}${File.separator}${NEARX_PREFIX}_${nameVersion}"
            }
            3 -> {
                "$fileConfigDir${File.separator}${File.separator}${NEARX_PREFIX}_$nameVersion"
            }
            else -> {
                "$tempDir${File.separator}${NEARX_PREFIX}_${nameVersion}_${UUID.randomUUID()}_$suffix"
            }
        }
    }

    fun deleteConfigFiles(configId: String, type: Int, configFile: File) {
        // For databases, every version of configId under this filePrefix is removed. Otherwise,
        // each sibling of configFile named Nearx_{configId}@{digits} is deleted. In both cases the
        // stored version key is dropped afterwards.
        if (type == 1) {
            context.databaseList()
                .filter { it.matches("^$filePrefix$configId@\\d+$".toRegex()) }
                .forEach {
                    context.deleteDatabase(it)
                    logDebug("delete old data source($type): $it")
                }
        } else {
            //文件
            configFile.parentFile?.listFiles(ConfigFileFilter(configId))?.forEach {
                it.delete()
                logDebug("delete old data source($type): $it")
            }
        }
        sharedPreferences.edit().remove(configId).apply()
    }

    /**
     * @param configData 云控更新接口获取的最新的配置信息（[UpdateConfigItem]或其列表）
     * 清理多余的文件如下：
     * 非本环境文件 eg：.../[productKey]/[conditionsKey]
     * 非本环境数据和历史版本数据 eg：.../files/[fileName]、.../databases/[databaseName]
     * 非本环境的sharedPreference eg：.../shared_prefs/[sharedPreferenceName]
     */
    fun cleanOutdatedConfigs(configData: Any) {

        /****************dirs**************/
        configDir.listFiles().toMutableList()
            .filter { it.name.startsWith(NEARX_PREFIX) && it.name != conditionsKey }
            .forEach {
                // Any entry under the product root that starts with "Nearx" but is not the current
                // conditionsKey belongs to another conditions tree, and it is removed together
                // with all its contents.
                logDebug("delete other conditions file source: $it")
                deleteRecursively(it)
            }

        /****************fileConfig**************/
        fileConfigDir.listFiles()?.forEach { deleteStaleSource(configData, it) }

        /****************database**************/
        context.databaseList().toMutableList()
            .filter {
                // Selects this product's databases under any conditions. deleteIfOtherConditions
                // then decides, by conditionsKey and version, which ones are removed.
                it.matches("Nearx_${productKey}_\\S+@\\d+$".toRegex())
                        && (it.matches("^$filePrefix\\S+@\\d+$".toRegex())
                        || !it.matches("^$filePrefix\\S+@\\d+$".toRegex()))
            }
            .forEach { deleteStaleSource(configData, it) }

        /****************sharedPreference**************/
        sharedPreferenceDir?.listFiles(FilenameFilter { _, name ->
            name.startsWith(
                "${TAG_PREFIX}_${ClassUtil.normalize(productKey)}_"
            ) && name != "$sharedPrefsName.xml"
        })
            ?.forEach {
                logDebug("delete other conditions sharedPreference: $it")
                // commit clears the values synchronously through the preferences API before the
                // XML file itself is deleted.
                clearSharedPreferences(it.nameWithoutExtension)
                it.delete()
            }

    }

    private fun clearSharedPreferences(sharedPreferencesName: String) {
        val sp = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
        sp.edit().clear().commit()
    }

    /**
     * @param data 最新的配置信息，[UpdateConfigItem]或其列表
     * @param nameAndVersionFile 数据源：数据库名[String]或文件[java.io.File]，
     * 按配置名和版本号的命名规则（例如：Nearx_cloudconfig-test@1）命名
     */
    private fun deleteStaleSource(data: Any?, nameAndVersionFile: Any) {
        // configData must be an UpdateConfigItem or a List of them. Any other type fails the cast
        // with ClassCastException.
        if (data is List<*>) {
            deleteStaleSources(data as List<UpdateConfigItem>, nameAndVersionFile)
        } else {
            deleteIfOtherConditions(data as UpdateConfigItem, nameAndVersionFile)
        }
    }

    private fun deleteSource(type: Int, nameAndVersionFile: File) {

        if (type == 1) {
            // Databases are deleted by name through Context. Other sources go through File.delete,
            // which removes only a file or an empty directory.
            context.deleteDatabase(nameAndVersionFile.name)
        } else {
            //存储的命名，references [getConfigFilePath]
            nameAndVersionFile.delete()
        }
    }

    private fun deleteIfOtherConditions(
        configItem: UpdateConfigItem,
        nameAndVersionFile: Any
    ) {
        // Database names arrive as String and files as File. For a database, the conditions check
        // runs on the bare name; for a file, on its absolute path.
        val path = if (nameAndVersionFile is File) nameAndVersionFile.absolutePath else nameAndVersionFile as String
        val isDatabase = nameAndVersionFile is String

        // Databases are parsed as type 1, which strips filePrefix, and files as type 2, which
        // strips "Nearx_". A database name from other conditions lacks filePrefix and keeps its
        // whole name, but the conditionsKey check handles it first.
        val (configId, version) = if (isDatabase) {
            parseNameAndVersion(
                1,
                context.getDatabasePath(nameAndVersionFile as String)
            )
        } else {
            parseNameAndVersion(
                2,
                nameAndVersionFile as File
            )
        }

        // Example: with conditionsKey "NearxA", the file .../NearxA/files/Nearx_foo@2 is kept
        // unless the item's config_code is "foo" and its version is not 2.
        if (!path.contains(conditionsKey)) {
            // 非本环境数据源
            logDebug("delete other conditions data source: $nameAndVersionFile")
            if (isDatabase) {
                context.deleteDatabase(nameAndVersionFile as String)
            } else {
                deleteRecursively(nameAndVersionFile as File)
            }
        } else if (configItem.config_code == configId && configItem.version != version) {
            // 本环境中与配置版本不一致的数据源
            logDebug("delete other conditions data source: $nameAndVersionFile")
            if (isDatabase) {
                context.deleteDatabase(nameAndVersionFile as String)
            } else {
                deleteRecursively(nameAndVersionFile as File)
            }
        }
    }

    private fun deleteStaleSources(
        configsInfo: List<UpdateConfigItem>,
        nameAndVersionFile: Any
    ) {
        // Each update item is checked on its own against the same source. One item with a matching
        // id and a different version is enough to delete it. Sources whose id appears in no item
        // are kept unless they belong to other conditions.
        configsInfo.forEach { configInfo ->
            deleteIfOtherConditions(configInfo, nameAndVersionFile)
        }
    }

    /**
     * Children are deleted before their directory, depth first, since File.delete fails on a
     * non-empty directory.
     */
    private fun deleteRecursively(file: File) {
        if (file.isDirectory) {
            file.listFiles()?.forEach { deleteRecursively(it) }
        }
        file.delete()
    }

    /**
     * @param nameAndVersionFile 名称规则：前缀 + {configId}@{version}
     */
    private fun parseNameAndVersion(type: Int, nameAndVersionFile: File): Pair<String, Int> {
        // Example: "Nearx_foo@3" as type 2 becomes "foo@3", then ("foo", 3). Only the first and
        // last "@" parts are used, so "a@b@3" gives ("a", 3). With no "@", the id is the whole
        // name, and a version that is not a number becomes 0.
        val name = nameAndVersionFile.name
        val splitStr = name.removePrefix(
            if (type == 2 || type == 3) "${NEARX_PREFIX}_" else filePrefix
        )
        val parts = splitStr.split("@")
        return parts.first() to (parts.last().toIntOrNull() ?: 0)
    }

    private val tempDir: File
        get() = File("$conditionDir${File.separator}$TEMP_DIR_NAME").also {
            if (!it.exists()) {
                it.mkdirs()
            }
        }

    private class ConfigFileFilter(private val configId: String) : FilenameFilter {

        override fun accept(dir: File?, name: String?): Boolean {
            // Accepts exactly "Nearx_{configId}@{digits}", so only this id's versions match.
            return name?.matches("^${NEARX_PREFIX}_${configId}@\\d+$".toRegex()) ?: false
        }
    }

    private object CacheFileFilter : FileFilter {
        override fun accept(pathname: File?): Boolean {
            // Accepts files and directories alike. listCachedConfigs then tells them apart with
            // isFile.
            return pathname?.name?.matches(CONFIG_NAME_REGEX) ?: false
        }
    }

    private object SharedPrefsDirFilter : FileFilter {
        override fun accept(pathname: File?): Boolean {
            return pathname?.run {
                isDirectory && name == SHARED_PREFS_DIR_NAME
            } ?: false
        }
    }
}
