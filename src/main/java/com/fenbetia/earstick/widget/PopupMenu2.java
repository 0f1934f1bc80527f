package com.fenbetia.earstick.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.fenbetia.earstick.R;

/**
 * Menu with "Wi-Fi settings" and "Cancel", shown above a view.
 */
public class PopupMenu2 extends PopupMenu {
    private OnPopItemClickListener mListener;

    public interface OnPopItemClickListener {
        void go_to_wifi();

        void cancel();
    }

    public PopupMenu2(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_menu_wifi, null));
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
}
