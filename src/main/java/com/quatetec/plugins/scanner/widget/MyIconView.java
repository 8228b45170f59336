/*
 * A marker icon for one scan result, placed at that result's centre point within a parent view. It
 * starts invisible with fixed square layout params from a dimension resource.
 * positionAtCenterPoint moves it into place and reveals it. Its selected flag is kept in its own
 * field.
 */
package com.quatetec.plugins.scanner.widget;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.alipay.android.phone.scancode.export.adapter.MPScanResult;
import com.quatetec.plugins.scanner.R;

public class MyIconView extends AppCompatImageView {

    /**
     * getLayoutParams returns this object, so addView without explicit params uses this square
     * size.
     */
    private final RelativeLayout.LayoutParams layoutParams;
    /**
     * The flag is kept apart from View's selected state because setSelected here does not call
     * super, so drawable state does not change.
     */
    private boolean selected;
    private ViewGroup parentView;
    private MPScanResult scanResult;

    /**
     * 布局参数,基于RelativeLayout
     *
     * @return RelativeLayout.LayoutParams
     */
    @Override
    public RelativeLayout.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    public MyIconView(Context context, ViewGroup parentView, MPScanResult result) {
        super(context);
        this.parentView = parentView;
        this.scanResult = result;

        setVisibility(INVISIBLE);
        setImageResource(R.drawable.my_scan_icon_enter);

        int itemWidth = context.getResources().getDimensionPixelSize(R.dimen.my_scan_multi_codes_icon_widths);
        layoutParams = new RelativeLayout.LayoutParams(
                itemWidth, itemWidth);
    }

    /**
     * 设置按钮中心点坐标
     */
    public void positionAtCenterPoint() {
        // A result without a centre point leaves the icon hidden.
        final Point centerPoint = scanResult.getCenterPoint();
        if (centerPoint == null) {
            return;
        }

        int x = centerPoint.x;
        int y = centerPoint.y;

        // Before the icon is laid out these are 0, and the icon's corner lands on the centre point
        // itself.
        int width = getWidth();
        int height = getHeight();

        // For example, a centre of (500, 20) with a 100x100 icon gives x = 450 and y = max(-30, 0)
        // = 0.
        int selfX = Math.max(x - width / 2, 0);
        int selfY = Math.max(y - height / 2, 0);

        // If the icon's centre would pass the parent's right or bottom edge, the centre is set
        // back to that edge.
        if (selfX + width / 2 > parentView.getWidth()) {
            selfX = parentView.getWidth() - width / 2;
        }

        if (selfY + height / 2 > parentView.getHeight()) {
            selfY = parentView.getHeight() - height / 2;
        }

        setX(selfX);
        setY(selfY);
        // 显示按钮
        setVisibility(VISIBLE);
    }

    /**
     * 按钮绑定的扫码结果
     *
     * @return MPScanResult
     */
    public MPScanResult getResult() {
        return scanResult;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
