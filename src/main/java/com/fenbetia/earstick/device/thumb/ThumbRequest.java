package com.fenbetia.earstick.device.thumb;

import com.fenbetia.earstick.bean.FileInfo;

import java.util.List;

/**
 * Thumb request
 */
public final class ThumbRequest {
    /*
     * file info list
     */
    public final List<FileInfo> list;
    /*
     * Whether to request the cover of each frame
     */
    public boolean requestFrameThumb;
    /*
     * request listener
     */
    public final OnRequestListener<FileInfo> listener;

    /**
     * Frame covers are not requested by default.
     */
    public ThumbRequest(List<FileInfo> list, OnRequestListener<FileInfo> listener) {
        this(list, false, listener);
    }

    /**
     * A null list marks the stop request that ends VideoThumbQueueTask. requestFrameThumb stays
     * mutable after construction.
     */
    public ThumbRequest(List<FileInfo> list, boolean requestFrameThumb, OnRequestListener<FileInfo> listener) {
        this.list = list;
        this.requestFrameThumb = requestFrameThumb;
        this.listener = listener;
    }

}
