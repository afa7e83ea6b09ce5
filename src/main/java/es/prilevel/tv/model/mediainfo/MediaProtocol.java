/*
 * Media source protocols; only File exists, and MediaSourceInfo stores it.
 */
package es.prilevel.tv.model.mediainfo;

public enum MediaProtocol {
    File
}
