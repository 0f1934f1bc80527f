/*
 * Two-item popup offering Wi-Fi settings or cancel: the base class closes it on either tap and
 * calls onItem, which this class maps to go_to_wifi for the settings entry and to cancel for the
 * other.
 */
package com.fenbetia.earstick.widget;

import android.content.Context;
import android.view.LayoutInflater;

import com.fenbetia.earstick.R;

/**
 * Menu with "Wi-Fi settings" and "Cancel", shown above a view.
 */
public class PopupMenuWifi extends PopupMenu {
    private OnPopItemClickListener mListener;

    public interface OnPopItemClickListener {
        void go_to_wifi();

        void cancel();
    }

    public PopupMenuWifi(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_menu_wifi, null), R.id.popup_wifi_settings, R.id.popup_wifi_cancel);
    }

    /**
     * The settings entry is the first id passed to super, so first means go_to_wifi; with no
     * listener set, a tap only closes the popup.
     */
    @Override
    void onItem(boolean first) {
        if (mListener == null) {
            return;
        }
        if (first) {
            mListener.go_to_wifi();
        } else {
            mListener.cancel();
        }
    }

    public void setOnPopItemClickListener(OnPopItemClickListener listener) {
        mListener = listener;
    }
}
