package es.prilevel.tv.model.sync;

import java.util.List;

/**
 * The server's answer to a SyncDataRequest: the local items to remove.
 */
public class SyncDataResponse {
    public List<String> ItemIdsToRemove;
}
