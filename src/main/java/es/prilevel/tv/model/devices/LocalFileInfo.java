/*
 * A settable record of one local media file: id, name, album, MIME type, size and content Uri.
 * Each field has a plain getter and setter and no checks, so values are taken as given.
 */
package es.prilevel.tv.model.devices;

import android.net.Uri;

/**
 * A photo or video in the device's media store, as CameraRoll lists it for upload.
 */
public class LocalFileInfo {
    private String Id;
    private String Name;
    private String Album;
    private String MimeType;
    private long Size;
    /**
     * This field shares its name with android.net.Uri; Java tells them apart by context, so the
     * type still resolves in the getter and setter.
     */
    private Uri Uri;

    public String getId() {
        return Id;
    }

    public void setId(String value) {
        Id = value;
    }

    public String getName() {
        return Name;
    }

    public void setName(String value) {
        Name = value;
    }

    public String getAlbum() {
        return Album;
    }

    public void setAlbum(String value) {
        Album = value;
    }

    public String getMimeType() {
        return MimeType;
    }

    public void setMimeType(String value) {
        MimeType = value;
    }

    public long getSize() {
        return Size;
    }

    public void setSize(long value) {
        Size = value;
    }

    public Uri getUri() {
        return Uri;
    }

    public void setUri(Uri value) {
        Uri = value;
    }
}
