package com.fenbetia.earstick.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenbetia.earstick.R;

import java.util.Map;

/**
 * Menu shown above a view; this one lists the live stream's resolution levels.
 */
public class PopupMenu extends PopupWindow {
    private OnPopItemClickListener mListener;

    public interface OnPopItemClickListener {
        /**
         * @param level     the chosen level
         * @param nameResId string id of its name
         * @param position  its place in the menu
         */
        void onItemClick(int level, Integer nameResId, int position);
    }

    /**
     * A menu of this content across the window, closed by a touch outside it.
     */
    PopupMenu(View content) {
        super(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    /**
     * A menu of two items: a tap on either closes it, then onItem says which one it was.
     */
    PopupMenu(View content, final int firstId, int secondId) {
        this(content);
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onItem(v.getId() == firstId);
            }
        };
        content.findViewById(firstId).setOnClickListener(onClick);
        content.findViewById(secondId).setOnClickListener(onClick);
    }

    /**
     * The item a two-item menu was tapped at: the first one, or else the second.
     */
    void onItem(boolean first) {
    }

    /**
     * @param levels level -> string id of its name, in menu order
     */
    public PopupMenu(Context context, Map<Integer, Integer> levels) {
        this(LayoutInflater.from(context).inflate(R.layout.popup_menu_resolution, null));
        ViewGroup list = (ViewGroup) getContentView();
        int position = 0;
        for (final Map.Entry<Integer, Integer> entry : levels.entrySet()) {
            TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.popup_menu_resolution_item, list, false);
            item.setText(entry.getValue());
            final int itemPosition = position++;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (mListener != null) {
                        mListener.onItemClick(entry.getKey(), entry.getValue(), itemPosition);
                    }
                }
            });
            list.addView(item);
        }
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
