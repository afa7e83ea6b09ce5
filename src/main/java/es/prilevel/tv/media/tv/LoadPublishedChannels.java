/*
 * Loads, in the background, every channel row the TV provider returns, with each channel's preview
 * programs, and delivers the list to the listener on the main thread. doInBackground queries the
 * channels table, builds an OreoChannel from each row's id, internal provider id and browsable
 * flag, then calls loadPrograms to fill that channel before adding it. The task holds the context
 * and listener for its whole run; onPostExecute passes the finished list on.
 */
package es.prilevel.tv.media.tv;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.tvprovider.media.tv.TvContractCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads this app's channels and their programs from the TV provider off the main thread and hands
 * them to the listener on the main thread.
 */
public class LoadPublishedChannels extends AsyncTask<Void, Void, List<OreoChannel>> {

    /**
     * Callback that receives the loaded channels on the main thread, once per task run.
     */
    public interface Listener {
        void onPublishedChannelsLoaded(List<OreoChannel> channels);
    }

    private final Context context;
    private final Listener listener;

    public LoadPublishedChannels(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected List<OreoChannel> doInBackground(Void... params) {
        List<OreoChannel> channels = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(TvContractCompat.Channels.CONTENT_URI, OreoChannelHelper.CHANNELS_MAP_PROJECTION, null, null, null)) {
            // query may return null; the null check then ends the loop, so the listener gets an
            // empty list.
            while (cursor != null && cursor.moveToNext()) {
                long channelId = cursor.getLong(OreoChannelHelper.CHANNELS_COLUMN_ID_INDEX);
                OreoChannel channel = new OreoChannel(channelId, cursor.getString(OreoChannelHelper.CHANNELS_COLUMN_INTERNAL_PROVIDER_ID_INDEX),
                        cursor.getInt(OreoChannelHelper.CHANNELS_COLUMN_BROWSABLE_INDEX) == 1);
                // Each channel's programs are queried while the channel cursor is still open, so
                // there is one extra provider query per channel.
                loadPrograms(channel, channelId);
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * A program's internal provider id is "serverId/itemId".
     */
    private void loadPrograms(OreoChannel channel, long channelId) {
        try (Cursor cursor = context.getContentResolver().query(TvContractCompat.buildPreviewProgramsUriForChannel(channelId), OreoChannelHelper.PROGRAMS_MAP_PROJECTION, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String providerId = cursor.getString(OreoChannelHelper.PROGRAMS_COLUMN_INTERNAL_PROVIDER_ID_INDEX);
                channel.addProgram(new OreoChannelProgram(cursor.getLong(OreoChannelHelper.PROGRAMS_COLUMN_ID_INDEX),
                        providerId == null ? null : providerId.substring(providerId.indexOf('/') + 1)));
            }
        }
    }

    @Override
    protected void onPostExecute(List<OreoChannel> channels) {
        listener.onPublishedChannelsLoaded(channels);
    }
}
