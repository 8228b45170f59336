/*
 * Runs two focus aids on top of a scan engine: a touch-focus check and a frame-driven custom
 * autofocus state machine. A check starts with checkTouchFocusingEffective(firstCheck=true) and
 * ends with endCheckTouchFocusingEffective. While it runs, updateFrameCustomAFState measures each
 * frame's sharpness into a history, and callers queue focus distances. startAntCustomAF sets
 * afState to 1, and later frame calls walk it through 1, 2, 4, 6 and back to 0, issuing engine
 * commands and setting focus distances on the scan service. Every path requires isAfEnabled, whose
 * stable and zooming inputs come from update.
 */
package com.alipay.camera2.operation;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;

import com.alipay.mobile.bqcscanservice.BQCScanEngine;
import com.alipay.mobile.bqcscanservice.MPaasLogger;
import com.alipay.mobile.bqcscanservice.MPaasScanService;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AntCustomAFControl {
   private static final String TAG = "AntCustomAFControl";

   /**
    * Command codes passed as the first argument of scanEngine.antAfCmd.
    */
   public static final int AF_CMD_GET_INITPOS = 0;
   public static final int AF_CMD_GET_NEXTPOS = 1;
   public static final int AF_CMD_SET_INPUT = 2;
   public static final int AF_CMD_GET_OUTPUT = 3;
   public static final int AF_CMD_SET_CLEAN = 4;
   public static final int AF_CMD_SET_MODE = 5;
   /**
    * Sharpness region (left, top, right, bottom), also sent to the engine; setFocusCodeArea
    * replaces it only while afState is 0.
    */
   private Rect focusCodeArea;

   /**
    * Up to 30 per-frame sharpness values taken during a check, created on first use and guarded by
    * this object's lock.
    */
   private Queue<Integer> sharpnessHistory;
   /**
    * Up to 30 focus distances recorded through checkTouchFocusingEffective, created on its first
    * accepted call.
    */
   private Queue<Float> focusDistances;
   private boolean antCustomEnabled = false;
   /**
    * -1 means no value since the last reset, or no usable area; checkAntCustomAFCondition then
    * returns false.
    */
   private int lastSharpness = -1;
   /**
    * Minimum wait in ms for states 2 and 6; state 1 sets it to 0, so those waits then only need
    * some time to pass.
    */
   private long stateDelayMs = 350;
   private long stateStartTime = 0;
   /**
    * 0 idle, 1 requested, 2 stepping, 4 reading output, 6 settling; volatile because
    * unsynchronized methods read and write it.
    */
   private volatile int afState = 0;
   /**
    * Counts frames handled while afState is above 0; used only in logs and cleared by resetState.
    */
   private int frameCount = 0;
   private boolean stable = true;
   private boolean zooming = false;
   private AtomicBoolean checkingFocus = new AtomicBoolean(false);
   /**
    * A negative value disables custom AF through isAfEnabled; otherwise it is handed to antAfOpen.
    */
   private float initialFocusPos;
   private MPaasScanService scanService;

   private boolean isAfEnabled() {
      return this.antCustomEnabled && this.initialFocusPos >= 0 && !zooming && stable;
   }

   // out[0] = max, out[1] = min, out[2] = average
   private static boolean computeIntStats(final Queue<Integer> queue, int[] out) {
      if (queue.size() <= 0)
         return false;

      out[0] = queue.element();
      out[1] = queue.element();
      out[2] = 0;

      for (Integer val : queue) {
         if (out[0] < val) {
            out[0] = val;
         }
         if (out[1] > val) {
            out[1] = val;
         }
         out[2] += val;
      }
      out[2] /= queue.size();
      return true;
   }

   // out[0] = max, out[1] = min, out[2] = average
   private static boolean computeFloatStats(final Queue<Float> queue, float[] out) {
      if (queue.size() <= 0)
         return false;

      out[0] = queue.element();
      out[1] = queue.element();
      out[2] = 0;

      for (Float val : queue) {
         if (out[0] < val) {
            out[0] = val;
         }
         if (out[1] > val) {
            out[1] = val;
         }
         out[2] += val;
      }
      out[2] /= queue.size();
      return true;
   }

   public AntCustomAFControl(float initialFocusPos, final MPaasScanService scanService) {
      this.initialFocusPos = initialFocusPos;
      this.scanService = scanService;
   }

   /**
    * Clears both histories, lastSharpness and frameCount but leaves afState and checkingFocus
    * alone; used at the start and end of a check.
    */
   private void resetState() {
      if (focusDistances != null) {
         focusDistances.clear();
      }

      if (sharpnessHistory != null) {
         sharpnessHistory.clear();
      }

      lastSharpness = -1;
      frameCount = 0;
   }

   /**
    * Judges the queued focus distances, not sharpness: true only during a check with at least five
    * samples whose max minus min is below 1.0, e.g. 2.1 to 2.9.
    */
   private boolean isSharpnessStable() {
      if (checkingFocus.get() && focusDistances.size() >= 5) {
         float[] out = new float[3];
         if (computeFloatStats(focusDistances, out)) {
            return (Math.abs(out[0] - out[1]) < 1.0f);
         }
      }
      return false;
   }

   /**
    * Requires stable, not zooming and lastSharpness in [0, 35000); endCheckTouchFocusingEffective
    * reports false when this returns true.
    */
   private boolean checkAntCustomAFCondition() {
      boolean result = false;
      if (stable && !zooming) {
         if (lastSharpness >= 0 && lastSharpness < 35000) {
            boolean sharpnessNoChange = false;
            boolean sharpnessStableSmall = false;

            // With more than five samples, the condition is met if the spread is under 30% of the
            // average or the last value is under half the max. Example: max 30000, min 25000,
            // average 28000 gives a spread of 5000, below 8400.
            if (sharpnessHistory != null && sharpnessHistory.size() > 5) {
               int[] out = new int[3];
               computeIntStats(sharpnessHistory, out);
               sharpnessNoChange = (out[0] - out[1]) < out[2] * 3 / 10;
               sharpnessStableSmall = lastSharpness < out[0] * 5 / 10;
               result = sharpnessNoChange || sharpnessStableSmall;
               MPaasLogger.d(TAG, "checkAntCustomAFCondition sharpnessNoChange:", sharpnessNoChange,
                     ",sharpnessStableSmall:", sharpnessStableSmall);
            }

            // Any last value below 25000 meets the condition, whatever the history says.
            boolean sharpnessExtremeSmall = lastSharpness < 25000;

            result = result || sharpnessExtremeSmall;
            if (!result) {
               sharpnessNoChange = isSharpnessStable();
               result = lastSharpness < 15000 && sharpnessNoChange;
               MPaasLogger.d(TAG, "checkAntCustomAFCondition sharpnessNoChange:", sharpnessNoChange,
                     ",sharpness:", lastSharpness);
            }

         }
      }
      return result;
   }

   /**
    * Starts a check (firstCheck true, refused while one runs) or adds to the running one
    * (firstCheck false, refused when none runs). Returns whether the distance was recorded.
    */
   public synchronized boolean checkTouchFocusingEffective(float focusDistance, boolean firstCheck) {
      if (!isAfEnabled()) {
         return false;
      }
      if (firstCheck) {
         if (checkingFocus.get()) {
            return false;
         }
      } else {
         if (!checkingFocus.get()) {
            return false;
         }
      }
      if (focusDistances == null) {
         focusDistances = new LinkedList<>();
      }

      if (firstCheck) {
         checkingFocus.set(true);
         // Starting a check discards samples left from any earlier check.
         this.resetState();
      } else {
         // Drops the oldest distance so the queue never exceeds 30.
         if (focusDistances.size() >= 30) {
            focusDistances.remove();
         }
      }
      focusDistances.add(focusDistance);
      if (MPaasLogger.isDebuggable()) {
         MPaasLogger.d(TAG, "[DEBUG] callBackFocusDistance focus onCaptureCompleted focusDistance: ", focusDistance,
               ",firstCheck:", firstCheck,
               ",size:", focusDistances.size());
      }
      return true;
   }

   public void destroy() {

   }

   /**
    * Returns true when AF is disabled, no check runs or normalEnd is false. Otherwise it returns
    * the inverse of checkAntCustomAFCondition. Ending with no check running, or with normalEnd
    * false, also sets afState to 0, cancelling a custom AF run.
    */
   public synchronized boolean endCheckTouchFocusingEffective(boolean normalEnd) {
      boolean result = true;
      if (!isAfEnabled()) {
         return true;
      }

      if (checkingFocus.get()) {
         if (normalEnd) {
            result = !checkAntCustomAFCondition();
         } else {
            afState = 0;
         }
         checkingFocus.set(false);
      } else {
         afState = 0;
      }
      MPaasLogger.d(TAG, "Check Focusing sharpness END ,result:", result, ",normalEnd=", normalEnd);
      resetState();
      return result;
   }

   public int getLastFrameFocusingSharpness() {
      return lastSharpness;
   }

   /**
    * Tells the caller whether frames must be passed to updateFrameCustomAFState, either for a
    * check or for a running state machine.
    */
   public synchronized boolean needCheckFocusingFrameInfo() {

      return isAfEnabled() && (checkingFocus.get() || afState > 0);
   }

   public void setEnableAntCustomAF(boolean enabled) {
      antCustomEnabled = enabled;
   }

   public void setFocusCodeArea(Rect rect) {
      if (afState == 0) {
         this.focusCodeArea = rect;
      }
   }

   /**
    * Ignored during a check or while a run is active, so repeated calls do not restart a run.
    */
   public void startAntCustomAF() {
      if (!checkingFocus.get() && afState == 0) {
         afState = 1;
         MPaasLogger.d(TAG, "startAntCustomAF...");
      }
   }

   /**
    * Keys match case-insensitively and unknown keys are ignored; while custom AF is disabled,
    * nothing changes and stable and zooming keep their values.
    */
   public void update(String key, boolean val) {
      if (!antCustomEnabled) {
         return;
      }
      if ("stable".equalsIgnoreCase(key)) {
         if (this.stable != val) {
            this.stable = val;
            if (MPaasLogger.isDebuggable()) {
               MPaasLogger.d(TAG, "update ", key, ",val:", val);
            }
         }

      } else if ("zooming".equalsIgnoreCase(key)) {
         if (this.zooming != val) {
            this.zooming = val;
            if (MPaasLogger.isDebuggable()) {
               MPaasLogger.d(TAG, "update ", key, ",val:", val);
            }
         }
      }
   }

   /**
    * Per-frame driver: during a check it measures sharpness and returns; otherwise it advances
    * afState one step per call, except that 2 to 4 to 6 can happen within one call.
    */
   public void updateFrameCustomAFState(BQCScanEngine scanEngine, byte[] vdata, int width, Point vInfo, float focusDistance) {
      if (!isAfEnabled() || scanEngine == null) {
         return;
      }
      long currentTime = SystemClock.elapsedRealtime();

      // Publishes -1 first, so frames that are not measured leave no stale sharpness.
      if (this.scanService != null) {
         this.scanService.setEngineExtInfo("focusing_sharpness", -1);
      }


      if (checkingFocus.get()) {
         int sharpness = -1;
         // A zero right or bottom counts as no area, so sharpness stays -1.
         if(this.focusCodeArea != null &&
                 this.focusCodeArea.right != 0 && this.focusCodeArea.bottom != 0) {
            sharpness = scanEngine.focusSharpness(vdata, width,
                    this.focusCodeArea.left, this.focusCodeArea.top,
                    this.focusCodeArea.right, this.focusCodeArea.bottom, 0);
         }

         // Guarded by the lock that the touch-focus check methods hold while they clear or read it.
         synchronized (this) {
            if (sharpnessHistory == null) {
               sharpnessHistory = new LinkedList<>();
            }
            // Drops the oldest value before adding, keeping at most 30 like the distance queue.
            if (sharpnessHistory.size() >= 30) {
               sharpnessHistory.remove();
            }
            sharpnessHistory.add(sharpness);
            lastSharpness = sharpness;
         }
         if (this.scanService != null) {
            this.scanService.setEngineExtInfo("focusing_sharpness", sharpness);
         }

         if (MPaasLogger.isDebuggable()) {
            MPaasLogger.d(TAG, "[DEBUG] updateFrameCustomAFState focusingEffective check, sharpness:"
                    + sharpness + ",size=" + sharpnessHistory.size() + ",area=" +
                    (this.focusCodeArea != null ? this.focusCodeArea.toString() : "null"));
         }
         return;
      }
      if (afState > 0) {
         if (afState == 1) {
            // Opens the engine with the frame width, vInfo.y and the initial position;
            // detectRegion carries an area flag and the current distance.
            scanEngine.antAfOpen(width, vInfo.y, this.initialFocusPos);
            double[] detectRegion = new double[2];
            detectRegion[0] = 0;
            detectRegion[1] = focusDistance;
            if (focusCodeArea != null) {
               detectRegion[0] = 1;
            }
            scanEngine.antAfCmd(AF_CMD_SET_MODE, null, detectRegion, null);
            this.scanService.setNextFocusDistance(focusDistance);
            stateDelayMs = 0;
            MPaasLogger.d(TAG, "#" + frameCount
                  + " change customAF state to AF_CMD_SET_MODE, Pos= " + focusDistance + ",delayTime=" + stateDelayMs
                  + ",curPos=" + focusDistance);
            stateStartTime = SystemClock.elapsedRealtime();
            afState = 2;
         } else if (afState == 2) {
            // When cmdOut[0] is above 0.5, cmdOut[1] becomes the target; otherwise the state moves
            // to 4 in this same call.
            if (SystemClock.elapsedRealtime() - stateStartTime > stateDelayMs) {
               float[] cmdOut = new float[2];
               scanEngine.antAfCmd(AF_CMD_GET_NEXTPOS, null, null, cmdOut);
               float targetPos = -1;
               if (cmdOut[0] > 0.5f) {
                  targetPos = cmdOut[1];
               } else {
                  afState = 4;
               }
               if (targetPos >= 0) {
                  if (MPaasLogger.isDebuggable()) {
                     MPaasLogger.d(TAG, "#" + frameCount
                           + " change customAF state to ANT_CUSTOM_STATE_MOVE , targetPos= " + targetPos
                           + ",delayTime=" + stateDelayMs + ",curPos=" + focusDistance
                           + ",lastFocusingCodeArea=" + (focusCodeArea != null ? focusCodeArea.toString() : "null"));
                  }
                  this.scanService.setNextFocusDistance(targetPos);
                  // Layout: current distance, target, area flag, area left, top, right, bottom,
                  // then the time read at the start of this call.
                  double[] cmdInVal = new double[8];
                  cmdInVal[0] = focusDistance;
                  cmdInVal[1] = targetPos;
                  cmdInVal[2] = 0;

                  if (focusCodeArea != null) {
                     cmdInVal[2] = 1;
                     cmdInVal[3] = focusCodeArea.left;
                     cmdInVal[4] = focusCodeArea.top;
                     cmdInVal[5] = focusCodeArea.right;
                     cmdInVal[6] = focusCodeArea.bottom;
                  }
                  cmdInVal[7] = currentTime;
                  scanEngine.antAfCmd(AF_CMD_SET_INPUT, vdata, cmdInVal, null);
               }
               // Reads the engine output, takes extInfo[1] as the final distance, then waits in
               // state 6.
               if (afState == 4) {
                  float[] extInfo = new float[8];
                  scanEngine.antAfCmd(AF_CMD_GET_OUTPUT, null, null, extInfo);
                  float next = extInfo[1];
                  this.scanService.setNextFocusDistance(next);
                  MPaasLogger.d(TAG, "#" + frameCount
                        + " change customAF state to ANT_CUSTOM_STATE_SEL1 , next Pos= " + next + ",delayTime=" + stateDelayMs
                        + ",curPos=" + focusDistance);
                  afState = 6;
                  stateStartTime = SystemClock.elapsedRealtime();
               }
            }
         } else if (afState == 6) {
            // After the delay the run ends and afState returns to 0, so startAntCustomAF can begin
            // another.
            if (SystemClock.elapsedRealtime() - stateStartTime > stateDelayMs) {
               afState = 0;
               MPaasLogger.d(TAG, "#" + frameCount
                     + " change customAF state to ANT_CUSTOM_STATE_OK, 自定义AF end,delayTime="
                     + stateDelayMs +
                     ",curPos=" + focusDistance);
            }
         }
         frameCount++;
      }
   }
}
