/*
 * Stand-in for the media server that ApiClient, the sync, upload and playback code talk to (the
 * real server is outside code that can't be had). A small HTTP(S) server over a library folder:
 * library.json names the server, its users with their access tokens, and the items, whose "File",
 * "Images" and "Streams" point at files in that folder. Routes are matched on the path after the
 * client's fixed first segment. User data, sync jobs, playback reports, offline actions and camera
 * uploads are kept in memory; uploaded bytes are also written under getUploadDir().
 * Run: java -cp target/test-classes:<gson jar> es.prilevel.tv.stubs.server.MediaServer [library] [port] [https]
 */
package es.prilevel.tv.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class MediaServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String KEY_PASSWORD = "changeit";
    private static final List<String> ACTIVE_JOB_STATUSES = Arrays.asList("ReadyToTransfer", "Transferring", "Synced");

    /**
     * One playback report as posted: kind is "Start", "Progress" or "Stopped".
     */
    public static class PlaybackReport {
        public final String kind;
        public final String userId;
        public final JsonObject body;

        PlaybackReport(String kind, String userId, JsonObject body) {
            this.kind = kind;
            this.userId = userId;
            this.body = body;
        }

        @Override
        public String toString() {
            return kind + " " + userId + " " + body;
        }
    }

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final File library;
    private final boolean https;
    private final File stateDir;
    private final JsonObject serverInfo;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    private final Map<String, String> imageTags = new HashMap<>();
    private final Map<String, JsonObject> userData = new HashMap<>();
    private final Map<Integer, JsonObject> jobItems = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> uploads = new LinkedHashMap<>();
    private final List<File> uploadedFiles = new CopyOnWriteArrayList<>();
    private final List<PlaybackReport> playbackReports = new CopyOnWriteArrayList<>();
    private final List<JsonObject> offlineActions = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private int lastJobId;
    private int lastJobItemId;
    private HttpServer server;
    private ExecutorService executor;
    private SSLContext sslContext;
    private X509Certificate certificate;

    public MediaServer(File library) throws IOException {
        this(library, false);
    }

    public MediaServer(File library, boolean https) throws IOException {
        this.library = library;
        this.https = https;
        JsonObject root;
        try (Reader reader = new InputStreamReader(new FileInputStream(new File(library, "library.json")), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        serverInfo = root.getAsJsonObject("Server");
        for (JsonElement user : root.getAsJsonArray("Users")) {
            users.put(str(user.getAsJsonObject(), "Id"), user.getAsJsonObject());
        }
        for (JsonElement item : root.getAsJsonArray("Items")) {
            items.put(str(item.getAsJsonObject(), "Id"), item.getAsJsonObject());
        }
        for (JsonObject item : items.values()) {
            addOwnFields(item);
        }
        for (JsonObject item : items.values()) {
            addRelations(item);
        }
        stateDir = Files.createTempDirectory("media-server").toFile();
    }

    public static void main(String[] args) throws Exception {
        File library = new File(args.length > 0 ? args[0] : "stubs/server/library");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        MediaServer server = new MediaServer(library, args.length > 2 && "https".equalsIgnoreCase(args[2]));
        server.start(port);
        System.out.println("Media server at " + server.getUrl() + " (server id " + server.getServerId() + ", library " + library.getAbsolutePath() + ")");
        for (JsonObject user : server.users.values()) {
            System.out.println("  user " + str(user, "Id") + " " + str(user, "Name") + " token " + str(user, "AccessToken"));
        }
    }

    // ---- lifecycle and accessors

    public synchronized void start() throws IOException {
        start(0);
    }

    public synchronized void start(int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "media-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * The address a client is given, without the fixed first path segment the client adds.
     */
    public String getUrl() {
        return (https ? "https" : "http") + "://127.0.0.1:" + getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getServerId() {
        return str(serverInfo, "Id");
    }

    /**
     * The self-signed certificate served over HTTPS (null before start or without HTTPS).
     */
    public X509Certificate getCertificate() {
        return certificate;
    }

    public List<PlaybackReport> getPlaybackReports() {
        return new ArrayList<>(playbackReports);
    }

    public List<JsonObject> getOfflineActions() {
        return new ArrayList<>(offlineActions);
    }

    /**
     * Every request as "METHOD path?query", in arrival order.
     */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public File getUploadDir() {
        return new File(stateDir, "uploads");
    }

    /**
     * The files written by camera uploads, in arrival order.
     */
    public List<File> getUploadedFiles() {
        return new ArrayList<>(uploadedFiles);
    }

    public synchronized JsonObject getUserData(String userId, String itemId) {
        return userDataDto(userId, requireItem(itemId));
    }

    public synchronized boolean isFavorite(String userId, String itemId) {
        return userData(userId, requireItem(itemId)).get("IsFavorite").getAsBoolean();
    }

    public synchronized List<JsonObject> getSyncJobItems() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject jobItem : jobItems.values()) {
            result.add(jobItem.deepCopy());
        }
        return result;
    }

    /**
     * Queues the media of the given items (folders expand to their media) for the target device,
     * as a sync job made elsewhere would; returns the job id.
     */
    public synchronized long createSyncJob(String userId, String targetId, String... itemIds) {
        return createJob(userId, targetId, Arrays.asList(itemIds), false, null, false).get("Id").getAsLong();
    }

    /**
     * Cancels a job: its items are listed for removal by the next sync data call.
     */
    public synchronized void cancelSyncJob(long jobId) {
        for (JsonObject jobItem : jobItems.values()) {
            if (jobItem.get("JobId").getAsLong() == jobId) {
                jobItem.addProperty("Status", "Cancelled");
            }
        }
    }

    // ---- library loading

    private void addOwnFields(JsonObject item) throws IOException {
        String name = str(item, "Name");
        if (!item.has("SortName") && name != null) {
            String sortName = name.toLowerCase(Locale.ROOT);
            item.addProperty("SortName", sortName.startsWith("the ") ? sortName.substring(4) : sortName);
        }
        if (!item.has("IsFolder")) {
            item.addProperty("IsFolder", false);
        }
        String path = str(item, "File");
        if (path != null) {
            item.addProperty("CanDownload", true);
            item.addProperty("SupportsSync", true);
            if (!item.has("MediaType")) {
                item.addProperty("MediaType", path.endsWith(".wav") ? "Audio" : "Video");
            }
            if (path.endsWith(".wav")) {
                addWavInfo(item, Files.readAllBytes(new File(library, path).toPath()));
            }
        }
        JsonObject images = item.getAsJsonObject("Images");
        if (images == null) {
            return;
        }
        JsonObject tags = new JsonObject();
        for (Map.Entry<String, JsonElement> image : images.entrySet()) {
            if (image.getValue().isJsonArray()) {
                JsonArray list = new JsonArray();
                for (JsonElement file : image.getValue().getAsJsonArray()) {
                    list.add(imageTag(file.getAsString()));
                }
                item.add(image.getKey() + "ImageTags", list);
            } else {
                tags.addProperty(image.getKey(), imageTag(image.getValue().getAsString()));
            }
        }
        item.add("ImageTags", tags);
        if (images.has("Primary") && images.get("Primary").getAsString().endsWith(".png")) {
            byte[] png = Files.readAllBytes(new File(library, images.get("Primary").getAsString()).toPath());
            // PNG IHDR: width and height as big-endian ints at offsets 16 and 20.
            item.addProperty("PrimaryImageAspectRatio", (double) readInt(png, 16, false) / readInt(png, 20, false));
        }
    }

    /**
     * Run time and the audio stream from the WAV header's fmt and data chunks.
     */
    private static void addWavInfo(JsonObject item, byte[] wav) {
        int channels = 0, sampleRate = 0, byteRate = 0, bits = 0;
        long dataSize = 0;
        for (int offset = 12; offset + 8 <= wav.length; ) {
            String id = new String(wav, offset, 4, StandardCharsets.US_ASCII);
            int size = readInt(wav, offset + 4, true);
            if ("fmt ".equals(id)) {
                channels = (wav[offset + 10] & 0xff) | (wav[offset + 11] & 0xff) << 8;
                sampleRate = readInt(wav, offset + 12, true);
                byteRate = readInt(wav, offset + 16, true);
                bits = (wav[offset + 22] & 0xff) | (wav[offset + 23] & 0xff) << 8;
            } else if ("data".equals(id)) {
                dataSize = size & 0xffffffffL;
            }
            offset += 8 + size + (size & 1);
        }
        if (!item.has("RunTimeTicks") && byteRate > 0) {
            item.addProperty("RunTimeTicks", dataSize * 10000000L / byteRate);
        }
        if (!item.has("Streams")) {
            JsonObject stream = new JsonObject();
            stream.addProperty("Type", "Audio");
            stream.addProperty("Codec", "pcm_s" + bits + "le");
            stream.addProperty("Channels", channels);
            stream.addProperty("SampleRate", sampleRate);
            stream.addProperty("BitDepth", bits);
            stream.addProperty("BitRate", byteRate * 8);
            JsonArray streams = new JsonArray();
            streams.add(stream);
            item.add("Streams", streams);
        }
    }

    private static int readInt(byte[] data, int offset, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = data[offset + (littleEndian ? 3 - i : i)] & 0xff;
            value = value << 8 | b;
        }
        return value;
    }

    private String imageTag(String path) throws IOException {
        String tag = imageTags.get(path);
        if (tag == null) {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(new File(library, path).toPath()));
            tag = Long.toHexString(crc.getValue());
            imageTags.put(path, tag);
        }
        return tag;
    }

    /**
     * Album, season and series fields of children, and the name/id pairs of artists and genres.
     */
    private void addRelations(JsonObject item) {
        String type = str(item, "Type");
        JsonObject parent = items.get(str(item, "ParentId"));
        if ("Audio".equals(type) && parent != null && "MusicAlbum".equals(str(parent, "Type"))) {
            item.addProperty("AlbumId", str(parent, "Id"));
            item.addProperty("Album", str(parent, "Name"));
            for (String key : new String[]{"AlbumArtist", "Genres", "ProductionYear", "DateCreated"}) {
                if (!item.has(key) && parent.has(key)) {
                    item.add(key, parent.get(key).deepCopy());
                }
            }
            String tag = primaryTag(parent);
            if (tag != null) {
                item.addProperty("AlbumPrimaryImageTag", tag);
            }
        }
        if ("Episode".equals(type) && parent != null) {
            item.addProperty("SeasonId", str(parent, "Id"));
            item.addProperty("SeasonName", str(parent, "Name"));
            if (!item.has("ParentIndexNumber") && parent.has("IndexNumber")) {
                item.add("ParentIndexNumber", parent.get("IndexNumber"));
            }
            parent = items.get(str(parent, "ParentId"));
        }
        if (("Episode".equals(type) || "Season".equals(type)) && parent != null && "Series".equals(str(parent, "Type"))) {
            item.addProperty("SeriesId", str(parent, "Id"));
            item.addProperty("SeriesName", str(parent, "Name"));
            String tag = primaryTag(parent);
            if (tag != null) {
                item.addProperty("SeriesPrimaryImageTag", tag);
            }
        }
        if (!item.has("Artists") && item.has("AlbumArtist")) {
            JsonArray artists = new JsonArray();
            artists.add(str(item, "AlbumArtist"));
            item.add("Artists", artists);
        }
        if (item.has("AlbumArtist")) {
            JsonArray albumArtists = new JsonArray();
            albumArtists.add(str(item, "AlbumArtist"));
            item.add("AlbumArtists", nameIdPairs(albumArtists, "MusicArtist"));
        }
        if (item.has("Artists")) {
            item.add("ArtistItems", nameIdPairs(item.getAsJsonArray("Artists"), "MusicArtist"));
        }
        if (item.has("Genres")) {
            item.add("GenreItems", nameIdPairs(item.getAsJsonArray("Genres"), "MusicGenre", "Genre"));
        }
    }

    private static String primaryTag(JsonObject item) {
        JsonObject tags = item.getAsJsonObject("ImageTags");
        return tags != null && tags.has("Primary") ? tags.get("Primary").getAsString() : null;
    }

    private JsonArray nameIdPairs(JsonArray names, String... types) {
        JsonArray pairs = new JsonArray();
        for (JsonElement name : names) {
            JsonObject pair = new JsonObject();
            pair.addProperty("Name", name.getAsString());
            for (JsonObject item : items.values()) {
                if (name.getAsString().equals(str(item, "Name")) && Arrays.asList(types).contains(str(item, "Type"))) {
                    pair.addProperty("Id", str(item, "Id"));
                }
            }
            pairs.add(pair);
        }
        return pairs;
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            requests.add(method + " " + exchange.getRequestURI().getRawPath() + (rawQuery != null ? "?" + rawQuery : ""));
            String[] parts = exchange.getRequestURI().getRawPath().split("/");
            List<String> segments = new ArrayList<>();
            // parts[0] is empty and parts[1] is the client's fixed first segment.
            for (int i = 2; i < parts.length; i++) {
                segments.add(URLDecoder.decode(parts[i], "UTF-8"));
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String address = (https ? "https" : "http") + "://" + (host != null ? host : "127.0.0.1:" + getPort());
            String base = address + "/" + (parts.length > 1 ? parts[1] : "");
            byte[] body = readAll(exchange.getRequestBody());
            Object result;
            synchronized (this) {
                result = route(exchange, method, segments, parseQuery(rawQuery), body, address, base);
            }
            if (result instanceof File) {
                sendFile(exchange, (File) result);
            } else if (result instanceof JsonElement) {
                send(exchange, 200, "application/json; charset=utf-8", GSON.toJson((JsonElement) result).getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(204, -1);
            }
        } catch (HttpError e) {
            send(exchange, e.status, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Object route(HttpExchange exchange, String method, List<String> segments, Map<String, String> query, byte[] body, String address, String base) throws IOException {
        int n = segments.size();
        String s0 = segment(segments, 0), s1 = segment(segments, 1), s2 = segment(segments, 2), s3 = segment(segments, 3);
        Map<String, String> auth = authorization(exchange.getRequestHeaders());
        String token = query.containsKey("api_key") ? query.get("api_key") : auth.get("Token");

        // Public routes: a token is not needed, but one that is sent must be valid.
        if (n == 3 && "system".equals(s0) && "info".equals(s1) && "public".equals(s2)) {
            JsonObject info = new JsonObject();
            info.addProperty("Id", getServerId());
            info.addProperty("ServerName", str(serverInfo, "Name"));
            info.addProperty("Version", str(serverInfo, "Version"));
            info.addProperty("LocalAddress", address);
            info.addProperty("StartupWizardCompleted", true);
            return info;
        }
        if (n >= 4 && "items".equals(s0) && "images".equals(s2)) {
            if (token != null) {
                authenticate(token);
            }
            // Any size, quality or format parameters in the query are ignored. The stored image
            // file is sent exactly as it is in the library folder, so this stub never resizes or
            // re-encodes, unlike a real media server, which scales images on request.
            return image(requireItem(segments.get(1)), segments.get(3), n > 4 ? Integer.parseInt(segments.get(4)) : 0);
        }

        JsonObject user = authenticate(token);
        String userId = str(user, "Id");

        if (n == 2 && "system".equals(s0) && "endpoint".equals(s1)) {
            InetAddress remote = exchange.getRemoteAddress().getAddress();
            JsonObject endpoint = new JsonObject();
            endpoint.addProperty("IsLocal", remote.isLoopbackAddress());
            endpoint.addProperty("IsInNetwork", remote.isLoopbackAddress() || remote.isSiteLocalAddress() || remote.isLinkLocalAddress());
            return endpoint;
        }
        if ("users".equals(s0) && n >= 2) {
            if (!users.containsKey(segments.get(1))) {
                throw new HttpError(404, "No user " + segments.get(1));
            }
            if (!segments.get(1).equals(userId)) {
                throw new HttpError(403, "The token belongs to another user");
            }
            if (n == 2) {
                JsonObject dto = new JsonObject();
                dto.addProperty("Id", userId);
                dto.addProperty("Name", str(user, "Name"));
                dto.addProperty("ServerId", getServerId());
                // Both password flags are fixed at false for every user here, whereas a real
                // server reports each user's own setting. No route in this stub signs a user in; a
                // client must already hold a token listed in library.json.
                dto.addProperty("HasPassword", false);
                dto.addProperty("HasConfiguredPassword", false);
                return dto;
            }
            if (n == 3 && "views".equals(s2)) {
                return itemsResult(user, views(user), query, false, base);
            }
            if (n == 3 && "items".equals(s2)) {
                return itemsResult(user, candidates(user, query), query, true, base);
            }
            if (n == 4 && "items".equals(s2) && "latest".equals(s3)) {
                return latest(user, query, base);
            }
            if (n == 4 && "items".equals(s2) && "resume".equals(s3)) {
                return resume(user, query, base);
            }
            if (n == 4 && "items".equals(s2)) {
                return dto(visibleItem(user, segments.get(3)), user, base);
            }
            if (n == 4 && "favoriteitems".equals(s2) && ("POST".equals(method) || "DELETE".equals(method))) {
                JsonObject item = visibleItem(user, segments.get(3));
                userData(userId, item).addProperty("IsFavorite", "POST".equals(method));
                return userDataDto(userId, item);
            }
        }
        if ("items".equals(s0)) {
            if (n == 1) {
                JsonObject queryUser = users.containsKey(query.get("UserId")) ? users.get(query.get("UserId")) : user;
                return itemsResult(queryUser, candidates(queryUser, query), query, true, base);
            }
            if (n == 2) {
                return dto(visibleItem(user, segments.get(1)), user, base);
            }
            if (n == 3 && ("download".equals(s2) || "file".equals(s2))) {
                return mediaFile(visibleItem(user, segments.get(1)));
            }
        }
        if ("artists".equals(s0) && (n == 1 || (n == 2 && "albumartists".equals(s1)))) {
            return artists(user, query, n == 2 ? "AlbumArtist" : query.get("ArtistType"), base);
        }
        if ("genres".equals(s0) && n == 1) {
            return genres(user, query, base);
        }
        if (("audio".equals(s0) || "videos".equals(s0)) && n >= 3) {
            JsonObject item = visibleItem(user, segments.get(1));
            int subtitles = lowerCase(segments).indexOf("subtitles");
            if (subtitles > 0 && n > subtitles + 1) {
                return subtitleFile(item, Integer.parseInt(segments.get(subtitles + 1)));
            }
            // Universal and stream requests always get the stored file unchanged. Codec, bitrate
            // and container parameters in the query have no effect, so nothing is ever transcoded
            // here as a real server would do.
            if ("universal".equals(s2) || s2.startsWith("stream")) {
                return mediaFile(item);
            }
        }
        if ("sessions".equals(s0) && "playing".equals(s1) && "POST".equals(method)) {
            if (n == 2) {
                return report("Start", user, body);
            }
            if (n == 3 && "progress".equals(s2)) {
                return report("Progress", user, body);
            }
            if (n == 3 && "stopped".equals(s2)) {
                return report("Stopped", user, body);
            }
        }
        if ("sync".equals(s0)) {
            if (n == 2 && "offlineactions".equals(s1) && "POST".equals(method)) {
                for (JsonElement action : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    offlineActions.add(action.getAsJsonObject());
                    System.out.println("MediaServer: offline action " + action);
                }
                return null;
            }
            if (n == 3 && "items".equals(s1) && "ready".equals(s2)) {
                JsonArray ready = new JsonArray();
                for (JsonObject jobItem : jobItems.values()) {
                    if ("ReadyToTransfer".equals(str(jobItem, "Status")) && userId.equals(str(jobItem, "UserId"))
                            && (query.get("TargetId") == null || query.get("TargetId").equals(str(jobItem, "TargetId")))) {
                        ready.add(jobItemDto(jobItem, base));
                    }
                }
                return ready;
            }
            if (n == 4 && "jobitems".equals(s1)) {
                JsonObject jobItem = jobItems.get(Integer.valueOf(segments.get(2)));
                if (jobItem == null || !userId.equals(str(jobItem, "UserId"))) {
                    throw new HttpError(404, "No sync job item " + segments.get(2));
                }
                JsonObject item = requireItem(str(jobItem, "ItemId"));
                if ("file".equals(s3)) {
                    return mediaFile(item);
                }
                if ("additionalfiles".equals(s3)) {
                    return additionalFile(item, query.get("name"));
                }
                if ("transferred".equals(s3) && "POST".equals(method)) {
                    jobItem.addProperty("Status", "Synced");
                    return null;
                }
            }
            if (n == 2 && "jobs".equals(s1) && "POST".equals(method)) {
                JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                List<String> itemIds = new ArrayList<>();
                for (JsonElement id : request.getAsJsonArray("ItemIds")) {
                    itemIds.add(id.getAsString());
                }
                Integer limit = request.has("ItemLimit") && !request.get("ItemLimit").isJsonNull() ? request.get("ItemLimit").getAsInt() : null;
                JsonObject job = createJob(userId, str(request, "TargetId"), itemIds, bool(request, "UnwatchedOnly"), limit, bool(request, "Downloaded"));
                JsonObject result = new JsonObject();
                result.add("Job", job);
                JsonArray created = new JsonArray();
                for (JsonObject jobItem : jobItems.values()) {
                    if (jobItem.get("JobId").getAsLong() == job.get("Id").getAsLong()) {
                        created.add(jobItemDto(jobItem, base));
                    }
                }
                result.add("JobItems", created);
                return result;
            }
            if (n == 2 && "data".equals(s1) && "POST".equals(method)) {
                return syncData(userId, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
        if (n == 2 && "devices".equals(s0) && s1.startsWith("cameraupload")) {
            String deviceId = query.containsKey("DeviceId") ? query.get("DeviceId") : auth.get("DeviceId");
            if (deviceId == null) {
                throw new HttpError(400, "DeviceId is required");
            }
            if ("POST".equals(method)) {
                return upload(deviceId, query, exchange.getRequestHeaders().getFirst("Content-Type"), body);
            }
            JsonObject history = new JsonObject();
            history.addProperty("DeviceId", deviceId);
            JsonArray files = new JsonArray();
            for (JsonObject file : uploads.containsKey(deviceId) ? uploads.get(deviceId) : Collections.<JsonObject>emptyList()) {
                files.add(file.deepCopy());
            }
            history.add("FilesUploaded", files);
            return history;
        }
        throw new HttpError(404, "No route for " + method + " " + segments);
    }

    private JsonObject authenticate(String token) {
        if (token == null || token.isEmpty()) {
            throw new HttpError(401, "An access token is required");
        }
        for (JsonObject user : users.values()) {
            if (token.equals(str(user, "AccessToken"))) {
                return user;
            }
        }
        throw new HttpError(401, "Unknown access token");
    }

    /**
     * The key=value pairs of the client's authorization header ("X-...-Authorization" or
     * "Authorization"), after its scheme word.
     */
    private static Map<String, String> authorization(Headers headers) {
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            String name = header.getKey().toLowerCase(Locale.ROOT);
            if (!name.equals("authorization") && !(name.startsWith("x-") && name.endsWith("-authorization"))) {
                continue;
            }
            for (String value : header.getValue()) {
                for (String pair : value.substring(value.indexOf(' ') + 1).split(",")) {
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        result.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim().replace("\"", ""));
                    }
                }
            }
        }
        return result;
    }

    // ---- items

    private JsonObject requireItem(String id) {
        JsonObject item = items.get(id);
        if (item == null) {
            throw new HttpError(404, "No item " + id);
        }
        return item;
    }

    private JsonObject visibleItem(JsonObject user, String id) {
        JsonObject item = requireItem(id);
        if (!visible(user, item)) {
            throw new HttpError(404, "No item " + id);
        }
        return item;
    }

    /**
     * A user with a "Views" list sees only the items under those views.
     */
    private boolean visible(JsonObject user, JsonObject item) {
        JsonArray allowed = user.getAsJsonArray("Views");
        if (allowed == null) {
            return true;
        }
        JsonObject root = item;
        while (items.containsKey(str(root, "ParentId"))) {
            root = items.get(str(root, "ParentId"));
        }
        return !"CollectionFolder".equals(str(root, "Type")) || allowed.contains(root.get("Id"));
    }

    private List<JsonObject> views(JsonObject user) {
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject item : items.values()) {
            if ("CollectionFolder".equals(str(item, "Type")) && visible(user, item)) {
                views.add(item);
            }
        }
        return views;
    }

    /**
     * A playlist's children are its entries in order; other items' children name them as parent.
     */
    private List<JsonObject> children(JsonObject parent) {
        List<JsonObject> children = new ArrayList<>();
        if ("Playlist".equals(str(parent, "Type"))) {
            for (JsonElement id : parent.getAsJsonArray("ItemIds")) {
                children.add(requireItem(id.getAsString()));
            }
            return children;
        }
        for (JsonObject item : items.values()) {
            if (str(parent, "Id").equals(str(item, "ParentId"))) {
                children.add(item);
            }
        }
        return children;
    }

    private List<JsonObject> descendants(JsonObject parent) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject child : children(parent)) {
            result.add(child);
            if (!"Playlist".equals(str(child, "Type"))) {
                result.addAll(descendants(child));
            }
        }
        return result;
    }

    private List<JsonObject> allItems() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject item : items.values()) {
            if (!"CollectionFolder".equals(str(item, "Type"))) {
                result.add(item);
            }
        }
        return result;
    }

    private List<JsonObject> candidates(JsonObject user, Map<String, String> query) {
        if (query.get("Ids") != null) {
            List<JsonObject> result = new ArrayList<>();
            for (String id : query.get("Ids").split(",")) {
                if (items.containsKey(id)) {
                    result.add(items.get(id));
                }
            }
            return result;
        }
        boolean recursive = "true".equalsIgnoreCase(query.get("Recursive"));
        if (query.get("ParentId") != null) {
            JsonObject parent = visibleItem(user, query.get("ParentId"));
            return recursive ? descendants(parent) : children(parent);
        }
        return recursive ? allItems() : views(user);
    }

    /**
     * Filters, sorts and pages the items for the user, as Items and TotalRecordCount.
     */
    private JsonObject itemsResult(JsonObject user, List<JsonObject> candidates, Map<String, String> query, boolean typeFilters, String base) {
        List<JsonObject> dtos = new ArrayList<>();
        for (JsonObject item : candidates) {
            if (visible(user, item)) {
                JsonObject dto = dto(item, user, base);
                if (matches(dto, query, typeFilters)) {
                    dtos.add(dto);
                }
            }
        }
        sort(dtos, query);
        int total = dtos.size();
        int start = Math.min(total, query.get("StartIndex") != null ? Integer.parseInt(query.get("StartIndex")) : 0);
        int end = query.get("Limit") != null ? Math.min(total, start + Integer.parseInt(query.get("Limit"))) : total;
        JsonArray page = new JsonArray();
        for (JsonObject dto : dtos.subList(start, end)) {
            page.add(dto);
        }
        JsonObject result = new JsonObject();
        result.add("Items", page);
        result.addProperty("TotalRecordCount", "false".equalsIgnoreCase(query.get("EnableTotalRecordCount")) ? 0 : total);
        return result;
    }

    private static boolean matches(JsonObject dto, Map<String, String> query, boolean typeFilters) {
        if (typeFilters) {
            Set<String> include = lowerCaseSet(query.get("IncludeItemTypes"));
            Set<String> exclude = lowerCaseSet(query.get("ExcludeItemTypes"));
            Set<String> mediaTypes = lowerCaseSet(query.get("MediaTypes"));
            String type = lowerCase(str(dto, "Type"));
            if ((include != null && !include.contains(type)) || (exclude != null && exclude.contains(type))
                    || (mediaTypes != null && !mediaTypes.contains(lowerCase(str(dto, "MediaType"))))) {
                return false;
            }
        }
        JsonObject userData = dto.getAsJsonObject("UserData");
        boolean favorite = bool(userData, "IsFavorite");
        boolean played = bool(userData, "Played");
        Set<String> filters = lowerCaseSet(query.get("Filters"));
        if (filters != null) {
            if ((filters.contains("isfolder") && !bool(dto, "IsFolder")) || (filters.contains("isnotfolder") && bool(dto, "IsFolder"))
                    || ((filters.contains("isfavorite") || filters.contains("isfavoriteorlikes")) && !favorite)
                    || (filters.contains("isplayed") && !played) || (filters.contains("isunplayed") && played)
                    || (filters.contains("isresumable") && userData.get("PlaybackPositionTicks").getAsLong() <= 0)) {
                return false;
            }
        }
        if ((query.get("IsFavorite") != null && Boolean.parseBoolean(query.get("IsFavorite")) != favorite)
                || (query.get("IsPlayed") != null && Boolean.parseBoolean(query.get("IsPlayed")) != played)) {
            return false;
        }
        if (!hasId(dto, query.get("GenreIds"), "GenreItems") || !hasId(dto, query.get("AlbumArtistIds"), "AlbumArtists")
                || !hasId(dto, query.get("ArtistIds"), "ArtistItems", "AlbumArtists") || !hasId(dto, query.get("TagIds"), "TagItems")) {
            return false;
        }
        String term = query.get("SearchTerm");
        return term == null || lowerCase(str(dto, "Name")).contains(term.toLowerCase(Locale.ROOT));
    }

    /**
     * True without ids, or when one of the pairs in the given fields has one of them.
     */
    private static boolean hasId(JsonObject dto, String ids, String... fields) {
        if (ids == null) {
            return true;
        }
        List<String> wanted = Arrays.asList(ids.split(","));
        for (String field : fields) {
            if (dto.has(field)) {
                for (JsonElement pair : dto.getAsJsonArray(field)) {
                    if (wanted.contains(str(pair.getAsJsonObject(), "Id"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void sort(List<JsonObject> dtos, Map<String, String> query) {
        String sortBy = query.get("SortBy");
        if (sortBy == null) {
            return;
        }
        if (sortBy.toLowerCase(Locale.ROOT).contains("random")) {
            Collections.shuffle(dtos);
            return;
        }
        Comparator<JsonObject> comparator = null;
        for (String key : sortBy.split(",")) {
            final String field = key.trim();
            Comparator<JsonObject> next = (a, b) -> compare(sortValue(a, field), sortValue(b, field));
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        if ("Descending".equalsIgnoreCase(query.get("SortOrder"))) {
            comparator = comparator.reversed();
        }
        Collections.sort(dtos, comparator);
    }

    private static Object sortValue(JsonObject dto, String key) {
        JsonObject userData = dto.getAsJsonObject("UserData");
        switch (key.toLowerCase(Locale.ROOT)) {
            case "name":
            case "sortname":
                return str(dto, "SortName");
            case "dateplayed":
                return str(userData, "LastPlayedDate");
            case "playcount":
                return userData.get("PlayCount").getAsLong();
            case "runtime":
                key = "RunTimeTicks";
                break;
            case "random":
                return null;
        }
        for (Map.Entry<String, JsonElement> field : dto.entrySet()) {
            if (field.getKey().equalsIgnoreCase(key) && field.getValue().isJsonPrimitive()) {
                return field.getValue().getAsJsonPrimitive().isNumber() ? (Object) field.getValue().getAsDouble() : field.getValue().getAsString();
            }
        }
        return null;
    }

    /**
     * Missing values sort last.
     */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a.getClass() != b.getClass()) {
            return a.toString().compareTo(b.toString());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    /**
     * Newest media first; songs stand for their album unless GroupItems is false.
     */
    private JsonArray latest(JsonObject user, Map<String, String> query, String base) {
        List<JsonObject> candidates = query.get("ParentId") != null ? descendants(visibleItem(user, query.get("ParentId"))) : allItems();
        Set<String> types = lowerCaseSet(query.get("IncludeItemTypes"));
        if (types != null && types.contains("musicalbum")) {
            types.add("audio");
        }
        boolean group = !"false".equalsIgnoreCase(query.get("GroupItems"));
        Map<String, JsonObject> entries = new LinkedHashMap<>();
        for (JsonObject item : candidates) {
            if (bool(item, "IsFolder") || !visible(user, item) || (types != null && !types.contains(lowerCase(str(item, "Type"))))) {
                continue;
            }
            JsonObject entry = group && items.containsKey(str(item, "AlbumId")) ? items.get(str(item, "AlbumId")) : item;
            entries.put(str(entry, "Id"), entry);
        }
        List<JsonObject> dtos = new ArrayList<>();
        for (JsonObject entry : entries.values()) {
            dtos.add(dto(entry, user, base));
        }
        Map<String, String> order = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        order.put("SortBy", "DateCreated");
        order.put("SortOrder", "Descending");
        sort(dtos, order);
        int limit = query.get("Limit") != null ? Integer.parseInt(query.get("Limit")) : 20;
        JsonArray result = new JsonArray();
        for (JsonObject dto : dtos.subList(0, Math.min(limit, dtos.size()))) {
            result.add(dto);
        }
        return result;
    }

    /**
     * Media with a saved position, last played first.
     */
    private JsonObject resume(JsonObject user, Map<String, String> query, String base) {
        List<JsonObject> candidates = new ArrayList<>();
        for (JsonObject item : query.get("ParentId") != null ? descendants(visibleItem(user, query.get("ParentId"))) : allItems()) {
            if (!bool(item, "IsFolder") && userData(str(user, "Id"), item).get("PlaybackPositionTicks").getAsLong() > 0) {
                candidates.add(item);
            }
        }
        Map<String, String> resumeQuery = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        resumeQuery.putAll(query);
        if (!resumeQuery.containsKey("SortBy")) {
            resumeQuery.put("SortBy", "DatePlayed");
            resumeQuery.put("SortOrder", "Descending");
        }
        return itemsResult(user, candidates, resumeQuery, true, base);
    }

    /**
     * The artists named by the items under ParentId (all items without one), by kind: Artist,
     * AlbumArtist, Composer.
     */
    private JsonObject artists(JsonObject user, Map<String, String> query, String artistType, String base) {
        Set<String> kinds = lowerCaseSet(artistType != null ? artistType : "Artist,AlbumArtist");
        Set<String> names = new HashSet<>();
        for (JsonObject item : sources(user, query, base)) {
            if (kinds.contains("artist")) {
                addNames(names, item.get("Artists"));
            }
            if (kinds.contains("albumartist")) {
                addNames(names, item.get("AlbumArtist"));
            }
            if (kinds.contains("composer")) {
                addNames(names, item.get("Composers"));
            }
        }
        return named(user, names, Arrays.asList("MusicArtist"), query, base);
    }

    /**
     * The genres of the items under ParentId (all items without one) of IncludeItemTypes.
     */
    private JsonObject genres(JsonObject user, Map<String, String> query, String base) {
        Set<String> names = new HashSet<>();
        for (JsonObject item : sources(user, query, base)) {
            addNames(names, item.get("Genres"));
        }
        return named(user, names, Arrays.asList("MusicGenre", "Genre"), query, base);
    }

    private List<JsonObject> sources(JsonObject user, Map<String, String> query, String base) {
        List<JsonObject> sources = new ArrayList<>();
        for (JsonObject item : query.get("ParentId") != null ? descendants(visibleItem(user, query.get("ParentId"))) : allItems()) {
            if (visible(user, item) && matches(dto(item, user, base), typeQuery(query), true)) {
                sources.add(item);
            }
        }
        return sources;
    }

    private static Map<String, String> typeQuery(Map<String, String> query) {
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String key : new String[]{"IncludeItemTypes", "ExcludeItemTypes", "MediaTypes"}) {
            if (query.containsKey(key)) {
                result.put(key, query.get(key));
            }
        }
        return result;
    }

    private JsonObject named(JsonObject user, Set<String> names, List<String> types, Map<String, String> query, String base) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject item : items.values()) {
            if (types.contains(str(item, "Type")) && names.contains(str(item, "Name"))) {
                result.add(item);
            }
        }
        return itemsResult(user, result, query, false, base);
    }

    private static void addNames(Set<String> names, JsonElement value) {
        if (value == null) {
            return;
        }
        if (value.isJsonArray()) {
            for (JsonElement name : value.getAsJsonArray()) {
                names.add(name.getAsString());
            }
        } else {
            names.add(value.getAsString());
        }
    }

    /**
     * The item as the user sees it: library-only fields dropped, with ServerId, UserData and, for
     * media, MediaSources.
     */
    private JsonObject dto(JsonObject item, JsonObject user, String base) {
        JsonObject dto = item.deepCopy();
        for (String key : new String[]{"File", "Images", "Streams", "ItemIds", "UserData"}) {
            dto.remove(key);
        }
        dto.addProperty("ServerId", getServerId());
        dto.addProperty("FullName", str(item, "Name"));
        dto.add("UserData", userDataDto(str(user, "Id"), item));
        if (item.has("ItemIds")) {
            dto.addProperty("ChildCount", item.getAsJsonArray("ItemIds").size());
        }
        if (item.has("File")) {
            dto.add("MediaSources", mediaSources(item, user, base));
        }
        return dto;
    }

    private JsonArray mediaSources(JsonObject item, JsonObject user, String base) {
        String id = str(item, "Id");
        String path = str(item, "File");
        JsonObject source = new JsonObject();
        source.addProperty("Id", id);
        source.addProperty("Name", str(item, "Name"));
        source.addProperty("Path", path);
        source.addProperty("Protocol", "File");
        source.addProperty("Type", "Default");
        source.addProperty("Container", extension(path));
        source.addProperty("Size", new File(library, path).length());
        if (item.has("RunTimeTicks")) {
            source.add("RunTimeTicks", item.get("RunTimeTicks"));
        }
        source.addProperty("SupportsDirectPlay", true);
        source.addProperty("SupportsDirectStream", true);
        // Transcoding is always reported as unsupported. Each item gets exactly one media source,
        // built from its File entry, whatever the client's device profile asks for.
        source.addProperty("SupportsTranscoding", false);
        JsonArray streams = new JsonArray();
        int index = 0;
        for (JsonElement element : item.has("Streams") ? item.getAsJsonArray("Streams") : new JsonArray()) {
            JsonObject stream = element.getAsJsonObject().deepCopy();
            String file = str(stream, "File");
            stream.remove("File");
            stream.addProperty("Index", index);
            if ("Subtitle".equals(str(stream, "Type"))) {
                stream.addProperty("IsTextSubtitleStream", true);
                stream.addProperty("IsExternal", file != null);
                if (file != null) {
                    stream.addProperty("Path", file);
                    stream.addProperty("SupportsExternalStream", true);
                    stream.addProperty("DeliveryMethod", "External");
                    stream.addProperty("DeliveryUrl", base + "/Videos/" + id + "/" + id + "/Subtitles/" + index + "/0/Stream." + extension(file) + "?api_key=" + str(user, "AccessToken"));
                } else {
                    stream.addProperty("DeliveryMethod", "Embed");
                }
            }
            streams.add(stream);
            index++;
        }
        source.add("MediaStreams", streams);
        JsonArray sources = new JsonArray();
        sources.add(source);
        return sources;
    }

    private JsonObject userData(String userId, JsonObject item) {
        String id = str(item, "Id");
        JsonObject data = userData.get(userId + "/" + id);
        if (data == null) {
            data = new JsonObject();
            data.addProperty("PlaybackPositionTicks", 0L);
            data.addProperty("PlayCount", 0);
            data.addProperty("IsFavorite", false);
            data.addProperty("Played", false);
            JsonObject initial = item.getAsJsonObject("UserData");
            if (initial != null) {
                for (Map.Entry<String, JsonElement> field : initial.entrySet()) {
                    data.add(field.getKey(), field.getValue().deepCopy());
                }
            }
            data.addProperty("Key", id);
            data.addProperty("ItemId", id);
            userData.put(userId + "/" + id, data);
        }
        return data;
    }

    private JsonObject userDataDto(String userId, JsonObject item) {
        JsonObject data = userData(userId, item).deepCopy();
        long position = data.get("PlaybackPositionTicks").getAsLong();
        if (position > 0 && item.has("RunTimeTicks")) {
            data.addProperty("PlayedPercentage", 100.0 * position / item.get("RunTimeTicks").getAsLong());
        }
        return data;
    }

    // ---- playback reports

    /**
     * Keeps the report; progress saves the position, and stopping past 90% marks the item played.
     */
    private Object report(String kind, JsonObject user, byte[] body) {
        JsonObject info = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        PlaybackReport report = new PlaybackReport(kind, str(user, "Id"), info);
        playbackReports.add(report);
        System.out.println("MediaServer: playback " + report);
        JsonObject item = items.get(str(info, "ItemId"));
        if (item == null || "Start".equals(kind)) {
            return null;
        }
        JsonObject data = userData(str(user, "Id"), item);
        long position = info.has("PositionTicks") && !info.get("PositionTicks").isJsonNull() ? info.get("PositionTicks").getAsLong() : 0;
        long runTime = item.has("RunTimeTicks") ? item.get("RunTimeTicks").getAsLong() : 0;
        data.addProperty("LastPlayedDate", now());
        if ("Stopped".equals(kind) && runTime > 0 && position >= runTime * 9 / 10) {
            data.addProperty("Played", true);
            data.addProperty("PlayCount", data.get("PlayCount").getAsInt() + 1);
            position = 0;
        }
        data.addProperty("PlaybackPositionTicks", position);
        return null;
    }

    // ---- sync

    private JsonObject createJob(String userId, String targetId, List<String> itemIds, boolean unwatchedOnly, Integer limit, boolean downloaded) {
        JsonObject job = new JsonObject();
        job.addProperty("Id", ++lastJobId);
        job.addProperty("TargetId", targetId);
        job.addProperty("UserId", userId);
        JsonArray ids = new JsonArray();
        int count = 0;
        for (String itemId : itemIds) {
            ids.add(itemId);
            JsonObject requested = requireItem(itemId);
            List<JsonObject> media = new ArrayList<>();
            media.add(requested);
            media.addAll(descendants(requested));
            for (JsonObject item : media) {
                if (!item.has("File") || (unwatchedOnly && userData(userId, item).get("Played").getAsBoolean()) || (limit != null && count >= limit)) {
                    continue;
                }
                JsonObject jobItem = new JsonObject();
                jobItem.addProperty("Id", ++lastJobItemId);
                jobItem.addProperty("JobId", lastJobId);
                jobItem.addProperty("ItemId", str(item, "Id"));
                jobItem.addProperty("TargetId", targetId);
                jobItem.addProperty("UserId", userId);
                jobItem.addProperty("Status", downloaded ? "Synced" : "ReadyToTransfer");
                jobItems.put(lastJobItemId, jobItem);
                count++;
            }
        }
        job.add("ItemIds", ids);
        job.addProperty("ItemCount", count);
        job.addProperty("Status", downloaded ? "Completed" : "ReadyToTransfer");
        System.out.println("MediaServer: sync job " + job);
        return job;
    }

    private JsonObject jobItemDto(JsonObject jobItem, String base) {
        JsonObject item = requireItem(str(jobItem, "ItemId"));
        JsonObject dto = new JsonObject();
        dto.add("SyncJobItemId", jobItem.get("Id"));
        dto.add("JobId", jobItem.get("JobId"));
        dto.add("ItemId", jobItem.get("ItemId"));
        dto.add("TargetId", jobItem.get("TargetId"));
        dto.add("Status", jobItem.get("Status"));
        dto.addProperty("OriginalFileName", new File(str(item, "File")).getName());
        dto.add("Item", dto(item, users.get(str(jobItem, "UserId")), base));
        JsonArray files = new JsonArray();
        int index = 0;
        for (JsonElement stream : item.has("Streams") ? item.getAsJsonArray("Streams") : new JsonArray()) {
            String file = str(stream.getAsJsonObject(), "File");
            if (file != null && "Subtitle".equals(str(stream.getAsJsonObject(), "Type"))) {
                JsonObject info = new JsonObject();
                info.addProperty("Type", "Subtitles");
                info.addProperty("Index", index);
                info.addProperty("Name", new File(file).getName());
                files.add(info);
            }
            index++;
        }
        dto.add("AdditionalFiles", files);
        return dto;
    }

    /**
     * Lists the device's local ids that no active job of that device holds (nor holds a child
     * of), and marks cancelled job items listed so as removed from the device.
     */
    private JsonObject syncData(String userId, JsonObject request) {
        String targetId = str(request, "TargetId");
        Set<String> keep = new HashSet<>();
        for (JsonObject jobItem : jobItems.values()) {
            if (targetId.equals(str(jobItem, "TargetId")) && ACTIVE_JOB_STATUSES.contains(str(jobItem, "Status"))) {
                for (JsonObject item = items.get(str(jobItem, "ItemId")); item != null; item = items.get(str(item, "ParentId"))) {
                    keep.add(str(item, "Id"));
                }
            }
        }
        JsonArray remove = new JsonArray();
        Set<String> removed = new HashSet<>();
        for (JsonElement id : request.has("LocalItemIds") ? request.getAsJsonArray("LocalItemIds") : new JsonArray()) {
            if (!keep.contains(id.getAsString())) {
                remove.add(id.getAsString());
                removed.add(id.getAsString());
            }
        }
        for (JsonObject jobItem : jobItems.values()) {
            if (targetId.equals(str(jobItem, "TargetId")) && "Cancelled".equals(str(jobItem, "Status")) && removed.contains(str(jobItem, "ItemId"))) {
                jobItem.addProperty("Status", "RemovedFromDevice");
            }
        }
        JsonObject response = new JsonObject();
        response.add("ItemIdsToRemove", remove);
        System.out.println("MediaServer: sync data for " + targetId + " (user " + userId + ") removes " + remove);
        return response;
    }

    private File additionalFile(JsonObject item, String name) throws IOException {
        for (JsonElement stream : item.has("Streams") ? item.getAsJsonArray("Streams") : new JsonArray()) {
            String file = str(stream.getAsJsonObject(), "File");
            // The client may encode the name once more than the query string does.
            if (file != null && name != null && (new File(file).getName().equals(name) || new File(file).getName().equals(URLDecoder.decode(name, "UTF-8")))) {
                return new File(library, file);
            }
        }
        throw new HttpError(404, "No additional file " + name);
    }

    // ---- files

    private File mediaFile(JsonObject item) {
        if (!item.has("File")) {
            throw new HttpError(404, "Item " + str(item, "Id") + " has no media");
        }
        return new File(library, str(item, "File"));
    }

    private File subtitleFile(JsonObject item, int index) {
        JsonArray streams = item.getAsJsonArray("Streams");
        if (streams == null || index >= streams.size() || str(streams.get(index).getAsJsonObject(), "File") == null) {
            throw new HttpError(404, "No subtitle stream " + index);
        }
        return new File(library, str(streams.get(index).getAsJsonObject(), "File"));
    }

    private File image(JsonObject item, String type, int index) {
        JsonObject images = item.getAsJsonObject("Images");
        for (Map.Entry<String, JsonElement> image : images != null ? images.entrySet() : new JsonObject().entrySet()) {
            if (image.getKey().equalsIgnoreCase(type)) {
                JsonElement value = image.getValue();
                if (value.isJsonArray() && index < value.getAsJsonArray().size()) {
                    return new File(library, value.getAsJsonArray().get(index).getAsString());
                }
                if (!value.isJsonArray() && index == 0) {
                    return new File(library, value.getAsString());
                }
            }
        }
        throw new HttpError(404, "Item " + str(item, "Id") + " has no " + type + " image " + index);
    }

    /**
     * Writes the body under uploads/<device>/<album>/<name> and adds it to the device's history.
     */
    private Object upload(String deviceId, Map<String, String> query, String contentType, byte[] body) throws IOException {
        String name = query.get("Name") != null ? query.get("Name") : "upload-" + System.nanoTime();
        File file = new File(new File(new File(getUploadDir(), safeName(deviceId)), safeName(query.get("Album") != null ? query.get("Album") : "Camera")), safeName(name));
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        JsonObject info = new JsonObject();
        info.addProperty("Id", query.get("Id"));
        info.addProperty("Name", name);
        info.addProperty("Album", query.get("Album"));
        info.addProperty("MimeType", contentType);
        info.addProperty("Size", body.length);
        if (!uploads.containsKey(deviceId)) {
            uploads.put(deviceId, new ArrayList<JsonObject>());
        }
        uploads.get(deviceId).add(info);
        uploadedFiles.add(file);
        System.out.println("MediaServer: camera upload " + info + " -> " + file);
        return null;
    }

    private static String safeName(String name) {
        String safe = name.replaceAll("[^A-Za-z0-9._ -]", "_");
        return safe.isEmpty() || safe.equals(".") || safe.equals("..") ? "_" : safe;
    }

    /**
     * Sends the file, or the part that a single "Range: bytes=" header asks for (206).
     */
    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        long length = file.length();
        long start = 0, end = length - 1;
        int status = 200;
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", contentType(file.getName()));
        headers.set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            if (dash == 0) {
                start = Math.max(0, length - Long.parseLong(spec.substring(1)));
            } else {
                start = Long.parseLong(spec.substring(0, dash));
                if (dash < spec.length() - 1) {
                    end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                }
            }
            if (start >= length || start > end) {
                headers.set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            headers.set("Content-Length", String.valueOf(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count > 0 ? count : -1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[16384];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String contentType(String name) {
        switch (extension(name)) {
            case "wav":
                return "audio/wav";
            case "mp4":
                return "video/mp4";
            case "srt":
                return "application/x-subrip";
            case "vtt":
                return "text/vtt";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            default:
                return "application/octet-stream";
        }
    }

    // ---- HTTPS

    /**
     * A key pair and self-signed certificate for localhost and 127.0.0.1, made by the JDK's
     * keytool into a keystore under the state folder.
     */
    private SSLContext sslContext() throws IOException {
        if (sslContext != null) {
            return sslContext;
        }
        File keystore = new File(stateDir, "server.p12");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, KEY_PASSWORD.toCharArray());
            }
            certificate = (X509Certificate) store.getCertificate("server");
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, KEY_PASSWORD.toCharArray());
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);
            return sslContext;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---- helpers

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String segment(List<String> segments, int index) {
        return index < segments.size() ? segments.get(index).toLowerCase(Locale.ROOT) : "";
    }

    private static List<String> lowerCase(List<String> values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            result.add(value.toLowerCase(Locale.ROOT));
        }
        return result;
    }

    private static String lowerCase(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private static Set<String> lowerCaseSet(String csv) {
        if (csv == null || csv.isEmpty()) {
            return null;
        }
        Set<String> result = new HashSet<>();
        for (String value : csv.split(",")) {
            result.add(value.trim().toLowerCase(Locale.ROOT));
        }
        return result;
    }

    private static String extension(String name) {
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
