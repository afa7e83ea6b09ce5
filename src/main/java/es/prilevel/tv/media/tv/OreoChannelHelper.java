/*
 * Static helpers that create, update and delete home-screen preview channels and their programs
 * through the TV provider's content resolver. addChannel inserts a channel row, then stores a logo
 * and optionally asks for the channel to be shown, returning the row id that publishProgram,
 * updateChannel and deleteChannel later take. publishProgram fills a preview program from a server
 * item using RecommendationManager's shared property and intent helpers, then adds the channel,
 * ids and weight. Failures are logged and reported through return values rather than thrown.
 */
package es.prilevel.tv.media.tv;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;

import es.prilevel.tv.MainActivity;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.logging.ILogger;

public class OreoChannelHelper {
    /**
     * Column order here fixes the CHANNELS_* index constants below: _ID at 0, internal provider id
     * at 1, browsable at 2.
     */
    static final String[] CHANNELS_MAP_PROJECTION = {
            TvContractCompat.Channels._ID,
            TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID,
            TvContractCompat.Channels.COLUMN_BROWSABLE
    };
    /**
     * The PROGRAMS_* indexes below follow this order, so title is column 2, interaction type 3 and
     * interaction count 4.
     */
    static final String[] PROGRAMS_MAP_PROJECTION = {
            TvContractCompat.PreviewPrograms._ID,
            TvContractCompat.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            TvContractCompat.PreviewPrograms.COLUMN_TITLE,
            TvContractCompat.PreviewPrograms.COLUMN_INTERACTION_TYPE,
            TvContractCompat.PreviewPrograms.COLUMN_INTERACTION_COUNT,
    };

    /**
     * Path segments for app link URIs; addChannel uses START_APP_ACTION_PATH.
     */
    public static final String DIRECT_ENTRY_ACTION_PATH = "direct";
    public static final String DISPLAY_ITEM_ACTION_PATH = "displayitem";
    public static final String START_APP_ACTION_PATH = "startapp";
    public static final String PLAY_ACTION_PATH = "play";

    /**
     * Together with SCHEME this forms the channel app link, SCHEME + "://" + host + "/" + path.
     */
    private static final String APPS_LAUNCH_HOST = "tv.emby.embyatv";
    private static final String SCHEME = "embyatv";


    private static final Uri PREVIEW_PROGRAMS_CONTENT_URI =
            Uri.parse("content://android.media.tv/preview_program");

    /**
     * The COLUMN_WATCH_NEXT_* constants point into this array by position.
     */
    private static final String[] WATCH_NEXT_MAP_PROJECTION = {
            TvContractCompat.WatchNextPrograms._ID,
            TvContractCompat.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            TvContractCompat.WatchNextPrograms.COLUMN_BROWSABLE
    };

    private static final int COLUMN_WATCH_NEXT_ID_INDEX = 0;
    private static final int COLUMN_WATCH_NEXT_INTERNAL_PROVIDER_ID_INDEX = 1;

    static final int CHANNELS_COLUMN_ID_INDEX = 0;
    static final int PROGRAMS_COLUMN_ID_INDEX = 0;
    static final int CHANNELS_COLUMN_INTERNAL_PROVIDER_ID_INDEX = 1;
    static final int PROGRAMS_COLUMN_INTERNAL_PROVIDER_ID_INDEX = 1;
    static final int CHANNELS_COLUMN_BROWSABLE_INDEX = 2;
    private static final int COLUMN_WATCH_NEXT_COLUMN_BROWSABLE_INDEX = 2;
    static final int PROGRAMS_COLUMN_TITLE_INDEX = 2;
    static final int PROGRAMS_COLUMN_INTERNAL_INTERACTION_TYPE_INDEX = 3;
    static final int PROGRAMS_COLUMN_INTERNAL_INTERACTION_COUNT_INDEX = 4;

    /**
     * Convenience overload that inserts the channel without requesting that it be made browsable.
     */
    static long addChannel(final Context context, ILogger logger, String id, String displayName, String description, int iconResourceId) {
        return addChannel(context, logger, id, displayName, description, iconResourceId, false);
    }
    /**
     * Returns the new channel row id, or 0 when the insert throws IllegalArgumentException or
     * yields a null or empty URI; in those cases no logo is written.
     */
    static long addChannel(final Context context, ILogger logger, String id, String displayName, String description, int iconResourceId, boolean browsable) {
        String inputId = createInputId(context);

        Channel channel = new Channel.Builder()
                .setDisplayName(displayName)
                .setDescription(description)
                .setType(TvContractCompat.Channels.TYPE_PREVIEW)
                .setInputId(inputId)
                .setAppLinkIntentUri(Uri.parse(SCHEME + "://" + APPS_LAUNCH_HOST + "/" + START_APP_ACTION_PATH))
                .setInternalProviderId(id)
                .build();

        Uri channelUrl;
        try {
            // The insert comes first because the logo and the browsable request both need the id
            // parsed from the returned URI.
            channelUrl = context.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, channel.toContentValues());
        } catch (IllegalArgumentException ex) {
            logger.Error("**** Insert Oreo channel '%s' failed", displayName);
            return 0;
        }
        if (channelUrl == null || channelUrl.equals(Uri.EMPTY)) {
            logger.Error("**** Insert Oreo channel '%s' failed", displayName);
            return 0;
        }
        long channelId = ContentUris.parseId(channelUrl);
        writeChannelLogo(context, channelId, iconResourceId);

        // Browsable is requested only on request; the shorter overload never asks.
        if (browsable) {
            TvContractCompat.requestChannelBrowsable(context, channelId);
        }

        logger.Info("*** Added Oreo home screen channel: %s", displayName);

        return channelId;
    }

    /**
     * Builds the TV input id from the MainActivity component, so each channel added here is tied
     * to this app's activity.
     */
    private static String createInputId(Context context) {
        ComponentName componentName = new ComponentName(context, MainActivity.class.getName());
        return TvContractCompat.buildInputId(componentName);
    }

    /**
     * A count below 1 means no row was deleted, for example an id already removed; this is logged
     * at Info level, not thrown.
     */
    static void deleteChannel(Context context, ILogger logger, long channelId) {
        if (context.getContentResolver().delete(TvContractCompat.buildChannelUri(channelId), null, null) < 1) {
            logger.Info("Delete Oreo channel failed");
        }
    }

    static void deleteProgram(Context context, ILogger logger, long programId) {
        // Same check as deleteChannel, but logged as an error.
        if (context.getContentResolver().delete(TvContractCompat.buildPreviewProgramUri(programId), null, null) < 1) {
            logger.Error("Delete program failed");
        }
    }

    /**
     * Returns the new program id, or -1 when the insert gives a null or empty URI.
     */
    static long publishProgram(Context context, ILogger logger, BaseItemDto baseItem, ApiClient apiClient, long channelId, Integer weight) {
        // "serverId/itemId", for example "s1/42", serves as both the internal provider id and the
        // content id.
        String providerId = baseItem.getServerId() + "/" + baseItem.getId();
        PreviewProgram.Builder builder = new PreviewProgram.Builder();
        // Shared item fields such as title, type, images and position are set first; the channel,
        // ids, intent and weight are then added on top.
        RecommendationManager.setProperties(builder, baseItem, apiClient);

        PreviewProgram previewProgram = builder
                .setChannelId(channelId)
                .setInternalProviderId(providerId)
                .setContentId(providerId)
                .setIntent(RecommendationManager.getIntent(context, baseItem))
                .setWeight(weight)
                .build();

        Uri programUrl = context.getContentResolver().insert(PREVIEW_PROGRAMS_CONTENT_URI, previewProgram.toContentValues());
        if (programUrl == null || programUrl.equals(Uri.EMPTY)) {
            logger.Error("Insert program %s in Oreo channel failed", baseItem.getName());
            return -1;
        }
        return ContentUris.parseId(programUrl);
    }

    /**
     * Sends only a display name and description from a fresh builder to the channel row; an
     * IllegalArgumentException from the resolver is logged and swallowed.
     */
    static void updateChannel(Context context, ILogger logger, long channelId, String displayName, String description) {
        try {

            Channel.Builder builder = new Channel.Builder()
                    .setDisplayName(displayName)
                    .setDescription(description);

            context.getContentResolver().update(
                    TvContractCompat.buildChannelUri(channelId),
                    builder.build().toContentValues(), null, null);

        } catch (IllegalArgumentException ex) {
            logger.ErrorException("*** Error updating oreo channel", ex);
        }
    }

    /**
     * Decodes the drawable resource to a bitmap and stores it as the logo of the given channel id;
     * called only after the insert has produced that id.
     */
    private static void writeChannelLogo(Context context, long channelId, int iconResourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconResourceId);
        ChannelLogoUtils.storeChannelLogo(context, channelId, bitmap);
    }
}
