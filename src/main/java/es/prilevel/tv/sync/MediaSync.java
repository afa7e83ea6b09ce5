/*
 * Keeps the device's offline copy of server media in step with the server. A pass started by sync
 * first drops local rows for finished items whose file is missing or empty. It then sends stored
 * offline actions and asks the server for ready job items; each one is recorded in the local
 * database with its media sources pointed at a local path, and queued for download along with its
 * images, subtitles and parent items. After the ready-item request, whether it worked or not,
 * syncData sends the ids of finished local items, removes the ones the server names and ends the
 * caller's callback. reportItemSynced registers an item already on the device as completed.
 */
package es.prilevel.tv.sync;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import es.prilevel.tv.AndroidAppHost;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.Response;
import es.prilevel.tv.download.exo.ExoDownloadManager;
import es.prilevel.tv.model.dlna.SubtitleDeliveryMethod;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.dto.ImageOptions;
import es.prilevel.tv.model.dto.MediaSourceInfo;
import es.prilevel.tv.model.entities.ImageType;
import es.prilevel.tv.model.entities.MediaStream;
import es.prilevel.tv.model.entities.MediaStreamType;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.model.mediainfo.MediaProtocol;
import es.prilevel.tv.model.sync.ItemFileInfo;
import es.prilevel.tv.model.sync.ItemFileType;
import es.prilevel.tv.model.sync.SyncDataRequest;
import es.prilevel.tv.model.sync.SyncDataResponse;
import es.prilevel.tv.model.sync.SyncJobCreationResult;
import es.prilevel.tv.model.sync.SyncJobItem;
import es.prilevel.tv.sync.data.AndroidFileRepository;
import es.prilevel.tv.sync.data.LocalAssetHelper;
import es.prilevel.tv.sync.data.SyncJobStatus;
import es.prilevel.tv.sync.data.database.AndroidLocalDatabase;
import es.prilevel.tv.sync.data.database.ExoAwareLocalDatabase;
import es.prilevel.tv.sync.data.database.LocalItem;
import es.prilevel.tv.sync.data.database.OfflineAction;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaSync
{
    private final ILogger logger;
    private final Context context;
    private final AppSettings appSettings;
    private final ApiClient apiClient;
    private final AndroidLocalDatabase localDatabase;
    private final LocalAssetHelper assetHelper;
    private final AndroidFileRepository fileRepository;
    /**
     * Built in the constructor rather than passed in; the main media file, images and subtitles
     * are all queued on this one manager.
     */
    private final ExoDownloadManager downloadManager;

    /**
     * Used by ServerSync; it builds the exo-aware database and an asset helper over a new file
     * repository.
     */
    MediaSync(Context context, ILogger logger, ApiClient apiClient, AppSettings appSettings)
    {
        this(context, logger, apiClient, new ExoAwareLocalDatabase(context, logger), new LocalAssetHelper(context, new AndroidFileRepository(context, logger)), appSettings);
    }

    /**
     * The client stored here is used by checkLocalFileExistence, removeItems and reportItemSynced,
     * while sync and the steps it calls use the client passed to them.
     */
    public MediaSync(Context context, ILogger logger, ApiClient apiClient, AndroidLocalDatabase localDatabase, LocalAssetHelper assetHelper, AppSettings appSettings)
    {
        this.context = context;
        this.logger = logger;
        this.apiClient = apiClient;
        this.localDatabase = localDatabase;
        this.assetHelper = assetHelper;
        // Taken from the asset helper, so path building, MediaStore inserts and file removal share
        // one repository.
        this.fileRepository = assetHelper.getFileRepository();
        this.appSettings = appSettings;
        downloadManager = new ExoDownloadManager(context, logger);
    }

    /**
     * Order matters: rows for missing files are deleted before syncData lists finished items, so
     * the server is not told the device holds them. The callback is reached only through syncData,
     * with onSuccess after removals or onFailure on a null or failed answer.
     */
    void sync(final ApiClient apiClient, final ServerSync.Callback callback)
    {
        checkLocalFileExistence();
        reportOfflineActions(apiClient);
        getNewMedia(apiClient, callback);
    }

    private void checkLocalFileExistence()
    {
        logger.Info("MediaSync: Begin checkLocalFileExistence");

        // Only rows in a final state are checked; queued and transferring items are left alone,
        // since their file may still be downloading.
        final int[] statuses = {SyncJobStatus.Completed.getValue(), SyncJobStatus.CompletedWithError.getValue(), SyncJobStatus.Failed.getValue()};
        for (final LocalItem item : localDatabase.getItemsBySyncStatus(apiClient.getServerId(), statuses)) {
            deleteIfEmptyFile(item);
        }
    }

    private void deleteIfEmptyFile(LocalItem item)
    {
        // A null IsFolder counts as a file; folders and rows with no local path, such as parent
        // items stored by downloadParentItem, are skipped.
        boolean isFile = item.getIsFolder() == null || !item.getIsFolder();
        if (!isFile || TextUtils.isEmpty(item.LocalPath)) {
            return;
        }
        File file = new File(item.LocalPath);
        // A zero-length file is treated like a missing one: the row is deleted first, then the
        // empty file is removed, and the delete result is not checked.
        if (!file.exists() || file.length() == 0) {
            logger.Info("MediaSync: File missing at path %s. Removing item...", item.LocalPath);
            localDatabase.deleteLocalItem(item);
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    private void reportOfflineActions(final ApiClient apiClient)
    {
        logger.Info("MediaSync: Begin reportOfflineActions");

        final List<OfflineAction> actions = localDatabase.getAllOfflineActions(apiClient.getServerId());
        // The report call takes no callback and its result is not checked, so the stored actions
        // are deleted as soon as it returns.
        if (!actions.isEmpty()) {
            apiClient.reportOfflineActions(actions);
            localDatabase.deleteOfflineActions(actions);
        }
    }

    private void getNewMedia(final ApiClient apiClient, final ServerSync.Callback callback)
    {
        logger.Info("MediaSync: Begin getNewMedia");

        // Both branches go on to syncData, so a failed fetch of ready items still lets removals
        // run and the callback finish.
        apiClient.getReadySyncItems(new Response<SyncJobItem[]>() {
            @Override
            public void onResponse(SyncJobItem[] result)
            {
                logger.Info("MediaSync: getReadySyncItems returned %d items", result.length);

                // Items that already have a queued, transferring or completed row are skipped
                // inside insertNewItem.
                for (SyncJobItem item : result) {
                    getNewItem(item, apiClient);
                }

                syncData(apiClient, callback);
            }
            @Override
            public void onError(Exception exception)
            {
                logger.ErrorException("MediaSync: Error in getNewMedia", exception);
                syncData(apiClient, callback);
            }
        });
    }

    private void getNewItem(SyncJobItem jobItem, ApiClient apiClient)
    {
        logger.Info("MediaSync: Begin getNewItem");

        // Set for every ready item, even one that insertNewItem then skips.
        appSettings.setHasDownloaded(true);
        // Stored as Queued with no custom path, so insertNewItem derives the path from the
        // original file name; a null result means the item was skipped or could not be stored, and
        // nothing is downloaded.
        LocalItem item = insertNewItem(apiClient, jobItem.Item, jobItem.SyncJobItemId, SyncJobStatus.Queued, jobItem.OriginalFileName, null);
        if (item == null) {
            return;
        }
        downloadMedia(apiClient, jobItem, item);
    }

    /**
     * Returns null when a queued, transferring or completed row exists, or when a MediaStore entry
     * cannot be made. Other existing statuses, such as Failed, fall through and the row is written
     * again. The item's media sources are changed in place to point at the local path.
     */
    private LocalItem insertNewItem(ApiClient apiClient, BaseItemDto itemDto, int syncJobItemId, SyncJobStatus syncStatus, String originalFileName, String localPath)
    {
        // Skip items that are already queued, transferring or completed
        SyncJobStatus status = localDatabase.getSyncStatusForLibraryItem(apiClient.getServerId(), itemDto.getId());
        // A null status means there is no row yet for this server and item id.
        if (status != null) {
            if (status == SyncJobStatus.Queued || status == SyncJobStatus.Transferring || status == SyncJobStatus.Completed) {
                logger.Info("MediaSync: getLibraryItem found existing item");
                return null;
            }
            logger.Info("MediaSync: getLibraryItem found existing item with sync status %s", status.name());
        }

        // If custom local path is not passed, create it now
        if (localPath == null) {
            // Get local path
            localPath = getLocalPath(originalFileName, itemDto);
            Uri localPathUri = Uri.parse(localPath);
            // If local path is URI type, insert a new MediaStore item for it
            if ("content".equalsIgnoreCase(localPathUri.getScheme())) {
                Exception error = null;
                try {
                    localPath = fileRepository.insertNewMediaStoreItem(context, localPathUri, itemDto);
                } catch (Exception ex) {
                    error = ex;
                    localPath = null;
                }
                // A thrown exception and a null result both end with null, so no row is written
                // and no download is queued.
                if (error != null || localPath == null) {
                    if (error != null) {
                        logger.ErrorException("Failed to insert new MediaStore item.", error);
                    } else {
                        logger.Error("Failed to insert new MediaStore item.");
                    }
                    return null;
                }
            }
        }

        // Holds the path after any MediaStore substitution; every media source and the database
        // row get this same value.
        String localPathFinal = localPath;

        // Create a media source if missing and point all sources at the local file
        List<MediaSourceInfo> mediaSources = itemDto.getMediaSources();
        if (mediaSources == null) {
            mediaSources = new ArrayList<>();
            itemDto.setMediaSources(mediaSources);
        }
        // An item with no sources gets one empty source, so the loop below always has something to
        // point at the local file.
        if (mediaSources.size() == 0) {
            mediaSources.add(new MediaSourceInfo());
        }

        for (MediaSourceInfo mediaSource : itemDto.getMediaSources()) {
            mediaSource.setPath(localPathFinal);
            // With File protocol and the local path, the stored item refers to the downloaded copy
            // rather than the server.
            mediaSource.setProtocol(MediaProtocol.File);

            for (MediaStream mediaStream : mediaSource.getMediaStreams()) {
                // Internal subtitle streams, other than VideoSideData ones, are marked Embed
                // because they come inside the downloaded file; external ones are switched to
                // External later by downloadSubtitles.
                if (mediaStream.getType() == MediaStreamType.Subtitle && !mediaStream.getIsExternal() && mediaStream.getDeliveryMethod() != SubtitleDeliveryMethod.VideoSideData) {
                    mediaStream.setDeliveryMethod(SubtitleDeliveryMethod.Embed);
                }
            }
        }

        // Save to database
        LocalItem item = new LocalItem();
        item.setItem(itemDto);
        item.ItemId = itemDto.getId();
        item.ServerId = itemDto.getServerId();
        item.SyncJobItemId = syncJobItemId;
        item.Status = syncStatus;
        item.LocalPath = localPathFinal;

        try {
            // The insert returns the new row id, which later names the download.
            item.Id = localDatabase.insertLocalItem(item);
        } catch (SQLiteException ex) {
            // Item already exists in database, fetch its id and update it
            long existingLocalId = localDatabase.getLibraryItemId(item.ServerId, item.ItemId);
            item.Id = existingLocalId;
            localDatabase.updateLocalItem(item);
        }
        return item;
    }

    private void downloadMedia(ApiClient apiClient, SyncJobItem syncJobItem, LocalItem item)
    {
        logger.Info("MediaSync: Begin downloadMedia");

        HashMap<String, String> params = new HashMap<>();
        params.put("api_key", apiClient.getAccessToken());
        // The job item's file URL, with the access token sent as the api_key query value.
        String url = apiClient.getUrl("Sync/JobItems/" + syncJobItem.SyncJobItemId + "/File", params);

        // The row id, as a string, identifies the download, and the item name goes with it.
        downloadManager.queueDownload(url, item.LocalPath, String.valueOf(item.Id), item.getItem().getName(), true, "");

        // Images, subtitles and parents are requested right after the file is queued, not after it
        // finishes.
        getImages(apiClient, item);
        getSubtitles(apiClient, syncJobItem, item);
        getParentItems(apiClient, item.getItem());
    }

    /**
     * Asks the server for a sync job covering an item already on the device, then stores it as
     * Completed under that job id with the given path. Only images and parents are fetched; there
     * is no file or subtitle download. syncData then runs with a callback that does nothing. On
     * error only syncData runs.
     */
    private void reportNewMedia(final ApiClient apiClient, final BaseItemDto itemDto, final String localPath)
    {
        logger.Info("MediaSync: Begin reportNewMedia");
        apiClient.getSyncJobForDownloadedItem(itemDto, new Response<SyncJobCreationResult>()
        {
            private void syncDataNoCallback()
            {
                syncData(apiClient, new ServerSync.Callback() {
                    @Override
                    public void onSuccess()
                    {
                    }
                    @Override
                    public void onFailure()
                    {
                    }
                });
            }
            @Override
            public void onResponse(SyncJobCreationResult response)
            {
                LocalItem localItem = insertNewItem(apiClient, itemDto, (int) response.Job.Id, SyncJobStatus.Completed, null, localPath);
                // A null result, when the item is already stored, returns here, so neither images
                // nor syncData follow.
                if (localItem == null) {
                    return;
                }
                getImages(apiClient, localItem);
                getParentItems(apiClient, itemDto);
                syncDataNoCallback();
            }
            @Override
            public void onError(Exception e)
            {
                logger.ErrorException("MediaSync: Error in reportNewMedia", e);
                syncDataNoCallback();
            }
        });
    }

    /**
     * Sends the server the ids of every local item in a final state, Failed included, with the
     * device id; the answer lists items to remove. The callback gets exactly one call per answer:
     * onSuccess through afterSyncData, or onFailure on a null answer or an error.
     */
    private void syncData(final ApiClient apiClient, final ServerSync.Callback callback)
    {
        logger.Info("MediaSync: Begin syncData");

        final int[] statuses = {SyncJobStatus.Completed.getValue(), SyncJobStatus.CompletedWithError.getValue(), SyncJobStatus.Failed.getValue()};
        List<LocalItem> items = localDatabase.getItemsBySyncStatus(apiClient.getServerId(), statuses);

        ArrayList<String> localItemIds = new ArrayList<>();
        for (LocalItem item : items) {
            localItemIds.add(item.ItemId);
        }

        // The device id comes from AndroidAppHost and tells the server which device holds these
        // items.
        SyncDataRequest request = new SyncDataRequest(AndroidAppHost.getDeviceId(context), localItemIds);

        apiClient.syncData(request, new Response<SyncDataResponse>() {
            @Override
            public void onResponse(SyncDataResponse result)
            {
                logger.Info("MediaSync: Exit syncData");

                if (result != null) {
                    afterSyncData(result, callback);
                } else {
                    // An empty answer still ends the pass, as a failure.
                    callback.onFailure();
                }
            }
            @Override
            public void onError(Exception exception)
            {
                logger.ErrorException("MediaSync: Error in syncData", exception);
                callback.onFailure();
            }
        });
    }

    /**
     * Removes the listed items, then reports success; removal happens before onSuccess, so the
     * caller sees the finished state.
     */
    private void afterSyncData(SyncDataResponse result, ServerSync.Callback callback)
    {
        logger.Info("MediaSync: Begin afterSyncData");
        logger.Info("MediaSync: afterSyncData found %d item(s) to remove", result.ItemIdsToRemove.size());

        removeItems(result.ItemIdsToRemove);

        callback.onSuccess();
    }

    /**
     * Ids without a local row are ignored. For each found row the files go first, then the rows
     * are deleted together with their containers. Containers that the database reports as left
     * empty have their files removed afterwards. The server id comes from the constructor's
     * client.
     */
    public void removeItems(List<String> itemIdsToRemove)
    {
        List<LocalItem> itemsToDelete = new ArrayList<>();
        for (String itemId : itemIdsToRemove) {
            LocalItem localItem = localDatabase.getLocalItem(apiClient.getServerId(), itemId);
            if (localItem != null) {
                assetHelper.removeLocalFiles(localItem);
                itemsToDelete.add(localItem);
            }
        }
        // The database decides which container rows became empty; their files are removed only
        // after the rows are gone.
        List<LocalItem> emptyFolders = localDatabase.deleteLocalItemsAndContainers(apiClient.getServerId(), itemsToDelete);
        logger.Info("MediaSync: afterSyncData found %d empty container item(s)", emptyFolders.size());

        for (LocalItem item : emptyFolders) {
            logger.Info("MediaSync: Deleting container item: %s", item.getItem().getName());
            assetHelper.removeLocalFiles(item);
        }

        logger.Info("MediaSync: Exit afterSyncData");
    }

    /**
     * Series, season and album parents are stored as rows of their own. The generic parent id is
     * fetched only for album items, and only when it is set and differs from the album id.
     */
    private void getParentItems(ApiClient apiClient, BaseItemDto itemDto)
    {
        logger.Info("MediaSync: Begin getParentItems");
        if (itemDto.getSeriesId() != null) {
            downloadParentItem(apiClient, itemDto.getSeriesId());
        }
        if (itemDto.getSeasonId() != null) {
            downloadParentItem(apiClient, itemDto.getSeasonId());
        }
        if (itemDto.getAlbumId() != null) {
            downloadParentItem(apiClient, itemDto.getAlbumId());
            if (!itemDto.getAlbumId().equals(itemDto.getParentId()) && itemDto.getParentId() != null) {
                downloadParentItem(apiClient, itemDto.getParentId());
            }
        }
    }

    private void downloadParentItem(final ApiClient apiClient, String itemId)
    {
        // Only onResponse is overridden.
        apiClient.getItem(apiClient.getUserId(), itemId, new Response<BaseItemDto>() {
            @Override
            public void onResponse(BaseItemDto itemDto)
            {
                // The parent is trimmed before storage: marked deletable but not downloadable or
                // syncable, its special feature count and parent image tags cleared.
                itemDto.setCanDelete(true);
                itemDto.setCanDownload(false);
                itemDto.setSupportsSync(false);
                itemDto.setSpecialFeatureCount(null);
                // Keep only the first backdrop
                if (itemDto.getBackdropImageTags() != null && itemDto.getBackdropImageTags().size() > 1)
                {
                    ArrayList<String> tags = new ArrayList<>();
                    tags.add(itemDto.getBackdropImageTags().get(0));
                    itemDto.setBackdropImageTags(tags);
                }
                itemDto.setParentBackdropImageTags(null);
                itemDto.setParentArtImageTag(null);
                itemDto.setParentLogoImageTag(null);

                LocalItem localItem = new LocalItem();
                localItem.setItem(itemDto);
                localItem.ItemId = itemDto.getId();
                localItem.ServerId = itemDto.getServerId();
                // A null path makes checkLocalFileExistence skip parent rows, and Completed puts
                // their ids in the list syncData reports.
                localItem.LocalPath = null;
                localItem.Status = SyncJobStatus.Completed;

                // A parent shared by many items raises SQLiteException after the first insert and
                // is left as it is, unlike insertNewItem, which updates the existing row.
                try {
                    localDatabase.insertLocalItem(localItem);
                } catch (SQLiteException ex) {
                    logger.Info("MediaSync: Parent item '%s' already exists", itemDto.getName());
                }
            }
        });
    }

    /**
     * Fetches the item's own images when it has an id, then series, season, album and parent
     * images. Every file is stored under the item's server id, and downloadImage skips files that
     * already exist, so an image shared by many items is fetched once. The season image needs an
     * extra request.
     */
    private void getImages(final ApiClient apiClient, final LocalItem localItem)
    {
        logger.Info("MediaSync: Begin getImages");
        BaseItemDto itemDto = localItem.getItem();
        final String serverId = itemDto.getServerId();
        if (itemDto.getId() != null) {
            // The primary image may belong to another item, so its display item id is used rather
            // than the item's id.
            if (itemDto.getHasDisplayPrimaryImage()) {
                downloadImage(localItem, apiClient, serverId, itemDto.getDisplayPrimaryImageItemId(), itemDto.getDisplayPrimaryImageTag(), ImageType.Primary);
            }
            if (itemDto.getHasLogo()) {
                downloadImage(localItem, apiClient, serverId, itemDto.getId(), itemDto.getImageTags().get(ImageType.Logo), ImageType.Logo);
            }
            if (itemDto.getHasArtImage()) {
                downloadImage(localItem, apiClient, serverId, itemDto.getId(), itemDto.getImageTags().get(ImageType.Art), ImageType.Art);
            }
            if (itemDto.getHasBanner()) {
                downloadImage(localItem, apiClient, serverId, itemDto.getId(), itemDto.getImageTags().get(ImageType.Banner), ImageType.Banner);
            }
            if (itemDto.getHasThumb()) {
                downloadImage(localItem, apiClient, serverId, itemDto.getId(), itemDto.getImageTags().get(ImageType.Thumb), ImageType.Thumb);
            }

            // Only the first backdrop is fetched, always at index 0.
            if (itemDto.getBackdropImageTags() != null && itemDto.getBackdropImageTags().size() > 0) {
                downloadImage(localItem, apiClient, serverId, itemDto.getId(), itemDto.getBackdropImageTags().get(0), ImageType.Backdrop);
            }
        }
        if (itemDto.getSeriesId() != null && itemDto.getSeriesPrimaryImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, itemDto.getSeriesId(), itemDto.getSeriesPrimaryImageTag(), ImageType.Primary);
        }
        if (itemDto.getSeasonId() != null) {
            final String seasonId = itemDto.getSeasonId();
            // Only the season id is on the item, so the season is fetched first and its image is
            // queued from the response.
            apiClient.getItem(apiClient.getUserId(), seasonId, new Response<BaseItemDto>() {
                @Override
                public void onResponse(BaseItemDto season)
                {
                    if (season.getHasDisplayPrimaryImage()) {
                        downloadImage(localItem, apiClient, serverId, season.getDisplayPrimaryImageItemId(), season.getDisplayPrimaryImageTag(), ImageType.Primary);
                    }
                }
            });
        }
        if (itemDto.getAlbumId() != null && itemDto.getAlbumPrimaryImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, itemDto.getAlbumId(), itemDto.getAlbumPrimaryImageTag(), ImageType.Primary);
        }
        if (itemDto.getParentThumbItemId() != null && itemDto.getParentThumbImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, itemDto.getParentThumbItemId(), itemDto.getParentThumbImageTag(), ImageType.Thumb);
        }
        if (itemDto.getParentLogoItemId() != null && itemDto.getParentLogoImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, itemDto.getParentLogoItemId(), itemDto.getParentLogoImageTag(), ImageType.Logo);
        }
        if (itemDto.getParentPrimaryImageItemId() != null && itemDto.getParentPrimaryImageTag() != null) {
            downloadImage(localItem, apiClient, serverId, itemDto.getParentPrimaryImageItemId(), itemDto.getParentPrimaryImageTag(), ImageType.Primary);
        }
        logger.Info("MediaSync: Finished getImages");

    }

    private void downloadImage(LocalItem localItem, ApiClient apiClient, String serverId, String itemId, String tag, ImageType type)
    {
        downloadImage(localItem, apiClient, serverId, itemId, tag, type, 0);
    }

    /**
     * The path is built from server, item, type and index only; the tag is not part of it, so an
     * existing file is reused whatever tag it was fetched with.
     */
    private void downloadImage(LocalItem localItem, ApiClient apiClient, String serverId, String itemId, String tag, ImageType type, int index)
    {
        String localFile = assetHelper.getLocalMetadataPath(serverId, itemId, type.toString(), index);
        File file = new File(localFile);
        if (file.exists()) {
            logger.Info("MediaSync: downloadImage - skip existing: " + itemId + " " + type + "_" + index);
            return;
        }

        // Backdrops are fetched with no width limit; every other type is capped at a max width of
        // 400.
        Integer width = type == ImageType.Backdrop ? null : 400;

        ImageOptions options = new ImageOptions();
        options.setTag(tag);
        options.setImageType(type);
        options.setMaxWidth(width);

        HashMap<String, String> map = new HashMap<>();
        map.put("api_key", apiClient.getAccessToken());

        String url = apiClient.getScaledImageUrl(itemId, options, map);
        logger.Info("MediaSync: downloadImage " + itemId + " " + type + "_" + index);
        downloadManager.queueInternalDownload(url, localFile);
    }

    /**
     * Only additional files of type Subtitles are used, and every one is matched against the first
     * media source of the job item.
     */
    private void getSubtitles(final ApiClient apiClient, final SyncJobItem jobItem, final LocalItem localItem)
    {
        logger.Info("MediaSync: Begin getSubtitles");

        List<MediaSourceInfo> mediaSources = jobItem.Item.getMediaSources();

        // Without a media source there are no stream entries to match the files against, so no
        // subtitles are fetched.
        if (mediaSources == null || mediaSources.isEmpty()) {
            logger.Info("MediaSync: Cannot download subtitles because video has no media source info.");
            return;
        }

        ArrayList<ItemFileInfo> subtitleFiles = new ArrayList<>();
        for (ItemFileInfo additionalFile : jobItem.AdditionalFiles) {
            if (additionalFile.Type == ItemFileType.Subtitles) {
                subtitleFiles.add(additionalFile);
            }
        }
        MediaSourceInfo mediaSourceInfo = mediaSources.get(0);

        for (ItemFileInfo subtitleFile : subtitleFiles) {
            downloadSubtitles(apiClient, subtitleFile, jobItem, localItem, mediaSourceInfo);
        }
    }

    /**
     * Finds the subtitle stream whose index equals the file's index; if there is none, nothing is
     * downloaded. The save path is built from the original file name, language, forced and
     * hearing-impaired flags and codec.
     */
    private void downloadSubtitles(final ApiClient apiClient, ItemFileInfo subtitleFile, final SyncJobItem jobItem, final LocalItem localItem, final MediaSourceInfo mediaSourceInfo)
    {
        MediaStream mediaStream = null;
        for (MediaStream m : mediaSourceInfo.getMediaStreams()) {
            if (m.getType() == MediaStreamType.Subtitle && m.getIndex() == subtitleFile.Index) {
                mediaStream = m;
                break;
            }
        }
        if (mediaStream == null) {
            logger.Info("MediaStream: Cannot download subtitles because matching stream info was not found.");
            return;
        }
        String externalSubFilePath = assetHelper.getSubtitleSaveFilePath(localItem, jobItem.OriginalFileName, mediaStream.getLanguage(), mediaStream.getIsForced(), mediaStream.getIsHearingImpaired(), mediaStream.getCodec());

        File externalSubFile = new File(externalSubFilePath);

        // Point the stream at the external subtitle file
        mediaStream.setPath(externalSubFilePath);
        // The stream is switched to External and the row saved before the existence check, so the
        // stored item points at the file even when the download is skipped.
        mediaStream.setDeliveryMethod(SubtitleDeliveryMethod.External);
        localDatabase.updateLocalItem(localItem);

        if (externalSubFile.exists()) {
            logger.Info("MediaSync: downloadSubtitles - skip existing: " + externalSubFilePath);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("api_key", apiClient.getAccessToken());
        try {
            // The file name is URL-encoded as UTF-8 before it goes into the query.
            params.put("name", URLEncoder.encode(subtitleFile.Name, StandardCharsets.UTF_8.toString()));
        } catch (UnsupportedEncodingException e) {
            // should never get here
            params.put("name", subtitleFile.Name);
        }
        // The additional file is selected by job item id and the encoded name.
        String url = apiClient.getUrl("Sync/JobItems/" + jobItem.SyncJobItemId + "/AdditionalFiles", params);
        downloadManager.queueInternalDownload(url, externalSubFilePath);
    }

    /**
     * Directory pieces and the file name are joined with "##": pieces A and B with name c.mkv give
     * A##B##c.mkv. The repository turns this into a full path, which may be a content URI that
     * insertNewItem then checks.
     */
    private String getLocalPath(String originalFileName, BaseItemDto item)
    {
        ArrayList<String> serverItemPathPieces = assetHelper.getDirectoryPath(item);
        String itemName = assetHelper.getLocalFileName(item, originalFileName);
        serverItemPathPieces.add(itemName);
        String path = TextUtils.join("##", serverItemPathPieces);
        return fileRepository.getFullPath(path, true, false, false);
    }

    /**
     * Uses the constructor's client rather than one passed in.
     */
    public void reportItemSynced(BaseItemDto item, String localPath)
    {
        reportNewMedia(apiClient, item, localPath);
    }
}
