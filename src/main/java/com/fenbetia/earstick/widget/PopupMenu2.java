package com.fenbetia.earstick.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fenbetia.earstick.R;

/**
 * Menu with "Wi-Fi settings" and "Cancel", shown above a view.
 */
public class PopupMenu2 extends PopupWindow {
    private OnPopItemClickListener mListener;

    public interface OnPopItemClickListener {
        void go_to_wifi();

        void cancel();
    }

    public PopupMenu2(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_menu_wifi, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener == null) {
                    return;
                }
                if (v.getId() == R.id.popup_wifi_settings) {
                    mListener.go_to_wifi();
                } else {
                    mListener.cancel();
                }
            }
        };
        getContentView().findViewById(R.id.popup_wifi_settings).setOnClickListener(onClick);
        getContentView().findViewById(R.id.popup_wifi_cancel).setOnClickListener(onClick);
    }

    public void setOnPopItemClickListener(OnPopItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Shows the menu across the window with its bottom at the top of the anchor.
     */
    public void showAsUp(View anchor) {
        View content = getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        showAtLocation(anchor, Gravity.NO_GRAVITY, 0, location[1] - content.getMeasuredHeight());
    }
}
