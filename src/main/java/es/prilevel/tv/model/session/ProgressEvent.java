/*
 * Event names that PlaybackProgressInfo.EventName can carry.
 */
package es.prilevel.tv.model.session;

public enum ProgressEvent {
    TimeUpdate,
    Pause,
    Unpause,
    VolumeChange,
    RepeatModeChange,
    ShuffleChange,
    PlaybackRateChange
}
