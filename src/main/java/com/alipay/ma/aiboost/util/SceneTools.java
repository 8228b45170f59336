/*
 * Supplies the shared background executor for scene tasks and the filters that decide which
 * scanned codes matter. Every asyncRunTask call, immediate or delayed, goes to one pool of four
 * threads. The static supportHmCode flag, false until setSupportHmCode(true), makes HM codes count
 * alongside QR codes in composeRequestCode, hasImportantCode and isImportantCode.
 */
package com.alipay.ma.aiboost.util;

import com.alipay.mobile.mascanengine.MaScanResult;
import com.alipay.mobile.mascanengine.MaScanType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SceneTools {

    /**
     * One pool for the whole process; when all four threads are busy, further tasks wait in its
     * queue.
     */
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

    public static void asyncRunTask(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void asyncRunTask(Runnable runnable, long delay, TimeUnit timeUnit) {
        executor.schedule(runnable, delay, timeUnit);
    }

    /**
     * Shared by all callers and read at each filter call, so a change applies to the next call.
     */
    private static boolean supportHmCode = false;

    public static void setSupportHmCode(boolean supportHmCode) {
        SceneTools.supportHmCode = supportHmCode;
    }

    /**
     * Collects the text of QR codes, and of HM codes when they are supported.
     */
    public static List<String> composeRequestCode(MaScanResult[] allScanResults) {
        List<String> codeList = new ArrayList<String>();
        if (allScanResults == null || allScanResults.length == 0) {
            return codeList;
        }
        // For [QR "a", HMCODE "b", another type] the list is ["a"] with the flag off and ["a",
        // "b"] with it on; order follows the input, and a null element throws on result.type.
        for (int resultIndex = 0; resultIndex < allScanResults.length; ++resultIndex) {
            MaScanResult result = allScanResults[resultIndex];
            MaScanType type = result.type;
            if (type == MaScanType.QR) {
                codeList.add(result.text);
                continue;
            }
            if (supportHmCode) {
                if (type == MaScanType.HMCODE) {
                    codeList.add(result.text);
                    continue;
                }
            }
        }
        return codeList;
    }

    /**
     * Returns at the first element that passes the same test as isImportantCode; null or empty
     * input gives false.
     */
    public static boolean hasImportantCode(MaScanResult[] maResultArr) {
        if (maResultArr == null || maResultArr.length == 0) {
            return false;
        }
        for (int i = 0; i < maResultArr.length; ++i) {
            MaScanResult result = maResultArr[i];
            MaScanType type = result.type;
            if (type == MaScanType.QR || (supportHmCode && type == MaScanType.HMCODE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result must be non-null, since its type is read without a check.
     */
    public static boolean isImportantCode(MaScanResult result) {
        MaScanType type = result.type;
        return type == MaScanType.QR || (supportHmCode && type == MaScanType.HMCODE);
    }
}
