// Stand-in for the mPaaS scan SDK (not served here): only what the app's scanner calls.
package com.alipay.mobile.scansdk.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alipay.android.phone.scancode.export.adapter.MPScanError;
import com.alipay.android.phone.scancode.export.adapter.MPScanResult;
import com.alipay.mobile.bqcscanservice.Logger;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Base of an app-supplied scan UI. The capture activity calls the callbacks; there is no camera
 * here, so the torch is only a state that switchTorch toggles. Gallery images are decoded with ZXing.
 */
public abstract class MPCustomScanView extends RelativeLayout implements View.OnTouchListener {

	private static final String TAG = "MPCustomScanView";
	private boolean torchOn;

	public MPCustomScanView(Context context) {
		super(context);
	}

	/** Toggles the torch and returns whether it is on. */
	public boolean switchTorch() {
		torchOn = !torchOn;
		return torchOn;
	}

	public void onResume() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	public abstract void onCameraOpenFailed();

	public abstract void onPreviewShow();

	public abstract void onStartScan();

	public abstract void onStopScan();

	public abstract void onScanFinished(Context context, List<MPScanResult> results);

	public abstract void onScanFailed(Context context, MPScanError error);

	/**
	 * Decodes every code in the image at path (a content:// or file:// URI, or a file path).
	 * Each result's rect bounds its ZXing result points in the image's own (unrotated) pixels.
	 * Returns an empty list when the image cannot be read or holds no code.
	 */
	public List<MPScanResult> scanFromPath(String path) {
		List<MPScanResult> out = new ArrayList<>();
		if (path == null || path.isEmpty()) {
			return out;
		}
		Bitmap bitmap = decode(path);
		if (bitmap == null) {
			Logger.e(TAG, "cannot read image ", path);
			return out;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		Result[] results;
		try {
			results = new QRCodeMultiReader().decodeMultiple(binary, hints);
		} catch (NotFoundException e) {
			try {
				results = new Result[] {new MultiFormatReader().decode(binary, hints)};
			} catch (NotFoundException e2) {
				results = new Result[0];
			}
		}
		for (Result r : results) {
			out.add(new MPScanResult(r.getText(), bounds(r.getResultPoints())));
		}
		Logger.d(TAG, "decoded ", out.size(), " code(s) from ", path);
		return out;
	}

	private Bitmap decode(String path) {
		if (!path.contains("://")) {
			return BitmapFactory.decodeFile(path);
		}
		try (InputStream in = getContext().getContentResolver().openInputStream(Uri.parse(path))) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Logger.e(TAG, "cannot open ", path, ": ", e);
			return null;
		}
	}

	private static Rect bounds(ResultPoint[] points) {
		if (points == null || points.length == 0) {
			return null;
		}
		float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
		for (ResultPoint p : points) {
			if (p == null) {
				continue;
			}
			left = Math.min(left, p.getX());
			top = Math.min(top, p.getY());
			right = Math.max(right, p.getX());
			bottom = Math.max(bottom, p.getY());
		}
		if (left > right) {
			return null;
		}
		return new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
	}
}
