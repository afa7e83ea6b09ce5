/*
 * Image kinds; BaseItemDto keys ImageTags by these, and ImageOptions selects one.
 */
package es.prilevel.tv.model.entities;

public enum ImageType {
    Primary,
    Art,
    Backdrop,
    Banner,
    Logo,
    Thumb
}
