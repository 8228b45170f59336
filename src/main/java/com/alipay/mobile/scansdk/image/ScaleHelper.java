/*
 * Multiplies sizes by a fixed 1.375 when enabled and returns them unchanged otherwise.
 */
package com.alipay.mobile.scansdk.image;

public class ScaleHelper {

    public boolean isEnabled() {
        return enabled;
    }

    private final float SCALE = 1.375f;
    private boolean enabled;

    public ScaleHelper(boolean enable) {
        this.enabled = enable;
    }

    public int scale(int x) {
        if (enabled) {
            // The int form truncates: 10 gives 13, not 13.75.
            return (int) (x * SCALE);
        } else {
           return  x;
        }
    }

    public float scale(float x) {
        if (enabled) {
            return x * SCALE;
        } else {
            return  x;
        }
    }
}
