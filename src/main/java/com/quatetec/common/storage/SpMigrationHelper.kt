/*
 * Copies every entry of a named SharedPreferences file into MMKV once, recording completion under
 * a marker key made of the file name plus "_is_migrated", stored in MMKV itself.
 */
package com.quatetec.common.storage

import android.content.Context
import com.quatetec.common.log.AppLog
import com.quatetec.common.utils.CoroutineUtils
import com.tencent.mmkv.MMKV

/**
 * 将SP中的数据迁移至MMKV
 */
object SpMigrationHelper {
    private const val TAG = "MigrationHelper"
    private const val MIGRATED_SUFFIX = "_is_migrated"
    private fun suffixKey(spName: String) = "$spName$MIGRATED_SUFFIX"
    private fun isMigrated(mmkv: MMKV?, spName: String): Boolean =
        mmkv?.decodeBool(suffixKey(spName), false) ?: false

    /**
     * 将SP中的数据迁移至MMKV
     */
    fun migrateFromSharedPrefs(
        context: Context,
        mmkv: MMKV?,
        spName: String,
        clearAfterMigration: Boolean
    ) {
        CoroutineUtils.launchIo {
            kotlin.runCatching {
                // With a null mmkv the marker reads false and nothing is written, so a later call
                // with a real MMKV still migrates.
                if (isMigrated(mmkv, spName)) return@launchIo
                val sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE)
                val all = sp.all

                all.forEach { (key, value) ->
                    // A key already in mmkv was written there after init, so it is newer than the
                    // SP value.
                    if (key == suffixKey(spName) || mmkv?.contains(key) == true) {
                        return@forEach
                    }
                    // Booleans keep their type; every other type is stored as its toString form,
                    // so an Int 5 becomes the string "5".
                    when (value) {
                        is Boolean -> {
                            mmkv?.putBoolean(key, value)
                        }

                        else -> {
                            mmkv?.putString(key, value.toString())
                        }
                    }
                }

                // Set only after the loop, so a failure midway leaves the marker unset and a later
                // call retries, skipping keys already copied.
                mmkv?.putBoolean(suffixKey(spName), true)
                if (clearAfterMigration && mmkv != null) {
                    sp.edit().clear().apply()
                }
            }.onFailure {
                AppLog.error(TAG, "spToMmkv error")
            }
        }
    }
}
