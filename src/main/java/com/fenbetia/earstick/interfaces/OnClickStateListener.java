package com.fenbetia.earstick.interfaces;

/**
 * Click on the listener
 */
public interface OnClickStateListener {

    /**
     * The two outcomes of a confirm-or-cancel choice.
     */
    void onCancel();

    void onConfirm();

}
