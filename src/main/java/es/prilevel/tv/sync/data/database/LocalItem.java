/*
 * Room entity for one synced library item, keyed by ServerId and ItemId, with the full server item
 * stored as ItemJson. The column fields start empty and are filled from the deserialized item the
 * first time a getter runs. Setters update the column and, once the item is loaded, the item too.
 * saveLibraryItem has to run before a write so edits on the item reach ItemJson; the insert and
 * update methods of AndroidLocalDatabase do this.
 */
package es.prilevel.tv.sync.data.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;

import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.serialization.IJsonSerializer;
import es.prilevel.tv.sync.data.SyncJobStatus;

import java.util.Date;

/**
 * ItemId is unique on its own, so the same ItemId cannot be stored under two ServerIds despite the
 * two-column key.
 */
@Entity(tableName = "local_item",
        indices = {
                @Index(value = "ItemId", unique = true),
                @Index(value = "ServerId")},
        primaryKeys = { "ServerId", "ItemId" }
)
public class LocalItem {
    // Marked ignored and transient so the serializer is never treated as a column or serialized
    // itself.
    @Ignore
    private transient IJsonSerializer jsonSerializer = new GsonJsonSerializer();

    // --- Database only Fields ----------------------------------------------------------

    public Integer SyncGuid;

    // Local Id from database
    public long Id;

    // Server ID
    @NonNull
    public String ServerId;

    // Local path of the file
    public String LocalPath;

    // Id of the sync job item that is assigned to the item
    public Integer SyncJobItemId;

    // Sync status
    public SyncJobStatus Status;

    // Serialized object from the server
    @NonNull
    String ItemJson;

    // --- Item fields -------------------------------------------------------------------
    // Deserialized item; the fields below are filled from it lazily
    @Ignore
    private BaseItemDto Item;

    // These columns are what getLocalItemsByQuery filters and sorts on. Null means "not read yet",
    // so a getter consults the item again.
    private String AlbumId;
    private Date DateCreated;
    private Integer IndexNumber;
    private Boolean IsFolder;
    private String MediaType;
    private String ParentId;
    private Integer ParentIndexNumber;
    private String SeasonId;
    private String SeriesId;
    private String SortName;
    private String Type;

    // Item ID
    @NonNull
    public String ItemId;

    // Each column getter follows this pattern: take the value from the item on first use, then
    // return the cached copy. A value that stays null in the item is looked up again on every
    // call.
    public String getAlbumId() {
        if (this.AlbumId == null) {
            this.AlbumId = getItem().getAlbumId();
        }
        return this.AlbumId;
    }

    public Date getDateCreated() {
        if (this.DateCreated == null) {
            this.DateCreated = getItem().getDateCreated();
        }
        return this.DateCreated;
    }

    public Integer getIndexNumber() {
        if (this.IndexNumber == null) {
            this.IndexNumber = getItem().getIndexNumber();
        }
        return this.IndexNumber;
    }

    public Boolean getIsFolder() {
        if (this.IsFolder == null) {
            this.IsFolder = getItem().getIsFolder();
        }
        return this.IsFolder;
    }

    // Deserializes once and caches the result; reading it again does not refresh the item.
    public BaseItemDto getItem() {
        if (Item == null) Item = jsonSerializer.DeserializeFromString(ItemJson, BaseItemDto.class);
        return this.Item;
    }

    public String getMediaType() {
        if (this.MediaType == null) {
            this.MediaType = getItem().getMediaType();
        }
        return this.MediaType;
    }

    public String getParentId() {
        if (this.ParentId == null) {
            this.ParentId = getItem().getParentId();
        }
        return this.ParentId;
    }

    public Integer getParentIndexNumber() {
        if (this.ParentIndexNumber == null) {
            this.ParentIndexNumber = getItem().getParentIndexNumber();
        }
        return this.ParentIndexNumber;
    }

    public String getSeasonId() {
        if (this.SeasonId == null) {
            this.SeasonId = getItem().getSeasonId();
        }
        return this.SeasonId;
    }

    public String getSeriesId() {
        if (this.SeriesId == null) {
            this.SeriesId = getItem().getSeriesId();
        }
        return this.SeriesId;
    }

    public String getSortName() {
        if (this.SortName == null) {
            this.SortName = getItem().getSortName();
        }
        return this.SortName;
    }

    public String getType() {
        if (this.Type == null) {
            this.Type = getItem().getType();
        }
        return this.Type;
    }

    // When the item was never loaded, ItemJson stays as it was. A setter such as setType("Audio")
    // called before any getItem changes the column but not the JSON.
    void saveLibraryItem() {
        if(this.Item != null) {
            ItemJson = jsonSerializer.SerializeToString(this.Item);
        }
    }

    public void setAlbumId(String albumId) {
        this.AlbumId = albumId;
        // Writes into the item only if it is already loaded; an item deserialized later takes its
        // values from ItemJson instead.
        if(this.Item != null) this.Item.setAlbumId(albumId);
    }

    public void setDateCreated(Date dateCreated) {
        this.DateCreated = dateCreated;
        if(this.Item != null) this.Item.setDateCreated(dateCreated);
    }

    public void setIndexNumber(Integer indexNumber) {
        this.IndexNumber = indexNumber;
        if(this.Item != null) this.Item.setIndexNumber(indexNumber);
    }

    public void setIsFolder(Boolean isFolder) {
        this.IsFolder = isFolder;
        if(this.Item != null) this.Item.setIsFolder(isFolder);
    }

    // Serializes at once and clears the cached column fields, so the getters read them again from
    // the new item.
    public void setItem(BaseItemDto item) {
        this.Item = item;
        this.ItemJson = jsonSerializer.SerializeToString(this.Item);
        AlbumId = MediaType = ParentId = SeasonId = SeriesId = SortName = Type = null;
        DateCreated = null;
        IndexNumber = ParentIndexNumber = null;
        IsFolder = null;
    }

    public void setMediaType(String mediaType) {
        this.MediaType = mediaType;
        if(this.Item != null) this.Item.setMediaType(mediaType);
    }

    public void setParentId(String parentId) {
        this.ParentId = parentId;
        if(this.Item != null) this.Item.setParentId(parentId);
    }

    public void setParentIndexNumber(Integer parentIndexNumber) {
        this.ParentIndexNumber = parentIndexNumber;
        if(this.Item != null) this.Item.setParentIndexNumber(parentIndexNumber);
    }

    public void setSeasonId(String seasonId) {
        this.SeasonId = seasonId;
        if(this.Item != null) this.Item.setSeasonId(seasonId);
    }

    public void setSeriesId(String seriesId) {
        this.SeriesId = seriesId;
        if(this.Item != null) this.Item.setSeriesId(seriesId);
    }

    public void setSortName(String sortName) {
        this.SortName = sortName;
        if(this.Item != null) this.Item.setSortName(sortName);
    }

    public void setType(String type) {
        this.Type = type;
        if(this.Item != null) this.Item.setType(type);
    }

    // Holds only an item id and its local path, as returned for getLocalItemIdAndPaths.
    public static class ItemIdPathPair {
        public String ItemId;
        public String LocalPath;
    }
}
