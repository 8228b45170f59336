/*
 * Holds the Application that callers assign, and exposes its application context under two names.
 */
package com.quatetec.common.utils

import android.app.Application
import android.content.Context

object AppContext {
    val instance: Context get() = context

    var application: Application = Application()

    val context: Context
        get() = application.applicationContext
}
