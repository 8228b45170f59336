/*
 * A plain mutable holder: public fields, no methods, no checks; any field left unset keeps Java's
 * default of null or 0.
 */
package app.scan;

import android.graphics.Bitmap;

/**
 * A picture decoded for scanning (BitmapUtils): the bitmap as shown, sampled down and turned
 * upright, with its size, and the picture's own size and rotation.
 */
public class ScanResultData {
    public Bitmap bitmap;
    public int rotation;
    public int sampleSize;
    public int originalWidth;
    public int originalHeight;
    public int width;
    public int height;
}
