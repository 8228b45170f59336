/*
 * Turns per-frame decode information into focus, exposure and code-area notifications for the scan
 * callback, and keeps the device's focus state in step. onGetDecodeInfo is the main path: it
 * records whether a code and code areas were seen and optionally reports code rectangles. It then
 * compares the device's current state with the engine's reported focus state to pick at most one
 * notification. Notifications reach only callbacks that also implement IOnMaSDKDecodeInfo, and
 * each delivery catches and logs exceptions instead of letting them propagate.
 */
package com.alipay.mobile.mascanengine;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.alipay.ma.common.result.ScanDeviceInfo;
import com.alipay.ma.decode.DecodeInfo;
import com.alipay.ma.decode.DecodeType;
import com.alipay.mobile.bqcscanservice.MPaasLogger;
import com.alipay.mobile.mascanengine.obfuscated.ScanLog;

import java.util.ArrayList;

public class DecodingInfoHelper {
    public static final String KEY_SHOW_CODE_AREAS = "show_code_areas";
    public static String KEY_USE_DECODE_INFO = "use_decode_info";

    /**
     * Defaults to false; while false, onGetDecodeInfo and destroy do nothing, so setEnabled(true)
     * must be called first.
     */
    private boolean enabled = false;
    /**
     * Controls whether code rectangles and type names are reported, independent of enabled.
     */
    private boolean showCodeAreas;

    private static void notifyAntFocus(MaScanCallback scanCallback) {
        if (scanCallback instanceof IOnMaSDKDecodeInfo) {
            try {
                ((IOnMaSDKDecodeInfo) scanCallback).onTriggerAntCustomAF();
            } catch (Exception e) {
                ScanLog.log("DecodingInfoHelper", "", e);
            }
        }
    }

    private static void notify2FPosition(Point focusPoint, Rect focusArea, MaScanCallback scanCallback) {
        if (focusPoint == null) {
            return;
        }
        if (scanCallback instanceof IOnMaSDKDecodeInfo) {
            try {
                ((IOnMaSDKDecodeInfo) scanCallback).onGet2FPosition(focusPoint.x, focusPoint.y, focusArea);
            } catch (Exception e) {
                ScanLog.log("DecodingInfoHelper", "", e);
            }
        }

    }

    /**
     * Rectangles are sent only when both lists are non-null and non-empty and have equal sizes;
     * otherwise showMaAreas(null, null) tells the receiver to show nothing. Any exception while
     * mapping type values or delivering is logged, and then no areas are sent.
     */
    private static void notifyMaAreas(MaScanCallback scanCallback, ArrayList<Rect> codeRects, ArrayList<Integer> codeTypes) {
        if (!(scanCallback instanceof IOnMaSDKDecodeInfo)) {
            return;
        }

        try {
            ArrayList<String> typeNames = null;
            // For example, two rectangles with one type value fall to the else branch and clear
            // the display; two of each send two names in list order.
            if (codeRects != null && !codeRects.isEmpty() && codeTypes != null && codeRects.size() == codeTypes.size()) {
                typeNames = new ArrayList<>();
                for (int i = 0; i < codeTypes.size(); i++) {
                    typeNames.add(DecodeType.getTypeFromValue(codeTypes.get(i)).name());
                }
                ((IOnMaSDKDecodeInfo) scanCallback).showMaAreas(codeRects, typeNames);
            } else {
                ((IOnMaSDKDecodeInfo) scanCallback).showMaAreas(null, null);
            }
        } catch (Exception e) {
            ScanLog.log("DecodingInfoHelper", "invokeShowMaAreas:", e);
        }
    }

    private static void notifyExposureCompensation(MaScanCallback scanCallback, int expCompensationStep) {
        if (scanCallback instanceof IOnMaSDKDecodeInfo) {
            try {
                ((IOnMaSDKDecodeInfo) scanCallback).onGetExposureCompensationStep(expCompensationStep);
            } catch (Exception e) {
                ScanLog.log("DecodingInfoHelper", "invokeSetExposureCompensationStep: ", e);
            }
        }
    }

    private static void notifyExposureTimeAndIso(MaScanCallback scanCallback, long exposureTime, int iso) {
        if (scanCallback instanceof IOnMaSDKDecodeInfo) {
            try {
                ((IOnMaSDKDecodeInfo) scanCallback).onGetExposureTimeAndIso(exposureTime, iso);
            } catch (Exception e) {
                ScanLog.log("DecodingInfoHelper", "invokeSetExposureTimeAndIso: ", e);
            }
        }
    }

    private static void notifyLost2FPosition(MaScanCallback maScanCallback) {
        if (maScanCallback instanceof IOnMaSDKDecodeInfo) {
            try {
                ((IOnMaSDKDecodeInfo) maScanCallback).onLost2FPosition();
            } catch (Exception e) {
                ScanLog.log("DecodingInfoHelper", "invokeOnGet2FPosition: ", e);
            }
        }
    }

    /**
     * Reports a lost focus position on teardown only if the device was focusing, so a receiver is
     * not told to clear a position it never got.
     */
    public void destroy(ScanDeviceInfo deviceInfo, MaScanCallback maScanCallback) {
        if (this.enabled && maScanCallback != null && deviceInfo != null) {
            if (deviceInfo.focusing) {
                notifyLost2FPosition(maScanCallback);
            }
        }
    }

    public boolean getShowCodeAreas() {
        return showCodeAreas;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * decodeInfo must be non-null; unlike onGetDecodeInfo, this ignores the enabled flag and the
     * device state.
     */
    public void needShowCodeAreas(DecodeInfo decodeInfo, MaScanCallback maScanCallback) {
        if (showCodeAreas) {
            notifyMaAreas(maScanCallback, decodeInfo.codeRect, decodeInfo.codeType);
        }
    }

    public void onGetDecodeInfo(ScanDeviceInfo deviceInfo, DecodeInfo decodeInfo, MaScanCallback maScanCallback) {
        if (MPaasLogger.isDebuggable()) {
            ScanLog.log("DecodingInfoHelper", "[DEBUG]onGetDecodeInfo: decodeInfo=" + decodeInfo + ", deviceInfo=" + deviceInfo + ", mEnable=" + this.enabled);
        }
        // Disabled or incomplete input changes no state and sends nothing, apart from the debug
        // log above.
        if (!this.enabled || deviceInfo == null || decodeInfo == null) {
            return;
        }

        // The code flags are recorded before the focus logic and before any early return, so they
        // stay current even when the engine reports no known focus state.
        deviceInfo.updateState(ScanDeviceInfo.State.HAS_CODE.key, decodeInfo.hasCode);
        deviceInfo.updateState(ScanDeviceInfo.State.HAS_CODE_AREA.key,
                decodeInfo.codeRect != null && !decodeInfo.codeRect.isEmpty());

        //show code area boundary & type
        if (showCodeAreas) {
            notifyMaAreas(maScanCallback, decodeInfo.codeRect, decodeInfo.codeType);
        }

        // A null result means the engine's focus value maps to no known state; the method then
        // returns without touching the device's focus state.
        String curState = ScanDeviceInfo.State.int2String(decodeInfo.focusState);
        if (curState == null) {
            return;
        }
        if (MPaasLogger.isDebuggable()) {
            ScanLog.log("DecodingInfoHelper", "[DEBUG] onGetDecodeInfo: curState=" + deviceInfo.curState.key + ", inState=" + curState);
        }
        // The device state is checked against the engine state in order. Normal or focused plus
        // engine focusing marks focusing and reports the focus point, skipped when there is no
        // point. Focusing, ant focusing or focused plus canceling reports loss. Focused plus
        // focused reports exposure. Focusing plus ant focusing triggers the custom focus. Any
        // other pair sends nothing, but the engine state is still stored at the end.
        if ((deviceInfo.curState == ScanDeviceInfo.State.S_NORMAL || deviceInfo.curState == ScanDeviceInfo.State.S_FOCUSED) && TextUtils.equals(
                ScanDeviceInfo.State.S_FOCUSING.key, curState)) {
            //触发2f自动对焦
            deviceInfo.updateState(ScanDeviceInfo.State.FOCUSING.key, true);
            notify2FPosition(decodeInfo.focusPoint, decodeInfo.focusArea, maScanCallback);

        } else if ((deviceInfo.curState == ScanDeviceInfo.State.S_FOCUSING || deviceInfo.curState == ScanDeviceInfo.State.S_ANT_FOCUSING
                || deviceInfo.curState == ScanDeviceInfo.State.S_FOCUSED) && TextUtils.equals(
                ScanDeviceInfo.State.S_CANCELING.key, curState)) {
            //对焦区域丢失
            notifyLost2FPosition(maScanCallback);

        } else if (deviceInfo.curState == ScanDeviceInfo.State.S_FOCUSED && TextUtils.equals(ScanDeviceInfo.State.S_FOCUSED.key,
                curState)) {

            //触发2f自动对焦完成
            if (decodeInfo.exposureTime > 0 && decodeInfo.iso > 0) {
                //iso = 0的时候，上报曝光系数
                notifyExposureTimeAndIso(maScanCallback, decodeInfo.exposureTime, decodeInfo.iso);
            } else if (decodeInfo.expCompensationStep != 0) {
                // Exposure time and ISO take priority when both are positive; for example
                // exposureTime 10000, iso 0 and step -2 report only the step -2, and a step of 0
                // reports nothing.
                notifyExposureCompensation(maScanCallback, decodeInfo.expCompensationStep);
            }
        } else if (deviceInfo.curState == ScanDeviceInfo.State.S_FOCUSING && TextUtils.equals(
                ScanDeviceInfo.State.S_ANT_FOCUSING.key, curState)) {
            //触发蚂蚁自定义对焦
            notifyAntFocus(maScanCallback);

        } else if (TextUtils.equals(ScanDeviceInfo.State.S_ANT_FOCUSING.key, curState)) {
            //此状态无需处理
        }

        //mark ma engine focus state null
        deviceInfo.updateState(curState, null);
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public void setShowCodeArea(boolean showCodeAreas) {
        this.showCodeAreas = showCodeAreas;
    }
}
