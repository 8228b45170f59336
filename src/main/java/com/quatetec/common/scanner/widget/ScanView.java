/*
 * Inflates a scan layout that holds a finder view and a ray view, links the two, and listens for
 * touches on itself to zoom the scan service. Two lifts within 300 ms request
 * setZoom(Integer.MIN_VALUE). During a two-finger drag the change in finger spacing is turned into
 * whole zoom steps. lastDistance is the pinch baseline shared across move events, and it is
 * cleared whenever a lift or other action arrives. setMPaasScanService must be called before these
 * gestures, since both of them call the service.
 */
package com.quatetec.common.scanner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alipay.mobile.bqcscanservice.Logger;
import com.alipay.mobile.bqcscanservice.MPaasScanService;
import com.quatetec.common.R;

public class ScanView extends RelativeLayout implements View.OnTouchListener {

    private RayView rayView;
    private MPaasScanService scanService;

    private float lastDistance;
    private float gestureStart;
    private long lastClickTime;

    /**
     * Pixels of finger-spacing change per zoom step.
     */
    private int zoomStep = 30;

    public ScanView(Context context) {
        super(context);
        initView(context);
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_scan, this, true);
        FinderView finderView = findViewById(R.id.finder_view);
        rayView = findViewById(R.id.ray_view);
        rayView.setFinderView(finderView);
        setOnTouchListener(this);
    }

    /**
     * Scales the ray view's current width by 1.1; for example, 500 px gives 550. Before layout,
     * getWidth is 0, so the result is 0.
     */
    public float getCropWidth() {
        return rayView.getWidth() * 1.1f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only this view's own touches are handled; returning false leaves other views' events
        // unconsumed.
        if (v != this) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {//touchup
            lastDistance = 0;
            long current = System.currentTimeMillis();
            // When the second lift comes within 300 ms, lastClickTime is reset to 0 so that a
            // third quick tap starts a new pair instead of firing again.
            if (current - lastClickTime < 300){
                Logger.d("ScanView","double click");
                scanService.setZoom(Integer.MIN_VALUE);
                lastClickTime = 0;
            }else {
                lastClickTime = current;
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {//drag
            if (event.getPointerCount() == 2) {//two finger touch
                // A baseline under 0.1 means unset (0 after a reset), so the first two-finger move
                // only records the spacing.
                if (lastDistance < 0.1f) {
                    float oneX = event.getX(0);
                    float oneY = event.getY(0);
                    float twoX = event.getX(1);
                    float twoY = event.getY(1);
                    lastDistance = (float) Math.sqrt(Math.pow(oneX - twoX, 2) + Math.pow(oneY - twoY, 2));
                } else {
                    float oneX = event.getX(0);
                    float oneY = event.getY(0);
                    float twoX = event.getX(1);
                    float twoY = event.getY(1);
                    float distance = (float) Math.sqrt(Math.pow(oneX - twoX, 2) + Math.pow(oneY - twoY, 2));
                    Logger.d("ScanView", "lastTwoFingerDistance is ", lastDistance, ", distance is ", distance);
                    // The cast truncates the pixel change before the integer division, e.g.
                    // fingers 95 px further apart give 95 / 30 = 3. The baseline moves to each
                    // distance that zooms, so each later move is measured from the last zoom.
                    int step = (int) (distance - lastDistance) / zoomStep;
                    // The step must be at least 2, so with zoomStep 30 the spacing must change by
                    // 60 px or more. Smaller moves keep the old baseline, so slow pinches still
                    // add up.
                    if (Math.abs(step) > 1) {
                        scanService.setZoom(step);
                        lastDistance = distance;
                    }
                }
                return true;
            }
            // Single-finger moves are consumed; moves with any other pointer count are not.
            return event.getPointerCount() == 1;
        }else {
            lastDistance = 0;
            gestureStart = 0;
            return true;
        }
    }

    public void setMPaasScanService(MPaasScanService scanService) {
        this.scanService = scanService;
    }
}
