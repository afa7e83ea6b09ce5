/*
 * Reads the queued offline actions for a server, adds one action, and removes a batch.
 */
package es.prilevel.tv.sync.data.database;

import java.util.List;

public interface OfflineActionDao {

   List<OfflineAction> getAllByServerId(final String serverId);

   void insert(final OfflineAction offlineAction);

   void delete(final List<OfflineAction> offlineActionList);
}
