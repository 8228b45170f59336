/*
 * Extends the picture decoding service so that a decode of an image path, bitmap or file
 * descriptor can also start an asynchronous album scene recognition. Each override calls the
 * parent first and checks the single result, or only the first of multiple results, for non-empty
 * text. Only then does it hand the source, the result and a token to ScenePlatformManager, and it
 * returns the same result object either way. The token joins the decoder's scanInnerToken and the
 * result's decodeToken with an underscore.
 */
package com.alipay.mobile.mascanengine.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alipay.ma.aiboost.ScenePlatformManager;
import com.alipay.ma.decode.MaDecode;
import com.alipay.mobile.mascanengine.AlipayWalletLogger;
import com.alipay.mobile.mascanengine.MaScanResult;
import com.alipay.mobile.mascanengine.MultiMaScanResult;

class MaPictureEngineServiceImplAlipay extends MaPictureEngineServiceImpl {

    /**
     * Null-safe check; a null result or null or empty text counts as no result and skips
     * recognition.
     */
    private static boolean hasText(MaScanResult scanResult) {
        return scanResult != null && !TextUtils.isEmpty(scanResult.text);
    }

    @Override
    public MaScanResult process(String photoPath, boolean useXnn) {
        MaScanResult singleScanResult = super.process(photoPath, useXnn);
        if (hasText(singleScanResult)) {
            // For example, scanInnerToken "s1" and decodeToken "d7" give the token "s1_d7".
            ScenePlatformManager.asyncSingleAlbumSceneRecognizePath(photoPath, singleScanResult, getScanInnerToken() + "_" + singleScanResult.decodeToken);
        }
        return singleScanResult;
    }

    @Override
    public MultiMaScanResult processMultiMa(String photoPath, int codeType, boolean useXnn) {
        MultiMaScanResult multiScanResult = super.processMultiMa(photoPath, codeType, useXnn);
        if (hasFirstResult(multiScanResult)) {
            ScenePlatformManager.asyncAlbumSceneRecognizePath(photoPath, multiScanResult, getScanInnerToken() + "_" + multiScanResult.maScanResults[0].decodeToken);
        }
        return multiScanResult;
    }

    /**
     * Only index 0 is examined: if the first result has empty text, recognition is skipped even
     * when later results have text.
     */
    private static boolean hasFirstResult(MultiMaScanResult multiScanResult) {
        boolean hasResult = false;
        if (multiScanResult != null && multiScanResult.maScanResults != null && multiScanResult.maScanResults.length > 0) {
            hasResult = hasText(multiScanResult.maScanResults[0]);
        }
        return hasResult;
    }

    /**
     * Reads the static field on each call, so the token uses whatever value MaDecode holds at the
     * time of that decode.
     */
    private static String getScanInnerToken() {
        return MaDecode.scanInnerToken;
    }

    @Override
    public MaScanResult process(Bitmap bitmap, boolean useXnn) {
        MaScanResult singleScanResult = super.process(bitmap, useXnn);
        if (hasText(singleScanResult)) {
            ScenePlatformManager.asyncSingleAlbumSceneRecognize(bitmap, singleScanResult, getScanInnerToken() + "_" + singleScanResult.decodeToken);
        }
        return singleScanResult;
    }

    @Override
    public MultiMaScanResult processMultiMa(Bitmap bitmap, int codeType, boolean useXnn) {
        // Of the six overrides, only this bitmap multi-code path logs its call and whether the XNN
        // option was requested.
        AlipayWalletLogger.d("MaPictureEngineServiceImplAlipay", "processMultiMa called, useXNN:" + useXnn);
        MultiMaScanResult multiScanResult = super.processMultiMa(bitmap, codeType, useXnn);
        if (hasFirstResult(multiScanResult)) {
            ScenePlatformManager.asyncAlbumSceneRecognize(bitmap, multiScanResult, getScanInnerToken() + "_" + multiScanResult.maScanResults[0].decodeToken);
        }
        return multiScanResult;
    }

    public MaPictureEngineServiceImplAlipay() {
    }

    @Override
    public MaScanResult processByFd(String fdPath, Context context, boolean useXnn) {
        MaScanResult singleScanResult = super.processByFd(fdPath, context, useXnn);
        if (hasText(singleScanResult)) {
            ScenePlatformManager.asyncSingleAlbumSceneRecognizeFd(context, fdPath, singleScanResult, getScanInnerToken() + "_" + singleScanResult.decodeToken);
        }
        return singleScanResult;
    }

    @Override
    public MultiMaScanResult processMultiMaByFd(String fdPath, Context context, int codeType, boolean useXnn) {
        MultiMaScanResult multiScanResult = super.processMultiMaByFd(fdPath, context, codeType, useXnn);
        if (hasFirstResult(multiScanResult)) {
            ScenePlatformManager.asyncAlbumSceneRecognizeFd(context, fdPath, multiScanResult, getScanInnerToken() + "_" + multiScanResult.maScanResults[0].decodeToken);
        }
        return multiScanResult;
    }
}
