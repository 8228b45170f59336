/*
 * Logging contract with info, debug, warn and error levels that take a tag, message and event
 * data, plus logEvent for retention days, time, task id and a running-task token.
 */
package com.quatetec.common.log;

public interface EventLogger {
  void logInfo(String tag, Object message, LoggerEventData eventData);

  void logDebug(String tag, Object message, LoggerEventData eventData);

  void logEvent(Integer retentionDays, long nowMs, String taskId, LogRetrieveTaskIdCache.RunningTaskToken runningToken, String bizTag);

  void logError(String tag, Object message, Throwable throwable, LoggerEventData eventData);

  void logWarn(String tag, Object message, LoggerEventData eventData);
}
