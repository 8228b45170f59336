/*
 * Keeps a single in-memory slot for the currently running log-retrieval task, plus persisted marks
 * for task ids that recently uploaded successfully. begin, setCancelAction, finish and isActive
 * share the slot under the object's monitor. Each begin bumps a generation counter, so tokens from
 * replaced or finished tasks go stale: their finish is ignored and their cancel action runs at
 * once. Success marks are stored in SharedPreferences as expiry timestamps and are handled
 * separately from the slot.
 */
package com.quatetec.common.log

import android.content.Context
import android.content.SharedPreferences
import com.quatetec.common.utils.AppContext

object LogRetrieveTaskIdCache {
    val instance get() = this

    /**
     * Null means no task is running; finish clears it but leaves activeGeneration untouched.
     */
    private var activeTaskKey: String? = null
    /**
     * Only ever incremented, so a token from an earlier begin with the same key still fails
     * isCurrent.
     */
    private var activeGeneration: Long = 0L
    /**
     * begin runs this before replacing the task, while finish drops it without running it.
     */
    private var pendingCancelAction: (() -> Unit)? = null

    private const val TAG = "LogRetrieveTaskIdCache"
    /**
     * 5 * 60_000 = 300000 ms added to the time of a successful upload.
     */
    private const val SUCCESS_CACHE_WINDOW_MS = 5 * 60_000L
    private const val SUCCESS_PREFS = "qpon_log_retrieve_task_cache"
    /**
     * Null and blank ids all map here in begin, so id-less tasks are treated as one task.
     */
    private const val EMPTY_TASK_KEY = "__empty_log_retrieve_task__"

    private val prefs by lazy { createPrefs() }

    data class RunningTaskToken(
        val taskKey: String,
        val generation: Long
    )

    private fun createPrefs(): SharedPreferences {
        return AppContext.context.getSharedPreferences(SUCCESS_PREFS, Context.MODE_PRIVATE)
    }

    private fun successKey(taskId: String): String = "success_task_$taskId"

    private fun normalizeTaskId(taskId: String?): String {
        // For example " a1 " becomes "a1", while null and "   " both become EMPTY_TASK_KEY.
        return taskId?.trim()?.takeIf { it.isNotEmpty() } ?: EMPTY_TASK_KEY
    }

    // A token is only current while both its key and its generation match the running task.
    private fun isCurrent(token: RunningTaskToken): Boolean {
        return activeTaskKey == token.taskKey && activeGeneration == token.generation
    }

    // Returns null when the same task is already running; otherwise cancels the previous task and starts a new generation.
    @Synchronized
    fun begin(taskId: String?): RunningTaskToken? {
        val normalizedTaskId = normalizeTaskId(taskId)
        // Comparison uses the normalized id, so " a1" and "a1" count as the same running task.
        if (activeTaskKey == normalizedTaskId) {
            AppLog.debug(TAG, "task already running:$normalizedTaskId")
            return null
        }
        // The old task's cancel action runs inside the lock, before the slot is overwritten; with
        // no prior registration nothing runs.
        pendingCancelAction?.invoke()
        if (activeTaskKey != null) {
            AppLog.debug(TAG, "replace running task:$activeTaskKey -> $normalizedTaskId")
        }
        activeGeneration += 1L
        val generation = activeGeneration
        activeTaskKey = normalizedTaskId
        // The new task has no cancel action until setCancelAction is called with its token.
        pendingCancelAction = null
        return RunningTaskToken(
            taskKey = normalizedTaskId,
            generation = generation
        )
    }

    @Synchronized
    fun setCancelAction(token: RunningTaskToken, cancelAction: () -> Unit) {
        // The task was already replaced or finished, so the action runs now instead of being
        // stored where a later begin would call it for the wrong task.
        if (!isCurrent(token)) {
            cancelAction.invoke()
            return
        }
        pendingCancelAction = cancelAction
    }

    @Synchronized
    fun finish(token: RunningTaskToken) {
        // Without this check, an older task finishing late would release a newer task's slot.
        if (!isCurrent(token)) {
            AppLog.debug(TAG, "ignore stale finish task:${token.taskKey}")
            return
        }
        AppLog.debug(TAG, "finish running task:${token.taskKey}")
        activeTaskKey = null
        pendingCancelAction = null
    }

    @Synchronized
    fun isActive(token: RunningTaskToken): Boolean {
        return isCurrent(token)
    }

    // Expired entries are removed on lookup.
    fun isInSuccessWindow(taskId: String?, now: Long = System.currentTimeMillis()): Boolean {
        // Unlike begin, null or blank ids are not mapped to EMPTY_TASK_KEY and never count as in
        // the window.
        val normalizedTaskId = taskId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val until = prefs.getLong(successKey(normalizedTaskId), 0L)
        if (until <= 0L) {
            return false
        }
        // Marked at 1000 gives until 301000: a lookup at 300999 returns true, while one at 301000
        // removes the entry and returns false.
        if (until <= now) {
            prefs.edit().remove(successKey(normalizedTaskId)).apply()
            return false
        }
        AppLog.debug(TAG, "taskId in success filter window:$normalizedTaskId")
        return true
    }

    fun markUploadSuccess(taskId: String?, now: Long = System.currentTimeMillis()) {
        val normalizedTaskId = taskId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val successUntil = now + SUCCESS_CACHE_WINDOW_MS
        // A later mark for the same id overwrites the stored time and so extends the window.
        prefs.edit().putLong(successKey(normalizedTaskId), successUntil).apply()
        AppLog.debug(TAG, "mark upload success taskId:$normalizedTaskId")
    }

}
