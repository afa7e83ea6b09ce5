/*
 * Holds a snapshot of playback (server id, queued item ids, index, position and media source) that
 * Playback.Callback.onCompletion receives, and setPlayQueue rebuilds the id list from session
 * metadata.
 */
package es.prilevel.tv.media;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import es.prilevel.tv.model.dto.MediaSourceInfo;

import java.util.ArrayList;
import java.util.List;

public class PlayQueueState {
    public  String serverId;
    public List<String> playQueueIds;
    public int playQueueIndex;
    public long playbackPosition;
    public MediaSourceInfo currentMediaSource;

    public void setPlayQueue(List<MediaMetadataCompat> playQueue) {
        playQueueIds = new ArrayList<>();

        for (MediaMetadataCompat item : playQueue) {
            String mediaId = item.getDescription().getMediaId();

            if (TextUtils.isEmpty(mediaId)) {
                continue;
            }

            // For "s1/x/42" the id "42" is stored, and serverId becomes "s1" only while it is
            // still null, so the first multi-part id wins and a value set earlier survives later
            // calls.
            String[] pathParts = mediaId.split("/");
            if (serverId == null && pathParts.length > 1) {
                serverId = pathParts[0];
            }
            playQueueIds.add(pathParts[pathParts.length - 1]);

            // Keep at most 50 ids.
            if (playQueueIds.size() > 49)
            {
                break;
            }
        }
    }
}
