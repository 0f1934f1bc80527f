// Stand-in replacing the outside image-loader library (org.mom.imageloader): only the members the app calls.
package org.mom.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import org.mom.imageloader.core.model.UriInfo;

/**
 * Progress of one ImageLoader.loadImage call; the view is null when no view is involved.
 */
public interface OnLoadingListener {
    void onLoadingStarted(UriInfo uriInfo, View view);

    void onLoadingComplete(UriInfo uriInfo, View view, Bitmap bitmap);

    void onLoadingFailed(UriInfo uriInfo, View view, String error);
}
