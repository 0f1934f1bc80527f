/*
 * Gives a view a circular outline whose diameter equals the view's height, centred horizontally.
 */
package com.fenbetia.earstick.widget;

import android.graphics.Outline;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;

public class CircleViewOutlineProvider extends ViewOutlineProvider {

    @Override
    public void getOutline(View view, Outline outline) {
        // 获取view的宽度
        int viewWidth = view.getWidth();
        // 获取view的高度
        int viewHeight = view.getHeight();
        Log.d("Circle===","width:"+view.getWidth()+"==height:"+view.getHeight());
        // For a 200x100 view, left = 50 and the oval spans 50 to 150, a 100-px circle in the
        // middle. If the height exceeds the width, left becomes negative and the circle overflows
        // both sides.
        int left = (viewWidth - viewHeight)/2;
        outline.setOval( left, 0, left+viewHeight, viewHeight);

    }
}
