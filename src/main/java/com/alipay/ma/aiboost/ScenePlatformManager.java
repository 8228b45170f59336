/*
 * Schedules album scene recognition on a background pool one second after a scan, from a bitmap, a
 * content URI or a file path plus the scan results found in it. Each path first checks remote
 * config switches, then obtains a bitmap and reads the "Album" entry of the JSON config
 * "Scene_Can_Recognize". It hands the bitmap, the results wrapped in a SceneTransferObject and
 * that entry to ScenePlatform.describeAlbumScene, then records a behaviour event under innerToken.
 * Single-result entry points wrap one MaScanResult in a one-element MultiMaScanResult and delegate
 * to the matching multi-result method. Bitmaps this code copies or decodes itself are recycled
 * right after recognizeAlbumScene returns.
 */
package com.alipay.ma.aiboost;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alipay.ma.aiboost.util.SceneTools;
import com.alipay.ma.util.BitmapDecoder;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.mascanengine.AlipayTools;
import com.alipay.mobile.mascanengine.AlipayWalletLogger;
import com.alipay.mobile.mascanengine.BehaviorWrapper;
import com.alipay.mobile.mascanengine.MaScanResult;
import com.alipay.mobile.mascanengine.MultiMaScanResult;

import java.io.File;
import java.io.FileDescriptor;
import java.util.concurrent.TimeUnit;

public class ScenePlatformManager {
    public static final String TAG = "[ScenePlatform]Manager";
    public static final String Key_Scene_Support_HmCode = "Scene_Support_HmCode";
    public static final String Key_Scene_Support_Album = "Scene_Support_Album";
    public static final String Key_Scene_Support_Long_Press_Scan_Image_Disable = "Scene_Support_Long_Press_Scan_Image_Disable";

    /**
     * Album work runs only when the config value equals "yes" in any letter case; a missing or
     * other value turns every entry point off.
     */
    private static boolean isAlbumSceneSupported() {
        String config = AlipayTools.getConfig(Key_Scene_Support_Album);
        return "yes".equalsIgnoreCase(config);
    }

    /**
     * A "yes" here stops only the bitmap-based paths, asyncAlbumSceneRecognize and
     * asyncSingleAlbumSceneRecognize; the descriptor and path variants do not read this switch.
     */
    private static boolean isLongPressScanImageDisabled() {
        String config = AlipayTools.getConfig(Key_Scene_Support_Long_Press_Scan_Image_Disable);
        return "yes".equalsIgnoreCase(config);
    }

    /**
     * Runs on the executor thread, synchronously, and does not recycle sourceBitmap; each caller
     * recycles what it owns after this returns.
     */
    private static void recognizeAlbumScene(final Bitmap sourceBitmap, final MultiMaScanResult multiMaScanResult, final String innerToken) {
        String sceneCanRecognizeStr = AlipayTools.getConfig("Scene_Can_Recognize");
        if (TextUtils.isEmpty(sceneCanRecognizeStr)) {
            return;
        }
        // Ends as the string under "Album"; for a config of {"Album":"x"} it is "x". Empty config,
        // a null parse, a missing key or a parse exception all return before ScenePlatform is
        // called or anything is recorded.
        String canRecognize = null;
        try {
            JSONObject sceneCanRecognizeMap = JSONObject.parseObject(sceneCanRecognizeStr);
            if (sceneCanRecognizeMap == null) {
                return;
            }
            if (!sceneCanRecognizeMap.containsKey("Album")) {
                return;
            }
            canRecognize = sceneCanRecognizeMap.getString("Album");
        } catch (Exception e) {
            LoggerFactory.getTraceLogger().error(TAG, "asyncSceneRecognize failed" + e.getMessage());
            return;
        }
        SceneTransferObject sceneTransferObject = new SceneTransferObject();
        sceneTransferObject.scanResults = multiMaScanResult;
        ScenePlatform.describeAlbumScene(innerToken, sourceBitmap, sceneTransferObject, canRecognize);
        AlipayWalletLogger.i(TAG, "syncAlbumSceneRecognize is called, innerToken:" + innerToken);
        // The same innerToken and canRecognize value are logged so the behaviour record can be
        // matched to the describeAlbumScene call.
        BehaviorWrapper.record("ScenePlatform", "scene_can_recognize", innerToken, canRecognize, null, null);
    }

    public static void asyncAlbumSceneRecognize(final Bitmap sourceBitmap, final MultiMaScanResult multiMaScanResult, final String innerToken) {
        if (!isAlbumSceneSupported()) {
            return;
        }
        if (isLongPressScanImageDisabled()) {
            return;
        }
        // The bitmap is checked when the task runs, one second after scheduling, so a bitmap the
        // caller recycled in the meantime is skipped instead of used.
        SceneTools.asyncRunTask(new Runnable() {
            @Override
            public void run() {
                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    // Recognition works on this copy so that recycling it afterwards leaves the
                    // caller's bitmap usable.
                    Bitmap sourceBitmapCopy = Bitmap.createBitmap(sourceBitmap);
                    recognizeAlbumScene(sourceBitmapCopy, multiMaScanResult, innerToken);
                    // An immutable bitmap comes back as itself, and the caller's is not recycled.
                    if (sourceBitmapCopy != sourceBitmap) {
                        sourceBitmapCopy.recycle();
                    }
                } else {
                    AlipayWalletLogger.i(TAG, "asyncAlbumSceneRecognize is Recycle, return");
                }
            }
        }, 1000, TimeUnit.MILLISECONDS);
    }

    public static void asyncAlbumSceneRecognizeFd(final Context context,
                                                  final String uriString,
                                                  final MultiMaScanResult multiMaScanResult, final String innerToken) {
        if (!isAlbumSceneSupported()) {
            return;
        }
        // Unlike the bitmap path, there is no long-press check, and the URI is only parsed and
        // opened inside the delayed task.
        SceneTools.asyncRunTask(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri fileUri = Uri.parse(uriString);
                    // Opens the URI read-only; a parse, open or permission failure throws and is
                    // logged by the catch below without reaching recognition.
                    FileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(fileUri, "r").getFileDescriptor();
                    Bitmap sourceBitmap = BitmapDecoder.decode(fileDescriptor, null);
                    recognizeAlbumScene(sourceBitmap, multiMaScanResult, innerToken);
                    // The decoded bitmap belongs to this task, so it is recycled once recognition
                    // returns; a null decode throws here and is logged.
                    sourceBitmap.recycle();
                } catch (Exception e) {
                    LoggerFactory.getTraceLogger().error(TAG, "asyncAlbumSceneRecognizeFd: " + e.getMessage());
                }
            }
        }, 1000, TimeUnit.MILLISECONDS);
    }

    public static void asyncAlbumSceneRecognizePath(final String path, final MultiMaScanResult multiMaScanResult, final String innerToken) {
        if (!isAlbumSceneSupported()) {
            return;
        }
        SceneTools.asyncRunTask(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(path);
                    // The file is read only when the task runs, so a file deleted within the
                    // one-second delay ends in the logged exception.
                    Bitmap sourceBitmap = BitmapDecoder.decode(file, null);
                    recognizeAlbumScene(sourceBitmap, multiMaScanResult, innerToken);
                    sourceBitmap.recycle();
                } catch (Exception e) {
                    LoggerFactory.getTraceLogger().error(TAG, "asyncAlbumSceneRecognizePath: " + e.getMessage());
                }
            }
        }, 1000, TimeUnit.MILLISECONDS);
    }

    public static void asyncSingleAlbumSceneRecognize(final Bitmap sourceBitmap, final MaScanResult maScanResult, final String innerToken) {
        if (!isAlbumSceneSupported()) {
            return;
        }
        if (isLongPressScanImageDisabled()) {
            return;
        }
        // The same switches are checked again inside asyncAlbumSceneRecognize; wrapping the one
        // result lets it follow the multi-result path unchanged.
        MultiMaScanResult multiMaScanResult = new MultiMaScanResult();
        multiMaScanResult.maScanResults = new MaScanResult[]{maScanResult};
        asyncAlbumSceneRecognize(sourceBitmap, multiMaScanResult, innerToken);
    }

    public static void asyncSingleAlbumSceneRecognizeFd(final Context context,
                                                        final String uriString,
                                                        final MaScanResult maScanResult, final String innerToken) {
        if (!isAlbumSceneSupported()) {
            return;
        }
        MultiMaScanResult multiMaScanResult = new MultiMaScanResult();
        multiMaScanResult.maScanResults = new MaScanResult[]{maScanResult};
        asyncAlbumSceneRecognizeFd(context, uriString, multiMaScanResult, innerToken);
    }

    public static void asyncSingleAlbumSceneRecognizePath(final String path, final MaScanResult maScanResult, final String innerToken) {
        if (!isAlbumSceneSupported()) {
            return;
        }
        MultiMaScanResult multiMaScanResult = new MultiMaScanResult();
        multiMaScanResult.maScanResults = new MaScanResult[]{maScanResult};
        asyncAlbumSceneRecognizePath(path, multiMaScanResult, innerToken);
    }
}
