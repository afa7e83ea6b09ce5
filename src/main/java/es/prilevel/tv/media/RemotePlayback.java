/*
 * Extends Playback with hooks to report playback from an intent, report a stop and supply remote
 * volume control.
 */
package es.prilevel.tv.media;

import android.content.Intent;

import androidx.media.VolumeProviderCompat;

public interface RemotePlayback extends Playback {
    void reportPlayback(Intent intent);

    void reportPlaybackStopped();

    VolumeProviderCompat getVolumeProvider();
}
