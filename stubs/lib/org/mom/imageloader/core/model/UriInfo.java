// Stand-in replacing the outside image-loader library (org.mom.imageloader): only the members the app calls.
package org.mom.imageloader.core.model;

/**
 * What to load: a cache key plus either an address (file:// or http://) or JPEG bytes.
 */
public class UriInfo {
    private String key;
    private String url;
    private byte[] jpeg;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public byte[] getJpeg() {
        return jpeg;
    }

    public void setJpeg(byte[] jpeg) {
        this.jpeg = jpeg;
    }
}
