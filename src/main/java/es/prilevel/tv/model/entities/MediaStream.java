/*
 * The properties of one stream of a media source, mostly read-only. Only DeliveryMethod and Path
 * have setters. MediaSourceInfo.getVideoStream picks streams by their Type. Boxed fields stay null
 * when no value is present, and primitive fields default to 0 or false.
 */
package es.prilevel.tv.model.entities;

import es.prilevel.tv.model.dlna.SubtitleDeliveryMethod;

/**
 * One stream of a media source, as the server's JSON describes it.
 */
public class MediaStream {
    /**
     * Read by MediaSourceInfo.getVideoStream to find the video stream.
     */
    private MediaStreamType Type;
    /**
     * Primitive, so an absent value reads as 0.
     */
    private int Index;
    private String Codec;
    private String Language;
    /**
     * Boxed, so it may be null when unknown.
     */
    private Integer Width;
    /**
     * Boxed, so it may be null when unknown.
     */
    private Float RealFrameRate;
    private boolean IsTextSubtitleStream;
    /**
     * Null until set, either directly or through setDeliveryMethod.
     */
    private SubtitleDeliveryMethod DeliveryMethod;
    private String DeliveryUrl;
    private String DisplayTitle;
    private boolean IsExternal;
    private boolean IsForced;
    private boolean IsHearingImpaired;
    /**
     * Settable through setPath and separate from DeliveryUrl.
     */
    private String Path;

    public MediaStreamType getType() {
        return Type;
    }

    public int getIndex() {
        return Index;
    }

    public String getCodec() {
        return Codec;
    }

    public String getLanguage() {
        return Language;
    }

    public Integer getWidth() {
        return Width;
    }

    public Float getRealFrameRate() {
        return RealFrameRate;
    }

    public boolean getIsTextSubtitleStream() {
        return IsTextSubtitleStream;
    }

    public SubtitleDeliveryMethod getDeliveryMethod() {
        return DeliveryMethod;
    }

    public void setDeliveryMethod(SubtitleDeliveryMethod value) {
        DeliveryMethod = value;
    }

    public String getDeliveryUrl() {
        return DeliveryUrl;
    }

    public String getDisplayTitle() {
        return DisplayTitle;
    }

    public boolean getIsExternal() {
        return IsExternal;
    }

    public boolean getIsForced() {
        return IsForced;
    }

    public boolean getIsHearingImpaired() {
        return IsHearingImpaired;
    }

    public String getPath() {
        return Path;
    }

    public void setPath(String value) {
        Path = value;
    }
}
