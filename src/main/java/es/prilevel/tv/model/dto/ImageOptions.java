/*
 * A set of image request parameters passed to ApiClient.getScaledImageUrl. Only ImageType,
 * MaxWidth and Tag have setters, so the other getters return the defaults: null for boxed fields
 * and false for the two primitive flags. Because those flags are primitive, they always carry a
 * value and can never be unset the way the boxed fields can.
 */
package es.prilevel.tv.model.dto;

import es.prilevel.tv.model.entities.ImageType;

/**
 * What ApiClient.getScaledImageUrl asks the server for. Unset values are left out of the URL.
 */
public class ImageOptions {
    /**
     * The field name matches the enum type name; the getter's return type still resolves to the
     * enum.
     */
    private ImageType ImageType;
    private Integer ImageIndex;
    private Integer Width;
    private Integer Height;
    private Integer MaxWidth;
    private Integer MaxHeight;
    private Integer Quality;
    private String Tag;
    private Boolean CropWhitespace;
    /**
     * Primitive, so it reads false rather than null when not set.
     */
    private boolean EnableImageEnhancers;
    private boolean AddPlayedIndicator;
    private Integer UnPlayedCount;
    private Double PercentPlayed;
    private String BackgroundColor;

    public ImageType getImageType() {
        return ImageType;
    }

    public void setImageType(ImageType value) {
        ImageType = value;
    }

    public Integer getImageIndex() {
        return ImageIndex;
    }

    public Integer getWidth() {
        return Width;
    }

    public Integer getHeight() {
        return Height;
    }

    public Integer getMaxWidth() {
        return MaxWidth;
    }

    public void setMaxWidth(Integer value) {
        MaxWidth = value;
    }

    public Integer getMaxHeight() {
        return MaxHeight;
    }

    public Integer getQuality() {
        return Quality;
    }

    public String getTag() {
        return Tag;
    }

    public void setTag(String value) {
        Tag = value;
    }

    public Boolean getCropWhitespace() {
        return CropWhitespace;
    }

    public boolean getEnableImageEnhancers() {
        return EnableImageEnhancers;
    }

    public boolean getAddPlayedIndicator() {
        return AddPlayedIndicator;
    }

    public Integer getUnPlayedCount() {
        return UnPlayedCount;
    }

    public Double getPercentPlayed() {
        return PercentPlayed;
    }

    public String getBackgroundColor() {
        return BackgroundColor;
    }
}
