/*
 * Delivery options for a subtitle stream, stored in MediaStream.DeliveryMethod.
 */
package es.prilevel.tv.model.dlna;

public enum SubtitleDeliveryMethod {
    Encode,
    Embed,
    External,
    Hls,
    VideoSideData
}
