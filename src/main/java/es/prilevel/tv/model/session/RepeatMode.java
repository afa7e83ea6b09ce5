/*
 * The three repeat settings a PlaybackProgressInfo report carries.
 */
package es.prilevel.tv.model.session;

public enum RepeatMode {
    RepeatNone,
    RepeatAll,
    RepeatOne
}
