/*
 * Talks to a media server's HTTP API on behalf of one saved server: it picks a reachable base
 * address, builds request URLs, attaches the authorization header and hands each request to
 * RequestHelper, usually wrapped in SerializedResponse so JSON replies become model objects.
 * determineServerUrl probes the server's local, manual and remote addresses and stores the winner
 * in serverAddress. Every URL builder reads that field; when it is null, getUrl returns null and
 * may start a background reconnect, so request methods report "No valid server address" instead of
 * sending. A one-permit semaphore keeps address determinations one at a time, and
 * ConnectionCallback releases it when a result is reached. Playback progress reports are throttled
 * through shared timestamp fields, and the endpoint lookup is cached until onNetworkChanged.
 */
package es.prilevel.tv.apiinteraction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import es.prilevel.tv.AndroidAppHost;
import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;
import es.prilevel.tv.apiinteraction.http.HttpRequest;
import es.prilevel.tv.model.apiclient.ConnectionMode;
import es.prilevel.tv.model.apiclient.ServerInfo;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.dto.ImageOptions;
import es.prilevel.tv.model.dto.UserItemDataDto;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.model.serialization.IJsonSerializer;
import es.prilevel.tv.model.session.PlaybackProgressInfo;
import es.prilevel.tv.model.session.PlaybackStopInfo;
import es.prilevel.tv.model.session.ProgressEvent;
import es.prilevel.tv.model.sync.SyncDataRequest;
import es.prilevel.tv.model.sync.SyncDataResponse;
import es.prilevel.tv.model.sync.SyncJobCreationResult;
import es.prilevel.tv.model.sync.SyncJobItem;
import es.prilevel.tv.model.sync.SyncJobRequest;
import es.prilevel.tv.model.users.UserDto;
import es.prilevel.tv.sync.data.LocalAssetHelper;
import es.prilevel.tv.sync.data.database.OfflineAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public class ApiClient {

    /**
     * Application context only, so the client does not keep the caller's context alive.
     */
    private final Context context;
    private final Executor executor;
    private final ILogger logger;
    private final IJsonSerializer jsonSerializer;
    private final LocalAssetHelper localAssetHelper;
    /**
     * Single permit: a determineServerUrl call takes it and ConnectionCallback gives it back on
     * success or when every address has failed, so a second call blocks until the first has
     * finished.
     */
    private final Semaphore serverUrlLock;
    private ServerInfo serverInfo;
    /**
     * Base URL chosen by determineServerUrl or set directly; null means no address is known, which
     * makes getUrl return null.
     */
    private String serverAddress;

    /**
     * Wall-clock milliseconds of the last TimeUpdate progress report that was sent; 0 forces the
     * next TimeUpdate out, because the elapsed time is then far above the 10 second window.
     */
    private long lastPlaybackProgressReport = 0;
    /**
     * Position in ticks of the last report that was sent, used to predict where playback should be
     * now.
     */
    private long lastPlaybackProgressReportTicks = 0;
    /**
     * Seeded with the construction time in milliseconds and incremented for each audio stream URL,
     * so each URL carries a different PlaySessionId.
     */
    private long startingPlaySession;
    /**
     * Counts reconnects started from getUrl; nothing in this class resets it, so that path starts
     * at most two over the client's life.
     */
    private int automaticRetryCount = 0;

    /**
     * Cached result of System/Endpoint; null until the first successful lookup and again after
     * onNetworkChanged.
     */
    private EndpointInfo endpointInfo;

    /**
     * Creates the client with no server address, so determineServerUrl or setServerAddress must
     * run before getUrl can build anything.
     */
    protected ApiClient(ServerInfo serverInfo, Context context, ILogger logger, Executor executor, LocalAssetHelper localAssetHelper) {
        this.serverInfo = serverInfo;
        this.context = context.getApplicationContext();
        this.logger = logger;
        this.executor = executor;
        this.localAssetHelper = localAssetHelper;
        this.jsonSerializer = new GsonJsonSerializer();
        startingPlaySession = new Date().getTime();
        this.serverUrlLock = new Semaphore(1);
    }

    /**
     * Appends a candidate together with the mode it will be recorded under if its probe wins.
     */
    private void AddAddress(ArrayList<AddressTestInfo> addresses, String address, ConnectionMode connectionMode) {
        AddressTestInfo info = new AddressTestInfo();
        info.Address = address;
        info.ConnectionMode = connectionMode;
        addresses.add(info);
    }

    /**
     * Case-insensitive exact match on the address string, so a URL listed as both manual and local
     * is probed once, under whichever mode was added first.
     */
    private boolean ContainsAddress(ArrayList<AddressTestInfo> addresses, String address) {
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).Address.equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared GET for item lists: JSON content type plus auth header, with the body deserialized
     * into GetItemsResponse before the caller's response sees it.
     */
    private void getItems(String url, Response<GetItemsResponse> response) {

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");
        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<GetItemsResponse>(response, jsonSerializer, GetItemsResponse.class));
    }

    /**
     * Estimates downstream bandwidth in bits per second from the active network: a link reporting
     * 20000 Kbps gives 20,000,000. Before Android M, or when no capabilities are returned, it
     * falls back to 5,000,000.
     */
    private long getMaxBandwidth() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkCapabilities networkCapabilities = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        }

        return networkCapabilities != null ? 1000L * networkCapabilities.getLinkDownstreamBandwidthKbps() : 5000000;
    }

    /**
     * Tag shared by all probes of one server, so the first successful probe can cancel the others
     * by this tag.
     */
    private String getServerUrlRequestTag() {
        return "determineServerUrlTag-" + getServerId();
    }

    private boolean isLocalhostAddress(String address) {
        return address.indexOf("127.0.0.1") != -1 || address.toLowerCase().indexOf("localhost") != -1;
    }

    /**
     * Runs one probe on the timer's thread after delay milliseconds.
     */
    private void scheduleTest(Timer timer, int delay, final AddressTestInfo testInfo, final String tag, final ConnectionCallback callback) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                testConnection(testInfo, tag, callback);
            }
        }, delay);
    }

    /**
     * Instance form that uses this client's current access token.
     */
    private void setRequestHeaders(HttpRequest request) {
        setRequestHeaders(request, context, getAccessToken());
    }

    /**
     * Builds the X-Emby-Authorization header as "MediaBrowser Device=..., DeviceId=...,
     * Version=..., Client=...", with only the device name URI-encoded. The Token part is added
     * only for a non-empty token, so unauthenticated calls still identify the device.
     */
    public static void setRequestHeaders(HttpRequest request, Context context, String accessToken) {

        StringBuilder sb = new StringBuilder();

        sb.append("MediaBrowser ");
        sb.append(String.format("Device=%s", Uri.encode(AndroidAppHost.getDeviceName(context))));
        sb.append(String.format(", DeviceId=%s", AndroidAppHost.getDeviceId(context)));
        sb.append(String.format(", Version=%s", AndroidAppHost.getAppVersion(context)));
        sb.append(String.format(", Client=%s", AndroidAppHost.AppName));

        if (accessToken != null && accessToken.length() > 0) {
            sb.append(String.format(", Token=%s", accessToken));
        }

        // A fresh map holding this single header is handed to the request.
        HashMap<String, String> headers = new HashMap<>();

        headers.put("X-Emby-Authorization", sb.toString());

        request.setRequestHeaders(headers);
    }

    /**
     * Probe for one candidate within a determination. It returns without sending once another
     * probe has won, which is how the staggered probes scheduled later stop being sent.
     */
    private void testConnection(final AddressTestInfo testInfo, final String tag, final ConnectionCallback callback) {

        if (callback.urlDetermined) {
            return;
        }

        final ApiClient that = this;

        testConnection(testInfo.Address, tag, this.logger, new Response<String>() {
            @Override
            public void onResponse(String response) {
                // On success, the remaining probes carrying this server's tag are cancelled before
                // the address is recorded.
                RequestHelper.cancelRequestsWithTag(context, logger, tag);
                callback.onUrlReached(serverInfo, testInfo.Address, testInfo.ConnectionMode, that);
            }

            @Override
            public void onError(Exception ex) {
                // Each failure counts toward TotalNumTests; the failure is reported to the
                // subclass only when all probes have failed.
                callback.onFailedToReach(serverInfo, that);
            }
        });
    }

    /**
     * Hits the public system info endpoint without an authorization header; any successful reply
     * counts as reachable, and the body is not read.
     */
    private void testConnection(String address, String tag, ILogger logger, Response<String> response) {

        String url = address + "/emby/system/info/public?format=json";

        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("GET");

        RequestHelper.getString(context, request, logger, tag, response);
    }

    /**
     * Never reports an error. An in-network endpoint gets 200,000,000, others get the link
     * estimate from getMaxBandwidth, and a failed endpoint lookup gets 5,000,000.
     */
    public void detectBitrate(final Response<Long> response) {

        getEndpointInfo(new Response<EndpointInfo>() {
            @Override
            public void onResponse(EndpointInfo result) {
                if (result.IsInNetwork)
                    response.onResponse(200000000L);
                else
                    response.onResponse(getMaxBandwidth());
            }
            @Override
            public void onError(Exception ex) {
                response.onResponse(5000000L);
            }
        });
    }

    /**
     * Picks a base address and delivers it through the callback, which also stores it with
     * setServerAddress. It blocks on serverUrlLock first, so it is run on a thread that can wait;
     * tryBackgroundReconnect uses the executor for this.
     */
    public void determineServerUrl(final ConnectionCallback callback) {

    	// The callback holds the lock so that its own success or total-failure path releases the
    	// permit.
    	callback.lock = serverUrlLock;
    	try {
			this.serverUrlLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// No permit was taken, so the callback must release none.
			callback.lock = null;
			Thread.currentThread().interrupt();
		}
    	
        // A known address is reused without probing; onUrlReached still refreshes the
        // last-accessed date and releases the permit.
        if (this.serverAddress != null) {
            callback.onUrlReached(this.serverInfo, this.serverAddress, this.serverInfo.getLastConnectionMode(), this);
            return;
        }

        final String tag = getServerUrlRequestTag();

        ArrayList<AddressTestInfo> addressesToTest = new ArrayList<>();

        // Candidates go in priority order: a localhost manual address, then the local address,
        // then any other manual address, then the remote one. Empty addresses are skipped and
        // duplicates dropped.
        if (!TextUtils.isEmpty(this.serverInfo.getManualAddress()) && isLocalhostAddress(this.serverInfo.getManualAddress()) &&
                !ContainsAddress(addressesToTest, this.serverInfo.getManualAddress())) {
            AddAddress(addressesToTest, this.serverInfo.getManualAddress(), ConnectionMode.Manual);
        }

        if (!TextUtils.isEmpty(this.serverInfo.getLocalAddress()) &&
                !ContainsAddress(addressesToTest, this.serverInfo.getLocalAddress())) {
            AddAddress(addressesToTest, this.serverInfo.getLocalAddress(), ConnectionMode.Local);
        }

        if (!TextUtils.isEmpty(this.serverInfo.getManualAddress()) && !isLocalhostAddress(this.serverInfo.getManualAddress()) &&
                !ContainsAddress(addressesToTest, this.serverInfo.getManualAddress())) {
            AddAddress(addressesToTest, this.serverInfo.getManualAddress(), ConnectionMode.Manual);
        }

        if (!TextUtils.isEmpty(this.serverInfo.getRemoteAddress()) &&
                !ContainsAddress(addressesToTest, this.serverInfo.getRemoteAddress())) {
            AddAddress(addressesToTest, this.serverInfo.getRemoteAddress(), ConnectionMode.Remote);
        }

        // Replaces the default of 3, so total failure is reported after as many failures as there
        // are candidates.
        callback.TotalNumTests = addressesToTest.size();

        // With no candidates, the failure path runs at once and frees the lock.
        if (addressesToTest.size() == 0) {
            callback.onAllFailedToReach(this.serverInfo, this);
        } else if (addressesToTest.size() == 1) {
            AddressTestInfo info = addressesToTest.get(0);
            callback.onUrlReached(this.serverInfo, info.Address, info.ConnectionMode, this);
        } else {
            // Probes are staggered 200 ms apart in priority order: with four candidates they start
            // at 0, 200, 400 and 600 ms. A higher-priority address that answers fast therefore
            // wins before lower ones are tried. The first probe starts on the calling thread.
            Timer timer = new Timer();
            for (int i = 0; i < addressesToTest.size(); i++) {
                AddressTestInfo testInfo = addressesToTest.get(i);

                if (i == 0) {
                    testConnection(testInfo, tag, callback);
                } else {
                    scheduleTest(timer, i * 200, testInfo, tag, callback);
                }
            }
            // The timer's thread ends once the last probe has started.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                }
            }, addressesToTest.size() * 200);
        }
    }

    /**
     * POST marks the item as a favourite of the current user and DELETE removes it; the server's
     * updated user data is deserialized into UserItemDataDto.
     */
    public void favoriteItem(String id, boolean isFavorite, final Response<UserItemDataDto> response) {

        String url = getUrl("Users/" + getUserId() + "/FavoriteItems/" + id);

        if (url == null) {
            logger.Info("ApiClient: favoriteItem failed. No valid server address for %s", serverInfo.getName());
            response.onError(new Exception(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod(isFavorite ? "POST" : "DELETE");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<UserItemDataDto>(response, jsonSerializer, UserItemDataDto.class));
    }

    /**
     * Null when no server info is set; the token is read from ServerInfo each time, so it follows
     * setServerInfo.
     */
    public String getAccessToken() {
        if (serverInfo == null)
            return null;
        return serverInfo.getAccessToken();
    }

    /**
     * Writes UserId into the caller's map, so that map is changed after the call.
     */
    public void getAlbumArtistItems(HashMap<String, String> query, final Response<GetItemsResponse> response) {

        query.put("UserId", getUserId());

        String url = getUrl("Artists/AlbumArtists", query);

        if (url == null) {
            logger.Info("ApiClient: getArtistItems failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        getItems(url, response);
    }

    /**
     * Same flow as getAlbumArtistItems against the Artists handler, including the change to the
     * caller's map.
     */
    public void getArtistItems(HashMap<String, String> query, final Response<GetItemsResponse> response) {

        query.put("UserId", getUserId());

        String url = getUrl("Artists", query);

        if (url == null) {
            logger.Info("ApiClient: getArtistItems failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        getItems(url, response);
    }

    /**
     * Builds a universal audio URL without sending anything. The access token goes in the api_key
     * query parameter rather than a header, so a player can use the URL on its own. Optional
     * limits are added only when non-null. Returns null when no server address is known.
     */
    public String getAudioStreamUrl(BaseItemDto item, String transcodingProfileContainer,
                                    String transcodingProfileProtocol, String transcodingProfileAudioCodec,
                                    String directPlayContainers, Long maxBitrate, Long maxAudioSampleRate,
                                    Long maxAudioBitDepth, int startPosition, boolean canEnableRemoteMedia) {

        HashMap<String, String> params = new HashMap<>();

        params.put("UserId", getUserId());
        params.put("DeviceId", AndroidAppHost.getDeviceId(context));

        if (maxBitrate != null)
            params.put("MaxStreamingBitrate", maxBitrate.toString());

        if (directPlayContainers != null)
            params.put("Container", directPlayContainers);

        if (transcodingProfileContainer != null)
            params.put("TranscodingContainer", transcodingProfileContainer);

        if (transcodingProfileProtocol != null)
            params.put("TranscodingProtocol", transcodingProfileProtocol);

        if (transcodingProfileAudioCodec != null)
            params.put("AudioCodec", transcodingProfileAudioCodec);

        if (maxAudioSampleRate != null)
            params.put("MaxAudioSampleRate", maxAudioSampleRate.toString());

        if (maxAudioBitDepth != null)
            params.put("MaxAudioBitDepth", maxAudioBitDepth.toString());

        params.put("api_key", getAccessToken());
        // Post-increment: the first URL uses the construction time, the next uses that value plus
        // one, and so on.
        params.put("PlaySessionId", String.valueOf(startingPlaySession++));
        // startPosition is sent as given, with no conversion to ticks.
        params.put("StartTimeTicks", String.valueOf(startPosition));
        params.put("EnableRedirection", "true");
        params.put("EnableRemoteMedia", String.valueOf(canEnableRemoteMedia));

        return getUrl("Audio/" + item.getId() + "/universal", params);
    }

    public Context getContext() {
    	return this.context;
    }
    
    /**
     * Returns 0 when the server has never been marked as accessed.
     */
    public long getDateLastAccessed() {
        Long val = this.serverInfo.getDateLastAccessed();
        if (val != null) {
            return val.longValue();
        }
        return 0;
    }

    public String getDeviceId() {
        return AndroidAppHost.getDeviceId(context);
    }

    /**
     * Serves the cached value when present, otherwise fetches System/Endpoint; calls made before
     * the first reply arrives each send their own request.
     */
    public void getEndpointInfo(final Response<EndpointInfo> response) {

        if (endpointInfo != null) {
            response.onResponse(endpointInfo);
            return;
        }

        String url = getUrl("System/Endpoint");

        if (url == null) {
            logger.Info("ApiClient: getEndpointInfo failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");
        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger,
                new SerializedResponse<EndpointInfo>(response, jsonSerializer, EndpointInfo.class) {

                    @Override
                    protected void onSerializedResponse(EndpointInfo result) {
                        super.onSerializedResponse(result);
                        endpointInfo = result;
                    }
                });
    }

    /**
     * UserId is written into the caller's query map here as well.
     */
    public void getGenres(HashMap<String, String> query, final Response<GetItemsResponse> response) {

        query.put("UserId", getUserId());

        String url = getUrl("Genres", query);

        if (url == null) {
            logger.Info("ApiClient: getGenres failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        getItems(url, response);
    }

    /**
     * A null itemId throws at once instead of being reported through response. A null userId
     * selects the Items path, which carries no user-specific data.
     */
    public void getItem(String userId, String itemId, final Response<BaseItemDto> response) {

        if (itemId == null) {
            throw new IllegalArgumentException("ItemId cannot be null");
        }

        String url;

        if (userId != null) {
            url = getUrl("Users/" + userId + "/Items/" + itemId);
        } else {
            url = getUrl("Items/" + itemId);
        }

        if (url == null) {
            logger.Info("ApiClient: getItem failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");
        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<BaseItemDto>(response, jsonSerializer, BaseItemDto.class));
    }

    /**
     * Uses the user-scoped Items path when userId is given; a null query adds no parameters.
     */
    public void getItems(String userId, HashMap<String, String> query, final Response<GetItemsResponse> response) {

        String url;

        if (userId != null) {
            url = getUrl("Users/" + userId + "/Items", query);
        } else {
            url = getUrl("Items", query);
        }

        if (url == null) {
            logger.Info("ApiClient: getItems failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        getItems(url, response);
    }

    /**
     * A null userId falls back to the current user; the server returns a bare array, hence
     * BaseItemDto[].
     */
    public void getLatestItems(String userId, HashMap<String, String> query, final Response<BaseItemDto[]> response) {

        if (userId == null) {
            userId = getUserId();
        }

        String url = getUrl("Users/" + userId + "/Items/Latest", query);

        if (url == null) {
            logger.Info("ApiClient: getLatestItems failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");
        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<BaseItemDto[]>(response, jsonSerializer, BaseItemDto[].class));
    }

    /**
     * Asks for the sync items that are ready for this device, using the device id as TargetId.
     */
    public void getReadySyncItems(final Response<SyncJobItem[]> response) {

        HashMap<String, String> query = new HashMap<>();
        query.put("TargetId", AndroidAppHost.getDeviceId(context));

        String url = getUrl("Sync/Items/Ready", query);

        if (url == null) {
            logger.Info("ApiClient: getReadySyncItems failed. No valid server address for %s", serverInfo.getName());
            response.onError(new Exception(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");
        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<SyncJobItem[]>(response, jsonSerializer, SyncJobItem[].class));
    }

    /**
     * Always for the current user; the query map is appended unchanged.
     */
    public void getResumeItems(HashMap<String, String> query, final Response<GetItemsResponse> response) {

        String url = getUrl(String.format("Users/%s/Items/Resume", getUserId()), query);

        if (url == null) {
            logger.Info("ApiClient: getContinueWatchingItems failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");
        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<GetItemsResponse>(response, jsonSerializer, GetItemsResponse.class));
    }

    /**
     * @param remoteQuery Optional. Supply additional query options for the remote image server
     */
    public String getScaledImageUrl(String itemId, ImageOptions options, HashMap<String, String> remoteQuery) {

        // A downloaded image is served through a content URI instead of the server. Without an
        // image type there is no local image to look for.
        String path = options == null || options.getImageType() == null ? null : this.localAssetHelper.getLocalMetadataPath(getServerId(), itemId, options.getImageType().toString(), 0);
        // An existing downloaded file takes priority over the server: it is returned as a content
        // URI on the ArtworkProvider authority, with the file path as its path, and no server
        // address is needed.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                Uri uri = new Uri.Builder()
                        .scheme("content")
                        .authority("es.prilevel.tv.media.ArtworkProvider")
                        .appendPath(file.getPath())
                        .build();
                return uri.toString();
            }
        }

        // Remote form is Items/{id}/Images, followed by /{type} and /{index} when they are set;
        // for example, item 42 with index 0 gives Items/42/Images/{type}/0.
        String url = "Items/" + itemId + "/Images";

        // When remoteQuery is given, the option values are written into that same map, so the
        // caller's map is changed.
        HashMap<String, String> params = remoteQuery == null ? new HashMap<String, String>() : remoteQuery;

        if (options != null) {

            if (options.getImageType() != null) {
                url += "/" + options.getImageType().toString();
            }
            if (options.getImageIndex() != null) {
                url += "/" + options.getImageIndex().toString();
            }
            if (options.getWidth() != null) {
                params.put("Width", options.getWidth().toString());
            }
            if (options.getHeight() != null) {
                params.put("Height", options.getHeight().toString());
            }
            if (options.getMaxWidth() != null) {
                params.put("MaxWidth", options.getMaxWidth().toString());
            }
            if (options.getMaxHeight() != null) {
                params.put("MaxHeight", options.getMaxHeight().toString());
            }
            if (options.getQuality() != null) {
                params.put("Quality", options.getQuality().toString());
            }
            if (options.getTag() != null) {
                params.put("Tag", options.getTag());
            }
            if (options.getCropWhitespace() != null) {
                params.put("CropWhitespace", options.getCropWhitespace().toString());
            }

            // These two are sent whenever options is given, as "true" or "false".
            params.put("EnableImageEnhancers", String.valueOf(options.getEnableImageEnhancers()));
            params.put("AddPlayedIndicator", String.valueOf(options.getAddPlayedIndicator()));

            if (options.getUnPlayedCount() != null) {
                params.put("UnPlayedCount", options.getUnPlayedCount().toString());
            }
            if (options.getPercentPlayed() != null) {
                params.put("PercentPlayed", options.getPercentPlayed().toString());
            }
            if (options.getBackgroundColor() != null) {
                params.put("BackgroundColor", options.getBackgroundColor());
            }

            return getUrl(url, params);
        }

        // Without options, the plain Images path is used and remoteQuery is not added.
        return getUrl(url);
    }

    /**
     * Null until an address has been determined or set, and null again after onNetworkChanged or a
     * change of server.
     */
    public String getServerAddress() {
        return this.serverAddress;
    }

    public String getServerId() {
        return this.serverInfo.getId();
    }

    public String getServerName() {
        return this.serverInfo.getName();
    }

    /**
     * Creates a one-item sync job for this device marked as already downloaded, so the server
     * learns of an item the device holds. The job description is sent as JSON in the POST body.
     */
    public void getSyncJobForDownloadedItem(BaseItemDto item, final Response<SyncJobCreationResult> response) {

        String url = getUrl("Sync/Jobs");

        if (url == null) {
            logger.Info("ApiClient: getSyncJobForDownloadedItem failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        SyncJobRequest request = new SyncJobRequest();

        request.TargetId = AndroidAppHost.getDeviceId(context);
        request.ItemIds = new String[]{item.getId()};
        request.ParentId = item.getParentId();
        request.UserId = getUserId();
        request.UnwatchedOnly = false;
        request.SyncNewContent = false;
        request.ItemLimit = 1;
        request.Downloaded = true;

        HttpRequest httpRequest = new HttpRequest();

        httpRequest.setUrl(url);
        httpRequest.setMethod("POST");
        httpRequest.setRequestContentType("application/json");
        httpRequest.setRequestContent(jsonSerializer.SerializeToString(request));
        setRequestHeaders(httpRequest);

        RequestHelper.getString(context, httpRequest, logger, new SerializedResponse<SyncJobCreationResult>(response, jsonSerializer, SyncJobCreationResult.class));
    }

    /**
     * Same as the two-argument form with no query parameters.
     */
    public String getUrl(String handler) {
        return getUrl(handler, new HashMap<String, String>());
    }

    public String getUrl(String handler, HashMap<String, String> query) {

        String address = this.serverAddress;

        if (address == null) {
        	
        	// Only the first two calls that find no address start a reconnect; the caller still
        	// gets null now and has to try again later.
        	if (this.automaticRetryCount < 2) {
        		this.automaticRetryCount++;
        		this.tryBackgroundReconnect();
        	}

            return null;
        }

        // Case-insensitive check anywhere in the address, so an address that already holds /emby
        // does not get it twice.
        if (!address.toLowerCase().contains("/emby")) {
            address += "/emby";
        }

        // Reads the first character, so an empty handler throws StringIndexOutOfBoundsException.
        if (handler.charAt(0) != '/') {
            address += "/";
        }

        Uri.Builder builder = Uri.parse(address + handler).buildUpon();

        if (query != null) {

            // Each entry becomes an encoded query parameter; a HashMap gives no fixed parameter
            // order.
            for (Map.Entry<String, String> entry : query.entrySet()) {

                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        return builder.build().toString();
    }

    /**
     * Fetches one user record by id and deserializes it into UserDto.
     */
    public void getUser(String id, final Response<UserDto> response) {

        String url = getUrl("Users/" + id);

        if (url == null) {
            logger.Info("ApiClient: getItem failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");
        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<UserDto>(response, jsonSerializer, UserDto.class));
    }

    public String getUserId() {
        return this.serverInfo.getUserId();
    }

    /**
     * A null userId means the current user.
     */
    public void getUserViews(String userId, HashMap<String, String> query, final Response<GetItemsResponse> response) {

        if (userId == null) {
            userId = getUserId();
        }

        String url = getUrl("Users/" + userId + "/Views", query);

        if (url == null) {
            logger.Info("ApiClient: getUserViews failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("GET");
        request.setRequestContentType("application/json");
        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new SerializedResponse<GetItemsResponse>(response, jsonSerializer, GetItemsResponse.class));
    }

    /**
     * True only for a non-null, non-empty token.
     */
    public boolean hasAccessToken() {
        return !TextUtils.isEmpty(getAccessToken());
    }

    /**
     * Forgetting both makes the next getUrl return null and start a reconnect, and makes the next
     * getEndpointInfo query the network again.
     */
    public void onNetworkChanged() {
        serverAddress = null;
        endpointInfo = null;
    }

    /**
     * Sends the actions once and only logs the outcome; without an address, the actions are logged
     * and dropped here.
     */
    public void reportOfflineActions(final List<OfflineAction> actions) {

        String url = getUrl("Sync/OfflineActions");

        if (url == null) {
            logger.Info("ApiClient: reportOfflineActions failed. No valid server address for %s", serverInfo.getName());
            return;
        }

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(actions));
        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new Response<String>() {
            @Override
            public void onResponse(String response) {
                logger.Info("ApiClient: reportOfflineActions %d actions reported", actions.size());
            }

            @Override
            public void onError(Exception ex) {
                logger.ErrorException("ApiClient: Error in reportOfflineActions ", ex);
            }
        });
    }

    /**
     * Throttles TimeUpdate events only; any other event is always sent and zeroes the timestamp,
     * so the next TimeUpdate goes out. The code counts 10,000 ticks per millisecond.
     */
    public final void reportPlaybackProgress(PlaybackProgressInfo progress) {

        long positionTicks = progress.PositionTicks;

        if (progress.EventName == ProgressEvent.TimeUpdate) {

            long now = new Date().getTime();
            long msSinceLastReport = now - lastPlaybackProgressReport;

            // Skip time updates that arrive shortly after the last report and match the expected position
            if (msSinceLastReport < 10000) {
                // A zero position inside the window is not reported.
                if (positionTicks == 0) {
                    return;
                }

                // The expected position assumes playback at normal speed since the last report.
                // With 100,000,000 ticks reported 3,000 ms ago, it expects 130,000,000. A report
                // of 132,000,000 differs by 2,000,000, under 50,000,000 (5 s), and is skipped; a
                // seek to 200,000,000 differs by 70,000,000 and is sent.
                long expectedTicks = lastPlaybackProgressReportTicks + (msSinceLastReport * 10000);

                if (Math.abs(positionTicks - expectedTicks) < 50000000) {
                    return;
                }
            }

            // The timestamp moves only when a TimeUpdate is sent, so skipped updates do not extend
            // the window.
            lastPlaybackProgressReport = now;

        } else {
            lastPlaybackProgressReport = 0;
        }

        // Stored before sending, whether or not the request later succeeds.
        lastPlaybackProgressReportTicks = positionTicks;
        reportPlaybackProgressInternal(progress);
    }

    /**
     * Sends the progress as JSON with no throttling; failures are only logged.
     */
    protected void reportPlaybackProgressInternal(PlaybackProgressInfo progress) {

        String url = getUrl("Sessions/Playing/Progress");

        if (url == null) {
            logger.Info("ApiClient: reportPlaybackProgress failed. No valid server address for %s", serverInfo.getName());
            return;
        }

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(progress));
        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new Response<String>() {
            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    logger.Info("ApiClient: reportPlaybackProgress");
                } else {
                    logger.Info("ApiClient: reportPlaybackProgress response: %s", response);
                }
            }

            @Override
            public void onError(Exception ex) {
                logger.ErrorException("ApiClient: Error in reportPlaybackProgress ", ex);
            }
        });
    }

    /**
     * The outcome is only logged; nothing reaches the caller.
     */
    public void reportPlaybackStart(PlaybackProgressInfo info) {

        String url = getUrl("Sessions/Playing");

        if (url == null) {
            logger.Info("ApiClient: reportPlaybackStart failed. No valid server address for %s", serverInfo.getName());
            return;
        }

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(info));
        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new Response<String>() {
            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    logger.Info("ApiClient: reportPlaybackStart");
                } else {
                    logger.Info("ApiClient: reportPlaybackStart response: %s", response);
                }
            }

            @Override
            public void onError(Exception ex) {
                logger.ErrorException("ApiClient: Error in reportPlaybackStart ", ex);
            }
        });
    }

    /**
     * Resets the throttle state so the next session's first TimeUpdate is sent, but only once an
     * address is known; with no address, nothing is reset or sent.
     */
    public void reportPlaybackStop(PlaybackStopInfo info) {

        String url = getUrl("Sessions/Playing/Stopped");

        if (url == null) {
            logger.Info("ApiClient: reportPlaybackStop failed. No valid server address for %s", serverInfo.getName());
            return;
        }

        this.lastPlaybackProgressReport = 0;
        this.lastPlaybackProgressReportTicks = 0;

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("POST");
        request.setRequestContentType("application/json");
        request.setRequestContent(jsonSerializer.SerializeToString(info));
        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, new Response<String>() {
            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    logger.Info("ApiClient: reportPlaybackStop");
                } else {
                    logger.Info("ApiClient: reportPlaybackStop response: %s", response);
                }
            }

            @Override
            public void onError(Exception ex) {
                logger.ErrorException("ApiClient: Error in reportPlaybackStop ", ex);
            }
        });
    }

    /**
     * The raw response text is passed to the caller unparsed.
     */
    public void reportSyncJobItemTransferred(int id, final Response<String> response) {

        String url = getUrl("Sync/JobItems/" + id + "/Transferred");

        if (url == null) {
            logger.Info("ApiClient: reportSyncJobItemTransferred failed. No valid server address for %s", serverInfo.getName());
            response.onError(new IllegalStateException(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest request = new HttpRequest();

        request.setUrl(url);
        request.setMethod("POST");

        setRequestHeaders(request);

        RequestHelper.getString(context, request, logger, response);
    }

    public void setDateLastAccessed(long dateLastAccessedTicks) {
        this.serverInfo.setDateLastAccessed(dateLastAccessedTicks);
    }

    /**
     * Sets the address directly without probing; null makes the next getUrl return null and
     * reconnect.
     */
    public void setServerAddress(String address) {
        this.serverAddress = address;
    }

    /**
     * The address is dropped only when the new info is not equal by ServerInfo.equals; an equal
     * object replaces the old one and keeps the current address.
     */
    public void setServerInfo(ServerInfo serverInfo) {

        if (!serverInfo.equals(this.serverInfo)) {
            this.setServerAddress(null);
        }

        this.serverInfo = serverInfo;
    }

    /**
     * Posts the sync data request as JSON and deserializes the reply into SyncDataResponse.
     */
    public void syncData(final SyncDataRequest request, final Response<SyncDataResponse> response) {

        String url = getUrl("Sync/data");

        if (url == null) {
            logger.Info("ApiClient: syncData failed. No valid server address for %s", serverInfo.getName());
            response.onError(new Exception(String.format("No valid server address for %s", serverInfo.getName())));
            return;
        }

        HttpRequest httpRequest = new HttpRequest();

        httpRequest.setUrl(url);
        httpRequest.setMethod("POST");
        httpRequest.setRequestContentType("application/json");
        httpRequest.setRequestContent(jsonSerializer.SerializeToString(request));
        setRequestHeaders(httpRequest);

        RequestHelper.getString(context, httpRequest, logger, new SerializedResponse<SyncDataResponse>(response, jsonSerializer, SyncDataResponse.class));
    }

    /**
     * Runs determineServerUrl on the executor because it may block on serverUrlLock. The
     * callback's hooks do nothing; the found address is stored by ConnectionCallback.onUrlReached
     * itself.
     */
    public void tryBackgroundReconnect() {
        this.logger.Info("ApiClient: tryReconnect to server");
        this.executor.execute(() -> determineServerUrl(new ConnectionCallback() {
            @Override
            public void onUrlDetermined(ServerInfo serverInfo, String serverUrl, ConnectionMode connectionMode) {
            }

            @Override
            public void onServerConnectionFailed(ServerInfo serverInfo) {
            }
        }));
    }

    /**
     * One candidate address, plus the mode recorded if it wins.
     */
    public class AddressTestInfo {
        public String Address;
        public ConnectionMode ConnectionMode;
    }

    /**
     * Tracks one determination: the first success wins, and the permit is given back on success or
     * once every probe has failed. urlDetermined and nErrors are never reset, so an instance
     * serves a single determineServerUrl call.
     */
    public static abstract class ConnectionCallback {
        /**
         * Replaced by the candidate count in determineServerUrl.
         */
        public int TotalNumTests = 3;
        int nErrors = 0;
        public boolean urlDetermined = false;
        /**
         * Set by determineServerUrl; null when no permit was taken.
         */
        private Semaphore lock;

        /**
         * Clears the client's address, notifies the subclass, then frees the permit.
         */
        private void onAllFailedToReach(ServerInfo serverInfo, ApiClient apiClient) {
            apiClient.setServerAddress(null);
            this.onServerConnectionFailed(serverInfo);
            if (this.lock != null) {
            	this.lock.release();
            }
        }

        /**
         * Probes can fail in any order; the total-failure path runs once the count reaches
         * TotalNumTests, for example on the third failure of three.
         */
        private void onFailedToReach(ServerInfo serverInfo, ApiClient apiClient) {
            nErrors++;
            if (nErrors >= TotalNumTests) {
                onAllFailedToReach(serverInfo, apiClient);
            }
        }

        /**
         * Only the first call acts. It records the mode, the address and the access time
         * (milliseconds from Date.getTime) before calling the subclass hook, so the hook sees the
         * address already set, and then frees the permit. Later successes are ignored.
         */
        private void onUrlReached(ServerInfo serverInfo, String url, ConnectionMode connectionMode, ApiClient apiClient) {
            if (!this.urlDetermined) {
                this.urlDetermined = true;
                serverInfo.setLastConnectionMode(connectionMode);
                apiClient.setServerAddress(url);
                apiClient.setDateLastAccessed(new Date().getTime());
                this.onUrlDetermined(serverInfo, url, connectionMode);
                if (this.lock != null) {
                	this.lock.release();
                }
            }
        }

        /**
         * Hook for total failure; empty by default.
         */
        protected void onServerConnectionFailed(ServerInfo serverInfo) {
        }

        /**
         * Hook for a chosen address; empty by default.
         */
        protected void onUrlDetermined(ServerInfo serverInfo, String url, ConnectionMode connectionMode) {
        }
    }

    /**
     * Result of System/Endpoint, with fields filled by the JSON serializer by name; IsInNetwork
     * drives detectBitrate.
     */
    public static class EndpointInfo {

        boolean IsLocal;
        boolean IsInNetwork;
    }

    /**
     * One page of items; TotalRecordCount is the server's total for the query, not the size of
     * Items.
     */
    public static class GetItemsResponse {
        public List<BaseItemDto> Items;
        public int TotalRecordCount;
    }

}
