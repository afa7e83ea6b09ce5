/*
 * Wraps the Room DAOs for local items and offline actions and passes most calls straight to the
 * matching DAO method. Both DAOs come from the one shared AppDatabase instance fetched in the
 * constructor. The by-id lookups put the DAO results back into the caller's id order. The
 * single-item lookups accept only Completed or None rows. getLocalItemsByQuery builds a
 * parameterised SQL select from an Options object, optionally runs a count query first, then
 * applies LIMIT and OFFSET. Inserts and updates call saveLibraryItem first so ItemJson carries any
 * edits made to the deserialized item.
 */
package es.prilevel.tv.sync.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import androidx.sqlite.db.SimpleSQLiteQuery;

import com.google.common.util.concurrent.ListenableFuture;

import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.sync.data.SyncJobStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AndroidLocalDatabase {
    /**
     * Protected so the ExoPlayer-aware subclass can log download failures through the same logger.
     */
    protected final ILogger logger;

    private final LocalItemDao localItemRepo;
    private final OfflineActionDao offlineActionRepo;

    public AndroidLocalDatabase(Context context, ILogger logger) {
        this.logger = logger;
        // getInstance returns the same synchronized singleton on both calls, so the two DAOs work
        // on one database.
        localItemRepo = AppDatabase.getInstance(context).localItemDao();
        offlineActionRepo = AppDatabase.getInstance(context).offlineActionDao();
    }

    public void deleteLocalItem(LocalItem item) {
        localItemRepo.delete(item);
    }

    public void deleteLocalItem(String localDatabaseId, String itemId) {
        localItemRepo.delete(localDatabaseId, itemId);
    }

    public List<LocalItem> deleteLocalItemsAndContainers(String localDatabaseId, List<LocalItem> items) {
        return this.localItemRepo.deleteItemsAndContainers(localDatabaseId, items);
    }

    public void deleteOfflineActions(List<OfflineAction> offlineActions) {
        offlineActionRepo.delete(offlineActions);
    }

    public List<LocalItem> getAllLocalItems(String localDatabaseId) {
        return localItemRepo.getAllLibraryItems(localDatabaseId);
    }

    public List<OfflineAction> getAllOfflineActions(String localDatabaseId) {
        return offlineActionRepo.getAllByServerId(localDatabaseId);
    }

    public List<String> getChildItemIds(String localDatabaseId, String parentItemId) {
        return localItemRepo.getChildItemIdsRecursive(localDatabaseId, parentItemId);
    }

    public List<LocalItem> getItemsBySyncStatus(String localDatabaseId, int[] statuses) {
        return localItemRepo.getItemsByStatuses(localDatabaseId, statuses);
    }

    public long getLibraryItemId(String localDatabaseId, String itemId) {
        return localItemRepo.getLibraryItemId(localDatabaseId, itemId);
    }

    public List<String> getLibraryItemTypes(String localDatabaseId) {
        return localItemRepo.getLibraryItemTypes(localDatabaseId);
    }

    public LocalItem getLocalItem(long id) {
        return localItemRepo.getLibraryItem(id);
    }

    public LocalItem getLocalItem(String localDatabaseId, String itemId) {
        // The accepted statuses are Completed and None only; unlike getLocalItemsByQuery,
        // CompletedWithError is not passed here.
        int[] statuses = {SyncJobStatus.Completed.getValue(), SyncJobStatus.None.getValue()};
        return localItemRepo.getLibraryItem(localDatabaseId, itemId, statuses);
    }

    public ListenableFuture<LocalItem> getLocalItemAsync(String localDatabaseId, String itemId) {
        int[] statuses = {SyncJobStatus.Completed.getValue(), SyncJobStatus.None.getValue()};
        return localItemRepo.getLibraryItemAsync(localDatabaseId, itemId, statuses);
    }

    public boolean getLocalItemExists(long id) {
        return localItemRepo.getLibraryItemExists(id);
    }

    public List<LocalItem.ItemIdPathPair> getLocalItemIdAndPaths(String localDatabaseId, String[] itemIds) {
        // Maps each requested id to its position so the DAO rows can be sorted back into the
        // caller's order. For example, ids ["b","a"] give {b:0, a:1}, and rows returned as a,b
        // become b,a. A repeated id keeps its last position.
        HashMap<String, Integer> idMap = new HashMap<>();
        for(int i = 0; i < itemIds.length; i++) {
            idMap.put(itemIds[i], i);
        }

        List<LocalItem.ItemIdPathPair> paths = this.localItemRepo.getLibraryItemIdAndPath(localDatabaseId, itemIds);
        // Sorts the list the DAO returned in place, by the position each row's ItemId had in the
        // request.
        Collections.sort(paths, (o1, o2) -> Integer.compare(idMap.get(o1.ItemId), idMap.get(o2.ItemId)));
        return paths;
    }

    public LocalItem getLocalItemWithLocalPath(String localPath) {
        return localItemRepo.getLibraryItemWithLocalPath(localPath);
    }

    public List<LocalItem> getLocalItemsByIds(String localDatabaseId, String[] itemIds) {
        HashMap<String, Integer> idMap = new HashMap<>();
        for(int i = 0; i < itemIds.length; i++) {
            idMap.put(itemIds[i], i);
        }

        List<LocalItem> localItems = localItemRepo.getLibraryItems(localDatabaseId, itemIds);
        Collections.sort(localItems, (o1, o2) -> Integer.compare(idMap.get(o1.ItemId), idMap.get(o2.ItemId)));
        return localItems;
    }

    /**
     * Mutates the caller's Options: a parent search may be rewritten into album, series or season
     * filters, and a default SortBy may be filled in.
     */
    public GetLibraryItemsResponse getLocalItemsByQuery(String localDatabaseId, Options options) {
        // Create query and params list
        StringBuilder query = new StringBuilder("SELECT * FROM local_item WHERE ServerId = ?");
        List<Object> params = new ArrayList<>();
        params.add(localDatabaseId);

        // Fix search with ParentId
        if(options.SearchParentId != null) {
            // Turns a parent search into column filters the table holds, chosen by the parent's
            // stored type; an unknown or missing type leaves SearchParentId as it is.
            String parentType = localItemRepo.getLibraryItemType(localDatabaseId, options.SearchParentId);
            // A music album becomes a recursive search for Audio items with that AlbumId. If the
            // album id was already in AlbumIds, SearchParentId is kept, so the child-id filter
            // further down also applies.
            if("MusicAlbum".equalsIgnoreCase(parentType)) {
                options.Recursive = true;
                if(options.IncludeItemTypes == null) options.IncludeItemTypes = new ArrayList<>();
                // Audio is appended on every call, even if it is already listed; a repeated value
                // in the IN list does not change the match.
                options.IncludeItemTypes.add("Audio");
                if(options.AlbumIds == null) options.AlbumIds = new ArrayList<>();
                if(!options.AlbumIds.contains(options.SearchParentId)) {
                    options.AlbumIds.add(options.SearchParentId);
                    options.SearchParentId = null;
                }

                if(options.SortBy == null) options.SortBy = "ParentIndexNumber,IndexNumber,SortName";
            } else if("Series".equalsIgnoreCase(parentType)) {
                options.SeriesId = options.SearchParentId;
                options.SearchParentId = null;
                // With no SortBy, a recursive series search sorts by season number, then episode
                // index, and a flat one sorts by IndexNumber alone.
                if(options.SortBy == null) options.SortBy = options.Recursive ? "ParentIndexNumber,IndexNumber" : "IndexNumber";
            } else if("Season".equalsIgnoreCase(parentType)) {
                options.SeasonId = options.SearchParentId;
                options.SearchParentId = null;
                if(options.SortBy == null) options.SortBy = "ParentIndexNumber,IndexNumber,SortName";
            }
        }

        // Include only completed or unsynced items
        query.append(" AND Status in (?,?,?)");
        // These three values must stay in this order and count to match the three placeholders
        // just appended.
        params.add(SyncJobStatus.Completed.getValue());
        params.add(SyncJobStatus.CompletedWithError.getValue());
        params.add(SyncJobStatus.None.getValue());

        // Filter include item types
        if(options.IncludeItemTypes != null && !options.IncludeItemTypes.isEmpty()) {
            // Adds one placeholder per value and binds each value as a parameter instead of
            // pasting it into the SQL. For example, ["Audio","Video"] gives "Type in (?,?)" with
            // both strings added to params.
            query.append(" AND Type in (?");
            params.add(options.IncludeItemTypes.get(0));
            for(int i = 1; i < options.IncludeItemTypes.size(); i++) {
                query.append(",?");
                params.add(options.IncludeItemTypes.get(i));
            }
            query.append(")");
        }

        // Filter library item media types
        if(options.MediaTypes != null && !options.MediaTypes.isEmpty()) {
            query.append(" AND MediaType in (?");
            params.add(options.MediaTypes.get(0));
            for(int i = 1; i < options.MediaTypes.size(); i++) {
                query.append(",?");
                params.add(options.MediaTypes.get(i));
            }
            query.append(")");
        }

        // Filter by album id
        if(options.AlbumIds != null && !options.AlbumIds.isEmpty()) {
            query.append(" AND AlbumId in (?");
            params.add(options.AlbumIds.get(0));
            for(int i = 1; i < options.AlbumIds.size(); i++) {
                query.append(",?");
                params.add(options.AlbumIds.get(i));
            }
            query.append(")");
        }

        // Filter by Series
        if(options.SeriesId != null) {
            query.append(" AND SeriesId = ?");
            params.add(options.SeriesId);
        }

        // Filter by Season
        if(options.SeasonId != null) {
            query.append(" AND SeasonId = ?");
            params.add(options.SeasonId);
        }

        // Filter items to include only folders or non-folders
        if (options.Filters.contains("IsNotFolder")) {
            // Filters is read without a null check, so callers must supply a list. IsNotFolder
            // wins if both flags are present.
            query.append(" AND IsFolder = 0");
        } else if (options.Filters.contains("IsFolder")) {
            query.append(" AND IsFolder = 1");
        }

        // Only a parent search that the type rewrite above did not consume reaches this point.
        // Recursive searches match the returned child ids, and flat ones match ParentId directly.
        if(options.SearchParentId != null) {
            if(options.Recursive) {
                List<String> childIds = localItemRepo.getChildItemIdsRecursive(localDatabaseId, options.SearchParentId);
                // A parent with no recorded children matches no item.
                if(!childIds.isEmpty()) {
                    query.append(" AND ItemId in (?");
                    params.add(childIds.get(0));
                    for(int i = 1; i < childIds.size(); i++) {
                        query.append(",?");
                        params.add(childIds.get(i));
                    }
                    query.append(")");
                } else {
                    query.append(" AND 0");
                }
            } else {
                query.append(" AND ParentId = ?");
                params.add(options.SearchParentId);
            }
        }

        String sortBy = options.SortBy;

        // Random ordering replaces all field sorting.
        if ("Random".equalsIgnoreCase(sortBy)) {
            query.append(" ORDER BY random() ");
            sortBy = null; // No further sorting after ORDER BY RANDOM()
        }

        // Apply sorting
        if(sortBy != null) {
            // Orders pair with fields by position, and a missing order means ascending. For
            // example, SortBy "SortName,DateCreated" with SortOrder "Descending" gives "ORDER BY
            // SortName DESC, DateCreated ASC". Fields are not trimmed, so "SortName, DateCreated"
            // drops the second field.
            String[] sortFields = sortBy.split(",");
            String[] sortOrders = ((options.SortOrder != null) ? options.SortOrder : "").split(",");

            // Counts the columns already written so that the first one emits ORDER BY and later
            // ones a comma.
            int applied = 0;
            for (int i = 0; i < sortFields.length; i++) {
                String field = sortFields[i];
                String orderString = (i < sortOrders.length) ? sortOrders[i] : null;
                String order = options.getSortAscending(orderString) ? "ASC" : "DESC";
                String column = null;

                // Only these five names map to columns, so only fixed identifiers ever enter the
                // SQL text; any other field is skipped.
                if ("isFolder".equalsIgnoreCase(field)) {
                    column = "IsFolder";
                } else if ("dateCreated".equalsIgnoreCase(field)) {
                    column = "DateCreated";
                } else if ("sortName".equalsIgnoreCase(field)) {
                    column = "SortName";
                } else if ("indexNumber".equalsIgnoreCase(field)) {
                    column = "IndexNumber";
                } else if ("parentIndexNumber".equalsIgnoreCase(field)) {
                    column = "ParentIndexNumber";
                }

                // Apply sorting only if a valid column was selected
                if (column != null) {
                    if (applied == 0) {
                        query.append(" ORDER BY ").append(column).append(" ").append(order);
                    } else {
                        query.append(", ").append(column).append(" ").append(order);
                    }
                    applied++;
                }
            }
        }

        // This starting value never reaches the result: when counting is off, the response uses
        // the number of returned items instead.
        int totalRecordCount = 50;
        if(options.EnableTotalRecordCount) {
            // Create a count query without the ordering and result limitations
            String countString = query.toString();
            // Must run before LIMIT and OFFSET are added, so the count query binds exactly the
            // filter parameters. Cutting at the first "ORDER BY" also removes a random() ordering.
            // The cut is reliable because bound values never appear in the SQL text.
            countString = countString.replace("SELECT *", "SELECT count(*)");
            int i = countString.indexOf("ORDER BY");
            countString = (i >= 0 ? countString.substring(0,i) : countString) + ";";
            SimpleSQLiteQuery countQuery = new SimpleSQLiteQuery(countString,params.toArray());
            totalRecordCount = localItemRepo.getItemCountForQuery(countQuery);
        }

        if(options.Limit != null) {
            // StartIndex is an int, so it defaults to 0 when only Limit is set.
            query.append(" LIMIT ? OFFSET ?");
            params.add(options.Limit);
            params.add(options.StartIndex);
        }

        query.append(";");

        SimpleSQLiteQuery queryObject = new SimpleSQLiteQuery(query.toString(), params.toArray());

        List<LocalItem> items = localItemRepo.getItemsByQuery(queryObject);
        // With counting on, the total is the full match count, which can exceed the page size.
        int returnTotalRecordItems = (!options.EnableTotalRecordCount) ? items.size() : totalRecordCount;
        return new GetLibraryItemsResponse(items, returnTotalRecordItems);
    }

    public List<LocalItem> getLocalItemsByType(String localDatabaseId, String[] types) {
        return localItemRepo.getLibraryItemsByType(localDatabaseId, types);
    }

    public String getLocalPathForLibraryItem(String localDatabaseId, String itemId) {
        return localItemRepo.getLocalPathForLibraryItem(localDatabaseId, itemId);
    }

    public SyncJobStatus getSyncStatusForLibraryItem(String localDatabaseId, String itemId) {
        return localItemRepo.getSyncStatusForLibraryItem(localDatabaseId, itemId);
    }

    /**
     * saveLibraryItem must run before the insert, or edits made through getItem() would not reach
     * the stored ItemJson.
     */
    public long insertLocalItem(LocalItem item) throws SQLiteException  {
        item.saveLibraryItem();
        return localItemRepo.insert(item);
    }

    /**
     * Every item is serialized before the single batch insert; the returned list comes straight
     * from the DAO.
     */
    public List<Long> insertLocalItems(LocalItem... items) throws SQLiteException  {
        for(LocalItem item : items) {
            item.saveLibraryItem();
        }
        return localItemRepo.insert(items);
    }

    public void insertOfflineAction(OfflineAction offlineAction) {
        offlineActionRepo.insert(offlineAction);
    }

    public void updateLocalItem(LocalItem item) {
        item.saveLibraryItem();
        localItemRepo.update(item);
    }

    public void updateSyncStatusForItem(LocalItem item, SyncJobStatus status) {
        // Keyed by the local numeric Id, not by ServerId and ItemId.
        localItemRepo.updateSyncStatusForItem(item.Id, status);
    }

    /**
     * Pairs one page of items with the total described in getLocalItemsByQuery.
     */
    public static class GetLibraryItemsResponse {
        private final List<LocalItem> Items;
        private final int TotalRecordCount;

        public GetLibraryItemsResponse(List<LocalItem> items, int totalRecordCount) {
            this.Items = items;
            this.TotalRecordCount = totalRecordCount;
        }
    }

    /**
     * A mutable request object; getLocalItemsByQuery may rewrite SearchParentId, AlbumIds,
     * IncludeItemTypes, SeriesId, SeasonId, Recursive and SortBy.
     */
    public static class Options {
        // Parent Id
        public String SearchParentId;

        // Filters
        public List<String> Filters;
        public List<String> IncludeItemTypes;
        public List<String> MediaTypes;

        // Limits
        public Integer Limit;
        public int StartIndex;
        public boolean EnableTotalRecordCount;

        // Album, season and series filters
        public List<String> AlbumIds;
        public String SeasonId;
        public String SeriesId;


        // Sort ordering
        public String SortOrder;
        public String SortBy;
        public String LocalSortBy;
        public boolean Recursive;

        /**
         * Any value other than "descending" (case-insensitive), including null or an empty string,
         * means ascending.
         */
        public boolean getSortAscending(String sortOrder) {
            return !"descending".equalsIgnoreCase(sortOrder);
        }
    }
}
