/*
 * Callbacks for file actions: act, share, navigate, page change, delete.
 */
package com.fenbetia.earstick.interfaces;

public interface IFileOperation {
    void onAction();

    void onSharing();

    void onNavigation();

    void onPageChanged();

    void onDeletion();
}
