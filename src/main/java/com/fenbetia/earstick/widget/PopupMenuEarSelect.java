/*
 * Two-item popup for picking the left or right ear: the base class wires both entries, closes the
 * popup on either tap and calls onItem, which this class turns into a call on its own listener.
 * The listener interface and setter here are separate from the base class's resolution listener,
 * which stays unused.
 */
package com.fenbetia.earstick.widget;

import android.content.Context;
import android.view.LayoutInflater;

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
        super(LayoutInflater.from(context).inflate(R.layout.popup_menu_ear_select, null), R.id.popup_ear_left, R.id.popup_ear_right);
    }

    /**
     * The left entry is the first id given to super, so first means left; with no listener set, a
     * tap only closes the menu.
     */
    @Override
    void onItem(boolean first) {
        if (mListener == null) {
            return;
        }
        if (first) {
            mListener.left();
        } else {
            mListener.right();
        }
    }

    public void setOnPopItemClickListener(OnPopItemClickListener listener) {
        mListener = listener;
    }
}
