/*
 * One playable version of an item: its id, path, protocol, run time, infinite-stream flag and
 * stream list. getVideoStream scans that list and returns the first stream whose type is Video.
 */
package es.prilevel.tv.model.dto;

import es.prilevel.tv.model.entities.MediaStream;
import es.prilevel.tv.model.entities.MediaStreamType;
import es.prilevel.tv.model.mediainfo.MediaProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * One playable version of an item, as the server's JSON describes it.
 */
public class MediaSourceInfo {
    private String Id;
    private String Path;
    private MediaProtocol Protocol;
    private Long RunTimeTicks;
    private boolean IsInfiniteStream;
    /**
     * Starts as an empty list, so a fresh instance has no streams; setMediaStreams can still
     * replace it with null.
     */
    private List<MediaStream> MediaStreams = new ArrayList<>();

    public String getId() {
        return Id;
    }

    public void setId(String value) {
        Id = value;
    }

    public void setPath(String value) {
        Path = value;
    }

    public void setProtocol(MediaProtocol value) {
        Protocol = value;
    }

    public Long getRunTimeTicks() {
        return RunTimeTicks;
    }

    public void setRunTimeTicks(Long value) {
        RunTimeTicks = value;
    }

    public boolean getIsInfiniteStream() {
        return IsInfiniteStream;
    }

    public List<MediaStream> getMediaStreams() {
        return MediaStreams;
    }

    public void setMediaStreams(List<MediaStream> value) {
        MediaStreams = value;
    }

    /**
     * The first video stream, or null for a source without video.
     */
    public MediaStream getVideoStream() {
        // The null guard is needed because setMediaStreams accepts null.
        if (MediaStreams != null) {
            // Scans in list order and stops at the first match: for [Audio, Video, Video] it
            // returns the second entry.
            for (MediaStream stream : MediaStreams) {
                if (stream.getType() == MediaStreamType.Video) {
                    return stream;
                }
            }
        }
        // Reached for a null or empty list or one with no Video entries.
        return null;
    }
}
