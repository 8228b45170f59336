/*
 * Serves config entities from a local database file whose name comes from the config trace's path,
 * and returns empty lists whenever the trace status is not allowed. Each queryEntities call counts
 * itself in activeQueries and opens the database lazily under the instance lock. It then maps each
 * row's data1 to data20 columns into a ConfigRequest and closes the database once the last running
 * query finishes. onConfigChanged records the new state and path on the trace, and
 * openDatabaseIfNeeded reads that path on the next open.
 */
package com.oplus.nearx.cloudconfig.impl

import android.content.Context
import com.oplus.nearx.cloudconfig.api.DataProvider
import com.oplus.nearx.cloudconfig.bean.ConfigRequest
import com.oplus.nearx.cloudconfig.bean.ConfigStatus
import com.oplus.nearx.cloudconfig.bean.ConfigTrace
import com.oplus.nearx.cloudconfig.bean.QueryParams
import com.oplus.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.cloudconfig.util.LogUtil
import com.oplus.nearx.database.DbConfig
import com.oplus.nearx.database.TapDatabase
import query.QueryCondition
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Describe: EntityProvider based on database.
 */
 class EntityDBProvider(
    private val context: Context,
    private val configTrace: ConfigTrace
) : DataProvider<ConfigRequest> {

    private val logTag = "EntityDBProvider"

    /**
     * Volatile so that a thread reading database outside the lock sees an instance set or cleared
     * by another thread.
     */
    @Volatile
    private var database: TapDatabase? = null

    /**
     * Recomputed from the trace path on every open, so a name set by onConfigChanged lasts only
     * until the next open.
     */
    private var dbName = extractFileName(configTrace.configPath())

    /**
     * Counts queryEntities calls between their increment and decrement; the database is closed
     * when it drops to zero or below.
     */
    private val activeQueries = AtomicInteger(0)


    @Deprecated("此过程多一次反射，不推荐")
    private fun queryEntitiesByReflection(queryParams: QueryParams): List<ConfigRequest> {
        val items = database?.query(buildSelection(queryParams), ConfigRequest::class.java)
        if (items?.isNotEmpty() == true) {
            return items
        }
        return emptyList()
    }

    override fun queryEntities(queryParams: QueryParams): List<ConfigRequest> {
        // Checked before the counter is touched, so a disallowed status returns without opening or
        // closing anything.
        if (!ConfigStatus.isAllowed(configTrace.status())) {
            return emptyList()
        }
        try {
            // Counted before opening, under the lock the closing check holds, so a query finishing
            // at the same time does not see zero and close the database this query is about to use.
            synchronized(this) {
                activeQueries.incrementAndGet()
                openDatabaseIfNeeded()
            }
            // database stays null when the file name is empty or the file is missing; the ?. call
            // then gives null and an empty list is returned.
            val items = database?.queryValues(buildSelection(queryParams),
                ConfigRequest::class.java)

            if (items.isNullOrEmpty()) {
                return emptyList()
            }
            // Each row becomes a ConfigRequest with id 0 and the string values of columns data1
            // through data20, in order.
            val result = ArrayList<ConfigRequest>(items.size)
            for (values in items) {
                result.add(
                    ConfigRequest(0,values.getAsString("data1"), values.getAsString("data2"),
                        values.getAsString("data3"), values.getAsString("data4"),
                        values.getAsString("data5"), values.getAsString("data6"),
                        values.getAsString("data7"), values.getAsString("data8"),
                        values.getAsString("data9"), values.getAsString("data10"),
                        values.getAsString("data11"), values.getAsString("data12"),
                        values.getAsString("data13"), values.getAsString("data14"),
                        values.getAsString("data15"), values.getAsString("data16"),
                        values.getAsString("data17"), values.getAsString("data18"),
                        values.getAsString("data19"), values.getAsString("data20"))
                )
            }
            return result

        } catch (e: Exception) {
            // The exception is logged, finally still runs, and the method falls through to the
            // empty list.
            LogUtil.e(logTag, "queryEntities error ,message : ${e.message}")
        }finally {
            // the database is closed once no query is running
            synchronized(this) {
                // Example: two overlapping queries raise the count to 2; the first to finish drops
                // it to 1 and keeps the database open, and the second drops it to 0 and closes it.
                if (activeQueries.decrementAndGet() <= 0) {
                    closeDatabase()
                }
            }
        }
        return emptyList()
    }

    override fun isAvailable(): Boolean {
        return ConfigStatus.isAllowed(configTrace.status())
    }

    override fun onConfigChanged(configId: String, state: Int, path: String) {
        val fileName = extractFileName(path)
        // A file is looked up only when the new name is non-empty and differs from the current
        // one.
        val dbFile: File? =
            if (fileName.isNotEmpty() && fileName != dbName) context.getDatabasePath(fileName) else null

        when {
            dbFile != null && dbFile.exists() -> {//真实文件发现

                // Only the name changes here; an already open database stays open until the last
                // query closes it.
                dbName = fileName
            }
            // Reached only when no new existing file was found; a state of -1 makes the trace's
            // listener get state 1 for this path on a background thread.
            state == -1 -> {
                // report the file state in the background
                Scheduler.execute(
                    Callable{
                        configTrace.stateListener().onConfigStateChanged(configId,1, File(path))
                    }
                )
            }
        }
        // Returns early when both state and path already match the trace, so repeated
        // notifications leave it unchanged.
        if (configTrace.state() == state && configTrace.configPath() == path) {
            //数据无更新
            return
        }
        //状态更新
        configTrace.updateState(state)
        configTrace.updateConfigPath(path)
    }


    private fun closeDatabase(){
        database?.close()
        database = null
    }

    private fun extractFileName(path: String): String {
        // Keeps the last path segment, so "/data/x/conf.db" gives "conf.db"; an empty path gives
        // "".
        return if (path.isEmpty()) "" else File(path).name
    }

    private fun openDatabaseIfNeeded() {
        if (database == null) {
            if (ConfigStatus.isAllowed(configTrace.status())) {
                dbName = extractFileName(configTrace.configPath())
                if (dbName.isEmpty()) return
                val dbFile = context.getDatabasePath(dbName)
                // The database is created only if the file already exists or no path was returned,
                // so a missing file leaves database null.
                if (dbFile == null || dbFile.exists()) {
                    createDatabase()
                }
            }
        }
    }

    private fun createDatabase() {
        if (database == null) {
            synchronized(this) {
                if (database == null) {
                    database = TapDatabase(context,
                        DbConfig(dbName, 1, arrayOf(ConfigRequest::class.java)))
                }

            }
        }
    }


    private fun buildSelection(queryParams: QueryParams): QueryCondition {
        return when {
            // Equality parameters take priority, and LIKE parameters are used only when there are
            // none; the two are never combined.
            !queryParams.equalParams().isNullOrEmpty() -> {
                buildCondition("=", queryParams.equalParams()!!)
            }

            !queryParams.likeParams().isNullOrEmpty() -> {
                buildCondition("LIKE", queryParams.likeParams()!!)
            }

            else -> {
                QueryCondition()
            }
        }
    }

    private fun buildCondition(condition: String, param: Map<String, String>): QueryCondition {
        val where: String =
            param.keys.joinToString(separator = " $condition ? and ") { "$it" } + " $condition ?"
        val selectionArgs: Array<String> = if (condition == "=") {
            param.values.toTypedArray()
        } else {
            // LIKE values are wrapped as %value%, so they match any substring.
            param.values.map { "%$it%" }.toTypedArray()
        }
        return QueryCondition(selection = where, selectionArgs = selectionArgs)
    }


}
