/*
 * Static helpers turn SVG attribute strings into Android drawing values: lengths, coordinates,
 * colors, alpha, transform matrices and path tokens, and map points and rectangles through a
 * Matrix. The number and color helpers catch parse failures and return a fallback instead of
 * throwing. getTransform builds a fresh matrix from translate and scale pieces, while
 * canvasTransform handles translate and rotate and applies its result straight to a Canvas. Both
 * put the inherited matrix after the parsed one. The methods keep no state between calls.
 */
package com.alipay.mobile.mascanengine.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class SvgParserUtils {

	/**
	 * Parses an absolute or percentage length; falls back to the default value when it cannot be parsed
	 */
	public static int getLength(String str, int pw, int defaultValue) {
		// A percentage is resolved against pw: "50%" with pw 200 gives 50 / 100 * 200 = 100, while
		// "12.7" gives 12 because of the final cast.
		float r = 0;
		try {
			if (str == null || str.isEmpty()) {
				return defaultValue;
			} else if (str.contains("%")) {
				int percent = str.indexOf("%");
				// Rejects a "%" with no number before it, such as "%" or "%5", by returning the
				// default.
				if (percent > 0) {
					float p = Float.parseFloat(str.substring(0, percent));
					r = p / 100 * pw;
				} else {
					return defaultValue;
				}
			} else {
				r = Float.parseFloat(str);
			}
		} catch (Exception e) {
			return defaultValue;
		}
		// The cast truncates toward zero, so -3.9 becomes -3.
		return (int) r;
	}

	/**
	 * Parses a coordinate and drops any fraction, so "10.8" gives 10; null or unparsable input
	 * yields base.
	 */
	public static int getAxis(String str, int base) {
		int axis = base;
		try {
			if (str!= null) {
				axis = (int)Float.parseFloat(str);
			}
		} catch (Exception e) {
			return base;
		}
		return axis;
	}

	/**
	 * parse ARGB as "pure" color
	 */
	public static int getColor(String s) {
		int color = 0;
		try {
			// Both a missing attribute and the SVG keyword "none" mean no paint; a string
			// Color.parseColor does not accept throws and is also mapped to transparent.
			if (s == null || "none".equals(s)) {
				color = Color.TRANSPARENT;
			} else {
				color= Color.parseColor(s);
			}
		} catch (Exception e) {
			return Color.TRANSPARENT;
		}
		return color;
	}

	/**
	 * Return Alpha part for ARGB
	 */
	public static int getAlpha(String s) {
		int alpha = 255;
		try{
			if (null != s) {
				float a = Float.parseFloat(s);
				// Turns an opacity fraction into 0–255 with rounding: 0.5 gives 127.5 + 0.5,
				// truncated to 128. The input is not clamped, so 1.2 yields 306.
				alpha = (int)((a * 255)+0.5f);
			}
		} catch (Exception e) {
			return 255;
		}
		return alpha;
	}

	public static Matrix getTransform(String transformAttr, Matrix now) {
		Matrix transform = new Matrix();
		if (transformAttr == null || transformAttr.isEmpty()) {
			// Returns the same `now` instance, not a new matrix, so a caller that changes the
			// result also changes `now`.
			return now;
		}
		for (int i = 0; i < transformAttr.length(); i++) {
			if (transformAttr.charAt(i) == 't') { // translate
				String substring = transformAttr.substring(i);
				// A 't' inside another word, such as the one in "rotate", does not start
				// "translate" and is passed over.
				if (!substring.startsWith("translate")) {
					continue;
				}
				float trans_x = 0;
				float trans_y = 0;
				int start = transformAttr.indexOf('(', i);
				int middle = transformAttr.indexOf(',', i);
				// The comma counts only if it comes before the closing parenthesis; otherwise the
				// first space after the keyword separates x and y, so "translate(10 20)" gives 10
				// and 20.
				if (middle == -1 || middle > transformAttr.indexOf(')', i)) {
					middle = transformAttr.indexOf(' ', i);
				}
				int end = transformAttr.indexOf(')', i);
				try {
					trans_x = Float.parseFloat(transformAttr.substring(start + 1, middle).trim());
					trans_y =  Float.parseFloat(transformAttr.substring(middle + 1, end).trim());
				} catch (Exception e) {
					// A one-value form such as "translate(5)" fails here and adds nothing; leaving
					// i on the keyword lets the scan resume at the next character.
					transform.preTranslate(0, 0);
					continue;
				}
				// Pre-multiplying makes later operations act on points first, matching SVG's
				// left-to-right order: "translate(10,0) scale(2,2)" maps (1,1) to (2,2), then to
				// (12,2).
				transform.preTranslate(trans_x, trans_y);
				// The loop's i++ then steps past the ')'.
				i = end;
			} else if (transformAttr.charAt(i) == 's') { // scale, should always be providing values for both x and y
				String substring = transformAttr.substring(i);
				if (!substring.startsWith("scale")) {
					continue;
				}
				int start = transformAttr.indexOf('(', i);
				// Scale needs a comma inside the parentheses; "scale(2)" or "scale(2 3)" fails to
				// parse and leaves the matrix unchanged.
				int middle = transformAttr.indexOf(',', i);
				int end = transformAttr.indexOf(')', i);
				float scale_x = 1;
				float scale_y = 1;
				try {
					scale_x = Float.parseFloat(transformAttr.substring(start + 1, middle).trim());
					scale_y = Float.parseFloat(transformAttr.substring(middle + 1, end).trim());
				} catch (Exception e) {
					transform.preScale(1, 1);
					continue;
				}

				transform.preScale(scale_x,scale_y);
				i = end;
			}
		}
		// The parsed transform is applied to points first and `now` second.
		transform.postConcat(now);
		return transform;
	}

	/**
	 * Only translate and rotate are read here, so scale entries are ignored. Canvas.setMatrix
	 * replaces whatever matrix the canvas held, and a null attribute leaves just `now` on it.
	 */
	public static void canvasTransform(Canvas canvas, String transformAttr, Matrix now) {
		Matrix transform = new Matrix();
		for (int i = 0; null != transformAttr && i < transformAttr.length(); i++) {
			if (transformAttr.charAt(i) == 't') { // translate
				String substring = transformAttr.substring(i);
				if (!substring.startsWith("translate")) {
					continue;
				}
				float trans_x = 0;
				float trans_y = 0;
				int start = transformAttr.indexOf('(', i);
				int middle = transformAttr.indexOf(',', i);
				if (middle == -1 || middle > transformAttr.indexOf(')', i)) {
					middle = transformAttr.indexOf(' ', i);
				}
				int end = transformAttr.indexOf(')', i);
				try{
					trans_x = Float.parseFloat(transformAttr.substring(start + 1, middle).trim());
					trans_y =  Float.parseFloat(transformAttr.substring(middle + 1, end).trim());
				} catch (Exception e) {
					// A failed translate is skipped and scanning resumes at the next character.
					continue;
				}
				transform.preTranslate(trans_x, trans_y);
				i = end;
			} else if (transformAttr.charAt(i) == 'r') {// rotate
				String substring = transformAttr.substring(i);
				if (!substring.startsWith("rotate")) {
					continue;
				}
				int start = transformAttr.indexOf('(', i);
				// Only the single-angle form is handled: "rotate(45, 10, 10)" fails to parse and
				// is skipped, with scanning resuming after the '('.
				int end = transformAttr.indexOf(')', start + 1);
				float degree = 0;
				try{
					degree = Float.parseFloat(transformAttr.substring(start + 1, end).trim());
				} catch (Exception e) {
					i = start + 1;
					continue;
				}
				// Degrees, rotating about the origin of the current coordinate space.
				transform.preRotate(degree);
				i = end;
			}
		}
		transform.postConcat(now);
		canvas.setMatrix(transform);
	}


	/**
	 * Adds the fractional part back onto the integer remainder: modFloat(370.5f, 360) is 10 + 0.5
	 * = 10.5, and -370.5f gives -10.5, because the sign follows f. An n of 0 throws
	 * ArithmeticException from the int %.
	 */
	public static float modFloat(float f, int n) {
		int intf = (int)f;
		float mod = (intf % n);

		mod += (f - (float)intf);
		return mod;
	}

	// parse svg path string to ArrayList<String>
	public static List<String> parseSvgPathData(String svgPathStr) {
		// Splits path data into one-character command tokens and number tokens: "M10-5.5L2e-3,4"
		// gives M, 10, -5.5, L, 2e-3, 4.
		List<String> datas = new ArrayList<String>();
		Character[] delms = {' ', ',', '\t', '\n'};
		HashSet<Character> delmsSet = new HashSet<Character>(Arrays.asList(delms));
		Character[] commands = {'A', 'a' ,'M', 'm', 'L', 'l', 'H', 'h', 'V', 'v',
				'C', 'c', 'Q', 'q', 'T', 't', 'S', 's', 'z', 'Z'};
		HashSet<Character> commandesSet = new HashSet<Character>(Arrays.asList(commands));
		for (int index = 0; index < svgPathStr.length(); ) {
			if (delmsSet.contains(svgPathStr.charAt(index))) {
				index ++; // skip delm
			} else if (commandesSet.contains(svgPathStr.charAt(index))) {
				datas.add(svgPathStr.substring(index, index+1));
				index ++;
			} else {
				int start = index;
				int offset = index;
				// A minus sign is taken only at the start of a token; a minus met later ends the
				// current number and starts the next.
				if (svgPathStr.charAt(index) == '-') {
					offset ++;
				}
				int end = offset;
				for (; end < svgPathStr.length(); end ++) {
					// a minus sign right after an exponent belongs to the number
					if (svgPathStr.charAt(end) == '-' && end > 0 && (svgPathStr.charAt(end - 1) == 'e' || svgPathStr.charAt(end - 1) == 'E')) {
						continue;
					}
					if (svgPathStr.charAt(end) != 'e' && svgPathStr.charAt(end) != 'E'
							&& svgPathStr.charAt(end) != '.' && !"0123456789".contains(svgPathStr.substring(end, end+1))) {
						break;
					}
				}
				// A character that no token takes, such as '\r' or '+', is skipped.
				if (end == start) {
					index ++;
					continue;
				}
				datas.add(svgPathStr.substring(start, end));
				index = end;
			}
		}
		return datas;
	}

	public static Rect transRect(Rect rect, Matrix matrix) {
		// Only the top-left and bottom-right corners are mapped, so under rotation the result is
		// not a bounding box, and under a negative scale left can exceed right.
		RectF rectf = new RectF(rect.left, rect.top, rect.right, rect.bottom);
		rectf = transRectF(rectf, matrix);
		// Each mapped edge is truncated toward zero.
		return new Rect((int)rectf.left, (int)rectf.top, (int)rectf.right, (int)rectf.bottom);
	}

	public static Point transPoint(Point point, Matrix matrix) {
		float [] src = {point.x, point.y};
		float [] dst = {0, 0};
		matrix.mapPoints(dst , src);
		return new Point((int)dst[0], (int)dst[1]);
	}

	public static RectF transRectF(RectF rectf, Matrix matrix) {
		// Maps the same two corners as transRect, without rounding.
		float [] src = {rectf.left, rectf.top};
		float [] dst = {0, 0};
		matrix.mapPoints(dst , src);
		float left = dst[0];
		float top = dst[1];
		float[] src1 = {rectf.right, rectf.bottom};
		float[] dst1 = {0, 0};
		matrix.mapPoints(dst1, src1);
		float right = dst1[0];
		float bottom = dst1[1];
		return new RectF(left, top, right, bottom);

	}

	public static PointF transPointF(PointF point, Matrix matrix) {
		float[] src = {point.x, point.y};
		float[] dst = {0, 0};
		matrix.mapPoints(dst, src);
		return new PointF(dst[0], dst[1]);
	}

	public static PointF scalePointF(PointF point, Matrix matrix) { // 扩大
		float[] src = {point.x, point.y};
		float[] dst = {0, 0};
		float[] values = new float[9];
		// Only the x and y scale entries (indices 0 and 4) are used, so translation and skew are
		// dropped: with scale (2,3) plus any offset, (1,1) becomes (2,3).
		matrix.getValues(values);
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.postScale(values[0], values[4]);
		scaleMatrix.mapPoints(dst, src);
		return new PointF(dst[0], dst[1]);
	}

	public static void translatePoints(String pointsStr, List<PointF> pointfs, Matrix baseMatrix) {
		boolean valid = true;
		// Splits on each single space or comma, so "1, 2" gives "1", "", "2": an odd count that
		// returns without touching the list.
		String[] points = pointsStr.split("[ ,]");
		if (points.length == 0 || points.length % 2 != 0) {
			return;
		}
		try {
			for (int index = 0; index < points.length; index = index + 2) {
				float x = Float.parseFloat(points[index].trim());
				float y = Float.parseFloat(points[index +1].trim());
				PointF pointf = new PointF(x, y);
				pointf = transPointF(pointf, baseMatrix);
				pointfs.add(pointf);
			}
		} catch (Exception e) {
			valid = false;
			// A bad pair clears the whole list, including points it held before this call.
			pointfs.clear();
		}
		if (!valid) {
			pointfs.clear();
		}
	} 
}
