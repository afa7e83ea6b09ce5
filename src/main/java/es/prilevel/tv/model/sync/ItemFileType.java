/*
 * A single kind of extra file that comes with a synced item: subtitles.
 */
package es.prilevel.tv.model.sync;

public enum ItemFileType {
    Subtitles
}
