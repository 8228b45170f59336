package com.alipay.mobile.scansdk.image;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.alipay.mobile.bqcscanservice.Logger;

import java.io.File;

public class QrImageDecoder {

    private static final String LOG_TAG = "ImageUtils_SCAN";
    private Context context;
    private int sampleSize;

    public QrCodeDecoder.QrResult decode(String input) {
        if (TextUtils.isEmpty(input)) {
            return null;
        }

        // PREVIEW_SDK_INT above zero marks a preview build of the next release, which counts here
        // like a release after P.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P || (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && Build.VERSION.PREVIEW_SDK_INT > 0)) && input.startsWith("content://")) {
            return decodeUri(input, sampleSize);
        }

        if (input.startsWith("file://")) {
            input = input.substring(7);
        }

        return decodeFile(input, sampleSize);
    }

    private QrCodeDecoder.QrResult decodeFile(String input, int sampleSize) {
        File file = new File(input);
        if (!file.exists()) {
            return null;
        }

        return QrCodeDecoder.decode(file, sampleSize);
    }

    private QrCodeDecoder.QrResult decodeUri(String input, int sampleSize) {
        if (TextUtils.isEmpty(input)) {
            return null;
        }
        try {
            Logger.d(LOG_TAG, "codeDecodePictureWithQr uriStr=", input);
            Uri uri = Uri.parse(input);
            return QrCodeDecoder.decode(context, uri, sampleSize);
        } catch (Exception e) {
            return null;
        }
    }

    public QrImageDecoder(Context context, int sampleSize) {
        this.context = context;
        this.sampleSize = sampleSize;
    }
}
