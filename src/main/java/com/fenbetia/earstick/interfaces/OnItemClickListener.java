/*
 * Reports a tap or long press on a view at a list position.
 */
package com.fenbetia.earstick.interfaces;

import android.view.View;

/**
 * Item is clickable
 */
public interface OnItemClickListener {

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
