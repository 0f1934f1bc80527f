package com.fenbetia.earstick.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.fenbetia.earstick.R;

/**
 * Choice of the left or the right ear, shown above a view.
 */
public class PopupMenuEarSelect extends PopupMenu {
    private OnPopItemClickListener mListener;

    public interface OnPopItemClickListener {
        void left();

        void right();
    }

    public PopupMenuEarSelect(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_menu_ear_select, null));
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
}
