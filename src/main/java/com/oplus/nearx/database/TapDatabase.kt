/*
 * Wraps a SQLite database whose tables come from the entity classes in a config, and sends reads
 * and writes to DbOperations along with a parser that maps entities to tables. The constructor
 * sets up the parser before it builds the open helper, because the schema callback asks the parser
 * for create and upgrade SQL when the database is first opened. Most top-level operations check
 * the calling thread, pick the readable or writable database, and log any exception, returning
 * null or 0 instead of throwing. A transaction gives its callback an inner view tied to a single
 * writable database, and execAsync runs its work on one background thread shared by every
 * instance.
 */
package com.oplus.nearx.database

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.os.Looper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import log.Logger
import parser.DefaultParser
import parser.Parser
import query.QueryParam
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.LazyThreadSafetyMode

open class TapDatabase(context: Context, dbConfig: DbConfig) :
    ITapDatabase {

    companion object {
        /**
         * Every TapDatabase instance shares this one executor, which is created on first use;
         * because it has a single thread, async jobs from all databases run one at a time in the
         * order they were submitted.
         */
        private val sExecutor = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Executors.newSingleThreadExecutor()
        }

        val executor: ExecutorService
            get() = sExecutor.value
    }

    private var dbConfig: DbConfig
    private val openHelper: SupportSQLiteOpenHelper
    private val parser: Parser

    init {
        this.dbConfig = dbConfig
        this.parser = DefaultParser()
        // Using the application context instead of an Activity keeps the open helper from holding
        // a reference to the activity.
        val appContext = if (context is Activity) context.applicationContext else context
        // The parser must know the entity classes before SchemaCallback needs it, since onCreate
        // and onUpgrade take all their SQL from it.
        parser.init(this.dbConfig.getEntityClasses())
        this.openHelper = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration
                .builder(appContext)
                .name(this.dbConfig.getDbName())
                .callback(SchemaCallback(this.dbConfig.getDbVersion()))
                .build()
        )
    }

    /**
     * It throws only when the config turns the check on and the caller is on the main looper; a
     * thread without a looper has myLooper() null, so it passes.
     */
    private fun checkNotMainThread() {
        if (dbConfig.isCheckMainThread() &&
            Looper.getMainLooper() == Looper.myLooper()
        ) {
            throw RuntimeException("should not run sqlite on main thread")
        }
    }

    /**
     * Any exception from opening or querying is logged and returned as null, so callers see a
     * failed query as null rather than as an exception.
     */
    override fun <T> query(queryParam: QueryParam, classType: Class<T>): List<T>? {
        checkNotMainThread()
        return try {
            DbOperations.query(parser, classType, openHelper.readableDatabase, queryParam)
        } catch (ex: Exception) {
            Logger.error(throwable = ex)
            null
        }
    }

    /**
     * A failure also returns 0, which callers cannot tell apart from a real zero result from
     * DbOperations.
     */
    override fun update(values: ContentValues, whereClause: String?, classType: Class<*>): Int {
        checkNotMainThread()
        try {
            return DbOperations.update(parser, openHelper.writableDatabase, values, classType, whereClause)
        } catch (ex: Exception) {
            Logger.error(throwable = ex)
        }

        return 0
    }

    override fun rawQuery(sql: String): List<ContentValues>? {
        checkNotMainThread()

        return try {
            DbOperations.rawQuery(openHelper.readableDatabase, sql)
        } catch (ex: Exception) {
            Logger.error(throwable = ex)
            null
        }
    }

    override fun close() {
        openHelper.close()
    }

    override fun execSql(sql: String) {
        checkNotMainThread()
        try {
            openHelper.writableDatabase.execSQL(sql)
        } catch (ex: Exception) {
            Logger.error(throwable = ex)
        }
    }

    override fun insert(entityList: List<Any>, insertType: ITapDatabase.InsertType): Array<Long>? {
        checkNotMainThread()

        return try {
            DbOperations.insert(parser, openHelper.writableDatabase, entityList, insertType)
        } catch (ex: Exception) {
            Logger.error(throwable = ex)
            null
        }
    }

    /**
     * This method has no thread check itself; the job gets this database and runs on the shared
     * executor, so its calls pass checkNotMainThread. Exceptions from the job are logged, and the
     * returned Future is dropped.
     */
    override fun execAsync(queueExecutor: QueueExecutor) {
        executor.submit(Runnable {
            try {
                queueExecutor.execute(this)
            } catch (ex: Exception) {
                Logger.error(throwable = ex)
            }
        })
    }

    override fun delete(whereClause: String?, classType: Class<*>): Int {
        checkNotMainThread()
        try {
            return DbOperations.delete(parser, classType, openHelper.writableDatabase, whereClause)
        } catch (ex: Exception) {
            Logger.error(throwable = ex)
        }

        return 0
    }


    override fun queryValues(queryParam: QueryParam, classType: Class<*>): List<ContentValues>? {
        checkNotMainThread()
        return try {
            DbOperations.queryValues(parser, classType, openHelper.readableDatabase, queryParam)
        } catch (ex: Exception) {
            Logger.error(throwable = ex)
            null
        }

    }

    override fun <T> rawQueryAs(sql: String, classType: Class<T>): List<T>? {
        checkNotMainThread()
        return try {
            DbOperations.rawQueryAs(parser, classType, openHelper.readableDatabase, sql)
        } catch (ex: Exception) {
            Logger.error(throwable = ex)
            null
        }
    }

    override fun transaction(callback: TransactionCallback) {
        // Opening happens before the try blocks, so a failure to get the writable database reaches
        // the caller instead of being logged.
        val db: SupportSQLiteDatabase? = openHelper.writableDatabase

        try {
            try {
                db!!.beginTransaction()
                // Methods of the Transaction view do not catch errors, so an exception from the
                // callback lands in the catch below and skips setTransactionSuccessful.
                val result = callback.onTransaction(Transaction(db, parser))
                // If the callback returns false, or throws, the transaction is ended without being
                // marked successful, so endTransaction in the finally block rolls back all its
                // work.
                if (result) {
                    db.setTransactionSuccessful()
                }
            } catch (ex: Exception) {
                Logger.error(throwable = ex)
            }

        } finally {
            if (db != null) {
                TransactionHelper.endTransaction(db)
            }
        }

    }

    /**
     * Runs operations straight on the transaction's database with no thread check and no catching,
     * so one failing statement makes the whole enclosing transaction roll back.
     */
    inner class Transaction constructor(
        private val db: SupportSQLiteDatabase,
        private val parser: Parser
    ) : ITapDatabase {

        override fun <T> query(queryParam: QueryParam, classType: Class<T>): List<T>? {
            return DbOperations.query(parser, classType, db, queryParam)
        }

        override fun update(values: ContentValues, whereClause: String?, classType: Class<*>): Int {
            return DbOperations.update(parser, db, values, classType, whereClause)
        }

        override fun rawQuery(sql: String): List<ContentValues>? {
            return DbOperations.rawQuery(db, sql)
        }

        /**
         * close, execAsync and transaction are refused here, because they would act outside the
         * open transaction or end it.
         */
        override fun close() {
            throw UnsupportedOperationException("Do not call this method in transaction!")
        }

        override fun execSql(sql: String) {
            db.execSQL(sql)
        }

        override fun insert(entityList: List<Any>, insertType: ITapDatabase.InsertType): Array<Long>? {
            return DbOperations.insert(parser, db, entityList, insertType)
        }

        override fun execAsync(queueExecutor: QueueExecutor) {
            throw UnsupportedOperationException("Do not call this method in transaction!")
        }

        override fun delete(whereClause: String?, classType: Class<*>): Int {
            return DbOperations.delete(parser, classType, db, whereClause)
        }

        override fun queryValues(queryParam: QueryParam, classType: Class<*>): List<ContentValues>? {
            return DbOperations.queryValues(parser, classType, db, queryParam)
        }

        override fun <T> rawQueryAs(sql: String, classType: Class<T>): List<T>? {
            return DbOperations.rawQueryAs(parser, classType, db, sql)
        }

        override fun transaction(callback: TransactionCallback) {
            throw UnsupportedOperationException("Do not call this method in transaction!")
        }
    }

    fun getOpenHelper(): SupportSQLiteOpenHelper {
        return openHelper
    }

    /**
     * The framework calls onCreate for a new database and onUpgrade when the stored version is
     * lower than the one given here.
     */
    inner class SchemaCallback constructor(version: Int) :
        SupportSQLiteOpenHelper.Callback(version) {

        override fun onCreate(db: SupportSQLiteDatabase) {
            // If the parser has no create SQL, the database is left without tables.
            val ddl = parser.getCreateSql() ?: return

            for (sql in ddl) {
                db.execSQL(sql)
            }
        }

        override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // The guard means SQL runs only for a rise in version; the parser gets only the old
            // version, so an upgrade from 2 to 4 calls getUpgradeSql(2).
            if (oldVersion < newVersion) {
                val ddl = parser.getUpgradeSql(oldVersion)
                if (ddl != null) {
                    for (sql in ddl) {
                        db.execSQL(sql)
                    }
                }
            }

        }
    }
}
