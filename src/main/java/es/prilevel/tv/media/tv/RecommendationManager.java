/*
 * Keeps the home screen's Watch Next row, and on API 26+ a custom Continue Watching preview
 * channel, in step with the server's resume items. loadAllChannels loads the published channels
 * once, then resolves the server URL, fetches up to 25 resume items and passes them to
 * refreshWatchNext and, when enabled, refreshContinueWatching. As a broadcast receiver it runs the
 * same fetch when playback of an episode ends. The static setProperties, setImage and getIntent
 * are shared with OreoChannelHelper.
 */
package es.prilevel.tv.media.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.tvprovider.media.tv.BasePreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import es.prilevel.tv.MainActivity;
import es.prilevel.tv.R;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.Response;
import es.prilevel.tv.apiinteraction.android.ConnectionManager;
import es.prilevel.tv.media.MediaSource;
import es.prilevel.tv.model.apiclient.ConnectionMode;
import es.prilevel.tv.model.apiclient.ServerInfo;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.entities.ImageType;
import es.prilevel.tv.model.logging.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class RecommendationManager extends BroadcastReceiver {
    private final ConnectionManager connectionManager;
    /**
     * True only on API 22 or later with the live TV system feature; loadAllChannels does nothing
     * otherwise.
     */
    private boolean isEnabled;
    /**
     * Additionally requires API 26, where app-owned preview channels exist; it gates only the
     * Continue Watching channel, not Watch Next.
     */
    private boolean isCustomChannelEnabled;
    private final Context context;
    private final ILogger logger;

    private boolean channelsLoaded;
    private List<OreoChannel> mPublishedChannels = new ArrayList<>();

    private final String CONTINUE_WATCHING_CHANNEL = "CONTINUE_WATCHING";

    public RecommendationManager(final ConnectionManager connectionManager, final Context context, ILogger logger){
        this.connectionManager = connectionManager;
        this.context = context;
        this.logger = logger;

        isEnabled = ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) &&
                context.getPackageManager().hasSystemFeature("android.software.live_tv"));

        isCustomChannelEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isEnabled;
    }

    /**
     * Inserts one Watch Next row of the continue type, stamped with the current time as its last
     * engagement. setProperties runs after the builder calls, so its type (episode, movie or clip)
     * replaces TYPE_MOVIE, and for episodes its series-name title applies.
     */
    private void addWatchNext(final ApiClient apiClient, final BaseItemDto item){
        String providerId = item.getServerId() + "/" + item.getId();
        final WatchNextProgram.Builder builder = new WatchNextProgram.Builder();

        builder.setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
                .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
                .setIntent(getIntent(context, item))
                .setContentId(providerId)
                .setInternalProviderId(providerId);

        setProperties(builder, item, apiClient);

        context.getContentResolver().insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, builder.build().toContentValues());
    }

    private void deleteWatchNext(Uri watchNextProgramUri){
        // A deletion count below 1 means the row was already gone; this is logged, not thrown.
        if (context.getContentResolver().delete(watchNextProgramUri, null, null) < 1) {
            logger.Error("Error deleting existing watch next entry at %s", watchNextProgramUri);
        }
    }

    /**
     * Linear search by internal provider id; returns null when no channel matches, including
     * before the published channels are loaded.
     */
    private OreoChannel findChannel(String key) {
        if (mPublishedChannels != null) {
            for (OreoChannel channel : mPublishedChannels) {
                if (key.equals(channel.getInternalId())) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Maps a width/height ratio to a provider aspect bucket by thresholds: 1.78 gives 16:9, 1.33
     * gives 4:3, 1.0 gives 1:1, and 0.67 or null gives 2:3.
     */
    public static int getImageAspect(Double ratio){
        if (ratio != null){
            if (ratio >= 1.4) {
                return TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9;
            }
            if (ratio >= 1.2) {
                return TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_4_3;
            }
            if (ratio >= .9) {
                return TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_1_1;
            }
        }
        return TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3;
    }

    /**
     * Builds an explicit intent to MainActivity with the start-playback action and the item's
     * server and item ids as extras; used for Watch Next rows and preview programs alike.
     */
    public static Intent getIntent(Context context, BaseItemDto item) {
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.setAction("es.prilevel.tv.ACTION_START_PLAYBACK");
        intent.putExtra("serverId", item.getServerId());
        intent.putExtra("itemId", item.getId());
        return intent;
    }

    /**
     * Does nothing without a last used client; otherwise the resume fetch waits until the server
     * URL has been determined.
     */
    private void loadAllChannelsInternal() {
        final ApiClient apiClient = connectionManager.getLastUsedApiClient();

        if (apiClient == null) return;

        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            public void onUrlDetermined(ServerInfo info, String url, ConnectionMode mode) {
                loadNextUpChannel(apiClient);
            }
        });
    }

    private void loadNextUpChannel(final ApiClient apiClient){
        // Without an access token, both refreshes run with empty lists instead of fetching, which
        // deletes every Watch Next row and leaves the channel with no programs added.
        if (!apiClient.hasAccessToken()){
            refreshWatchNext(apiClient, new ArrayList<BaseItemDto>());
            if (isCustomChannelEnabled) {
                refreshContinueWatching(apiClient, new ArrayList<BaseItemDto>());
            }
            return;
        }

        HashMap<String,String> params = new HashMap<>();
        // Up to 25 resumable video items, with the fields that setProperties and setImage read:
        // year, premiere date, overview and image aspect ratio.
        params.put("Limit", "25");
        params.put("Fields", "ProductionYear,PremiereDate,Overview,PrimaryImageAspectRatio");
        params.put("Recursive", "true");
        params.put("MediaTypes", "Video");
        apiClient.getResumeItems(params, new Response<ApiClient.GetItemsResponse>(){
            @Override
            public void onError(Exception exception) {
                super.onError(exception);
                logger.ErrorException("Error adding NextUp items", exception);
            }

            @Override
            public void onResponse(final ApiClient.GetItemsResponse response) {
                refreshWatchNext(apiClient, response.Items);
                if (isCustomChannelEnabled) {
                    refreshContinueWatching(apiClient, response.Items);
                }
            }
        });
    }

    /**
     * Synchronized with refreshWatchNext on this manager, so the two refreshes run one at a time.
     * On first use the channel is created browsable and recorded in mPublishedChannels, so later
     * calls reuse it.
     */
    private synchronized void refreshContinueWatching(final ApiClient apiClient, List<BaseItemDto> items) {

        OreoChannel channel = findChannel(CONTINUE_WATCHING_CHANNEL);

        if (channel == null) {
            long id = OreoChannelHelper.addChannel(context, logger, CONTINUE_WATCHING_CHANNEL, context.getString(R.string.HeaderContinueWatching), "Continue Watching", R.drawable.icon, true);
            channel = new OreoChannel(id, CONTINUE_WATCHING_CHANNEL, true);
            mPublishedChannels.add(channel);
        }
        // Existing programs are cleared first, then each current item is added.
        channel.clearPrograms(context, logger);

        int weight = 99;
        for (BaseItemDto item : items)
        {
            channel.addNewProgram(context, logger, item, apiClient, weight);
        }
    }

    /**
     * Reconciles the provider's Watch Next rows with the given items, keyed by media id. Rows
     * whose content id is not a key are deleted; rows whose content id is a key are kept and
     * removed from itemsToAdd; whatever remains is inserted afterwards.
     */
    private synchronized void refreshWatchNext(final ApiClient apiClient, List<BaseItemDto> watchNext){
        Cursor cursor = null;
        final HashSet<String> publishedItemIds = new HashSet<>();
        final HashMap<String, BaseItemDto> itemsToAdd = new HashMap<>();

        for (BaseItemDto item : watchNext){
            String key = item.getMediaId();
            publishedItemIds.add(key);
            itemsToAdd.put(key, item);
        }

        try {
            cursor = context.getContentResolver().query(
                    TvContractCompat.WatchNextPrograms.CONTENT_URI,
                    new String[]{
                            TvContractCompat.WatchNextPrograms._ID,
                            TvContractCompat.WatchNextPrograms.COLUMN_CONTENT_ID
                    }, null, null, null);

            // Without a cursor nothing is added either
            if (cursor == null) {
                return;
            }

            // moveToFirst is false on an empty result, so the do-while never reads from an empty
            // cursor.
            if (cursor.moveToFirst()) {
                final int idCursorIndex = cursor.getColumnIndex(TvContractCompat.WatchNextPrograms._ID);
                final int contentIdIndex = cursor.getColumnIndex(TvContractCompat.WatchNextPrograms.COLUMN_CONTENT_ID);

                do {
                    long id = cursor.getLong(idCursorIndex);
                    String contentId = cursor.getString(contentIdIndex);

                    if (!publishedItemIds.contains(contentId)){
                        final Uri itemUri = TvContractCompat.buildWatchNextProgramUri(id);
                        deleteWatchNext(itemUri);
                    }
                    else {
                        itemsToAdd.remove(contentId);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception ex){
            // Errors while reading or deleting are logged, and the items still in itemsToAdd are
            // inserted below anyway.
            logger.ErrorException("Error deleting existing watch next entry", ex);
        } finally {
            // This also runs after the early return on a null cursor, hence the null check.
            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

        for (BaseItemDto addItem : itemsToAdd.values()){
            addWatchNext(apiClient, addItem);
        }
    }

    /**
     * The thumbnail comes from the thumb URL, while poster art prefers the primary image with its
     * own ratio. Episodes switch to the series poster at 2/3 when the series id and tag exist,
     * otherwise to the thumb at 16/9. Any item still lacking art falls back to the thumb at 16/9;
     * with neither, no poster is set. Example: an episode with a series tag gives 0.667, which
     * getImageAspect maps to 2:3.
     */
    public static void setImage(final BasePreviewProgram.Builder builder, final BaseItemDto item, final ApiClient apiClient){
        String thumb = MediaSource.getThumbUrl(apiClient, item);
        if (thumb != null) {
            builder.setThumbnailUri(Uri.parse(thumb));
        }

        String art = MediaSource.getImageUrl(apiClient, item);
        Double aspect = item.getPrimaryImageAspectRatio();

        if ("episode".equalsIgnoreCase(item.getType()) ){
            if (item.getSeriesId() != null && item.getSeriesPrimaryImageTag() != null){
                art = MediaSource.getImageUrl(apiClient, item.getSeriesId(), item.getSeriesPrimaryImageTag(), ImageType.Primary);
                aspect = 2.0 / 3;
            }
            else if (thumb != null){
                aspect = 16.0 / 9;
                art = thumb;
            }
        }

        if (art == null){
            aspect = 16.0 / 9;
            art = thumb;
        }

        if (art != null) {
            builder.setPosterArtUri(Uri.parse(art));
            builder.setPosterArtAspectRatio(getImageAspect(aspect));
        }
    }

    /**
     * Episodes are typed as TV episodes, with the series name replacing the full-name title and
     * with season and episode numbers set only when present; movies become TYPE_MOVIE and
     * everything else TYPE_CLIP. Images are set last through setImage.
     */
    public static void setProperties(BasePreviewProgram.Builder builder, BaseItemDto item, ApiClient apiClient){
        builder.setTitle(item.getFullName()).setDescription(item.getDescription());
        if ("episode".equalsIgnoreCase(item.getType())){
            builder
                .setType(TvContractCompat.PreviewProgramColumns.TYPE_TV_EPISODE)
                .setTvSeriesItemType(0)
                .setSeasonTitle(item.getSeasonName())
                .setEpisodeTitle(item.getEpisodeTitle())
                .setTitle(item.getSeriesName());

            if (item.getParentIndexNumber() != null) builder.setSeasonNumber(item.getParentIndexNumber());
            if (item.getIndexNumber() != null) builder.setEpisodeNumber(item.getIndexNumber());
        }
        else if ("movie".equalsIgnoreCase(item.getType())) builder.setType(TvContractCompat.PreviewProgramColumns.TYPE_MOVIE);
        else builder.setType(TvContractCompat.PreviewProgramColumns.TYPE_CLIP);

        // Dividing by 10000 treats ticks as 10,000 per millisecond, so 600,000,000 ticks become
        // 60,000 ms.
        if (item.getUserData() != null) builder.setLastPlaybackPositionMillis((int) (item.getUserData().getPlaybackPositionTicks() / 10000L));
        if (item.getPremiereDate() != null) builder.setReleaseDate(item.getPremiereDate());

        setImage(builder, item, apiClient);
    }

    /**
     * The first call starts LoadPublishedChannels and continues in its callback once
     * mPublishedChannels has been replaced; later calls go straight to the fetch.
     */
    public void loadAllChannels() {
        if (!isEnabled) return;
        if (!channelsLoaded) {
            LoadPublishedChannels task = new LoadPublishedChannels(this.context, new LoadPublishedChannels.Listener() {
                @Override
                public void onPublishedChannelsLoaded(List<OreoChannel> channels) {
                    channelsLoaded = true;
                    mPublishedChannels = channels;
                    loadAllChannelsInternal();
                }
            });

            // Returning here keeps the fetch from starting before the published channels are
            // known.
            task.execute();
            return;
        }

        loadAllChannelsInternal();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!context.getPackageManager().hasSystemFeature("android.software.live_tv")) return;

        final ApiClient apiClient = connectionManager.getLastUsedApiClient();

        if (apiClient == null) return;

        //on playback end, refresh watch next
        if ("es.prilevel.tv.ACTION_PLAYBACK_END".equalsIgnoreCase(intent.getAction()) && "episode".equalsIgnoreCase(intent.getStringExtra("itemType"))){
            apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
                @Override
                public void onUrlDetermined(ServerInfo info, String url, ConnectionMode mode) {
                    loadNextUpChannel(apiClient);
                }
            });
        }
    }
}
