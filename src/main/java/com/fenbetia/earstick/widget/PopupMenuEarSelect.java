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
 * Choice of the left or the right ear, shown above a view.
 */
public class PopupMenuEarSelect extends PopupWindow {
    private OnPopItemClickListener mListener;

    public interface OnPopItemClickListener {
        void left();

        void right();
    }

    public PopupMenuEarSelect(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_menu_ear_select, null),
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
                if (v.getId() == R.id.popup_ear_left) {
                    mListener.left();
                } else {
                    mListener.right();
                }
            }
        };
        getContentView().findViewById(R.id.popup_ear_left).setOnClickListener(onClick);
        getContentView().findViewById(R.id.popup_ear_right).setOnClickListener(onClick);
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
