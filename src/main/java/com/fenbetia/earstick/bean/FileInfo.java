/*
 * Describes one photo or video for the album screens and passes between components as a
 * Parcelable. The parcel constructor reads the fields in the same order writeToParcel writes them,
 * with the two booleans written as single bytes. generateKey joins source, path, creation time and
 * size into a thumbnail cache key. A file replaced at the same path with a new time or size
 * therefore gets a new key.
 */
package com.fenbetia.earstick.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo or video, on the phone (source 1) or on the stick (source 0).
 */
public class FileInfo implements Parcelable {
    private String path;
    private String name;
    /**
     * yyyyMMddHHmmss
     */
    private String createTime;
    /**
     * "0" front camera, "1" rear camera.
     */
    private String cameraType = "0";
    /**
     * source comes first in generateKey's key, so a phone file and a stick file with the same path
     * never share a thumbnail.
     */
    private int source;
    private long size;
    private boolean isVideo;
    private boolean isSelected;

    public FileInfo() {
    }

    /**
     * The read order must match writeToParcel: path, name, createTime, cameraType, source, size,
     * isVideo, isSelected. Reordering either side shifts every later value.
     */
    protected FileInfo(Parcel in) {
        path = in.readString();
        name = in.readString();
        createTime = in.readString();
        cameraType = in.readString();
        source = in.readInt();
        size = in.readLong();
        // Any nonzero byte reads back as true; writeToParcel only ever writes 1 or 0.
        isVideo = in.readByte() != 0;
        isSelected = in.readByte() != 0;
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(createTime);
        dest.writeString(cameraType);
        dest.writeInt(source);
        dest.writeLong(size);
        dest.writeByte((byte) (isVideo ? 1 : 0));
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Cache key of the file's thumbnail: where it lies and which version of it.
     */
    public String generateKey() {
        // Example: source 0, path "/a.jpg", createTime null and size 10 give "0:/a.jpg:null:10". A
        // null field appears as the text null.
        return source + ":" + path + ":" + createTime + ":" + size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCameraType() {
        return cameraType;
    }

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * name and isSelected are left out of this text.
     */
    @Override
    public String toString() {
        return "FileInfo{path=" + path + ", createTime=" + createTime + ", cameraType=" + cameraType
                + ", source=" + source + ", size=" + size + ", isVideo=" + isVideo + "}";
    }
}
