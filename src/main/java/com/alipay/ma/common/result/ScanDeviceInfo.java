/*
 * Holds the scanner's current camera, environment, user-tap and recognition state as public
 * fields, updated from string-keyed events. updateState maps a key to a State constant, and that
 * constant's number picks the group: up to 100 sets curState, then environment up to 19999, camera
 * up to 29999, tap position up to 39999 and recognition flags up to 49999. Each group's update
 * method writes a field only when the value has the boxed type expected for that key, so
 * mismatched values are ignored. reset restores environment, camera and tap defaults but leaves
 * curState, the recognition flags, ISO, exposure and focus distance at their last values.
 */
package com.alipay.ma.common.result;

import android.graphics.Point;

import com.alipay.ma.decode.MaDecode;
import com.alipay.mobile.mascanengine.obfuscated.ScanLogger;

public class ScanDeviceInfo {
    public static final String TAG = "ScanDeviceInfo";
    /**
     * Changed only by updateWithState, never by reset.
     */
    public State curState = State.S_NORMAL;

    // environment state
    public boolean stability;
    /**
     * -1 after reset means no gray reading has arrived since.
     */
    public int gray;
    /**
     * -1 after reset means no light reading has arrived since.
     */
    public float light;//light intensity
    public int scanSceneType;

    // camera state
    public boolean flash; // flash status
    public boolean zooming;
    /**
     * 1 after reset.
     */
    public float zoomValue;
    public boolean focusing;
    public int isoDark;
    /**
     * iso, its range, the exposure fields and focusDistance are not touched by reset, so they keep
     * the last reported value, or 0 if none came.
     */
    public int iso;
    public int isoMin;
    public int isoMax;
    public long exposureTime;
    public long exposureTimeMin;
    /**
     * Capped at 100,000,000 when set through EXPOSURE_TIME_MAX; exposureTimeMin gets no matching
     * cap.
     */
    public long exposureTimeMax;
    public float focusDistance;
    public boolean touchFocusingEffective;
    public int focusingSharpness;
    /**
     * Recomputed at each reset from whether MaDecode.cameraAPI equals "camera2".
     */
    public boolean isCamera2;
    private void resetEnvironmentState() {
        stability = true;
        gray = -1;
        scanSceneType = 0;
        light = -1;
    }
    private void resetCameraState() {
        flash = false;
        zooming = false;
        zoomValue = 1;
        focusing = false;
        touchFocusingEffective = true;
        focusingSharpness = -1;
        isoDark = 0;
        isCamera2 = "camera2".equals(MaDecode.cameraAPI);
    }

    // user state
    public int[] tapPos;
    /**
     * tapPos is null when there is no tap, otherwise {x, y} from the last TOUCH Point.
     */
    private void clearTapPos() {
        tapPos = null;
    }

    // recognize state
    public boolean hasCode;
    /**
     * Both recognition flags change only through updateRecognizeState and survive reset.
     */
    public boolean hasCodeArea;

    public void reset() {
        resetEnvironmentState();
        resetCameraState();
        clearTapPos();
    }

    /**
     * Numbers group the constants into ranges, and each *_MAX constant is the upper bound
     * updateState compares against. TOTAL is the fallback for unknown keys; its number is above
     * every bound, so an unknown key changes nothing.
     */
    public enum State {
        S_NORMAL("s_normal", 0),
        S_FOCUSING("s_focusing", 1),
        S_FOCUSED("s_focused", 2),
        S_CANCELING("s_canceling", 3),
        S_ANT_FOCUSING("s_ant_focusing", 4),
        S_STATE_MAX("state_max", 100),

        STABLE("stable", 10000),
        GRAY_VAL("gray", 10001),
        LIGHT_VAL("light", 10002),
        SCENE_VAL("scene", 10003),
        DEVICE_MAX("device_max", 19999),

        FLASH("flash", 20000),
        ZOOMING("zooming", 20001),
        ZOOM_VAL("zoom", 20002),
        FOCUSING("focusing", 20003),
        FOCUS_POS("focus_pos", 20004),
        ISO_DARK("iso_dark", 20005),
        ISO("iso", 20006),
        ISO_MIN("iso_min", 20007),
        ISO_MAX("iso_max", 20008),
        EXPOSURE_TIME("exposure_time", 20009),
        EXPOSURE_TIME_MIN("exposure_time_min", 20010),
        EXPOSURE_TIME_MAX("exposure_time_max", 20011),
        TOUCH_FOCUSING_EFFECTIVE("touch_focusing_effective", 20012),
        FOCUSING_SHARPNESS("focusing_sharpness", 20013),
        FOCUS_DISTANCE("focus_distance", 20014),
        CAMERA_MAX("camera_max", 29999),

        TOUCH("touch", 30003),
        USER_MAX("user_max", 39999),

        HAS_CODE("hasCode", 40001),
        HAS_CODE_AREA("hasCodeArea", 40002),
        RECOGNIZE_MAX("recognize_max", 49999),

        TOTAL("total", 1234567890);

        public String key;
        public int value;

        State(String key, int value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Linear search over all constants; the values here are distinct, so at most one matches,
         * and an unknown number gives null.
         */
        public static String int2String(int value) {
            for (State state : State.values()) {
                if (state.value == value) {
                    return state.key;
                }
            }
            return null;
        }

        /**
         * A null or unknown key gives TOTAL rather than null, so callers can read .value without a
         * check.
         */
        public static State string2State(String key) {
            for (State state : State.values()) {
                if (state.key.equals(key)) {
                    return state;
                }
            }
            return TOTAL;
        }
    }

    /**
     * A Point(120, 340) under TOUCH gives tapPos {120, 340}; any other non-null value clears it,
     * while null leaves it as it was.
     */
    private void updateUserState(State state, final Object val) {
        if (val == null) return;
        if (state == State.TOUCH && val instanceof Point) {
            tapPos = new int[2];
            tapPos[0] = ((Point) val).x;
            tapPos[1] = ((Point) val).y;
        } else {
            clearTapPos();
        }
    }
    private void updateDeviceState(State state, final Object val) {
        if (val == null) return;
        // Types must match exactly: an Integer sent for LIGHT_VAL is ignored because that key
        // needs a Float.
        if (state == State.STABLE && val instanceof Boolean) {
            stability = (boolean) val;
        } else if (state == State.GRAY_VAL && val instanceof Integer) {
            gray = (int) val;
        } else if (state == State.LIGHT_VAL && val instanceof Float) {
            light = (float) val;
        } else if (state == State.SCENE_VAL && val instanceof Integer) {
            scanSceneType = (int) val;
        }
    }
    private void updateCameraState(State state, final Object val) {
        if (val == null) return;
        if (state == State.FLASH && val instanceof Boolean) {
            flash = (boolean) val;
        } else if (state == State.ZOOMING && val instanceof Boolean) {
            zooming = (boolean) val;
        } else if (state == State.ZOOM_VAL && val instanceof Float) {
            zoomValue = (float) val;
        } else if (state == State.FOCUSING && val instanceof Boolean) {
            focusing = (boolean) val;
        } else if (state == State.ISO_DARK && val instanceof Integer) {
            isoDark = (int) val;
        } else if (state == State.ISO && val instanceof Integer) {
            iso = (int) val;
        } else if (state == State.ISO_MIN && val instanceof Integer) {
            isoMin = (int) val;
        } else if (state == State.ISO_MAX && val instanceof Integer) {
            isoMax = (int) val;
        } else if (state == State.EXPOSURE_TIME && val instanceof Long) {
            exposureTime = (long) val;
        } else if (state == State.FOCUS_DISTANCE && val instanceof Float) {
            focusDistance = (float) val;
        } else if (state == State.EXPOSURE_TIME_MIN && val instanceof Long) {
            exposureTimeMin = (long) val;
        } else if (state == State.EXPOSURE_TIME_MAX && val instanceof Long) {
            exposureTimeMax = (long) val;
            // A reported 250,000,000 is stored as 100,000,000; values at or below the cap are
            // kept.
            if (exposureTimeMax > 100_000_000L) {
                exposureTimeMax = 100_000_000L;
            }
        } else if (state == State.TOUCH_FOCUSING_EFFECTIVE && val instanceof Boolean) {
            touchFocusingEffective = (boolean) val;
        } else if (state == State.FOCUSING_SHARPNESS && val instanceof Integer) {
            focusingSharpness = (int) val;
        }
    }

    /**
     * Public and without a null guard, but instanceof fails on null, so a null value changes
     * nothing.
     */
    public void updateRecognizeState(State state, final Object val) {
        if (state == State.HAS_CODE && val instanceof Boolean) {
            hasCode = (boolean) val;
        } else if (state == State.HAS_CODE_AREA && val instanceof Boolean) {
            hasCodeArea = (boolean) val;
        }
    }

    /**
     * Logs before the null-key check. For key "zoom" with 2.0f, ZOOM_VAL (20002) is above 19999
     * and at most 29999, so updateCameraState sets zoomValue to 2.0.
     */
    public void updateState(String key, final Object val) {
        ScanLogger.log(TAG, "updateState:" + key + ", " + val);
        if (key == null) return;
        State state = State.string2State(key);
        // Bounds are checked in ascending order, so each branch needs only an upper limit.
        if (state.value <= State.S_STATE_MAX.value) {
            updateWithState(state);
        } else if (state.value <= State.DEVICE_MAX.value) {
            updateDeviceState(state, val);
        } else if (state.value <= State.CAMERA_MAX.value) {
            updateCameraState(state, val);
        } else if (state.value <= State.USER_MAX.value) {
            updateUserState(state, val);
        } else if (state.value <= State.RECOGNIZE_MAX.value) {
            updateRecognizeState(state, val);
        }
    }

    /**
     * S_NORMAL, S_CANCELING and S_ANT_FOCUSING drop the tap position; S_FOCUSING and S_FOCUSED
     * keep it.
     */
    public void updateWithState(State newState) {
        if (newState == State.S_NORMAL || newState == State.S_CANCELING || newState == State.S_ANT_FOCUSING) {
            tapPos = null;
        }
        curState = newState;
    }
}
