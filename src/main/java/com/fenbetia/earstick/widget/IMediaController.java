package com.fenbetia.earstick.widget;

import android.view.View;
import android.widget.MediaController;

/**
 * Matches the control methods of android.widget.MediaController, plus showOnce, so callers can
 * drive either through one type. The timeout in show(int) is in milliseconds.
 */
public interface IMediaController {

    /**
     * Set the view that {@link MediaController} will use as its anchor
     *
     * @param view the view to which this controller should be pinned.
     */
    void setAnchorView(View view);

    /**
     * Set the MediaPlayer to control
     *
     * @param player the player to control
     */
    void setMediaPlayer(MediaController.MediaPlayerControl player);

    /**
     * Enable or disable the controller
     */
    void setEnabled(boolean enabled);

    /**
     * Used to check if the Controller is showing
     *
     * @return whether the Controller is showing
     */
    boolean isShowing();

    /**
     * Show the controller on screen.
     */
    void show();

    /**
     * Hide the controller if it is visible
     */
    void hide();

    /**
     * Show the controller on screen.
     *
     * @param timeout the timeout to hide the controller after passed by milliseconds
     */
    void show(int timeout);

    /**
     * Show the controller on screen once.
     *
     * @param view the view which the controller will be attached
     */
    void showOnce(View view);
}
