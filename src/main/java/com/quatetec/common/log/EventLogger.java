package com.quatetec.common.log;

/**
 * Logging sink; the info, debug, warn and error methods share the same tag, object and event-data
 * shape.
 */
public interface EventLogger {
  void logInfo(String tag, Object aObject, LoggerEventData eventData);

  void logDebug(String tag, Object aObject, LoggerEventData eventData);

  void logEvent(Integer integer, long time, String tag, LogRetrieveTaskIdCache.RunningTaskToken token, String what);

  void logError(String tag, Object aObject, Throwable aError, LoggerEventData eventData);

  void logWarn(String tag, Object aObject, LoggerEventData eventData);
}
