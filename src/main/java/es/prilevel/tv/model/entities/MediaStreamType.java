/*
 * Stream kinds; MediaSourceInfo.getVideoStream looks for the first Video.
 */
package es.prilevel.tv.model.entities;

public enum MediaStreamType {
    Audio,
    Video,
    Subtitle,
    EmbeddedImage
}
