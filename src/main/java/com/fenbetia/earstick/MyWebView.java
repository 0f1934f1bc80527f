/*
 * Extends WebView to report scroll offsets and the start and end of touches to optional listeners,
 * while every touch still goes through the normal WebView handling.
 */
package com.fenbetia.earstick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class MyWebView extends WebView {

    private ScrollInterface scrollInterface;

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyWebView(Context context) {
        super(context);
    }

    /**
     * Forwards the new and old offsets after WebView has applied the scroll; nothing is reported
     * while no listener is set.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollInterface != null) {
            scrollInterface.onSChanged(l, t, oldl, oldt);
        }

    }

    public void setOnCustomScroolChangeListener(ScrollInterface scrollInterface) {
        this.scrollInterface = scrollInterface;
    }

    public interface ScrollInterface {
        public void onSChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Only ACTION_DOWN and ACTION_UP are reported, so moves and extra pointers are not; the event
     * is always passed on to WebView so scrolling and clicks keep working.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && null != onTouchScreenListener) {
            onTouchScreenListener.onTouchScreen(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP && null != onTouchScreenListener) {
            onTouchScreenListener.onReleaseScreen(event);
        }

        return super.onTouchEvent(event);
    }

    private OnTouchScreenListener onTouchScreenListener;

    public void setOnTouchScreenListener(OnTouchScreenListener onTouchScreenListener) {
        this.onTouchScreenListener = onTouchScreenListener;
    }

    public interface OnTouchScreenListener {
        void onTouchScreen(MotionEvent event);

        void onReleaseScreen(MotionEvent event);
    }
}
