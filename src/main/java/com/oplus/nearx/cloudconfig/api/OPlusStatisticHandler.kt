/*
 * Implements StatisticHandler by logging a debug line, then passing each custom event's index,
 * category, event id and string map to StatisticsHelper.recordEvent, with a callback that sends
 * any error it reports to the logger.
 */
package com.oplus.nearx.cloudconfig.api

import android.content.Context
import logging.Logger

class OPlusStatisticHandler(context: Context, private val logger: Logger) : StatisticHandler {

    override fun recordCustomEvent(
        context: Context,
        indexId: Int,
        categoryId: String,
        eventId: String,
        map: Map<String, String>
    ) {
        logger.debug("OPlusStatisticHandler", "使用统计数据上报模块")
        com.oplus.nearx.cloudconfig.statistics.StatisticsHelper.Companion.recordEvent(context, indexId, categoryId, eventId, map
        ) { tag: String, message: String, throwable: Throwable? ->
            logger.error(
                tag,
                message,
                throwable
            )
        }
    }
}
