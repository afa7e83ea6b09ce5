/*
 * A data holder for one library item, with getters and, for some fields, setters. Boxed fields
 * such as IsFolder, IndexNumber and RunTimeTicks stay null when no value is present. A few derived
 * getters sit at the end: getMediaId builds the combined id used elsewhere as a provider id, the
 * type checks compare Type case-insensitively, and the image checks all go through hasImage on the
 * ImageTags map.
 */
package es.prilevel.tv.model.dto;

import es.prilevel.tv.model.entities.ImageType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A library item (folder, album, song, video, ...) as the server's JSON describes it.
 */
public class BaseItemDto {
    private String Id;
    private String ServerId;
    private String Name;
    /**
     * Compared case-insensitively against fixed names by getIsArtist, getIsMusicGenre and
     * getIsPlaylist.
     */
    private String Type;
    private String MediaType;
    private String CollectionType;
    /**
     * Boxed, so it may be null; getIsFolderItem reads null as false.
     */
    private Boolean IsFolder;
    private String SortName;
    private String Overview;
    private String Description;
    private String FullName;
    private String EpisodeTitle;
    private String ParentId;
    private String SeriesId;
    private String SeriesName;
    private String SeasonId;
    private String SeasonName;
    private String AlbumId;
    private String Album;
    private String AlbumArtist;
    /**
     * Plain artist names; ArtistItems holds the same kind of data as name and id pairs.
     */
    private ArrayList<String> Artists;
    private ArrayList<NameIdPair> ArtistItems;
    private ArrayList<String> Genres;
    private Integer IndexNumber;
    private Integer ParentIndexNumber;
    /**
     * Nullable; MediaSourceInfo keeps its own RunTimeTicks per source.
     */
    private Long RunTimeTicks;
    private Date DateCreated;
    private Date PremiereDate;
    private String PlaylistItemId;
    private String[] Subviews;
    /**
     * These three primitive flags default to false and have setters only.
     */
    private boolean CanDelete;
    private boolean CanDownload;
    private boolean SupportsSync;
    private Integer SpecialFeatureCount;
    /**
     * May be null when no user state is present; callers must check before reading.
     */
    private UserItemDataDto UserData;
    /**
     * May be null; MediaSourceInfo.getVideoStream finds the video stream within one source.
     */
    private List<MediaSourceInfo> MediaSources;
    /**
     * Maps an image type to its tag; a null map, a missing key or a null value all count as no
     * image of that type.
     */
    private HashMap<ImageType, String> ImageTags;
    private Double PrimaryImageAspectRatio;
    /**
     * Backdrop tags are kept in this list rather than in ImageTags, so no hasImage check covers
     * them.
     */
    private ArrayList<String> BackdropImageTags;
    private String SeriesPrimaryImageTag;
    private String SeriesThumbImageTag;
    private String AlbumPrimaryImageTag;
    private String ParentThumbItemId;
    private String ParentThumbImageTag;
    private String ParentLogoItemId;
    private String ParentLogoImageTag;
    private String ParentPrimaryImageItemId;
    private String ParentPrimaryImageTag;
    private String ParentArtImageTag;
    /**
     * Backdrop tags of the parent item, kept apart from the item's own BackdropImageTags.
     */
    private ArrayList<String> ParentBackdropImageTags;

    public String getId() {
        return Id;
    }

    public void setId(String value) {
        Id = value;
    }

    public String getServerId() {
        return ServerId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String value) {
        Name = value;
    }

    public String getType() {
        return Type;
    }

    public void setType(String value) {
        Type = value;
    }

    public String getMediaType() {
        return MediaType;
    }

    public void setMediaType(String value) {
        MediaType = value;
    }

    public String getCollectionType() {
        return CollectionType;
    }

    public Boolean getIsFolder() {
        return IsFolder;
    }

    public void setIsFolder(Boolean value) {
        IsFolder = value;
    }

    public String getSortName() {
        return SortName;
    }

    public void setSortName(String value) {
        SortName = value;
    }

    public String getOverview() {
        return Overview;
    }

    public String getDescription() {
        return Description;
    }

    public String getFullName() {
        return FullName;
    }

    public String getEpisodeTitle() {
        return EpisodeTitle;
    }

    public String getParentId() {
        return ParentId;
    }

    public void setParentId(String value) {
        ParentId = value;
    }

    public String getSeriesId() {
        return SeriesId;
    }

    public void setSeriesId(String value) {
        SeriesId = value;
    }

    public String getSeriesName() {
        return SeriesName;
    }

    public String getSeasonId() {
        return SeasonId;
    }

    public void setSeasonId(String value) {
        SeasonId = value;
    }

    public String getSeasonName() {
        return SeasonName;
    }

    public String getAlbumId() {
        return AlbumId;
    }

    public void setAlbumId(String value) {
        AlbumId = value;
    }

    public String getAlbum() {
        return Album;
    }

    public void setAlbum(String value) {
        Album = value;
    }

    public String getAlbumArtist() {
        return AlbumArtist;
    }

    public ArrayList<String> getArtists() {
        return Artists;
    }

    public ArrayList<NameIdPair> getArtistItems() {
        return ArtistItems;
    }

    public void setArtistItems(ArrayList<NameIdPair> value) {
        ArtistItems = value;
    }

    public ArrayList<String> getGenres() {
        return Genres;
    }

    public Integer getIndexNumber() {
        return IndexNumber;
    }

    public void setIndexNumber(Integer value) {
        IndexNumber = value;
    }

    public Integer getParentIndexNumber() {
        return ParentIndexNumber;
    }

    public void setParentIndexNumber(Integer value) {
        ParentIndexNumber = value;
    }

    public Long getRunTimeTicks() {
        return RunTimeTicks;
    }

    public void setRunTimeTicks(Long value) {
        RunTimeTicks = value;
    }

    public Date getDateCreated() {
        return DateCreated;
    }

    public void setDateCreated(Date value) {
        DateCreated = value;
    }

    public Date getPremiereDate() {
        return PremiereDate;
    }

    public String getPlaylistItemId() {
        return PlaylistItemId;
    }

    public void setPlaylistItemId(String value) {
        PlaylistItemId = value;
    }

    public String[] getSubviews() {
        return Subviews;
    }

    public void setCanDelete(boolean value) {
        CanDelete = value;
    }

    public void setCanDownload(boolean value) {
        CanDownload = value;
    }

    public void setSupportsSync(boolean value) {
        SupportsSync = value;
    }

    public void setSpecialFeatureCount(Integer value) {
        SpecialFeatureCount = value;
    }

    public UserItemDataDto getUserData() {
        return UserData;
    }

    public List<MediaSourceInfo> getMediaSources() {
        return MediaSources;
    }

    public void setMediaSources(List<MediaSourceInfo> value) {
        MediaSources = value;
    }

    public HashMap<ImageType, String> getImageTags() {
        return ImageTags;
    }

    public Double getPrimaryImageAspectRatio() {
        return PrimaryImageAspectRatio;
    }

    public ArrayList<String> getBackdropImageTags() {
        return BackdropImageTags;
    }

    public void setBackdropImageTags(ArrayList<String> value) {
        BackdropImageTags = value;
    }

    public String getSeriesPrimaryImageTag() {
        return SeriesPrimaryImageTag;
    }

    public String getSeriesThumbImageTag() {
        return SeriesThumbImageTag;
    }

    public String getAlbumPrimaryImageTag() {
        return AlbumPrimaryImageTag;
    }

    public String getParentThumbItemId() {
        return ParentThumbItemId;
    }

    public String getParentThumbImageTag() {
        return ParentThumbImageTag;
    }

    public String getParentLogoItemId() {
        return ParentLogoItemId;
    }

    public String getParentLogoImageTag() {
        return ParentLogoImageTag;
    }

    public void setParentLogoImageTag(String value) {
        ParentLogoImageTag = value;
    }

    public String getParentPrimaryImageItemId() {
        return ParentPrimaryImageItemId;
    }

    public String getParentPrimaryImageTag() {
        return ParentPrimaryImageTag;
    }

    public void setParentArtImageTag(String value) {
        ParentArtImageTag = value;
    }

    public void setParentBackdropImageTags(ArrayList<String> value) {
        ParentBackdropImageTags = value;
    }

    /**
     * The server and item id joined by "/", which names the item in the media session and the TV
     * channels.
     */
    public String getMediaId() {
        // Plain concatenation turns null parts into "null": ServerId "abc" and Id "42" give
        // "abc/42", but a null ServerId gives "null/42".
        return ServerId + "/" + Id;
    }

    public boolean getIsFolderItem() {
        // Unboxes only after the null check, so a missing IsFolder returns false instead of
        // throwing.
        return IsFolder != null && IsFolder;
    }

    public boolean getIsArtist() {
        // Calling equalsIgnoreCase on the constant makes a null Type return false; "musicartist"
        // also matches.
        return "MusicArtist".equalsIgnoreCase(Type);
    }

    public boolean getIsMusicGenre() {
        return "MusicGenre".equalsIgnoreCase(Type);
    }

    public boolean getIsPlaylist() {
        return "Playlist".equalsIgnoreCase(Type);
    }

    private boolean hasImage(ImageType type) {
        // Both the map and the entry are checked, so an absent map does not throw.
        return ImageTags != null && ImageTags.get(type) != null;
    }

    public boolean getHasDisplayPrimaryImage() {
        return hasImage(ImageType.Primary);
    }

    public String getDisplayPrimaryImageItemId() {
        // Always the item's own Id; the Parent…ImageItemId fields are not consulted here.
        return Id;
    }

    public String getDisplayPrimaryImageTag() {
        // Returns the same tag whose presence getHasDisplayPrimaryImage tests, or null when that
        // check is false.
        return ImageTags == null ? null : ImageTags.get(ImageType.Primary);
    }

    /**
     * This getter and the three below each test one ImageType through hasImage.
     */
    public boolean getHasLogo() {
        return hasImage(ImageType.Logo);
    }

    public boolean getHasArtImage() {
        return hasImage(ImageType.Art);
    }

    public boolean getHasBanner() {
        return hasImage(ImageType.Banner);
    }

    public boolean getHasThumb() {
        return hasImage(ImageType.Thumb);
    }
}
