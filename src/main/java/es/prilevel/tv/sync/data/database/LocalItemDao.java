/*
 * Declares the database operations on LocalItem records, mostly keyed by a server id plus an item
 * id, or by a numeric row id. Inserts, updates and deletes take single items or batches. Reads
 * filter by id, type, local path or integer status codes, and two methods run SupportSQLiteQuery
 * objects built by the caller. Subclasses supply the abstract methods; the one concrete method
 * chains two deletes around a lookup.
 */
package es.prilevel.tv.sync.data.database;

import android.database.sqlite.SQLiteException;

import androidx.sqlite.db.SupportSQLiteQuery;

import com.google.common.util.concurrent.ListenableFuture;

import es.prilevel.tv.sync.data.SyncJobStatus;

import java.util.List;

public abstract class LocalItemDao {
    public abstract List<Long> insert(final LocalItem... libraryItems) throws SQLiteException;

    public abstract long insert(final LocalItem libraryItem) throws SQLiteException;

    public abstract void update(final List<LocalItem> libraryItems);

    public abstract void update(final LocalItem libraryItem);

    public abstract void delete(final LocalItem libraryItem);

    public abstract void delete(final List<LocalItem> libraryItems);

    public abstract void delete(final String serverId, final String itemId);

    /**
     * Deletes the given items first and only then asks getEmptyContainerItems for the same server,
     * so a container emptied by this very delete is found in the same call. The returned list is
     * exactly what the second delete removed, so callers can act on those containers as well; it
     * may be empty.
     */
    public List<LocalItem> deleteItemsAndContainers(final String serverId, final List<LocalItem> items)
    {
        this.delete(items);

        final List<LocalItem> emptyContainers = this.getEmptyContainerItems(serverId);

        this.delete(emptyContainers);

        return emptyContainers;
    }

    public abstract boolean getLibraryItemExists(final long id);

    public abstract String getLibraryItemType(final String serverId, final String itemId);

    public abstract List<String> getLibraryItemTypes(final String serverId);

    public abstract LocalItem getLibraryItem(final long id);

    public abstract ListenableFuture<LocalItem> getLibraryItemAsync(final String serverId, final String itemId, final int[] statuses);

    public abstract LocalItem getLibraryItem(final String serverId, final String itemId, final int[] statuses);

    public abstract LocalItem getLibraryItemWithLocalPath(final String localPath);

    public abstract long getLibraryItemId(final String serverId, final String itemId);

    public abstract List<LocalItem.ItemIdPathPair> getLibraryItemIdAndPath(final String serverId, final String[] itemIds);

    public abstract List<LocalItem> getAllLibraryItems(final String serverId);

    public abstract List<LocalItem> getAllLibraryItems();

    public abstract List<LocalItem> getLibraryItems(final String serverId, final String[] itemId);

    public abstract List<LocalItem> getLibraryItemsByType(final String serverId, final String[] type);

    public abstract SyncJobStatus getSyncStatusForLibraryItem(final String serverId, final String itemId);

    public abstract void updateSyncStatusForItem(final long id, final SyncJobStatus syncStatus);

    public abstract List<String> getChildItemIdsRecursive(final String serverId, final String itemId);

    public abstract List<LocalItem> getItemsByStatuses(final String serverId, final int[] statuses);

    public abstract String getLocalPathForLibraryItem(final String serverId, final String itemId);

    /**
     * Both methods take a query built by the caller; the first reads a single int count, the
     * second maps the returned rows to LocalItem objects.
     */
    public abstract int getItemCountForQuery(SupportSQLiteQuery query);

    public abstract List<LocalItem> getItemsByQuery(SupportSQLiteQuery query);

    public abstract List<LocalItem> getEmptyContainerItems(final String serverId);
}
