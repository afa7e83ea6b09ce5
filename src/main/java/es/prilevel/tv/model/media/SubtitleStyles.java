/*
 * Holds subtitle text colour, background, background opacity, size and shadow, with getters only.
 * The field initializers set the defaults, so a fresh instance reads white text, a transparent
 * background, Normal size and DropShadow.
 */
package es.prilevel.tv.model.media;

/**
 * The local player's subtitle appearance as the page stores it. Missing fields keep these
 * defaults.
 */
public class SubtitleStyles {
    public enum TextSizeType {
        Smaller,
        Small,
        Normal,
        Large,
        Larger,
        ExtraLarge
    }

    public enum DropShadowType {
        None,
        Uniform,
        DropShadow,
        Raised,
        Depressed
    }

    private String TextColor = "#FFFFFF";
    private String TextBackground = "transparent";
    /**
     * Has no default, so it stays null unless a value is supplied.
     */
    private Float TextBackgroundOpacity;
    private TextSizeType TextSize = TextSizeType.Normal;
    private DropShadowType DropShadow = DropShadowType.DropShadow;

    public String getTextColor() {
        return TextColor;
    }

    public String getTextBackground() {
        return TextBackground;
    }

    public Float getTextBackgroundOpacity() {
        return TextBackgroundOpacity;
    }

    public TextSizeType getTextSize() {
        return TextSize;
    }

    public DropShadowType getDropShadow() {
        return DropShadow;
    }
}
