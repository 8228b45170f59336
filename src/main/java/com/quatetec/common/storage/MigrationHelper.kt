/*
 * Copies one SharedPreferences file into MMKV once, on a background coroutine, and records that as
 * a flag key in MMKV so later calls return early. Keys already present in MMKV keep their values.
 * Boolean values stay Boolean, and every other value is stored as its toString text.
 */
package com.quatetec.common.storage

import android.content.Context
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import log.Logger

/**
 * 一次性将 SP 中的数据迁移到 MMKV
 * - 使用协程异步执行
 * - 迁移后自动写入标记，不会重复执行
 */
object MigrationHelper {
    private val tag = "MigrationHelper"
    private val migratedSuffix = "_is_migrated"

    /**
     * SupervisorJob keeps one failed launch from cancelling other migrations on this shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * For example, "user" becomes "user_is_migrated".
     */
    private fun  buildMigrationKey(spName: String):String= "$spName$migratedSuffix"

    private fun readMigratedFlag(mmkv: MMKV?, spName: String): Boolean {
        // A null mmkv reads as not migrated.
        return mmkv?.decodeBool(buildMigrationKey(spName),false) ?: false
    }

    /**
     * 异步迁移 SP → MMKV
     */
    fun migrateSpToMmkv(
        context: Context,
        mmkv: MMKV?,
        spName: String,
        clearAfterMigration: Boolean = false,
        dispatcher: CoroutineDispatcher = Dispatchers.Default
    ) {
        scope.launch(dispatcher) {
            try {
                if (readMigratedFlag(mmkv, spName)) {
                    return@launch;// 已迁移，不重复执行
                }
                val sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE)
                val allData = sp.all
                for ((key, value) in allData) {
                    // 屏蔽迁移标记键本身，以及 init 之后已写入 mmkv 的较新值
                    if (key == buildMigrationKey(spName) || mmkv?.contains(key) == true) {
                        continue
                    }
                    when (value) {
                        is Boolean -> mmkv?.putBoolean(key, value)
                        else -> mmkv?.putString(key, value.toString())
                    }
                }
                // The flag is set only after the loop, so a throw mid-copy leaves it unset and a
                // later call retries, skipping keys already copied.
                mmkv?.putBoolean(buildMigrationKey(spName), true)
                // SP is never cleared when mmkv is null, because nothing was copied then.
                if (clearAfterMigration && mmkv != null) {
                    sp.edit().clear().apply() // 清理 SP
                }

            } catch (e: Throwable) {
                Logger.instance.e(tag,"spToMmkv error")
            }
        }
    }
}
